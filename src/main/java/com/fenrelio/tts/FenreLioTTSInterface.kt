/*
 * Turns text into speech and plays external WAV, MP3 or in-memory float audio through a
 * FenreLioTTS core built on an Engine. initTTS prepares model, meta and phonemes files, starts the
 * Engine and publishes coreTTS, engine and isReady; speak() works only after that. playWav() and
 * playBuffer() use coreTTS if present and otherwise build a playback-only core on demand. The
 * finished-speaking callback is stored here and handed to every core, whether it exists now or is
 * created later. WAV files are decoded in this class into one averaged mono float channel before
 * they reach the core.
 */
package com.fenrelio.tts

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import com.fenrelio.audio.AecProfile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch

class FenreLioTTSInterface(private val appContext: Context) {

    /**
     * voice is passed both to Engine.phoneme_language and as the core's phonemeLanguage.
     * phonemesAssetDir names both the asset folder and the folder under filesDir it is copied
     * into.
     */
    data class Config(
        val modelAssetName: String,
        val voice: String = "en-US",
        val phonemesAssetDir: String = "phonemes_dir"
    )

    /**
     * Set to true only at the end of a successful initTTS and cleared by a failed init or by
     * destroy(); speak() also requires coreTTS to be non-null.
     */
    @Volatile private var isReady: Boolean = false
    /**
     * Shared by initTTS and ensurePlaybackCore; the latter reuses any engine already stored here
     * instead of starting a new one.
     */
    @Volatile private var engine: Engine? = null

    // Normal runtime core (used for real init)
    @Volatile private var coreTTS: FenreLioTTS? = null

    // Playback-only core (used by playWav()/playBuffer() when coreTTS is null)
    @Volatile private var playWavOnlyTTS: FenreLioTTS? = null

    /**
     * Kept here so cores created later by initTTS or ensurePlaybackCore get the current callback;
     * destroy() leaves it in place.
     */
    @Volatile private var finishedCb: (() -> Unit)? = null


    /**
     * Returns null for a null directory. Otherwise it checks the direct child first and then walks
     * the whole tree top-down, returning the first directory named exactly "phonemes_dir". This
     * fixed name is used regardless of Config.phonemesAssetDir.
     */
    private fun findPhonemesDirFromExtractedDM(extractedDir: File?): File? {
        if (extractedDir == null) return null

        val direct = File(extractedDir, "phonemes_dir")
        if (direct.exists() && direct.isDirectory) return direct

        return extractedDir.walkTopDown()
            .firstOrNull { it.isDirectory && it.name == "phonemes_dir" }
    }

