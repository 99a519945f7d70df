package com.fenrelio

import android.app.Application
import android.media.AudioFormat
import android.media.AudioTrack
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

val app: Application get() = RuntimeEnvironment.getApplication()

/** Debian's espeak-ng data, the same that the build packs as the phonemes_dir asset. */
val espeakData: File = File("/usr/lib").listFiles()!!.map { File(it, "espeak-ng-data") }.first { it.isDirectory }

/** A 16 kHz mono phrase made with espeak-ng. */
fun speech16k(): ShortArray = File("src/test/resources/speech16k.wav").readBytes().let { pcm16(it.copyOfRange(44, it.size)) }

fun pcm16(bytes: ByteArray): ShortArray {
    val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    return ShortArray(bytes.size / 2) { bb.short }
}

fun le(value: Long, bytes: Int) = ByteArray(bytes) { (value shr (8 * it)).toByte() }

fun wav(rate: Int, channels: Int, bits: Int, format: Int, data: ByteArray): ByteArray =
    "RIFF".toByteArray() + le(36L + data.size, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(format.toLong(), 2) +
        le(channels.toLong(), 2) + le(rate.toLong(), 4) + le(rate.toLong() * channels * bits / 8, 4) +
        le(channels * bits / 8L, 2) + le(bits.toLong(), 2) + "data".toByteArray() + le(data.size.toLong(), 4) + data

/** A ustar stream of regular files. */
fun tar(entries: Map<String, ByteArray>): ByteArray {
    val out = ByteArrayOutputStream()
    for ((name, data) in entries) {
        val header = ByteArray(512)
        name.toByteArray().copyInto(header)
        "%011o".format(data.size).toByteArray().copyInto(header, 124)
        header[156] = '0'.code.toByte()
        "ustar".toByteArray().copyInto(header, 257)
        out.write(header)
        out.write(data)
        out.write(ByteArray((512 - data.size % 512) % 512))
    }
    out.write(ByteArray(1024))
    return out.toByteArray()
}

/** A .dm archive: the voice pair in one TAR part, phonemes_dir in the other. */
fun dmArchive(voiceAsset: String): ByteArray {
    val voice = mapOf(
        "x.onnx" to app.assets.open(voiceAsset).readBytes(),
        "x.onnx.json" to app.assets.open("$voiceAsset.json").readBytes()
    )
    val phonemes = espeakData.walkTopDown().filter { it.isFile }
        .associate { "phonemes_dir/" + it.relativeTo(espeakData).path to it.readBytes() }
    return tar(voice) + DM_DELIM.toByteArray() + tar(phonemes)
}

const val DM_DELIM = "####%$#\$%\$#^&^*&*^#\$%#\$%#\$#%^&&*****###"

/** What the AudioTracks play, as float samples, and the rate they play at. */
class Speaker : ShadowAudioTrack.OnAudioDataWrittenListener {
    val samples = ArrayList<Float>()
    @Volatile var rate = 0
    var onWrite: () -> Unit = {}

    override fun onAudioDataWritten(track: AudioTrack, data: ByteArray, format: AudioFormat) {
        synchronized(this) {
            rate = format.sampleRate
            val bb = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder())
            while (bb.remaining() >= 4) samples.add(bb.float)
        }
        onWrite()
    }

    fun count() = synchronized(this) { samples.size }
    fun attach() = also { ShadowAudioTrack.addAudioDataListener(it) }
    fun detach() = ShadowAudioTrack.removeAudioDataListener(this)
}

/**
 * A 16 kHz microphone: hands out [audio] then silence, paced as a real one, and advances
 * SystemClock as time passes for it.
 */
class FakeMic(private val audio: ShortArray) : ShadowAudioRecord.AudioRecordSource {
    private var pos = 0

    private fun next(n: Int, put: (Int, Short) -> Unit): Int {
        for (i in 0 until n) put(i, if (pos + i < audio.size) audio[pos + i] else 0)
        pos += n
        Thread.sleep(n / 16L)
        ShadowSystemClock.advanceBy(Duration.ofMillis(n / 16L))
        return n
    }

    override fun readInShortArray(buf: ShortArray, off: Int, len: Int, blocking: Boolean) =
        next(len) { i, s -> buf[off + i] = s }

    override fun readInByteArray(buf: ByteArray, off: Int, len: Int, blocking: Boolean) =
        next(len / 2) { i, s -> buf[off + 2 * i] = s.toByte(); buf[off + 2 * i + 1] = (s.toInt() shr 8).toByte() } * 2

    fun attach() = also { mic -> ShadowAudioRecord.setSourceProvider { mic } }
}
