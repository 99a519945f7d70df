package com.fenrelio.stt

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.fenrelio.FakeMic
import com.fenrelio.app
import com.fenrelio.le
import com.fenrelio.pcm16
import com.fenrelio.speech16k
import com.fenrelio.vad.VadDetector
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemoteSpeechTest {
    private val looper = shadowOf(Looper.getMainLooper())
    private val events = Collections.synchronizedList(mutableListOf<String>())
    private var ended = CountDownLatch(1)
    private val stt = STT(app).apply {
        delegate = object : STTDelegate {
            override fun onSpeechStart() { events += "start" }
            override fun onNewSpeechWAV(filePath: String) { events += filePath; Thread.sleep(slowWav); slowWav = 0 }
            override fun onSpeechEnd() { events += "end"; ended.countDown() }
            override fun onSpeechError(code: Int, message: String) { events += "error $code" }
        }
    }
    private val phrase = speech16k()
    /** How long the delegate takes over the next WAV. */
    @Volatile private var slowWav = 0L

    private fun heard(path: String) = pcm16(File(path).readBytes().let { it.copyOfRange(44, it.size) })

    @After
    fun tearDown() {
        stt.destroySpeech()
        looper.idle()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun startRemoteSpeechNeedsRecordAudioThenCapturesThePhraseAsWav() {
        stt.startRemoteSpeech()
        looper.idle()
        assertEquals(listOf("error -1"), events)

        events.clear()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        FakeMic(phrase).attach()
        stt.startRemoteSpeech()
        looper.idle()
        assertTrue(ended.await(30, TimeUnit.SECONDS))
        assertEquals("start", events[0])
        assertEquals("end", events[2])
        val wav = File(events[1])
        assertEquals(app.cacheDir, wav.parentFile)
        val bytes = wav.readBytes()
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals(le(1, 2).toList() + le(1, 2).toList() + le(16000, 4).toList(), bytes.copyOfRange(20, 28).toList())
        // the pre-roll keeps the phrase from its first frame on
        assertArrayEquals(phrase, heard(events[1]).copyOf(phrase.size))
    }

    @Test
    fun unpausingWhileTheLastCaptureHandsOverItsWavKeepsTheNewCapture() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mics = IdentityHashMap<AudioRecord, FakeMic>()
        ShadowAudioRecord.setSourceProvider { rec -> synchronized(mics) { mics.getOrPut(rec) { FakeMic(phrase) } } }
        ended = CountDownLatch(2)
        slowWav = 500
        stt.startRemoteSpeech()
        looper.idle()
        val deadline = System.currentTimeMillis() + 30_000
        while ("start" !in events && System.currentTimeMillis() < deadline) Thread.sleep(20)
        stt.pauseMicrophone()
        stt.unPauseMicrophone()
        looper.idle()
        assertTrue(ended.await(30, TimeUnit.SECONDS))
        assertEquals(2, events.count { it == "start" })
        assertArrayEquals(phrase, heard(events.last { it.endsWith(".wav") }).copyOf(phrase.size))
    }

    @Test
    fun silenceAloneStartsNoSpeech() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        FakeMic(ShortArray(0)).attach()
        stt.startRemoteSpeech()
        looper.idle()
        Thread.sleep(1500)
        stt.stopSpeech()
        looper.idle()
        assertTrue(events.isEmpty())
    }

    @Test
    fun customAudioSourcePipesTheMicGatedByTheVad() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // a quiet hum, then the phrase
        val hum = ShortArray(16000) { (800 * Math.sin(it * 2 * Math.PI * 60 / 16000)).toInt().toShort() }
        FakeMic(hum + phrase).attach()
        // a device has been up for a while: elapsedRealtime is far from 0
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        val source = CustomAudioSource(app, app.getSystemService(Context.AUDIO_SERVICE) as AudioManager, VadDetector(app))
        val intent = Intent()
        assertTrue(source.attachToIntent(intent))
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, intent.getIntExtra("android.speech.extra.AUDIO_SOURCE_ENCODING", 0))
        assertEquals(16000, intent.getIntExtra("android.speech.extra.AUDIO_SOURCE_SAMPLING_RATE", 0))
        assertEquals(1, intent.getIntExtra("android.speech.extra.AUDIO_SOURCE_CHANNEL_COUNT", 0))
        val pipe = intent.getParcelableExtra("android.speech.extra.AUDIO_SOURCE", ParcelFileDescriptor::class.java)!!

        val out = ByteArrayOutputStream()
        val input = FileInputStream(pipe.fileDescriptor)
        val buf = ByteArray(4096)
        val deadline = System.currentTimeMillis() + 30_000
        while (out.size() < 2 * (hum.size + phrase.size) && System.currentTimeMillis() < deadline) {
            val n = input.read(buf)
            if (n > 0) out.write(buf, 0, n) else Thread.sleep(20)
        }
        source.teardown()
        assertFalse(pipe.fileDescriptor.valid())
        val piped = pcm16(out.toByteArray())

        // the hum goes out attenuated, the phrase at full level behind its pre-roll, none of it twice
        assertArrayEquals(ShortArray(1280) { (hum[it] * 0.10f).toInt().toShort() }, piped.copyOf(1280))
        val start = (0..piped.size - 1280).firstOrNull { i -> (0 until 1280).all { piped[i + it] == phrase[it] } }
        assertEquals(hum.size, start)
        assertArrayEquals(phrase.copyOf(12800), piped.copyOfRange(start!!, start + 12800))
    }

    @Test
    fun teardownEndsThePumpWhileTheMicGivesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(buf: ByteArray, off: Int, len: Int, blocking: Boolean) = 0.also { Thread.sleep(5) }
        })
        val source = CustomAudioSource(app, null)
        assertTrue(source.attachToIntent(Intent()))
        val pumps = Thread.getAllStackTraces().keys.filter { it.name == "CustomAudio-Pump" }
        source.teardown()
        pumps.forEach { it.join(2000) }
        assertTrue(pumps.none { it.isAlive })
    }
}