    /**
     * Initialize the TTS engine + runtime components.
     */
    fun initTTS(config: Config): Boolean {
        Log.d("TTS", "Interface.initTTS(): model='${config.modelAssetName}' voice='${config.voice}'")

        // Get model/meta from Engine
        val prepared = try {
            // Any Throwable from this call, not only I/O errors, switches to the asset-copy
            // fallback. In that case extractedDir is null, so the phonemes lookup below also falls
            // back to assets.
            Engine.prepareTtsModelFiles(appContext, config.modelAssetName)
        } catch (t: Throwable) {
            Log.e("TTS", "Interface.initTTS(): prepareTtsModelFiles FAILED; falling back to copyAssetOnce. err=${t.message}")
            // Fallback: copy model and meta from assets
            val modelFile = copyAssetOnce(appContext, config.modelAssetName)
            // convention: model + ".json"
            val metaAsset = config.modelAssetName + ".json"
            // The meta asset name is the model name with ".json" appended. For example,
            // "voice.onnx" gives "voice.onnx.json". Both files are copied only if they are not
            // already in filesDir.
            val metaFile = copyAssetOnce(appContext, metaAsset)
            Engine.PreparedModelFiles(modelFile, metaFile, null)
        }

        val modelFile = prepared.modelFile
        val metaFile = prepared.metaFile
        prepared.extractedDir?.let {
            Log.d("TTS", "Interface.initTTS(): dmExtractedDir=${it.absolutePath}")
        }

        val fromDm = findPhonemesDirFromExtractedDM(prepared.extractedDir)
        // The fallback folder is copied from assets only when it does not exist yet, so an
        // existing folder is reused as it is.
        val phonemesDir = fromDm ?: File(appContext.filesDir, config.phonemesAssetDir).also {
            if (!it.exists()) {
                copyAssetDir(appContext, config.phonemesAssetDir, it)
            }
        }
        if (fromDm != null) {
            Log.d("TTS", "Interface.initTTS(): Using phonemes_dir FROM DM: ${fromDm.absolutePath}")
        } else {
            Log.d("TTS", "Interface.initTTS(): Using phonemes_dir fallback: ${phonemesDir.absolutePath}")
        }

        val eng = Engine(appContext)
        // On failure, engine and coreTTS are cleared and isReady is set to false, so speak()
        // throws until a later init succeeds. The new Engine is simply dropped.
        val ok = eng.start(phonemesDir)
        if (!ok) {
            Log.e("TTS", "Interface.initTTS(): Engine.start() FAILED")
            isReady = false
            engine = null
            coreTTS = null
            return false
        }
        // The language is set on the engine before the core is built with the same value.
        eng.phoneme_language(config.voice)

        val core = FenreLioTTS(
            context = appContext,
            engine = eng,
            config = FenreLioTTS.Config(
                modelFile = modelFile,
                metaFile = metaFile,
                phonemesDir = phonemesDir,
                phonemeLanguage = config.voice
            ),
            logTag = "TTS"
        )

        // engine and coreTTS are published before isReady becomes true, so speak() never sees
        // isReady set with a stale core. The stored callback is attached here because it may have
        // been set before init.
        engine = eng
        coreTTS = core
        coreTTS?.setOnFinishedSpeaking(finishedCb)
        isReady = true
        Log.d("TTS", "Interface.initTTS(): ready=$isReady")
        return true
    }

    /**
     * Stops both cores before destroying either. Each call has its own try, so a failure in one
     * core never skips cleanup of the other. finishedCb is kept for the next initTTS.
     */
    fun destroy() {
        Log.d("TTS", "Interface.destroy()")
        // stop speaking if active, then destroy all cores
        try { coreTTS?.stopSpeaking() } catch (_: Throwable) {}
        try { playWavOnlyTTS?.stopSpeaking() } catch (_: Throwable) {}

        try { coreTTS?.destroy() } catch (_: Throwable) {}
        try { playWavOnlyTTS?.destroy() } catch (_: Throwable) {}

        coreTTS = null
        playWavOnlyTTS = null
        engine = null
        isReady = false
    }

    /**
     * Ensure we have some FenreLioTTS core available for playWav()/playBuffer().
     */
    @Synchronized
    private fun ensurePlaybackCore(): FenreLioTTS {
        // If normal init ran, use it
        coreTTS?.let { return it }
        playWavOnlyTTS?.let { return it }

        // Create an engine started without a phonemes path
        val eng = engine ?: run {
            val e = Engine(appContext)
            val ok = e.start() // engine start without model path
            if (!ok) {
                Log.e("TTS", "ensurePlaybackCore(): Engine.start() FAILED")
                throw IllegalStateException("Engine.start() failed for playback")
            }
            engine = e
            e
        }

        // Dummy file refs for the playback-only core
        val dummyModel = File(appContext.filesDir, "playback_dummy_model.onnx")
        val dummyMeta = File(appContext.filesDir, "playback_dummy_model.onnx.json")
        val dummyPhonemesDir = File(appContext.filesDir, "playback_dummy_phonemes").apply { if (!exists()) mkdirs() }

        val core = FenreLioTTS(
            context = appContext,
            engine = eng,
            config = FenreLioTTS.Config(
                modelFile = dummyModel,
                metaFile = dummyMeta,
                phonemesDir = dummyPhonemesDir,
                phonemeLanguage = "en-US"
            ),
            logTag = "TTS",
            allowStubModelOnly = true
        )
        // Attaches the current callback. Later changes arrive through
        // setOnFinishedSpeakingListenerJava, which updates both cores.
        core.setOnFinishedSpeaking(finishedCb)
        playWavOnlyTTS = core

        Log.d("TTS", "ensurePlaybackCore(): created playWavOnlyTTS")
        return core
    }




    /**
     * Synthesize speech with the initialized core.
     */
    fun speak(text: String, speakerId: Int) {
        // Uses a speed of 1.0.
        speak(text, speakerId, 1.0f)
    }

