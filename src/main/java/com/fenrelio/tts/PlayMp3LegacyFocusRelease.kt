/*
 * A no-argument callable that abandons audio focus through the deprecated AudioManager call,
 * passing null as the listener.
 */
package com.fenrelio.tts

import android.media.AudioManager
import kotlin.jvm.functions.Function0

internal class PlayMp3LegacyFocusRelease(
    private val audioManager: AudioManager,
) : Function0<Unit> {
  override fun invoke() {
    @Suppress("DEPRECATION")
    audioManager.abandonAudioFocus(null)
  }
}
