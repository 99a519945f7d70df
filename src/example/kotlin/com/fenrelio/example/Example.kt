package com.fenrelio.example

import android.Manifest
import android.os.Looper
import com.fenrelio.stt.STT
import com.fenrelio.stt.STTDelegate
import com.fenrelio.tts.Engine
import com.fenrelio.tts.FenreLioTTSInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The library used as an app uses it. Robolectric stands in for the host: what the AudioTrack
 * plays is written to a WAV file, and the -Dmic WAV (16 kHz mono PCM16) is the microphone.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val text = System.getProperty("text") ?: "Hello from fenrelio. Speech runs on the device."
    private val mic = File(System.getProperty("mic") ?: "src/test/resources/speech16k.wav")
    private val out = File(System.getProperty("out") ?: "target/example-speech.wav")

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()

        // the speaker: float PCM from the AudioTrack
        val played = ByteArrayOutputStream()
        var rate = 0
        ShadowAudioTrack.addAudioDataListener { _, data, format -> synchronized(played) { played.write(data); rate = format.sampleRate } }

        val tts = FenreLioTTSInterface(app)
        check(tts.initTTS(FenreLioTTSInterface.Config("stub-voice.onnx"))) { "initTTS failed" }
        val engine = Engine(app).apply { start() }
        println("phonemes: ${engine.phonemizeAll(text)}")
        val spoken = CountDownLatch(1)
        tts.setOnFinishedSpeakingListenerJava { spoken.countDown() }
        tts.speak(text, 0)
        check(spoken.await(60, TimeUnit.SECONDS)) { "speech did not finish" }
        writeWav(out, synchronized(played) { played.toByteArray() }, rate)
        println("spoken: ${out.absolutePath}")
        tts.destroy()

        // the microphone: the given WAV, then silence, paced as a real one
        val bytes = mic.readBytes()
        val data = (12 until bytes.size - 8).first { String(bytes, it, 4) == "data" } + 8
        val samples = ByteBuffer.wrap(bytes, data, bytes.size - data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, off: Int, len: Int, blocking: Boolean): Int {
                for (i in 0 until len) buf[off + i] = if (samples.hasRemaining()) samples.get() else 0
                Thread.sleep(len / 16L)
                return len
            }
        }
        ShadowAudioRecord.setSourceProvider { source }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

        val ended = CountDownLatch(1)
        val stt = STT(app)
        stt.delegate = object : STTDelegate {
            override fun onSpeechStart() = println("speech start")
            override fun onNewSpeechWAV(filePath: String) {
                // the app's cacheDir goes when the run ends: keep a copy beside the spoken WAV
                val copy = File(out.parentFile, "example-heard.wav")
                File(filePath).copyTo(copy, overwrite = true)
                println("speech WAV: $filePath (copied to ${copy.absolutePath})")
            }
            override fun onSpeechEnd() { println("speech end"); ended.countDown() }
            override fun onSpeechError(code: Int, message: String) { println("speech error $code: $message"); ended.countDown() }
        }
        stt.startRemoteSpeech()
        shadowOf(Looper.getMainLooper()).idle()
        check(ended.await(120, TimeUnit.SECONDS)) { "no end of speech" }
        stt.destroySpeech()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun writeWav(file: File, floats: ByteArray, rate: Int) {
        val pcm = ByteBuffer.wrap(floats).order(ByteOrder.nativeOrder()).asFloatBuffer()
        val body = ByteBuffer.allocate(pcm.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN)
        while (pcm.hasRemaining()) body.putShort((pcm.get().coerceIn(-1f, 1f) * 32767).toInt().toShort())
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + body.capacity()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(body.capacity())
        file.parentFile?.mkdirs()
        file.writeBytes(header.array() + body.array())
    }
}