    fun speak(text: String, speakerId: Int, speed: Float) {
        // Throws instead of falling back to the playback-only core, because synthesis needs the
        // core built by initTTS.
        if (!isReady || coreTTS == null) {
            throw IllegalStateException("FenreLioTTSInterface not initialized. Call initTTS() first.")
        }
        // Only the first 80 characters of the text are logged.
        Log.d("TTS", "Interface.speak(): text='${text.take(80)}' speakerId=$speakerId speed=$speed")
        coreTTS!!.speak(text = text, sid = speakerId, speed = speed)
    }

    fun setOnFinishedSpeakingListenerJava(callback: Runnable?) {
        // Wraps a Java Runnable in a Kotlin lambda, and null clears the callback. The new value
        // goes to both existing cores and is stored for cores created later.
        finishedCb = if (callback != null) { { callback.run() } } else null
        coreTTS?.setOnFinishedSpeaking(finishedCb)
        playWavOnlyTTS?.setOnFinishedSpeaking(finishedCb)
    }

    fun stopSpeaking() {
        Log.d("TTS", "Interface.stopSpeaking()")
        // Only coreTTS is told to stop here; playWavOnlyTTS is stopped only by destroy().
        coreTTS?.stopSpeaking()
    }

    // ---- Helpers ----
    private fun copyAssetOnce(ctx: Context, assetName: String): File {
        // Keeps the asset path, for example "models/a.onnx" becomes filesDir/models/a.onnx.
        // An existing file is never refreshed.
        val out = File(ctx.filesDir, assetName)
        if (!out.exists()) {
            ctx.assets.open(assetName).use { inp -> out.parentFile?.mkdirs(); FileOutputStream(out).use { outs -> inp.copyTo(outs) } }
        }
        return out
    }

    /**
     * Recurses into any asset path whose list is non-empty and copies every other path as a file.
     * For example, "phonemes_dir/en/x.dat" is written to destDir/en/x.dat. Existing files are
     * overwritten.
     */
    private fun copyAssetDir(ctx: Context, assetDir: String, destDir: File) {
        if (!destDir.exists()) destDir.mkdirs()
        val children = ctx.assets.list(assetDir) ?: emptyArray()
        for (name in children) {
            // An empty assetDir means the asset root, so no leading slash is added.
            val path = if (assetDir.isEmpty()) name else "$assetDir/$name"
            val grand = ctx.assets.list(path) ?: emptyArray()
            val out = File(destDir, name)
            if (grand.isNotEmpty()) copyAssetDir(ctx, path, out) else {
                ctx.assets.open(path).use { inp -> out.parentFile?.mkdirs(); FileOutputStream(out).use { outs -> inp.copyTo(outs) } }
            }
        }
    }

    /**
     * Play an external WAV (or MP3 if you point it at an mp3 file).
     */
    fun playWav(file: File, markAsLast: Boolean) {
        // Fall back to a playback-only core when coreTTS is null
        val core = coreTTS ?: playWavOnlyTTS ?: ensurePlaybackCore()

        // File.length() reports 0 for a missing file; the open in looksLikeMp3 then throws.
        Log.d("TTS", "Interface.playWav(): path=${file.absolutePath} size=${file.length()} last=$markAsLast")

        // MP3 goes to playExternalMp3; everything else is parsed as WAV.
        if (looksLikeMp3(file)) {
            core.playExternalMp3(file, markAsLast)
            return
        }

        // The whole file is decoded into memory as one mono FloatArray before it is handed to the
        // core at the file's own sample rate.
        val (mono, srHz) = readWavToMonoF32(file)
        core.playExternalMono(mono, srHz, markAsLast)
    }

