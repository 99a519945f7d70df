/*
 * Captures microphone PCM with AudioRecord and hands it to a speech recognizer through a pipe
 * whose read end is placed in the recognizer Intent. attachToIntent tears down any earlier
 * session, picks a sample rate and buffer through buildBestAudioRecord, attaches device effects by
 * manufacturer and headset policy, fills the Intent extras, starts recording and then calls
 * startPump. The pump thread reads fixed-size frames and either writes them straight to the pipe
 * or, at 16 kHz with a VadDetector, gates them: frames near detected speech go out at full level,
 * and the rest wait in a five-frame pre-roll and leave it attenuated. teardown stops the pump
 * before it closes the pipe and releases effects and the recorder, and it runs before a new attach
 * resets the shared frame queues.
 */
package com.fenrelio.stt

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.media.AudioRecord
import android.media.AudioRouting
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission
import androidx.core.content.ContextCompat
import com.fenrelio.audio.AecProfile
import com.fenrelio.vad.VadDetector
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.LinkedHashSet
import kotlin.math.max

/**
 * The vad argument is optional; when it is null, or the recorder does not run at exactly 16000 Hz,
 * the pump passes audio through without gating.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
class CustomAudioSource(
    private val context: Context,
    private val audioManager: AudioManager?,
    private var vad: VadDetector? = null
) {

    companion object {
        private const val TAG = "CustomAudioSource"
        // --- VAD pipeline constants ---
        private const val VAD_FRAME_SAMPLES = 1280      // ~80 ms @ 16k
        /**
         * 1280 samples times two bytes per 16-bit mono sample gives 2560 bytes per VAD frame.
         */
        private const val VAD_FRAME_BYTES   = VAD_FRAME_SAMPLES * 2
        /**
         * This is the natural log of 10; dividing ln(x) by it gives log10(x) for the dB conversion
         * in rmsDbfs.
         */
        private const val LN10 = 2.302585092994046
    }

    /**
     * The recorder is owned from attachToIntent until teardown, which stops and releases it.
     */
    private var record: AudioRecord? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var agc: AutomaticGainControl? = null

    /**
     * Both ends are kept: index 0 goes to the recognizer as the audio source, index 1 is wrapped
     * by out, and teardown closes both.
     */
    private var pipe: Array<ParcelFileDescriptor>? = null
    private var out: OutputStream? = null
    private var pump: Thread? = null
    private var playbackCb: AudioManager.AudioPlaybackCallback? = null

    /**
     * This is the pump loop's run flag; teardown clears it first so the frame loop and the inner
     * read loop can exit.
     */
    private var recognizing: Boolean = false
    /**
     * bufferSizeBytes is the AudioRecord buffer size, and it also sets the chunk size on the
     * non-VAD pump path.
     */
    private var bufferSizeBytes: Int = 0
    /**
     * Starts at 16000 and is replaced by the rate the built recorder reports; the same value goes
     * into the recognizer's sampling-rate extra.
     */
    private var srUsed: Int = 16000
    private var minReadBytes: Int = 0
    private var routingListener: AudioRouting.OnRoutingChangedListener? = null

    // Manufacturer-aware policies
    private val isSamsung: Boolean = Build.MANUFACTURER.equals("samsung", ignoreCase = true)
    /**
     * A Google manufacturer or brand counts as Pixel here, and only Pixel or Samsung devices get
     * hardware effects.
     */
    private val isPixel: Boolean =
        Build.MANUFACTURER.equals("Google", ignoreCase = true) || Build.BRAND.equals("google", true)

    /**
     * A VAD probability at or above this value marks a frame as speech and refreshes
     * lastTimeHumanVoiceHeard.
     */
    @Volatile
    private var vadStartThreshold = 0.35f

    /**
     * With 80 ms frames, a 500 ms hold keeps the gate open for about six frames after the last
     * speech frame.
     */
    @Volatile
    private var msBetweenHumanVoice= 500L   // time to keep sending after speech stops

    // Pre-roll frame queue (store ~400 ms = 5 frames)
    private val PRE_ROLL_MAX_FRAMES = 5
    /**
     * frameQueue holds up to five recent gated-off frames, oldest first, so that speech onset can
     * be sent once the gate opens.
     */
    private val frameQueue = ArrayDeque<ShortArray>(PRE_ROLL_MAX_FRAMES)
    /**
     * preallocatedFrames is a pool of 1280-sample arrays that move between the pool and
     * frameQueue, so the steady state allocates no frame arrays.
     */
    private val preallocatedFrames = ArrayDeque<ShortArray>(List(PRE_ROLL_MAX_FRAMES) { ShortArray(VAD_FRAME_SAMPLES) })
    /**
     * This holds the elapsedRealtime milliseconds of the last speech frame; attachToIntent resets
     * it to 0.
     */
    @Volatile
    private var lastTimeHumanVoiceHeard = 0L // ms
    /**
     * Set once the pre-roll has been flushed for the current open-gate run, and cleared when the
     * gate closes so the next opening flushes again.
     */
    @Volatile private var bufferCleared = false
    /**
     * A linear gain of 0.10 equals 20·log10(0.1) = −20 dB.
     */
    @Volatile private var idleAttenuation = 0.10f      // -20 dB

    /**
     * Logs device availability and the enabled state of each effect; an effect that was never
     * created logs as null.
     */
    fun logFx(where: String) {
        val aecAvail = AcousticEchoCanceler.isAvailable()
        val isAecOn = aec?.getEnabled()
        val nsAvail = NoiseSuppressor.isAvailable()
        val isNsOn = ns?.getEnabled()
        val agcAvail = AutomaticGainControl.isAvailable()
        val isAgcOn= agc?.getEnabled()
        Log.i(TAG, "$where AEC_avail=$aecAvail AEC_on=$isAecOn NS_avail=$nsAvail NS_on=$isNsOn AGC_avail=${agcAvail} AGC_on=$isAgcOn")
    }

    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    fun attachToIntent(intent: Intent): Boolean {
        // Without RECORD_AUDIO the method returns false before touching any state, so the caller
        // keeps its own audio path.
        val hasMicPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
        if (!hasMicPermission) {
            Log.w(TAG, "RECORD_AUDIO permission not granted; skipping custom audio path")
            return false
        }
        // Releases any previous recorder, pipe and pump before the queues and fields below are
        // reset for the new session.
        teardown()
        return try {
            // 1) Build AudioRecord with best available sample rate
            val rec = buildBestAudioRecord()
            if (rec == null) {
                Log.e(TAG, "AudioRecord could not be initialized for any candidate SR")
                return false
            }

            // If reading the route throws, the device is treated as unknown and the input counts
            // as non-headset.
            val routedDevice: AudioDeviceInfo? = try {
                rec.routedDevice
            } catch (_: Throwable) { null }
            val isHeadsetInput = routedDevice?.let {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
            } ?: false
            // The Samsung built-in-mic preference is applied after the route was read, so
            // isHeadsetInput reflects the route from before that preference.
            if (isSamsung) {
                preferBuiltinMicIfAvailable(rec)
            }

            record = rec

            val outDevs = audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS).orEmpty()
            val inDevs = audioManager?.getDevices(AudioManager.GET_DEVICES_INPUTS).orEmpty()
            Log.i(TAG, "START srUsed=${srUsed} actualSr=${rec.sampleRate} mode=${audioManager?.mode} routeOut=${outDevs.joinToString { it.productName.toString() + ":" + it.type }} routeIn=${inDevs.joinToString { it.productName.toString() + ":" + it.type }}")
            // Re-reads the rate from the recorder, and keeps the earlier value if the getter
            // throws.
            srUsed = try { rec.sampleRate } catch (_: Throwable) { srUsed }

            // Hardware effects are used only on Pixel or Samsung, and never when the routed input
            // is a Bluetooth SCO or wired headset.
            val useHwFx = !isHeadsetInput && (isPixel || isSamsung)
            Log.i(TAG, "FX policy: isPixel=$isPixel isSamsung=$isSamsung " +
                    "isHeadsetInput=$isHeadsetInput -> useHwFx=$useHwFx")

            if (useHwFx && AcousticEchoCanceler.isAvailable()) {
                // AEC is switched on; create can return null, and then aec stays null and the
                // later calls on it do nothing.
                aec = AcousticEchoCanceler.create(rec.audioSessionId)?.apply { setEnabled(true) }
            }

            if (useHwFx && NoiseSuppressor.isAvailable()) {
                // The noise suppressor is created but left disabled, and the Samsung re-assert
                // helpers also keep it off.
                ns  = NoiseSuppressor.create(rec.audioSessionId)?.apply { setEnabled(false) }
            }

            // AGC is never created on Samsung, and elsewhere it is created disabled.
            if (!isSamsung && useHwFx && AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(rec.audioSessionId)?.apply { setEnabled(false) }
            }

            val isAecAvail = AcousticEchoCanceler.isAvailable()
            val isAecOn = aec?.getEnabled()
            val isNsAvail = NoiseSuppressor.isAvailable()
            val isNsOn = ns?.getEnabled()
            Log.d(TAG, "AEC avail=$isAecAvail enabled=$isAecOn "
                    + " NS avail=$isNsAvail enabled=${isNsOn}")
            // 4) Pipe for feeding the recognizer
            val p = ParcelFileDescriptor.createPipe()
            pipe = p
            val readSide = p[0]
            val writeSide = p[1]

            // Closing out also closes the write side, which the recognizer reads as end of stream.
            out = ParcelFileDescriptor.AutoCloseOutputStream(writeSide)

            // 5) Tell the recognizer to read PCM from our pipe
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, readSide)
            // These extras declare 16-bit mono PCM at srUsed, which must match the bytes the pump
            // writes.
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, srUsed)
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)

            // 6) Start recording & pump
            rec.startRecording()
            if (isSamsung) {
                logFx("post-route")
            }

            // Keep a reference so the callback can be unregistered in teardown()
            if (isSamsung && playbackCb == null) {
                // The callback is kept in playbackCb so that teardown can unregister it.
                playbackCb = object : AudioManager.AudioPlaybackCallback() {
                    override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>?) {
                    }
                }
                // A failure to register is ignored, and attach goes on.
                runCatching {
                    audioManager?.registerAudioPlaybackCallback(playbackCb!!, Handler(Looper.getMainLooper()))
                }
            }

            if (isSamsung && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                runCatching {
                    // The listener is stored so that teardown can remove it from the recorder
                    // before release; any failure here is ignored.
                    routingListener = AudioRouting.OnRoutingChangedListener {
                    }
                    rec.addOnRoutingChangedListener(routingListener, Handler(Looper.getMainLooper()))
                }
            }

            // Optional: still skip FX while feeding a headset mic (safety)
            if (isHeadsetInput) {
                runCatching { aec?.setEnabled(false) }
                runCatching { ns?.setEnabled(false) }
                Log.i(TAG, "Headset input detected → AEC=OFF, NS=OFF")
            }
            // With the timestamp at 0, the gate is normally closed for the first frames until
            // speech is detected, because elapsedRealtime counts from boot.
            lastTimeHumanVoiceHeard = 0
            bufferCleared = false
            frameQueue.clear()
            // Tops the pool back up to five arrays in total, replacing any arrays dropped from
            // frameQueue by the clear above.
            while (preallocatedFrames.size + frameQueue.size < PRE_ROLL_MAX_FRAMES) {
                preallocatedFrames.add(ShortArray(VAD_FRAME_SAMPLES))
            }
            // The flag must be true before startPump, or the pump thread's loop ends on its first
            // check.
            recognizing = true
            startPump()

            Log.d(TAG, "Custom audio engaged: sr=$srUsed, buf=$bufferSizeBytes")
            true
        } catch (se: SecurityException) {
            // Any failure tears down the partly built state and returns false so that the caller
            // can fall back.
            Log.w(TAG, "SecurityException creating AudioRecord; missing permission or policy", se)
            teardown()
            false
        } catch (t: Throwable) {
            Log.w(TAG, "attachToIntent failed; falling back", t)
            teardown()
            false
        }
    }

    // Re-asserts the Samsung effect settings after a short delay.
    private fun scheduleSamsungEffectsReassert() {
        // Does nothing off Samsung; after 150 ms on the main looper it turns AEC on and NS off,
        // and if the AEC call throws the NS call in the same runCatching is skipped.
        if (!isSamsung) return
        Handler(Looper.getMainLooper()).postDelayed({
            runCatching {
                aec?.setEnabled(true)
                ns?.setEnabled(false)
            }
        }, 150)
    }

    private fun reassertEffectsIfSamsung(reason: String = "manual") {
        if (!isSamsung) return
        // Each effect call has its own runCatching, so a failure on AEC still lets NS be set.
        runCatching { aec?.setEnabled(true) }
        runCatching { ns?.setEnabled(false) }
        Log.d(TAG, "AEC keep-alive ($reason) AEC=${aec?.getEnabled()} NS=${ns?.getEnabled()}")
    }

    // Keep mic on built-in only if no headset input exists
    private fun preferBuiltinMicIfAvailable(rec: AudioRecord) {
        // On Android S and later, the built-in mic is preferred only when no Bluetooth SCO or
        // wired headset input is present; the first built-in mic listed is chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching {
                val inputs = audioManager?.getDevices(AudioManager.GET_DEVICES_INPUTS).orEmpty()
                val hasHeadsetIn = inputs.any {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                }
                if (!hasHeadsetIn) {
                    val builtin = inputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
                    if (builtin != null) {
                        rec.setPreferredDevice(builtin)
                        Log.d(TAG, "preferred_input_device=BUILTIN_MIC")
                    }
                }
            }
        }
    }

    fun teardown() {
        // The pump is stopped first so that it is not writing into a pipe that is being closed.
        recognizing = false
        if (isSamsung) {
            runCatching { playbackCb?.let { audioManager?.unregisterAudioPlaybackCallback(it) } }
            playbackCb = null
        }
        // Stop pump first
        runCatching { pump?.join(200) }
        // join waits at most 200 ms, so the reference is dropped even if the thread is still
        // running.
        pump = null

        // Close pipe
        runCatching { out?.close() }
        out = null
        // Closes the raw pipe ends as well, including the read side that was handed to the
        // recognizer.
        pipe?.let { arr ->
            runCatching { arr[0].close() }
            runCatching { arr[1].close() }
        }
        pipe = null

        // Release FX
        aec?.let { runCatching { it.setEnabled(false); it.release() } }
        // Each effect is disabled and then released inside runCatching, so one failure does not
        // block the others.
        ns?.let  { runCatching { it.setEnabled(false); it.release() } }
        agc?.let  { runCatching { it.setEnabled(false); it.release() } }

        aec = null; ns = null; agc = null

        // Release record
        record?.let {
            /**
             * The routing listener is removed before the recorder is stopped and released.
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && routingListener != null) {
                runCatching { it.removeOnRoutingChangedListener(routingListener) }
            }
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        routingListener = null
    }

    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    private fun buildBestAudioRecord(): AudioRecord? {
        // Tries candidate rates in preference order and returns the first recorder that
        // initializes.
        val candidates = chooseInputSampleRates()
        for (sr in candidates) {
            val minBuf = AudioRecord.getMinBufferSize(
                sr,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            // getMinBufferSize returns a value of zero or less for a rate/format it rejects, and
            // that candidate is skipped.
            if (minBuf <= 0) continue

            // Slightly larger buffer to smooth I/O
            val buf = if (isSamsung) {
                // Samsung: larger buffer, heavier smoothing
                (max(minBuf * 3, sr / 3)) * 2  // ≥ ~330ms at 16k
            } else {
                // Sizes are in samples, times 2 for bytes. At 16 kHz the non-Samsung branch gives
                // at least sr/5 = 3200 samples = 6400 bytes (≈200 ms); the Samsung branch gives at
                // least sr/3 = 5333 samples = 10666 bytes.
                max(minBuf, sr / 5) * 2
            }

            try {
                // Voice-communication capture source
                val source = MediaRecorder.AudioSource.VOICE_COMMUNICATION

                // Both build() and a failed init are handled: an exception moves on to the next
                // rate, and an uninitialized recorder is released first.
                val rec = AudioRecord.Builder()
                    .setAudioSource(source)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(sr)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(buf)
                    .build()

                if (rec.state == AudioRecord.STATE_INITIALIZED) {
                    // Assign fields
                    srUsed = runCatching { rec.sampleRate }.getOrElse { sr }
                    // minReadBytes is 2560 bytes at 16 kHz and max(minBuf, sr/10) otherwise.
                    bufferSizeBytes = buf
                    // Smaller chunks → less latency for partials
                    minReadBytes = if (srUsed == 16000) VAD_FRAME_BYTES else max(minBuf, sr / 10)

                    // Publishes the chosen capture rate to AecProfile.
                    AecProfile.captureSampleRate = srUsed
                    return rec
                } else {
                    runCatching { rec.release() }
                }
            } catch (_: Throwable) {
                // try next candidate
            }
        }
        // A null result makes attachToIntent log an error and return false.
        return null
    }

    private fun chooseInputSampleRates(): IntArray {
        // A LinkedHashSet keeps first-insertion order and drops duplicates. Device rates [48000,
        // 16000, 8000] on a non-Samsung device give 48000, 16000, 8000, 44100, so device-reported
        // rates come before the platform order.
        val ordered = LinkedHashSet<Int>()
        // 1) Device-reported (if available)
        runCatching {
            val inDevs = audioManager?.getDevices(AudioManager.GET_DEVICES_INPUTS)
            if (inDevs != null) {
                for (d in inDevs) {
                    val rates = d.sampleRates
                    if (rates?.isNotEmpty() == true) {
                        rates.sort()
                        // prefer highest supported first
                        for (i in rates.indices.reversed()) {
                            val sr = rates[i]
                            // Only these five standard rates are taken from device reports; any
                            // other reported rate is ignored.
                            if (sr == 16000 || sr == 32000 || sr == 48000 || sr == 44100 || sr == 8000) ordered.add(sr)
                        }
                    }
                }
            }
        }
        // 2) Platform priorities
        if (isSamsung) {
            // Samsung: 48k first; then 44.1k; then 16k.
            ordered.add(48000); ordered.add(44100); ordered.add(16000)
        } else {
            // Pixel and default: ASR-friendly first
            ordered.add(16000); ordered.add(48000); ordered.add(44100)
        }
        return if (ordered.isEmpty()) intArrayOf(16000, 48000, 44100) else ordered.toIntArray()
    }

    private fun startPump() {
        val rec = record ?: return
        val writer = out ?: return

        // VAD gating needs exactly 16000 Hz because the detector frame is 1280 samples at 16 kHz.
        val useVad = (srUsed == 16000 && vad != null)
        val frameSamples: Int
        val frameBytes: Int
        val byteBuf: ByteArray
        val shortBuf: ShortArray

        val pipeScratch: ByteArray
        val directBB: ByteBuffer

        if (useVad) {
            // VAD path (expects 1280-sample frames @16 kHz)
            frameSamples = VAD_FRAME_SAMPLES
            frameBytes = VAD_FRAME_BYTES
            byteBuf = ByteArray(frameBytes)                    // reused read buffer
            shortBuf = ShortArray(VAD_FRAME_SAMPLES)           // reused PCM buffer
            pipeScratch = ByteArray(VAD_FRAME_BYTES)
            directBB =
                ByteBuffer.allocateDirect(VAD_FRAME_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        } else {
            // Non-VAD path
            val chunk = max(1024, bufferSizeBytes / 2)
            // Each chunk is half the recorder buffer, with a floor of 1024 bytes; a 6400-byte
            // buffer gives 3200-byte chunks of 1600 samples, or 100 ms at 16 kHz.
            frameSamples = chunk / 2
            frameBytes = frameSamples * 2
            byteBuf = ByteArray(frameBytes)
            shortBuf = ShortArray(frameSamples)
            // On the non-VAD path, writes go straight from byteBuf, so no extra copy is made.
            pipeScratch = byteBuf                               // write directly from byteBuf
            directBB = ByteBuffer.allocateDirect(1) // unused
        }

        // attenBuf is reused for each attenuated frame, so the gated path allocates no per-frame
        // array for it.
        val attenBuf = ShortArray(frameSamples)                // scratch used for idle attenuation

        pump = Thread({
            try {
                // The loop ends when teardown clears recognizing or when the recorder leaves the
                // recording state.
                while (recognizing && rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    // Fill byteBuf fully to avoid partial drops
                    var got = 0
                    // Loops until the frame is full. Results of zero or less add nothing and the
                    // read is retried, until teardown() ends the pump.
                    while (got < frameBytes) {
                        val n = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // READ_BLOCKING waits for the requested bytes; a short count or an
                            // error code is handled by the surrounding loop.
                            rec.read(byteBuf, got, frameBytes - got, AudioRecord.READ_BLOCKING)
                        } else {
                            @Suppress("DEPRECATION")
                            rec.read(byteBuf, got, frameBytes - got)
                        }
                        if (n > 0) got += n else if (!recognizing) return@Thread
                    }

                    // Convert to shorts (reused shortBuf)
                    var j = 0
                    var i = 0
                    while (i < byteBuf.size) {
                        // Decodes little-endian 16-bit PCM: bytes 0x34 then 0x12 give 0x1234. The
                        // signed high byte carries the sign, and the low byte is masked to 0..255.
                        val s = (byteBuf[i + 1].toInt() shl 8) or (byteBuf[i].toInt() and 0xFF)
                        shortBuf[j++] = s.toShort()
                        i += 2
                    }

                    if (useVad) {
                        // --- VAD: may throw -> don't let it kill the thread
                        val p = try {
                            // The detector gets the 1280-sample frame; if predict throws, the
                            // frame scores 0 and is handled as non-speech.
                            vad!!.predict(shortBuf)
                        } catch (t: Throwable) {
                            Log.w(TAG, "VAD predict failed: ${t.message}")
                            0f
                        }

                        val now = SystemClock.elapsedRealtime()
                        if (p >= vadStartThreshold) lastTimeHumanVoiceHeard = now

                        // A speech frame at t=1000 ms keeps the gate open for frames up to t=1500
                        // ms; later frames close it until the next speech.
                        val gateOpen = (now - lastTimeHumanVoiceHeard) <= msBetweenHumanVoice
                        if (gateOpen) {
                            if (!bufferCleared) {
                                // The queued pre-roll is sent before the current frame, so the
                                // recognizer receives the speech onset in capture order.
                                flushPreRollToPipe(writer, directBB)
                                bufferCleared = true
                            }
                            writeShortsToPipe(shortBuf, writer, directBB)
                        } else {
                            // While the gate is closed, the frame leaving the full pre-roll is
                            // still written attenuated, so the recognizer gets an unbroken stream
                            // at the capture rate and no frame is sent twice.
                            bufferCleared = false
                            // Until the queue is full, closed-gate frames are only stored, so the
                            // first four such frames write nothing.
                            if (frameQueue.size >= PRE_ROLL_MAX_FRAMES) {
                                attenuateInto(frameQueue.first(), attenBuf, idleAttenuation)
                                writeShortsToPipe(attenBuf, writer, directBB)
                            }
                            // The frame is stored after the oldest one was written, because
                            // storeFrame evicts that oldest frame back to the pool.
                            storeFrame(shortBuf)
                        }
                    } else {
                        // Non-VAD: write directly
                        writer.write(byteBuf, 0, byteBuf.size)
                    }
                }
            } catch (ioe: IOException) {
                // Expected when the pipe is closed; log the message only
                Log.w(TAG, "Pump stopped: ${ioe.message}")
            } finally {
                // Closing the writer ends the recognizer's stream whichever way the loop exits;
                // teardown closing it again is caught by runCatching there.
                runCatching { writer.close() }
            }
        }, "CustomAudio-Pump").apply { start() }
    }

    /**
     * Keeps at most five frames: the oldest are evicted back to the pool before the new frame is
     * copied in.
     */
    private fun storeFrame(frame: ShortArray) {
        while (frameQueue.size >= PRE_ROLL_MAX_FRAMES) {
            val oldest = frameQueue.removeFirst()
            preallocatedFrames.addLast(oldest)
        }
        // A new array is allocated only when the pool is empty.
        val slot = if (preallocatedFrames.isEmpty()) ShortArray(VAD_FRAME_SAMPLES) else preallocatedFrames.removeFirst()
        // Copies exactly 1280 samples, so the source frame must be at least that long.
        System.arraycopy(frame, 0, slot, 0, VAD_FRAME_SAMPLES)
        frameQueue.addLast(slot)
    }

    /**
     * Writes the queued frames oldest first at full level and returns each array to the pool,
     * leaving the queue empty.
     */
    private fun flushPreRollToPipe(writer: OutputStream, bb: ByteBuffer) {
        while (frameQueue.isNotEmpty()) {
            val f = frameQueue.removeFirst()
            writeShortsToPipe(f, writer, bb)
            preallocatedFrames.addLast(f)
        }
    }

    /**
     * Serializes the samples through a little-endian buffer to match the 16-bit PCM extra; a
     * 1280-sample frame gives 2560 bytes.
     */
    private fun writeShortsToPipe(frame: ShortArray, writer: OutputStream, bb: ByteBuffer) {
        // ensure capacity
        var directBuffer = bb
        // If the passed buffer is too small, a larger one is allocated for this call only; the
        // caller's buffer is not replaced.
        if (directBuffer.capacity() < frame.size * 2) {
            directBuffer = ByteBuffer.allocateDirect(frame.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        }
        directBuffer.clear()
        var i = 0
        while (i < frame.size) {
            directBuffer.putShort(frame[i])
            i++
        }
        // The bytes are copied into a heap array because OutputStream.write takes a byte array.
        val outBytes = ByteArray(frame.size * 2)
        directBuffer.flip()
        directBuffer.get(outBytes, 0, directBuffer.limit())
        writer.write(outBytes, 0, outBytes.size)
    }

    /**
     * Returns the RMS level of little-endian 16-bit PCM in dBFS over the first len bytes.
     * Full-scale RMS gives about 0 dB, and an RMS of 0.1 gives −20 dB.
     */
    private fun rmsDbfs(pcm: ByteArray, len: Int): Double {
        if (len < 2) return -120.0
        var sum = 0L
        var n = 0
        for (i in 0 until len - 1 step 2) {
            val s = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort().toInt()
            sum += (s * s).toLong()
            n++
        }
        // Empty or silent input is floored at −120 dB instead of producing log of zero.
        if (n == 0) return -120.0
        val rms = kotlin.math.sqrt(sum.toDouble() / n) / 32768.0
        return if (rms <= 1e-9) -120.0 else 20.0 * kotlin.math.ln(rms) / LN10
    }

    /**
     * Scales each sample by gain and clamps it to the 16-bit range: 10000 at gain 0.10 becomes
     * 1000. dst must be at least as long as src.
     */
    private fun attenuateInto(src: ShortArray, dst: ShortArray, gain: Float) {
        var i = 0
        val len = src.size
        while (i < len) {
            val v = (src[i] * gain).toInt()
            dst[i] = v.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            i++
        }
    }
}
