/*
 * Drives speech capture in two modes that share one set of pause, mute and teardown flags. The
 * recognizer mode runs Android's SpeechRecognizer on the main looper with extras for free-form
 * text, partial results and on-device recognition. It forwards cleaned partial and final text to
 * the delegate, and in continuous mode it rebuilds and restarts the recognizer after each result
 * or error. The remote mode records 16 kHz mono PCM on a background thread and uses the VAD with
 * hysteresis to cut out one utterance. It writes that utterance as a WAV in the cache directory
 * and passes the path to the delegate. startSpeech or startRemoteSpeech picks the mode and records
 * it in remoteActiveBeforePause, which pause and resume then follow; destroySpeech ends both and
 * blocks rearming until startSpeech runs again.
 */
package com.fenrelio.stt

import ai.onnxruntime.OrtException
import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.annotation.MainThread
import androidx.core.content.ContextCompat
import com.fenrelio.audio.AecProfile
import com.fenrelio.tts.FenreLioTTSInterface
import com.fenrelio.vad.VadDetector
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

/**
 * continuous is read by the listener callbacks. When true, each final result or error schedules a
 * rearm; when false, they mark recognition finished and restore the audio mode.
 */
class STT(
    appContext: Context,
    var continuous: Boolean = true
) {
    /**
     * Only the application context is kept. It serves the recognizer, the permission checks, the
     * calling-package extra and the cache directory that receives WAV files.
     */
    private val ctx: Context = appContext.applicationContext
    /**
     * Recognizer starts, stops and rearms are posted here, since SpeechRecognizer must be used
     * from the main thread. The hard pause clears this handler's queue.
     */
    private val main = Handler(Looper.getMainLooper())

    private var speech: SpeechRecognizer? = null
    private var listener: RecognitionListener? = null

    private var audioManager: AudioManager? =
        ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * Mode saved by enableCommMode(true) and put back by restoreAudioMode.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL
    /**
     * Set when listening starts. Cleared on stop, cancel, pause, a failed rearm or the end of a
     * non-continuous session; isRecognizing reports it.
     */
    private var recognizing = false

    /**
     * Copy of the extras from the last startListeningNoAEC. Rearms and resumes rebuild their
     * intent from it, so they keep the chosen language; while it is null, the NoAEC and plain
     * rearms do nothing.
     */
    private var lastBaseExtras: Bundle? = null
    /**
     * Guards against overlapping rearms. A hard pause also holds it true, so listener results,
     * errors and rearms stay ignored until resumeAfterTtsorPause clears it.
     */
    private var rearming = false


    private var pendingUnmuteBeeps = false

    /**
     * Attached by rearmContinuous on API 33 and later; torn down on stop, cancel, destroy and when
     * a non-continuous session ends.
     */
    private var custom: CustomAudioSource? = null

    /**
     * Created on first use by startRemoteSpeech, read by the capture thread and closed by
     * destroySpeech.
     */
    private var vad: VadDetector? = null
    /**
     * Per-turn listener state: whether any text appeared this turn, the last partial sent, and the
     * last final result with its time.
     */
    private var hadSpeechThisTurn = false
    private var lastNonBlankPartial: String? = null
    private var startedAtMs = 0L
    private var lastEmittedText: String? = null
    private var lastEmittedAtMs = 0L

    private val isSamsung =
        Build.MANUFACTURER.equals("samsung", ignoreCase = true)
    private val isPixel =
        Build.MANUFACTURER.equals("Google", ignoreCase = true)
                || Build.BRAND.equals("google", ignoreCase = true)

    /**
     * Type of the last device passed to setCommunicationDevice on Samsung devices, so the same
     * target is not set again.
     */
    private var lastCommDeviceType: Int? = null

    private var numberOfWordsToOmmit: Int = 0


    var delegate: STTDelegate? = null

    /**
     * Set by pauseMicrophone and cleared by unPauseMicrophone. While it is set, listener results
     * and errors are dropped, resumeAfterTts does nothing and the capture loop exits.
     */
    private var didUserMute = false

    @Volatile private var remoteWasRunningBeforePause = false

    private var TAG: String? = "STT"

    private val gen = AtomicInteger(0)

    /**
     * Cleared by destroySpeech and set again by startSpeech. Every rearm path and the result and
     * error handlers check it, so nothing restarts after teardown.
     */
    @Volatile private var allowRearm = true

    /**
     * Stops a second startListeningNoAEC from running while one is creating and starting a
     * recognizer. It is reset in a finally block once startListening returns or throws.
     */
    @Volatile private var startInFlight = false

    // === No-AEC tunables ===
    private val NOAEC_COMPLETE_SILENCE_MS = 3000
    private val NOAEC_POSSIBLY_COMPLETE_SILENCE_MS = 1500
    /**
     * Remote capture discards a voiced stretch shorter than this. NOAEC_COMPLETE_SILENCE_MS serves
     * both as the recognizer's silence extra and as the trailing silence that ends a remote
     * utterance.
     */
    private val NOAEC_MIN_UTTERANCE_MS = 200

    @Volatile private var tts: FenreLioTTSInterface? = null

    // ====== No-AEC state/streams ======
    private var usingNoAEC = false

    /**
     * Nesting counter for muteBeeps and unmuteBeeps. muteBeeps returns while it is above zero, so
     * only the first call saves the ringer mode and volumes.
     */
    private var muteDepth = 0
    private var savedVolMusic: Int? = null
    private var savedVolSystem: Int? = null
    private var savedRingerMode: Int? = null


    /**
     * Streams that muteBeeps turns down to zero. Their previous volumes go into savedVolumes,
     * keyed by stream type, for unmuteBeeps to restore.
     */
    private val streamsToChoke = intArrayOf(
        AudioManager.STREAM_NOTIFICATION,
        AudioManager.STREAM_ALARM
    )

    private val savedVolumes = mutableMapOf<Int, Int>()

    private val REMOTE_SR = 16_000
    private val REMOTE_CH = AudioFormat.CHANNEL_IN_MONO
    private val REMOTE_FMT = AudioFormat.ENCODING_PCM_16BIT
    /**
     * One remote frame is 1280 samples: 80 ms at 16 kHz, or 2560 bytes of 16-bit PCM. Every read,
     * VAD call and tail pad works in these units.
     */
    private val REMOTE_FRAME_SAMPLES = 1280
    private val REMOTE_BYTES_PER_SAMPLE = 2
    private val REMOTE_AUDIO_SOURCE = MediaRecorder.AudioSource.MIC

    private val PREROLL_MS = 500
    /**
     * Frames held before speech starts. Each frame is 1000 * 1280 / 16000 = 80 ms, and 500 / 80 =
     * 6 by integer division, so about 480 ms before the trigger is kept.
     */
    private val PREROLL_FRAMES = (PREROLL_MS / (1000 * REMOTE_FRAME_SAMPLES / REMOTE_SR)).coerceAtLeast(0)

    /**
     * Hysteresis for the VAD score. A frame at or above 0.45 starts an utterance; once inside, any
     * frame at or above 0.10 still counts as voice and resets the silence timer.
     */
    private val VAD_ON  = 0.45f
    private val VAD_OFF = 0.10f

    /**
     * True while a capture thread owns remoteRecord. The thread's finally block clears it, which
     * lets startRemoteSpeech start another capture.
     */
    @Volatile private var remoteActive = false

    /**
     * Records which mode was started last: set by startRemoteSpeech, cleared by startSpeech. Pause
     * and resume take the remote path while it is true.
     */
    @Volatile private var remoteActiveBeforePause = false

    private var remoteThread: Thread? = null
    private var remoteRecord: AudioRecord? = null

    /**
     * Reads a flag shared through AecProfile. The listener callbacks return early while it is
     * true, and pause and resume consult it in NoAEC mode.
     */
    private fun isTtsSpeaking(): Boolean = AecProfile.ttsIsSpeaking

    fun setTTS(ttsInterface: FenreLioTTSInterface?) {
        tts = ttsInterface
    }

    fun isRecognizing(): Boolean {
        return recognizing
    }

    /**
     * The mode flag is set before posting, so a pause that arrives before the post runs already
     * takes the remote path. The VAD is created once and reused by later captures. Errors -1 and
     * -2 report a missing permission and a VAD failure.
     */
    fun startRemoteSpeech() {
        Log.d(TAG, "startRemoteSpeech called")
        remoteActiveBeforePause = true
        main.post {
            // A capture that is already running is left alone, so repeated calls do not start a
            // second thread.
            if (remoteActive) return@post

            if (!hasMicPermission()) {
                delegate?.onSpeechError(-1, "RECORD_AUDIO permission missing")
                return@post
            }

            if (vad == null) {
                val ok = setVad()
                if (!ok) {
                    delegate?.onSpeechError(-2, "VAD init failed")
                    return@post
                }
            }

            startRemoteCaptureThread()
        }
    }

    private fun unmuteBeepsIfPending() {
        if (!pendingUnmuteBeeps) return
        pendingUnmuteBeeps = false
    }

    private fun scheduleUnmuteBeepsFallback() {
        main.postDelayed({ unmuteBeepsIfPending() }, 700L)
    }

    /**
     * Turns a locale string into a dash-separated tag. A tag with a region keeps it, so "en_GB"
     * becomes "en-GB". A bare language found in the map gains a default region, so "in" becomes
     * "id-ID". Any other bare language stays as given, so "fr" stays "fr". Null or blank uses the
     * default locale's string, so "en_US" gives "en-US".
     */
    private fun normalizeLocaleTag(localeStr: String?): String {
        val raw = localeStr?.takeIf { it.isNotBlank() } ?: Locale.getDefault().toString()
        val parts = raw.split("-", "_")
        val lang = parts[0].lowercase()


        val map = mapOf(
            "id" to "id-ID",
            "in" to "id-ID",
            "ur" to "ur-PK",
            "hi" to "hi-IN",
            "en" to "en-US",
            "ms" to "ms-MY",
            "ar" to "ar-SA",
            "bn" to "bn-BD"
        )

        return when {
            parts.size >= 2 -> raw.replace("_", "-")
            map[lang] != null -> map[lang]!!
            else -> raw.replace("_", "-")
        }
    }

    companion object {
        const val ANDROID_UNSTABLE_KEY = "android.speech.extra.UNSTABLE_TEXT"
        /**
         * Reports availability through the callback synchronously, before returning.
         */
        fun isSpeechAvailable(context: Context, cb: (Boolean) -> Unit) {
            cb.invoke(SpeechRecognizer.isRecognitionAvailable(context))
        }

    }

    init {
        AecProfile.registerStt(this)
    }

    @SuppressLint("MissingPermission")
    private fun startRemoteCaptureThread() {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            delegate?.onSpeechError(-1, "RECORD_AUDIO permission missing")
            return
        }

        // The minimum buffer size becomes the record's own buffer. A zero or negative value is an
        // error code from AudioRecord.
        val minBuf = AudioRecord.getMinBufferSize(REMOTE_SR, REMOTE_CH, REMOTE_FMT)
        if (minBuf <= 0) {
            delegate?.onSpeechError(-3, "AudioRecord minBufferSize invalid: $minBuf")
            return
        }

        val rec = try {
            AudioRecord(REMOTE_AUDIO_SOURCE, REMOTE_SR, REMOTE_CH, REMOTE_FMT, minBuf)
        } catch (t: Throwable) {
            delegate?.onSpeechError(-3, "AudioRecord ctor failed: ${t.message}")
            return
        }

        // A record that failed to initialise is released here, since it never reaches the thread's
        // finally block.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            delegate?.onSpeechError(-3, "AudioRecord not initialized")
            runCatching { rec.release() }
            return
        }

        // Both fields are set before the thread starts, because the loop condition needs
        // remoteRecord to already be this record.
        remoteRecord = rec
        remoteActive = true

        remoteThread = Thread({
            try {
                val shortBuf = ShortArray(REMOTE_FRAME_SAMPLES)
                // Holds the last PREROLL_FRAMES frames while waiting for speech, so the utterance
                // includes audio from just before the VAD fired.
                val preRoll = ArrayDeque<ShortArray>(PREROLL_FRAMES + 2)
                val utterance = ArrayList<Short>()
                var inSpeech = false
                var lastVoiceMs = System.currentTimeMillis()
                var startedSpeechAtMs = 0L
                // Tracks whether onSpeechStart went out, so a matching onSpeechEnd is sent even if
                // the capture was stopped in the meantime.
                var notificationSpeechStartedSent = false

                rec.startRecording()

                // remoteRecord === rec: this capture is still the current one, not one that a stop
                // ended while a later start already took the fields over.
                while (remoteActive && remoteRecord === rec && !didUserMute) {
                    val n = rec.read(shortBuf, 0, shortBuf.size)
                    // An error code (a released or lost microphone) ends the capture.
                    if (n < 0) break
                    // A zero-length read carries no audio and is retried.
                    if (n <= 0) continue

                    val now = System.currentTimeMillis()
                    // shortBuf is reused by every read, so each stored frame must be its own copy.
                    // A short read keeps only its n samples.
                    val frame = if (n == shortBuf.size) shortBuf.clone() else shortBuf.copyOf(n)

                    preRoll.addLast(frame)
                    // Keeps at most 6 frames, about 480 ms.
                    while (preRoll.size > PREROLL_FRAMES) preRoll.removeFirst()

                    // A VAD exception scores the frame as silence rather than ending the capture.
                    val p = try { vad!!.predict(frame) } catch (_: Throwable) { 0f }

                    if (!inSpeech) {
                        if (p >= VAD_ON) {
                            inSpeech = true

                            // Checked again before notifying. If a stop, a newer capture or a mute
                            // arrived since the read, the loop ends without sending onSpeechStart.
                            if (remoteActive && remoteRecord === rec && !didUserMute) {
                                delegate?.onSpeechStart()
                                notificationSpeechStartedSent = true
                            } else {
                                break
                            }

                            startedSpeechAtMs = now
                            lastVoiceMs = now
                            // The pre-roll already holds the triggering frame, so copying it in
                            // here adds that frame once, not twice.
                            for (f in preRoll) appendFrame(utterance, f)
                            preRoll.clear()
                        }
                    } else {
                        // Every frame in speech goes into the utterance, silent ones included, so
                        // the WAV keeps up to 3000 ms of trailing quiet before the cut.
                        appendFrame(utterance, frame)
                        if (p >= VAD_OFF) {
                            lastVoiceMs = now
                        } else {
                            // Example: voice last at 10000 ms and a quiet frame at 13040 ms gives
                            // 3040 ms, enough to close the utterance.
                            val silentFor = now - lastVoiceMs
                            if (silentFor >= NOAEC_COMPLETE_SILENCE_MS) {
                                // durMs runs from speech start to the last voiced frame, so the
                                // trailing silence does not count.
                                val durMs = lastVoiceMs - startedSpeechAtMs
                                // A long-enough utterance ends the loop. Each capture thread
                                // therefore yields at most one WAV, and startRemoteSpeech must run
                                // again for the next one.
                                if (durMs >= NOAEC_MIN_UTTERANCE_MS) break
                                // Too short: speech starting at 1000 ms and last voiced at 1150 ms
                                // gives 150 ms, below 200. That audio is dropped and the loop
                                // waits for speech again.
                                inSpeech = false
                                utterance.clear()
                            }
                        }
                    }
                }

                // The utterance is also non-empty when a stop or mute ended the loop in
                // mid-speech. The partial audio is then still written and delivered.
                if (utterance.isNotEmpty()) {
                    // Tail padding: 16000 * 200 / 1000 = 3200 samples, and 3200 / 1280 = 2 whole
                    // frames, so 2560 zero samples (160 ms) are added.
                    val tailSamps = REMOTE_SR * 200 / 1000
                    val tailFrames = max(1, tailSamps / REMOTE_FRAME_SAMPLES)
                    repeat(tailFrames) { appendZeros(utterance, REMOTE_FRAME_SAMPLES) }

                    Log.w("STT", "**ERROR*** t = null")

                    val wavFile = writeWav16kMono(
                        samples = utterance,
                        name = "stt_${System.currentTimeMillis()}.wav"
                    )
                    // The WAV goes to the cache directory under a millisecond-timestamp name, and
                    // the delegate receives its absolute path.
                    delegate?.onNewSpeechWAV(wavFile.absolutePath)
                } else {
                    // An empty path tells the delegate the capture ended with no utterance. It is
                    // sent only while this capture is still current and not muted.
                    if (remoteActive && remoteRecord === rec && !didUserMute) {
                        delegate?.onNewSpeechWAV("")
                    }
                }

                // Operator precedence makes this read as (still current and not muted) or
                // onSpeechStart was sent.
                if (remoteActive && remoteRecord === rec && !didUserMute || notificationSpeechStartedSent) {
                    delegate?.onSpeechEnd()
                }
            } catch (t: Throwable) {
                // Any failure, including writing the WAV, is reported as error -4; the finally
                // block still releases the record.
                delegate?.onSpeechError(-4, "Remote capture failed: ${t.message}")
            } finally {
                // Wrapped because stopRemoteCaptureIfAny may already have stopped and released
                // this record from the main thread.
                runCatching { rec.stop() }
                runCatching { rec.release() }
                // Clearing remoteActive lets a later startRemoteSpeech start a new capture thread;
                // the fields are left alone once a later capture holds them.
                if (remoteRecord === rec) {
                    remoteRecord = null
                    remoteActive = false
                }
            }
        }, "STT-RemoteCapture").also { it.start() }
    }

    private fun appendFrame(dst: MutableList<Short>, frame: ShortArray) {
        for (s in frame) dst.add(s)
    }
    private fun appendZeros(dst: MutableList<Short>, samples: Int) {
        for (i in 0 until samples) dst.add(0)
    }

    /**
     * Writes a 44-byte PCM WAV header followed by the samples. For 16000 samples (one second), the
     * data size is 32000 bytes, the RIFF size is 32000 + 36 = 32036, and the byte rate is 16000 *
     * 2 = 32000.
     */
    private fun writeWav16kMono(samples: List<Short>, name: String): File {
        val file = File(ctx.cacheDir, name)
        FileOutputStream(file).use { fos ->
            val totalAudioLen = samples.size * 2L
            val totalDataLen = totalAudioLen + 36
            val byteRate = REMOTE_SR * 2

            val header = ByteArray(44)
            "RIFF".toByteArray().copyInto(header, 0)
            putLE32(header, 4, totalDataLen)
            "WAVE".toByteArray().copyInto(header, 8)
            "fmt ".toByteArray().copyInto(header, 12)
            // The fmt chunk holds size 16, format 1 (PCM) and 1 channel, then the sample rate and
            // byte rate, then a block align of 2 and 16 bits per sample.
            putLE32(header, 16, 16)
            putLE16(header, 20, 1)
            putLE16(header, 22, 1)
            putLE32(header, 24, REMOTE_SR.toLong())
            putLE32(header, 28, byteRate.toLong())
            putLE16(header, 32, 2)
            putLE16(header, 34, 16)
            "data".toByteArray().copyInto(header, 36)
            putLE32(header, 40, totalAudioLen)
            fos.write(header)

            // Little-endian matches the byte order WAV uses for its samples.
            val bb = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (s in samples) bb.putShort(s)
            fos.write(bb.array())
        }
        return file
    }

    /**
     * Clears remoteActive first so the loop exits at its next check, then stops and releases the
     * record and waits at most 100 ms for the thread. The thread may still be running after the
     * wait; nulling remoteRecord keeps its finally block from clearing the fields of a newer
     * capture.
     */
    private fun stopRemoteCaptureIfAny() {
        remoteActive = false
        runCatching { remoteRecord?.stop() }
        runCatching { remoteRecord?.release() }
        remoteRecord = null
        runCatching { remoteThread?.join(100) }
        remoteThread = null
    }

    /**
     * Silences the ringer and zeroes each stream in streamsToChoke, keeping the earlier values for
     * unmuteBeeps. If setStreamVolume fails, ADJUST_MUTE is tried instead.
     */
    private fun muteBeeps() {
        val am = audioManager ?: return
        if (muteDepth > 0) return
        muteDepth++

        try {
            // The ringer mode is saved only when none is saved yet, so an earlier save that was
            // never restored is not overwritten.
            if (savedRingerMode == null) {
                savedRingerMode = am.ringerMode
                if (am.ringerMode != AudioManager.RINGER_MODE_SILENT) {
                    runCatching { am.ringerMode = AudioManager.RINGER_MODE_SILENT }
                }
            }
            savedVolumes.clear()
            for (st in streamsToChoke) {
                // A stream whose volume cannot be read is skipped, and so it is not restored
                // later.
                val cur = runCatching { am.getStreamVolume(st) }.getOrNull() ?: continue
                savedVolumes[st] = cur
                val ok = runCatching { am.setStreamVolume(st, 0, 0) }.isSuccess
                if (!ok) runCatching { am.adjustStreamVolume(st, AudioManager.ADJUST_MUTE, 0) }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Undoes muteBeeps. The counter drops first; a call without a matching mute takes it to -1,
     * which is reset to 0 with nothing restored.
     */
    private fun unmuteBeeps() {
        val am = audioManager ?: return
        muteDepth--
        if (muteDepth > 0) return
        if (muteDepth < 0) {
            muteDepth = 0
            return
        }

        muteDepth = 0
        try {
            for ((st, v) in savedVolumes) {
                // Restores each saved volume, falling back to ADJUST_UNMUTE if setting it fails.
                // The saved ringer mode is then put back and forgotten.
                val ok = runCatching { am.setStreamVolume(st, v, 0) }.isSuccess
                if (!ok) runCatching { am.adjustStreamVolume(st, AudioManager.ADJUST_UNMUTE, 0) }
            }
            savedRingerMode?.let { mode ->
                runCatching { am.ringerMode = mode }
            }
            savedRingerMode = null
        } catch (_: Throwable) {
        }
        savedVolumes.clear()
    }

    /**
     * Sets the recognizer's complete-silence length to 3000 ms. Rearms call it again after copying
     * lastBaseExtras, which sets the same value.
     */
    private fun applyNoAecSilenceTimeouts(intent: Intent) {
        intent.putExtra(
            RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
            NOAEC_COMPLETE_SILENCE_MS
        )
    }

    /**
     * A second call while muted is logged and ignored, so didUserMute works as a single latch
     * rather than a count.
     */
    fun pauseMicrophone() {
        Log.w("STT", "pauseMicrophone()")
        if (didUserMute){
            Log.w("STT", "Error pauseMicrophone() while already muted")
            return
        }
        didUserMute = true
        pauseIfTtsActive()
    }

    /**
     * Resume runs while didUserMute is still true. That lets resumeAfterTtsorPause pass its
     * mute-or-NoAEC check even if NoAEC mode was never used. The flag is cleared afterwards.
     */
    fun unPauseMicrophone() {
        Log.w("STT", "unPauseMicrophone()")
        if (!didUserMute){
            Log.w("STT", "Error unPauseMicrophone() while not muted")
            return
        }
        resumeFromPause()
        didUserMute = false
    }

    /**
     * Stops listening for a user mute or while TTS is speaking. Without a mute, it acts only when
     * NoAEC mode is in use and TTS is speaking, or when a remote capture is active.
     */
    fun pauseIfTtsActive() {

        // After a remote start with no startSpeech since, pause only stops remote capture and
        // returns; the recognizer is left alone.
        if (remoteActiveBeforePause) {
            Log.w("STT", "pauseIfTtsActive() worked!!!!")
            stopRemoteCaptureIfAny()
            return
        } else {
            Log.w("STT", "pauseIfTtsActive() did not work!!!!")
        }

        if (!didUserMute) {
            val needPauseLegacy = usingNoAEC && isTtsSpeaking()
            val needPauseRemote = remoteActive
            if (!needPauseLegacy && !needPauseRemote) return
        }

        Log.w("STT", "[PAUSE] HARD pause requested — scheduling on main thread")

        // The hard pause destroys the recognizer on the main looper and restores the audio mode.
        // It leaves rearming true until a resume clears it.
        main.post {
            Log.w("STT", "[PAUSE] HARD pause executing on main thread")

            rearming = true

            // Drops every post still queued on this handler, such as a rearm scheduled 150 ms
            // after an error, so nothing restarts the destroyed recognizer.
            main.removeCallbacksAndMessages(null)

            try {
                speech?.cancel()
                speech?.destroy()
                Log.i("STT", "[PAUSE] recognizer destroyed successfully")
            } catch (t: Throwable) {
                Log.e("STT", "[PAUSE] destroy() failed on main thread: ${t.message}")
            }

            speech = null
            listener = null
            recognizing = false

            restoreAudioMode()

            rearming = true
            Log.i("STT", "[PAUSE] STT fully paused; waiting for resumeAfterTts()")
        }
    }

    fun resumeFromPause() {
        resumeAfterTtsorPause()
    }

    /**
     * Meant for when TTS ends. A user mute takes priority, so the microphone stays off until
     * unPauseMicrophone.
     */
    fun resumeAfterTts() {
        if (didUserMute){
            Log.i("STT", "[resumeAfterTts] however we are in Mute, skip")
            return
        }
        else{
            resumeAfterTtsorPause()
        }
    }

    /**
     * Restarts whichever mode was started last. For the recognizer, it needs a mute or earlier
     * NoAEC use and waits while TTS is still speaking in NoAEC mode. It then clears the pause
     * latch and posts a fresh startListeningNoAEC.
     */
    fun resumeAfterTtsorPause() {
        if (remoteActiveBeforePause) {
            startRemoteSpeech()
            return
        }
        if (!didUserMute && !usingNoAEC) return
        if (isTtsSpeaking() && usingNoAEC) {
            Log.i("STT", "[PAUSE] resumeAfterTts(): still speaking, skip")
            return
        }

        Log.i("STT", "[PAUSE] resumeAfterTts(): restarting recognizer from clean state")

        rearming = false

        main.post {
            try {
                // The language of the last start is kept.
                startListeningNoAEC(lastBaseExtras?.getString(RecognizerIntent.EXTRA_LANGUAGE))
                Log.i("STT", "[PAUSE] resumeAfterTts(): new recognizer started")
            } catch (t: Throwable) {
                Log.e("STT", "[PAUSE] resumeAfterTts(): failed ${t.message}")
            }
        }
    }

    @MainThread
    fun startListeningNoAEC(localeStr: String?) {
        if (startInFlight) { Log.w("STT", "start ignored: in-flight"); return }
        startInFlight = true

        usingNoAEC = true

        try { speech?.destroy() } catch (_: Throwable) {}
        speech = createRecognizer()
        listener = buildListener()
        speech?.setRecognitionListener(listener)

        // hadSpeechThisTurn decides whether no-speech errors are suppressed, and
        // lastNonBlankPartial filters out repeated partials.
        hadSpeechThisTurn = false
        lastNonBlankPartial = null
        startedAtMs = System.currentTimeMillis()
        val tag = normalizeLocaleTag(localeStr)
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, tag)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            putExtra("android.speech.extra.ASR_PREFER_ON_DEVICE", true)
            putExtra(RecognizerIntent.EXTRA_ENABLE_FORMATTING,
                RecognizerIntent.FORMATTING_OPTIMIZE_QUALITY)
            putExtra("android.speech.extra.PUNCTUATION_ENABLED", true)
            putExtra("android.speech.extra.DICTATION_MODE", true)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.packageName)

            applyNoAecSilenceTimeouts(this)
        }
        lastBaseExtras = Bundle(intent.extras)

        // restoreAudioMode puts back the saved mode. forceSpeakerRouteNoComm then sets normal
        // mode, records it as the saved mode and turns on the speakerphone, so later restores also
        // land on normal mode.
        restoreAudioMode()
        forceSpeakerRouteNoComm()

        recognizing = true
        try {
            speech?.startListening(intent)
        } finally {
            startInFlight = false
        }
    }

    @MainThread
    private fun rearmContinuousNoAEC() {
        if (!allowRearm) return
        if (rearming || lastBaseExtras == null) return
        rearming = true
        try {
            try { speech?.destroy() } catch (_: Throwable) {}
            speech = createRecognizer()
            listener = buildListener()
            speech?.setRecognitionListener(listener)

            val ni = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtras(lastBaseExtras!!)
                applyNoAecSilenceTimeouts(this)
            }

            restoreAudioMode()
            forceSpeakerRouteNoComm()

            recognizing = true
            speech?.startListening(ni)

        } catch (_: Throwable) {
            recognizing = false
            restoreAudioMode()
        } finally {
            rearming = false
        }
    }

    @MainThread
    private fun rearmContinuousAuto() {
        if (rearming) return
        if (!allowRearm) return
        if (usingNoAEC) {
            rearmContinuousNoAEC()
        } else {
            rearmContinuous()
        }
    }

    /**
     * Refuses while a remote capture runs. Otherwise it marks the recognizer as the mode to pause
     * and resume. On the main looper it then checks permission, starts listening and re-enables
     * the rearming that destroySpeech may have turned off.
     */
    fun startSpeech(localeStr: String?) {
        if (remoteActive) {
            Log.w(TAG, "ERROR!!! startSpeech called while remote speech active!!!!!!!!!!!!")
            Log.w(TAG, "ERROR!!! startSpeech called while remote speech active!!!!!!!!!!!!")
            Log.w(TAG, "ERROR!!! startSpeech called while remote speech active!!!!!!!!!!!!")
            Log.w(TAG, "ERROR!!! startSpeech called while remote speech active!!!!!!!!!!!!")
            return
        }
        // The recognizer, not remote capture, is what a pause stops and a resume restarts now.
        remoteActiveBeforePause = false

        Log.d(TAG, "startSpeech called!!!!!!!!!")

        main.post {
            if (!hasMicPermission()) {
                delegate?.onSpeechError(-1, "RECORD_AUDIO permission missing")
                return@post
            }

            startListeningNoAEC(localeStr)
            allowRearm = true
        }
    }


    /**
     * Creates a VAD. Only OrtException is caught and turned into false; on success the field is
     * replaced.
     */
    fun setVad(): Boolean {
        return try {
            vad = VadDetector(ctx)
            true
        } catch (e: OrtException) {
            Log.e("STT", "Failed to init VAD", e)
            false
        }
    }

    // Partial teardown: stops listening; the recognizer may still deliver results.
    fun stopSpeech() {
        // stopListening lets the recognizer deliver results for the audio so far. allowRearm stays
        // set, so in continuous mode a result or error arriving afterwards still rearms.
        main.post {
            try { speech?.stopListening() } catch (_: Throwable) {}
            recognizing = false
            restoreAudioMode()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) custom?.teardown()
            stopRemoteCaptureIfAny()
        }
    }

    // Partial teardown: cancels recognition.
    fun cancelSpeech() {
        main.post {
            // cancel discards the session. allowRearm is left as it is here too.
            try { speech?.cancel() } catch (_: Throwable) {}
            recognizing = false
            restoreAudioMode()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) custom?.teardown()
            stopRemoteCaptureIfAny()
        }
    }

    // Full teardown: releases the recognizer, custom audio source, VAD and remote capture.
    fun destroySpeech() {
        // allowRearm is cleared first, so errors raised by the cancel and destroy calls below are
        // ignored by the listener instead of rearming.
        main.post {
            Log.i("STT", "destroySpeech() enter()")
            allowRearm = false
            try { speech?.stopListening() } catch (_: Throwable) {}
            try { speech?.cancel() } catch (_: Throwable) {}
            try { speech?.destroy() } catch (_: Throwable) {}
            speech = null
            listener = null
            recognizing = false

            restoreAudioMode()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) custom?.teardown()
            custom = null
            // Remote capture stops before the VAD it runs is closed.
            stopRemoteCaptureIfAny()
            vad?.close()
            vad = null
            Log.i("STT", "destroySpeech() exit()")
        }
    }

    @MainThread
    private fun startListening(localeStr: String?) {
        startListeningNoAEC(localeStr)
    }

    /**
     * Uses the recognition service component named below if the package manager resolves it as a
     * recognition service. An empty result or any exception falls back to the default recognizer.
     */
    private fun createRecognizer(): SpeechRecognizer {

        // Prefer Google's recognition service when it is installed, otherwise use the system default
        val pkg = "com.google.android.googlequicksearchbox"
        val cls = "com.google.android.voicesearch.serviceapi.GoogleRecognitionService"
        val comp = ComponentName(pkg, cls)
        return try {
            val pm = ctx.packageManager
            val list = pm.queryIntentServices(
                Intent(RecognitionService.SERVICE_INTERFACE).setComponent(comp), 0
            )
            if (list.isNotEmpty()) SpeechRecognizer.createSpeechRecognizer(ctx, comp)
            else SpeechRecognizer.createSpeechRecognizer(ctx)
        } catch (_: Throwable) {
            SpeechRecognizer.createSpeechRecognizer(ctx)
        }
    }
    
    /**
     * On API 33 and later, tries a recognition service in the text-to-speech package; below that,
     * the other named component. Any exception falls back to the default recognizer.
     */
    private fun createRecognizerOld(): SpeechRecognizer {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return try {
                SpeechRecognizer.createSpeechRecognizer(
                    ctx,
                    ComponentName.unflattenFromString(
                        "com.google.android.tts/" +
                                "com.google.android.apps.speech.tts.googletts.service.GoogleTTSRecognitionService"
                    )
                )
            } catch (_: Throwable) {
                SpeechRecognizer.createSpeechRecognizer(ctx)
            }
        }

        return try {
            SpeechRecognizer.createSpeechRecognizer(
                ctx,
                ComponentName.unflattenFromString(
                    "com.google.android.googlequicksearchbox/" +
                            "com.google.android.voicesearch.serviceapi.GoogleRecognitionService"
                )
            )
        } catch (_: Throwable) {
            SpeechRecognizer.createSpeechRecognizer(ctx)
        }
    }

    @MainThread
    private fun rearmContinuousStrong() {
        if (rearming) return
        if (!allowRearm) return
        rearming = true

        main.postDelayed({
            try {
                try { speech?.destroy() } catch (_: Throwable) {}
                speech = createRecognizer()
                listener = buildListener()
                speech?.setRecognitionListener(listener)

                val ni = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtras(lastBaseExtras ?: Bundle())
                    applyNoAecSilenceTimeouts(this)
                }

                restoreAudioMode()

                recognizing = true
                speech?.startListening(ni)

                Log.i(
                    "STT",
                    "rearmContinuousStrong(): restarted successfully (NoAEC=$usingNoAEC)"
                )
            } catch (t: Throwable) {
                Log.e("STT", "rearmContinuousStrong(): failed ${t.message}")
                recognizing = false
                restoreAudioMode()
            } finally {
                rearming = false
            }
        }, 20)
    }

    /**
     * Builds a fresh listener for each recognizer. The result and error handlers read the class's
     * shared fields and drop anything that arrives during a rearm, mute, teardown or TTS.
     */
    private fun buildListener(): RecognitionListener {
        return object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {
                Log.d("STT", "onBeginningOfSpeech() ????")
            }
            override fun onRmsChanged(rmsdB: Float) { delegate?.onSpeechVolumeChanged(rmsdB)  }
            override fun onBufferReceived(buffer: ByteArray?) {}
            /**
             * Returns early while TTS speaks. In continuous mode it does nothing else, because the
             * rearm follows onResults or onError.
             */
            override fun onEndOfSpeech() {

                if (isTtsSpeaking())
                    return
                Log.d("STT", "onEndOfSpeech() lastNonBlankPartial == $lastNonBlankPartial")
                Log.d("STT", "onEndOfSpeech() hadSpeechThisTurn == $hadSpeechThisTurn")

                if (!continuous) {

                    recognizing = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) custom?.teardown()
                    restoreAudioMode()
                }
            }

            /**
             * Ignored during a rearm, mute, teardown or TTS, and in those cases no rearm is
             * scheduled from here.
             */
            override fun onError(error: Int) {

                if (rearming || didUserMute || !allowRearm) {
                    Log.d("STT", "[IGNORE] onError($error) during teardown/rearm/mute")
                    return
                }

                if (isTtsSpeaking()) {
                    Log.d("STT", "[IGNORE] Client error during TTS (pause mode)")
                    return
                }

                // Timeouts, no-match and client errors before any text this turn count as silence
                // and are not reported. Any error still rearms after 150 ms in continuous mode.
                val ignorableNoSpeech = (!hadSpeechThisTurn) && (
                        error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
                                error == SpeechRecognizer.ERROR_NO_MATCH ||
                                error == SpeechRecognizer.ERROR_CLIENT
                        )

                if (!ignorableNoSpeech) {
                    delegate?.onSpeechError(error, errorText(error))
                } else {
                    Log.d("STT", "[SUPPRESS] onError($error) with no speech")
                }

                if (continuous) {
                    main.postDelayed({ rearmContinuousAuto() }, 150)
                } else {
                    recognizing = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) custom?.teardown()
                    restoreAudioMode()
                }
            }

            override fun onResults(results: Bundle?) {
                if (isTtsSpeaking())
                    return

                if (rearming || didUserMute || !allowRearm) {
                    Log.d("STT", "[IGNORE] onResults() during teardown/rearm/mute")
                    return
                }

                // Trims each hypothesis and drops blank ones. The first is sent together with the
                // full list.
                val list = results

                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.mapNotNull { it?.trim() }
                    ?.filter { it.isNotEmpty() }
                    ?: emptyList()

                if (list.isNotEmpty()) {
                    hadSpeechThisTurn = true
                    // Remembered so that a partial repeating this final text is not sent again.
                    lastEmittedText = list[0]
                    lastEmittedAtMs = System.currentTimeMillis()
                    delegate?.onSpeechResults(list[0], list)
                }

                // The turn state resets, then continuous mode posts an immediate rearm.
                lastNonBlankPartial = null
                hadSpeechThisTurn = false

                if (continuous) {
                    main.post { rearmContinuousAuto() }
                } else {
                    recognizing = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) custom?.teardown()
                    restoreAudioMode()

                }

            }

            /**
             * Counts whitespace-separated words: "  turn  on " gives 2, and a blank string gives
             * 0.
             */
            private fun numOfWords(s: String): Int =
                if (s.isBlank()) 0 else s.trim().split(Regex("\\s+")).size

            private fun words(s: String): List<String> =
                s.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }

            private val punctToTrim = ",.!?;:()-\"'"
            /**
             * Strips leading and trailing whitespace and the punctuation in punctToTrim, then
             * lowercases. A token "Hello," in quotes gives hello. A token -- gives an empty
             * string, because start moves past end and the substring is empty.
             */
            private fun normalizeToken(w: String): String {
                var s = w.trim()
                var start = 0
                var end = s.length - 1
                while (start <= end && (s[start].isWhitespace() || punctToTrim.contains(s[start]))) start++
                while (end >= start && (s[end].isWhitespace() || punctToTrim.contains(s[end]))) end--
                s = s.substring(start, end + 1)
                return s.lowercase()
            }

            private fun firstNNorm(s: String, n: Int): List<String> =
                words(s).take(n).map(::normalizeToken)

            private fun lastNNorm(s: String, n: Int): List<String> =
                words(s).takeLast(n).map(::normalizeToken)

            /**
             * Drops the first n words and joins the rest with single spaces. ("a b c", 2) gives
             * "c"; n at or past the word count gives an empty string; n <= 0 returns s unchanged,
             * spacing included.
             */
            private fun removeFirstWords(s: String, n: Int): String {
                if (n <= 0) return s
                val toks = words(s)
                return if (n >= toks.size) "" else toks.drop(n).joinToString(" ")
            }

            // ANDROID_UNSTABLE_KEY = "android.speech.extra.UNSTABLE_TEXT"
            override fun onPartialResults(partialResults: Bundle?) {

                if (isTtsSpeaking())
                    return

                if (partialResults == null) return

                // Read with get() and a type check, so a missing key or another value type gives
                // an empty list instead of an exception.
                val raw = partialResults.get(SpeechRecognizer.RESULTS_RECOGNITION)
                val list: ArrayList<String> = when (raw) {
                    is ArrayList<*> -> ArrayList(
                        raw.mapNotNull { it?.toString()?.trim() }.filter { it.isNotEmpty() }
                    )
                    else -> arrayListOf()
                }

                val stable = list.firstOrNull()?.trim().orEmpty()
                val unstable = runCatching {
                    (partialResults.getCharSequence(ANDROID_UNSTABLE_KEY)
                        ?: (partialResults.get(ANDROID_UNSTABLE_KEY) as? CharSequence))?.toString()
                }.getOrNull().orEmpty()

                // Stable and unstable text are joined with no separator; the collapse below only
                // tidies spaces already present. For example, "turn on" plus " the li" gives "turn
                // on the li".
                val merged = if (unstable.isNotEmpty()) {
                    buildString {
                        append(stable)
                        append(unstable)
                    }
                } else {
                    stable
                }

                val text = merged.trim().replace("\\s+".toRegex(), " ")
                if (text.isEmpty()) return

                Log.d("STT", "onPartialResults() normalized == $text")
                Log.d("STT", "onPartialResults() lastNonBlankPartial == $lastNonBlankPartial")

                // Partials equal to the last sent partial or to the last final result are dropped.
                // A new session that repeats the previous final text therefore emits nothing.
                if (text == lastNonBlankPartial) return

                Log.d("STT", "onPartialResults() lastEmittedText == $lastEmittedText")
                if (text == lastEmittedText) return


                if (text == "")
                    return

                // A sent partial marks the turn as having speech, so a later timeout or no-match
                // error is reported.
                lastNonBlankPartial = text
                hadSpeechThisTurn = true
                delegate?.onSpeechPartialResults(listOf(text))
            }



            override fun onEvent(eventType: Int, params: Bundle?) {}
        }
    }

    @MainThread
    private fun rearmContinuous() {
        if (!allowRearm) return
        if (rearming || lastBaseExtras == null) return
        rearming = true
        try {
            try { speech?.destroy() } catch (_: Throwable) {}
            speech = createRecognizer()
            listener = buildListener()
            speech?.setRecognitionListener(listener)

            val ni = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtras(lastBaseExtras!!)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ni.putExtra(
                    RecognizerIntent.EXTRA_SEGMENTED_SESSION,
                    RecognizerIntent.EXTRA_AUDIO_SOURCE
                )

                val hasMic = ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED

                if (hasMic) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) custom?.teardown()

                    custom = CustomAudioSource(ctx, audioManager)
                    custom?.attachToIntent(ni)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return
                }
            }

            recognizing = true
            speech?.startListening(ni)

        } catch (e: Throwable) {
            recognizing = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) custom?.teardown()
            restoreAudioMode()
        } finally {
            rearming = false
        }
    }

    /**
     * Saves the current mode when entering communication mode and puts it back when leaving.
     * Exceptions are swallowed, so the mode may stay unchanged.
     */
    private fun enableCommMode(enable: Boolean) {
        val am = audioManager ?: return
        try {
            if (enable) {
                previousAudioMode = am.mode
                am.mode = AudioManager.MODE_IN_COMMUNICATION
            } else {
                am.mode = previousAudioMode
            }
        } catch (_: Throwable) {}
    }

    /**
     * Sets the mode back to previousAudioMode, which forceSpeakerRouteNoComm keeps at normal.
     */
    private fun restoreAudioMode() = enableCommMode(false)

    private fun forceSpeakerRouteNoComm() {
        val am = audioManager ?: return
        runCatching {
            am.mode = AudioManager.MODE_NORMAL
            previousAudioMode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = true
        }
    }

    /**
     * On API 31 and later, picks a communication device in the order Bluetooth SCO, then wired
     * headset or headphones, then built-in speaker, and returns if none is offered. Samsung
     * devices skip the call when the type matches the last one set. Older versions turn on the
     * speakerphone only when no headset is connected.
     */
    private fun applyPreferredRoute() {
        val am = audioManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Log.d("STT", "applyPreferredRoute")
                Log.d("STT", "applyPreferredRoute")
                Log.d("STT", "applyPreferredRoute")
                val devices = am.availableCommunicationDevices
                val sco = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                val wired = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES }
                val speaker = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

                val target = sco ?: wired ?: speaker ?: return

                if (isSamsung) {
                    val needSet = (lastCommDeviceType != target.type)
                    if (needSet) {
                        runCatching { am.setCommunicationDevice(target) }
                        lastCommDeviceType = target.type
                    }
                } else {
                    runCatching { am.setCommunicationDevice(target) }
                }
            } else {
                if (!isAnyHeadsetConnected(am)) am.isSpeakerphoneOn = true
            }
        } catch (_: Throwable) {}
    }


    /**
     * Counts wired and Bluetooth (SCO or A2DP) outputs as headsets. A lookup failure reads as no
     * headset connected.
     */
    private fun isAnyHeadsetConnected(am: AudioManager): Boolean {
        return try {
            val outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            outs.any { d ->
                when (d.type) {
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> true
                    else -> false
                }
            }
        } catch (_: Throwable) {
            false
        }
    }

    private fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED


    /**
     * Text for the delegate's error message. Any code not listed becomes "Unknown error".
     */
    private fun errorText(error: Int) = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "Audio recording error"
        SpeechRecognizer.ERROR_CLIENT -> "Client side error"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions"
        SpeechRecognizer.ERROR_NETWORK -> "Network error"
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout"
        SpeechRecognizer.ERROR_NO_MATCH -> "No match"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy"
        SpeechRecognizer.ERROR_SERVER -> "Server error"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input"
        else -> "Unknown error"
    }


    /**
     * Writes the low 32 bits least significant byte first: 32036 (0x7D24) becomes 24 7D 00 00.
     */
    private fun putLE32(header: ByteArray, off: Int, v: Long) {
        header[off] = (v and 0xFF).toByte()
        header[off + 1] = (v shr 8 and 0xFF).toByte()
        header[off + 2] = (v shr 16 and 0xFF).toByte()
        header[off + 3] = (v shr 24 and 0xFF).toByte()
    }
    /**
     * Writes the low 16 bits least significant byte first: 16 becomes 10 00.
     */
    private fun putLE16(header: ByteArray, off: Int, v: Int) {
        header[off] = (v and 0xFF).toByte()
        header[off + 1] = (v shr 8 and 0xFF).toByte()
    }

}