    /**
     * Play a raw float buffer already in-memory.
     */
    fun playBuffer(monoF32: FloatArray, sampleRate: Int, markAsLast: Boolean) {
        Log.d("TTS", "Interface.playBuffer(): frames=${monoF32.size} sr=$sampleRate last=$markAsLast")
        // Checked before the core lookup, so a bad rate never creates a playback-only core; the
        // log line above still runs.
        require(sampleRate > 0) { "sampleRate must be > 0" }

        // Fall back to a playback-only core when coreTTS is null
        val core = coreTTS ?: playWavOnlyTTS ?: ensurePlaybackCore()

        core.playExternalMono(monoF32, sampleRate, markAsLast)
        Log.d("TTS", "Interface.playBuffer(): enqueued")
    }
    /**
     * Uses a single read of up to 4 bytes, and fewer than 3 bytes means not MP3. The frame-sync
     * test requires the first byte to be all ones and the top three bits of the second byte to be
     * set.
     */
    private fun looksLikeMp3(file: File): Boolean =
        file.inputStream().use { inp ->
            val b = ByteArray(4)
            val n = inp.read(b)
            if (n < 3) return@use false
            // ID3 tag or MPEG frame sync
            (b[0].toInt() == 0x49 && b[1].toInt() == 0x44 && b[2].toInt() == 0x33) || // "ID3"
                    ((b[0].toInt() and 0xFF) == 0xFF && (b[1].toInt() and 0xE0) == 0xE0) // frame sync
        }

    /**
     * The MediaPlayer currently owned by an MP3 path; both listeners set it back to null after
     * releasing it.
     */
    @Volatile private var mp: MediaPlayer? = null

    /**
     * Marks AecProfile as speaking and asks sttRef to pause before audio focus is requested. Both
     * listeners undo this, so the flag stays set until playback ends or fails.
     */
    private fun playMp3(file: File, markAsLast: Boolean) {
        Log.d("TTS", "playMp3()")
        runCatching {
            AecProfile.ttsIsSpeaking = true
            AecProfile.sttRef?.pauseIfTtsActive()
        }

        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Set inside the focus block to the matching abandon call for the API level and captured
        // by both listeners. It stays null if the focus request throws, and playback then goes
        // ahead without focus.
        var abandon: (() -> Unit)? = null
        // Holds FenreLioTTS.playLock for the whole playback and blocks the calling thread until the
        // completion or error listener counts down the latch. The finally block releases the lock
        // even if setup throws.
        FenreLioTTS.playLock.lock()
        // Counted down once by either listener; await() below returns only then.
        val done = CountDownLatch(1)
        try {
            runCatching {
                // API 26 and above uses an AudioFocusRequest, which must be kept for abandoning.
                // Older versions use the deprecated stream-based call with a null listener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val afr = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                        ).build()
                    am.requestAudioFocus(afr)
                    abandon = { am.abandonAudioFocusRequest(afr) }
                } else {
                    @Suppress("DEPRECATION")
                    am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    abandon = { @Suppress("DEPRECATION") am.abandonAudioFocus(null) }
                }
            }

            val player = MediaPlayer()
            mp = player

            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )

            player.setDataSource(file.absolutePath)

            // Releases the player, clears mp, restores the AEC state and abandons focus. It fires
            // finishedCb only when markAsLast is set, and only then releases the waiting caller.
            player.setOnCompletionListener { p ->
                runCatching { p.release() }
                mp = null
                runCatching {
                    AecProfile.ttsIsSpeaking = false
                    AecProfile.sttRef?.resumeAfterTts()
                }
                runCatching { abandon?.invoke() }
                if (markAsLast) runCatching { finishedCb?.invoke() }
                done.countDown()
            }

            // Cleans up in the same way as completion but never fires finishedCb, so an error does
            // not signal the end of the utterance. It still counts down so the caller unblocks.
            player.setOnErrorListener { p, what, extra ->
                Log.e("TTS", "MediaPlayer error what=$what extra=$extra for ${file.absolutePath}")
                runCatching { p.release() }
                mp = null
                runCatching {
                    AecProfile.ttsIsSpeaking = false
                    AecProfile.sttRef?.resumeAfterTts()
                }
                runCatching { abandon?.invoke() }
                done.countDown()
                false
            }

            // Because prepareAsync returns at once, start() must happen in the prepared callback.
            player.setOnPreparedListener { it.start() }
            player.prepareAsync()

