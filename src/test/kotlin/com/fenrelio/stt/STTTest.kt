/*
 * Tests the speech-to-text wrapper under Robolectric by firing callbacks on the shadow speech
 * recognizer and checking the strings that the delegate appends to `events`. After each start,
 * stop, pause or error, the main looper is idled so the wrapper's posted work runs before anything
 * is asserted. When `recognizer()` returns a different object than before, listening has
 * restarted. RECORD_AUDIO is granted before every test, and one test revokes it.
 */
package com.fenrelio.stt

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.fenrelio.FakeMic
import com.fenrelio.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class STTTest {
    /**
     * Lets the tests run posted main-looper work on demand; idleFor also runs work that is delayed
     * in looper time, such as a restart after an error.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Events are stored in arrival order, and each callback formats its own prefix, so one list
     * comparison checks both the content and the order of everything reported.
     */
    private val events = mutableListOf<String>()
    private val stt = STT(app).apply {
        delegate = object : STTDelegate {
            override fun onSpeechPartialResults(list: List<String>) { events += "partial $list" }
            override fun onSpeechResults(best: String, all: List<String>) { events += "final $best $all" }
            override fun onSpeechError(code: Int, message: String) { events += "error $code $message" }
        }
    }

    /**
     * A result that is not the same object as an earlier capture means STT created a new
     * recognizer.
     */
    private fun recognizer() = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    /**
     * Reads the language from the last intent the recognizer got; the tests expect a locale like
     * "en_GB" to arrive as "en-GB" and a bare "en" as "en-US".
     */
    private fun language() = recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)

    /**
     * Builds a bundle shaped like a recognizer callback's. The unstable tail goes under STT's own
     * key, and the first test expects "turn on the" plus " light" to be reported as "turn on the
     * light".
     */
    private fun results(vararg texts: String, unstable: String? = null) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*texts))
        if (unstable != null) putString(STT.ANDROID_UNSTABLE_KEY, unstable)
    }

    /**
     * Idles so that what startSpeech posts, including creating the recognizer, has run before the
     * test inspects it.
     */
    private fun start(locale: String) {
        stt.startSpeech(locale)
        looper.idle()
    }

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @Test
    fun startSpeechSendsPartialsOnceThenTheFinalAndListensAgain() {
        start("en")
        val first = recognizer()
        assertEquals("en-US", language())
        first.triggerOnPartialResults(results("turn on"))
        // A partial equal to the last one reported adds no event, so these two "turn on" calls
        // yield a single entry.
        first.triggerOnPartialResults(results("turn on"))
        first.triggerOnPartialResults(results("turn on the", unstable = " light"))
        // The final event carries the first candidate as the best result plus the whole candidate
        // list.
        first.triggerOnResults(results("turn on the light", "turn on the lights"))
        looper.idle()
        assertNotSame(first, recognizer())
        assertEquals("en-US", language())
        assertTrue(stt.isRecognizing())
        // This partial repeats the text already reported before the final, and the expected list
        // shows no event for it.
        recognizer().triggerOnPartialResults(results("turn on the light"))
        assertEquals(
            listOf("partial [turn on]", "partial [turn on the light]", "final turn on the light [turn on the light, turn on the lights]"),
            events
        )
    }

    @Test
    fun noMatchBeforeSpeechIsSuppressedAndANetworkErrorReported() {
        start("en_GB")
        assertEquals("en-GB", language())
        val first = recognizer()
        // A no-match that comes before any speech produces no event; the wrapper restarts within
        // 200 ms of looper time, keeping the same language.
        first.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        looper.idleFor(Duration.ofMillis(200))
        assertNotSame(first, recognizer())
        assertEquals("en-GB", language())
        assertTrue(events.isEmpty())
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        // Code 2 is SpeechRecognizer.ERROR_NETWORK, reported with the message "Network error".
        assertEquals(listOf("error 2 Network error"), events)
    }

    @Test
    fun withoutRecordAudioNoRecognizerStarts() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        start("en")
        // Without the permission, the delegate gets code -1 and no recognizer is ever created.
        assertEquals(listOf("error -1 RECORD_AUDIO permission missing"), events)
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun stopAndCancelEndListeningAndDestroyIgnoresLateCallbacks() {
        start("en")
        stt.stopSpeech()
        looper.idle()
        assertFalse(stt.isRecognizing())
        start("en")
        stt.cancelSpeech()
        looper.idle()
        assertFalse(stt.isRecognizing())

        start("en")
        val last = recognizer()
        // After destroy, late results and errors from the destroyed recognizer raise no event, and
        // even a second of looper time creates no new recognizer.
        stt.destroySpeech()
        looper.idle()
        assertTrue(last.isDestroyed)
        last.triggerOnResults(results("too late"))
        last.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(events.isEmpty())
        assertSame(last, recognizer())
    }

    @Test
    fun pauseMicrophoneMutesUntilUnpaused() {
        // a remote capture, stopped before the recognizer starts, is not what pause acts on
        FakeMic(ShortArray(0)).attach()
        stt.startRemoteSpeech()
        looper.idle()
        // Waits in real time, not looper time, before stopping the remote capture.
        Thread.sleep(200)
        stt.stopSpeech()
        looper.idle()
        // Clears the fake microphone source so it does not feed the recognizer session that
        // follows.
        ShadowAudioRecord.clearSource()
        start("fr_FR")
        val first = recognizer()
        // Pausing destroys the running recognizer. Results it delivers while muted are dropped,
        // and a second pause starts nothing new.
        stt.pauseMicrophone()
        looper.idle()
        assertTrue(first.isDestroyed)
        assertFalse(stt.isRecognizing())
        first.triggerOnResults(results("while muted"))
        stt.pauseMicrophone()
        looper.idleFor(Duration.ofSeconds(1))
        assertSame(first, recognizer())

        // Unpausing starts a new recognizer with the locale from the last start, so "fr_FR" comes
        // back as "fr-FR".
        stt.unPauseMicrophone()
        looper.idle()
        assertNotSame(first, recognizer())
        assertTrue(stt.isRecognizing())
        assertEquals("fr-FR", language())
        recognizer().triggerOnResults(results("hello"))
        assertEquals(listOf("final hello [hello]"), events)
    }

    @Test
    fun isSpeechAvailableOnlyWithARecognitionService() {
        var available: Boolean? = null
        // The callback has already run when the assertion follows. It reports false until the
        // package manager lists a service with a RecognitionService intent filter.
        STT.isSpeechAvailable(app) { available = it }
        assertEquals(false, available)
        val service = ComponentName("com.example.asr", "com.example.asr.Recognizer")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        STT.isSpeechAvailable(app) { available = it }
        assertEquals(true, available)
    }
}
