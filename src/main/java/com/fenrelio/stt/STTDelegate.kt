/*
 * Speech-recognition callbacks: every method has an empty default body, so implementers override
 * only the events they need.
 */
package com.fenrelio.stt

interface STTDelegate {
  fun onSpeechStart() {}
  fun onSpeechRecognized() {}
  fun onSpeechEnd() {}
  fun onSpeechError(code: Int, message: String) {}
  fun onSpeechResults(best: String, all: List<String>) {}
  fun onSpeechPartialResults(list: List<String>) {}
  fun onSpeechVolumeChanged(value: Float) {}
  fun onNewSpeechWAV(filePath: String) {}
}
