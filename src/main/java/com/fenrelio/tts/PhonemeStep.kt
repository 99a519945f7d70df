package com.fenrelio.tts

/** Result of one phoneme step: the emitted phonemes, the next input offset and the terminator. */
data class PhonemeStep(val phonemeOut: String, val newOffset: Int, val terminator: Int)