            done.await()  // 🔒 hold the lock until playback completes
        } finally {
            FenreLioTTS.playLock.unlock()
        }
    }

    /**
     * Same focus, AEC and listener setup as playMp3, but it takes neither playLock nor a latch. It
     * returns right after prepareAsync, and playback and cleanup happen later on the listener
     * callbacks.
     */
    private fun playMp3Org(file: File, markAsLast: Boolean) {
        runCatching {
            AecProfile.ttsIsSpeaking = true
            AecProfile.sttRef?.pauseIfTtsActive()
        }

        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        var abandon: (() -> Unit)? = null
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val afr = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    ).build()
                am.requestAudioFocus(afr); abandon = { am.abandonAudioFocusRequest(afr) }
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                abandon = { @Suppress("DEPRECATION") am.abandonAudioFocus(null) }
            }
        }

        val p = MediaPlayer()
        mp = p

        p.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )

        p.setDataSource(file.absolutePath)

        p.setOnCompletionListener { mpp ->
            runCatching { mpp.release() }
            mp = null
            runCatching {
                AecProfile.ttsIsSpeaking = false
                AecProfile.sttRef?.resumeAfterTts()
            }
            runCatching { abandon?.invoke() }
            if (markAsLast) runCatching { finishedCb?.invoke() }
        }

        p.setOnErrorListener { mpp, what, extra ->
            Log.e("TTS", "MediaPlayer error what=$what extra=$extra for ${file.absolutePath}")
            runCatching { mpp.release() }
            mp = null
            runCatching {
                AecProfile.ttsIsSpeaking = false
                AecProfile.sttRef?.resumeAfterTts()
            }
            runCatching { abandon?.invoke() }
            false
        }


        p.setOnPreparedListener { it.start() }
        p.prepareAsync()
    }

    // --- Minimal WAV reader → mono float32 [-1..1], returns (audio, srHz) ---
    /** Parse WAV/PCM -> mono float32 in [-1..1], also returns file sample rate. */
    private fun readWavToMonoF32(file: File): Pair<FloatArray, Int> =
        FileInputStream(file).use { inp ->
            // --- scan first 8KB for "RIFF....WAVE" and realign
            val maxSearch = 8 * 1024
            val buf = ByteArray(maxSearch)
            // Fills as much of the 8 KB buffer as the file provides; read holds the real count,
            // which is smaller for short files.
            val read = inp.readFully(buf, 0, buf.size)
            if (read < 12) throw IllegalArgumentException("Too small to be WAV (${read} bytes)")

            // quick hex dump of the first 32 bytes for debugging
            runCatching {
                val n = kotlin.math.min(32, read)
                val hex = buf.take(n).joinToString(" ") { b -> "%02X".format(b) }
                Log.d("TTS", "WAV sniff[0..$n) hex=${hex.trim()}")
            }

            var riffOff = -1
            var waveOff = -1
            // Stops at the first offset where "RIFF" is followed eight bytes later by "WAVE", so
            // leading junk before the header is tolerated.
            for (i in 0..read - 12) {
                if (buf[i] == 'R'.code.toByte() &&
                    buf[i + 1] == 'I'.code.toByte() &&
                    buf[i + 2] == 'F'.code.toByte() &&
                    buf[i + 3] == 'F'.code.toByte() &&
                    i + 12 <= read &&
                    buf[i + 8] == 'W'.code.toByte() &&
                    buf[i + 9] == 'A'.code.toByte() &&
                    buf[i + 10] == 'V'.code.toByte() &&
                    buf[i + 11] == 'E'.code.toByte()
                ) { riffOff = i; waveOff = i + 8; break }
            }
            if (riffOff < 0) throw IllegalArgumentException("Not a RIFF file (RIFF/WAVE header not found in first 8KB)")

            // Moves the same stream back to riffOff so the header and chunk reads below start
            // exactly at "RIFF"; use closes it however the parse ends.
            inp.channel.position(riffOff.toLong())

            // These little-endian readers fail with IllegalStateException on a short read. For
            // example, bytes 44 AC 00 00 read as 44100.
            fun FileInputStream.readTag4() = ByteArray(4).also { check(read(it) == 4) { "EOF" } }
            fun FileInputStream.readU4(): Long {
                val b = ByteArray(4)
                check(read(b) == 4) { "Unexpected EOF" }
                return (b[0].toLong() and 0xFF) or
                        ((b[1].toLong() and 0xFF) shl 8) or
                        ((b[2].toLong() and 0xFF) shl 16) or
                        ((b[3].toLong() and 0xFF) shl 24)
            }
            fun FileInputStream.readU2(): Int {
                val b = ByteArray(2)
                check(read(b) == 2) { "Unexpected EOF" }
                return (b[0].toInt() and 0xFF) or ((b[1].toInt() and 0xFF) shl 8)
            }

            // RIFF header at current position
            require(String(inp.readTag4(), Charsets.UTF_8) == "RIFF") { "Not a RIFF file (post-align)" }
            // The RIFF size is not used; the chunk loop instead stops at end of stream or once
            // both required chunks are seen.
            inp.readU4() // riffSize (ignored)
            require(String(inp.readTag4(), Charsets.UTF_8) == "WAVE") { "Not a WAVE file" }

            var fmtOk = false
            var sampleRate = 0
            var channels = 0
            var bitsPerSample = 0
            var audioFormat = 0 // 1=PCM, 3=IEEE float
            var dataBytes: ByteArray? = null

            while (true) {
                val tag = ByteArray(4)
                val t = inp.read(tag)
                // A clean end of stream ends the loop, while a tag cut short fails the check.
                if (t == -1) break
                check(t == 4) { "Bad chunk tag" }
                val size = inp.readU4().toInt()
                when (String(tag, Charsets.UTF_8)) {
                    "fmt " -> {
                        audioFormat = inp.readU2() // 1=PCM, 3=float
                        channels = inp.readU2()
                        sampleRate = inp.readU4().toInt()
                        inp.readU4()      // byteRate (ignored)
                        inp.readU2()      // blockAlign (ignored)
                        bitsPerSample = inp.readU2()
                        // Skips any fmt bytes beyond the 16 read here. For example, a chunk size
                        // of 18 skips 2 bytes.
                        val remain = size - 16
                        if (remain > 0) inp.skip(remain.toLong())
                        fmtOk = true
                        Log.d("TTS", "WAV fmt: format=$audioFormat ch=$channels sr=$sampleRate bps=$bitsPerSample")
                    }
                    "data" -> {
                        // The whole data chunk is loaded into memory, looping because a single
                        // read may return fewer bytes.
                        val bytes = ByteArray(size)
                        dataBytes = bytes
                        var off = 0
                        while (off < size) {
                            val r = inp.read(bytes, off, size - off)
                            check(r > 0) { "Unexpected EOF in data chunk" }
                            off += r
                        }
                        Log.d("TTS", "WAV data: bytes=${bytes.size}")
                    }
                    else -> {
                        // Unknown chunks are skipped along with their pad byte when the size is
                        // odd, which keeps the next tag aligned.
                        inp.skip(size.toLong())
                        if ((size and 1) == 1) inp.skip(1L) // word-align
                    }
                }
                // Stops as soon as both chunks have been read, so any later chunks are never
                // touched.
                if (fmtOk && dataBytes != null) break
            }

            require(fmtOk) { "WAV fmt chunk not found" }
            val raw = dataBytes ?: error("WAV data chunk not found")
            require(sampleRate > 0) { "Bad WAV sampleRate" }
            require(channels >= 1) { "Bad WAV channels" }

            // Format 1 is dispatched by bit depth to the PCM converters; format 3 is handled
            // inline and must be 32-bit.
            val mono = when (audioFormat) {
                1 -> when (bitsPerSample) {
                    16 -> pcm16ToMonoF32(channels, raw)
                    24 -> pcm24ToMonoF32(channels, raw)
                    32 -> pcm32ToMonoF32(channels, raw)
                    else -> error("Unsupported PCM bitsPerSample=$bitsPerSample (only 16/24/32)")
                }
                3 -> { // IEEE float32
                    require(bitsPerSample == 32) { "Only 32-bit float supported (got $bitsPerSample)" }
                    require(raw.size % 4 == 0) { "Corrupt F32 data" }
                    val totalF32 = raw.size / 4
                    // Integer division drops a trailing partial frame. For example, 10 floats with
                    // 3 channels give 3 frames, and the last float is ignored.
                    val frames = totalF32 / channels
                    val out = FloatArray(frames)
                    val bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
                    if (channels == 1) {
                        for (i in 0 until frames) out[i] = bb.getFloat()
                    } else {
                        // Multichannel float frames are averaged. For example, L=0.5 and R=-0.1
                        // give 0.2.
                        val tmp = FloatArray(totalF32) { bb.getFloat() }
                        var idx = 0
                        for (f in 0 until frames) {
                            var acc = 0f
                            repeat(channels) { acc += tmp[idx++] }
                            out[f] = acc / channels
                        }
                    }
                    out
                }
                else -> error("Unsupported WAV format code: $audioFormat (want 1=PCM or 3=FLOAT)")
            }

            mono to sampleRate
        }

    /**
     * Keeps reading until len bytes arrive or read returns 0 or -1, and returns the count actually
     * filled so callers can check for short files.
     */
    private fun FileInputStream.readFully(b: ByteArray, off: Int, len: Int): Int {
        var n = 0
        while (n < len) {
            val r = read(b, off + n, len - n)
            if (r <= 0) break
            n += r
        }
        return n
    }

    // ---- PCM converters ----
    private fun pcm16ToMonoF32(channels: Int, bytes: ByteArray): FloatArray {
        // Divides by 32768, so -32768 maps to -1.0 and 32767 to about 0.99997. Extra samples after
        // the last full frame are dropped.
        require(bytes.size % 2 == 0) { "Corrupt PCM16 data" }
        val total = bytes.size / 2
        val frames = total / channels
        val out = FloatArray(frames)
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (channels == 1) {
            for (i in 0 until frames) {
                val s = bb.short.toInt()
                out[i] = s / 32768f
            }
        } else {
            val tmp = ShortArray(total) { bb.short }
            var idx = 0
            for (f in 0 until frames) {
                var sum = 0
                // Summing into an Int cannot overflow for any realistic channel count, since each
                // sample is at most 32768 in size.
                repeat(channels) { sum += tmp[idx++] }
                out[f] = sum.toFloat() / channels / 32768f
            }
        }
        return out
    }

    private fun pcm24ToMonoF32(channels: Int, bytes: ByteArray): FloatArray {
        require(bytes.size % 3 == 0) { "Corrupt PCM24 data" }
        val total = bytes.size / 3
        val frames = total / channels
        val out = FloatArray(frames)
        var idx = 0

        // Reads three little-endian bytes at idx and advances it by 3 on each call, so calls must
        // follow the interleaved order. For example, 00 00 80 gives -8388608, which scales to
        // -1.0.
        fun s24(): Int {
            val b0 = bytes[idx++].toInt() and 0xFF
            val b1 = bytes[idx++].toInt() and 0xFF
            val b2 = bytes[idx++].toInt() // signed
            var v = (b0) or (b1 shl 8) or (b2 shl 16)
            // sign-extend 24 -> 32
            if (v and 0x00800000 != 0) v = v or 0xFF000000.toInt()
            return v
        }

        if (channels == 1) {
            for (i in 0 until frames) {
                out[i] = s24() / 8388608f
            }
        } else {
            // read interleaved frames (3 bytes per sample per channel)
            for (f in 0 until frames) {
                var sum = 0
                val tmp = IntArray(channels)
                for (c in 0 until channels) {
                    tmp[c] = s24()
                    sum += tmp[c]
                }
                // Averages the channels and then scales by 2^23, so a full-scale 24-bit value
                // reaches about ±1.0.
                out[f] = sum.toFloat() / channels / 8388608f
            }
        }
        return out
    }

    private fun pcm32ToMonoF32(channels: Int, bytes: ByteArray): FloatArray {
        require(bytes.size % 4 == 0) { "Corrupt PCM32 data" }
        val total = bytes.size / 4
        val frames = total / channels
        val out = FloatArray(frames)
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (channels == 1) {
            for (i in 0 until frames) {
                val v = bb.int
                out[i] = v / 2147483648f
            }
        } else {
            val tmp = IntArray(total) { bb.int }
            var idx = 0
            for (f in 0 until frames) {
                // Uses a Long sum because adding two 32-bit samples near full scale would overflow
                // an Int. Scaling by 2^31 maps Int.MIN_VALUE to -1.0.
                var sum = 0L
                repeat(channels) { sum += tmp[idx++] }
                out[f] = sum.toFloat() / channels / 2147483648f
            }
        }
        return out
    }
}
