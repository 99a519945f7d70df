/*
 * Feeds speech to the voice activity detector in 1280-sample frames and expects at least one frame
 * to score above 0.45. After ten silent frames, the last score must be below 0.10. The detector is
 * closed at the end.
 */
package com.fenrelio.vad

import com.fenrelio.app
import com.fenrelio.speech16k
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VadDetectorTest {
    @Test
    fun speechScoresAboveVadOnAndSilenceBelowVadOff() {
        val vad = VadDetector(app)
        val speech = speech16k()
        val scores = (0 until speech.size / 1280).map { vad.predict(speech.copyOfRange(it * 1280, it * 1280 + 1280)) }
        assertTrue(scores.max() > 0.45f)
        val silence = (0 until 10).map { vad.predict(ShortArray(1280)) }
        assertTrue(silence.last() < 0.10f)
        vad.close()
    }
}
