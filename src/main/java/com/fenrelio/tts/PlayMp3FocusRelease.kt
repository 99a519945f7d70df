/*
 * A no-argument callable that, when invoked, abandons the audio focus request it was built with
 * through the given AudioManager.
 */
package com.fenrelio.tts

import android.media.AudioFocusRequest
import android.media.AudioManager
import kotlin.jvm.functions.Function0

internal class PlayMp3FocusRelease(
    private val audioManager: AudioManager,
    private val focusRequest: AudioFocusRequest,
) : Function0<Unit> {
  override fun invoke() {
    audioManager.abandonAudioFocusRequest(focusRequest)
  }
}
