/*
 * Tests the text-to-speech interface end to end against a fake Speaker that counts the samples
 * written to it and records the last sample rate. Every speak or play call is awaited through a
 * latch that the finished-speaking listener counts down. The cases cover voice init from an asset
 * or a .dm archive, speaking before init and after destroy, stopping, WAV decoding and downmixing,
 * handing an MP3 to MediaPlayer, and pausing an active STT while speech plays. AecProfile holds
 * static state, so setUp clears its STT reference.
 */
package com.fenrelio.tts

import android.Manifest
import android.os.Looper
import com.fenrelio.Speaker
import com.fenrelio.app
import com.fenrelio.audio.AecProfile
import com.fenrelio.stt.STT
import com.fenrelio.dmArchive
import com.fenrelio.le
import com.fenrelio.wav
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FenreLioTTSInterfaceTest {
    /**
     * Attached in setUp and detached in tearDown after the interface is destroyed, so no playback
     * writes to a detached speaker.
     */
    private val speaker = Speaker()
    private val tts = FenreLioTTSInterface(app)
    /**
     * A var because each wait swaps in a fresh latch; the listener set once in setUp reads this
     * field at call time and so counts down the current latch.
     */
    private var finished = CountDownLatch(1)

    @Before
    fun setUp() {
        // Static state shared across tests; clearing it keeps an STT from an earlier test from
        // being paused here.
        AecProfile.sttRef = null
        speaker.attach()
        tts.setOnFinishedSpeakingListenerJava { finished.countDown() }
    }

    @After
    fun tearDown() {
        tts.destroy()
        speaker.detach()
    }

    /**
     * Returns how many samples one utterance wrote, measured as the speaker count after finishing
     * minus the count before.
     */
    private fun spoken(text: String, speed: Float = 1f): Int {
        val before = speaker.count()
        finished = CountDownLatch(1)
        tts.speak(text, 0, speed)
        assertTrue("finished callback", finished.await(30, TimeUnit.SECONDS))
        return speaker.count() - before
    }

    @Test
    fun initFromAssetPairSpeaksAtTheVoiceRate() {
        assertTrue(tts.initTTS(FenreLioTTSInterface.Config("stub-voice.onnx")))
        val n = spoken("Hello world.")
        assertTrue(n > 0)
        // The speaker rate comes from the voice, 22050 here. Longer text gives more samples, and
        // speed 2 gives fewer than speed 1.
        assertEquals(22050, speaker.rate)
        assertTrue(spoken("Hello world. This sentence is a good deal longer than the first one.") > n)
        assertTrue(spoken("Hello world.", 2f) < n)
    }

    @Test
    fun initFromDmSpeaks() {
        val dm = File(app.cacheDir, "voice.dm").apply { writeBytes(dmArchive("stub-voice.onnx")) }
        assertTrue(tts.initTTS(FenreLioTTSInterface.Config(dm.absolutePath)))
        assertTrue(spoken("Hi.") > 0)
    }

    @Test
    fun speakBeforeInitAndAfterDestroyThrows() {
        assertThrows(IllegalStateException::class.java) { tts.speak("Hi.", 0) }
        assertTrue(tts.initTTS(FenreLioTTSInterface.Config("stub-voice.onnx")))
        tts.destroy()
        assertThrows(IllegalStateException::class.java) { tts.speak("Hi.", 0) }
    }

    @Test
    fun stopSpeakingStopsTheTextAndDropsWhatIsQueued() {
        assertTrue(tts.initTTS(FenreLioTTSInterface.Config("stub-voice.onnx")))
        val stopped = CountDownLatch(1)
        // The first write calls stopSpeaking from inside the playback write, and the latch keeps
        // later writes from stopping again.
        speaker.onWrite = { if (stopped.count > 0) { tts.stopSpeaking(); stopped.countDown() } }
        tts.speak("This is a long text. ".repeat(20), 0)
        tts.speak("And this one waits in the queue.", 1)
        assertTrue(stopped.await(30, TimeUnit.SECONDS))
        // A 10-sample buffer at 8000 Hz yields a finished callback after the stop and sets the
        // last rate to 8000. The bound below is one write of at most 2048 samples plus these 10.
        tts.playBuffer(FloatArray(10), 8000, true)
        assertTrue(finished.await(30, TimeUnit.SECONDS))
        // one write of the long text went out before the stop; the queued text never played
        assertTrue(speaker.count() <= 2048 + 10)
        assertEquals(8000, speaker.rate)
    }

    /**
     * Returns the samples one file produced. Before that, it checks that no open descriptor under
     * /proc/self/fd still resolves to that file.
     */
    private fun played(file: File): List<Float> {
        val before = speaker.count()
        finished = CountDownLatch(1)
        tts.playWav(file, true)
        assertTrue(finished.await(30, TimeUnit.SECONDS))
        // the file is closed again
        assertTrue(File("/proc/self/fd").listFiles()!!.none { it.canonicalFile == file.canonicalFile })
        return speaker.samples.subList(before, speaker.count()).toList()
    }

    @Test
    fun playWavDecodesPcmAndFloatWavsToMonoBeforeInit() {
        val stereo16 = File(app.cacheDir, "s16.wav").apply {
            // The header fields are rate, channels, bits and format code (1 is PCM, 3 is IEEE
            // float). The stereo frames (1000, 3000) and (-2000, -2000) are averaged to 2000 and
            // -2000, then divided by 32768.
            writeBytes(wav(8000, 2, 16, 1, le(1000, 2) + le(3000, 2) + le(-2000, 2) + le(-2000, 2)))
        }
        assertEquals(listOf(2000 / 32768f, -2000 / 32768f), played(stereo16))
        assertEquals(8000, speaker.rate)
        // RIFF behind leading bytes is found; 0x400000 is half of 24-bit full scale
        val mono24 = File(app.cacheDir, "m24.wav").apply { writeBytes(ByteArray(100) + wav(11025, 1, 24, 1, le(0x400000, 3))) }
        assertEquals(listOf(0.5f), played(mono24))
        assertEquals(11025, speaker.rate)
        val floats = java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putFloat(0.25f).putFloat(0.75f).array()
        val stereoF32 = File(app.cacheDir, "f32.wav").apply { writeBytes(wav(16000, 2, 32, 3, floats)) }
        // The float stereo frame (0.25, 0.75) is averaged to a single sample of 0.5.
        assertEquals(listOf(0.5f), played(stereoF32))
    }

    @Test
    fun playWavRefusesANonWavFileAndPlayBufferARateOfZero() {
        val text = File(app.cacheDir, "notes.txt").apply { writeText("just some text, no audio in here") }
        // A file with no RIFF header and a buffer with a rate of 0 are both refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { tts.playWav(text, true) }
        assertThrows(IllegalArgumentException::class.java) { tts.playBuffer(FloatArray(4), 0, true) }
    }

    @Test
    fun playWavHandsAnMp3ToMediaPlayerAndCallsBackOnCompletion() {
        val mp3 = File(app.cacheDir, "clip.mp3").apply { writeBytes("ID3".toByteArray() + ByteArray(64)) }
        // Registers a 500 ms clip for this path so the shadow MediaPlayer can prepare it and reach
        // completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.absolutePath), ShadowMediaPlayer.MediaInfo(500, 10))
        tts.playWav(mp3, true)
        val looper = shadowOf(Looper.getMainLooper())
        var waited = 0
        // Completion arrives through the main looper, so the loop advances it in 100 ms steps, at
        // most 300 times, with short real sleeps for other threads; no samples reach the speaker.
        while (finished.count > 0 && waited++ < 300) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        assertEquals(0L, finished.count)
        assertEquals(0, speaker.count())
    }

    @Test
    fun speakingPausesTheListeningSttAndResumesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val stt = STT(app)
        stt.startSpeech("en")
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertTrue(stt.isRecognizing())

        assertTrue(tts.initTTS(FenreLioTTSInterface.Config("stub-voice.onnx")))
        val playing = CountDownLatch(1)
        val proceed = CountDownLatch(1)
        var speakingFlag = false
        // Blocks the first playback write until the test releases it, holding speech in progress
        // while the paused state is checked.
        speaker.onWrite = {
            if (playing.count > 0) {
                speakingFlag = AecProfile.ttsIsSpeaking
                playing.countDown()
                proceed.await()
            }
        }
        tts.speak("Hello world.", 0)
        assertTrue(playing.await(30, TimeUnit.SECONDS))
        assertTrue(speakingFlag)
        // While speech plays and ttsIsSpeaking is true, idling lets the listening STT destroy its
        // recognizer and stop recognizing.
        looper.idle()
        assertTrue(Shadow.extract<ShadowSpeechRecognizer>(first).isDestroyed)
        assertFalse(stt.isRecognizing())

        proceed.countDown()
        assertTrue(finished.await(30, TimeUnit.SECONDS))
        assertFalse(AecProfile.ttsIsSpeaking)
        // After speech ends and ttsIsSpeaking is false, idling lets STT start a new recognizer and
        // recognize again.
        looper.idle()
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertTrue(stt.isRecognizing())
    }
}
