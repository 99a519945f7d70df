/*
 * Process-wide audio state kept in volatile fields, so each thread reads the latest write.
 */
package com.fenrelio.audio

import com.fenrelio.stt.STT

object AecProfile {
    @Volatile
    var ttsIsSpeaking: Boolean = false

    @Volatile
    var captureSampleRate: Int = 16000

    @Volatile
    var sttRef: STT? = null

    fun registerStt(stt: STT) {
        sttRef = stt
    }
}
