package com.fenrelio.vad

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * Voice activity detection with the Silero VAD model (v5) shipped in the assets. The model takes
 * 512-sample windows of 16 kHz audio and keeps a recurrent state, carried here from call to call.
 * A model that fails to load throws OrtException.
 */
class VadDetector(context: Context) {

    companion object {
        private const val MODEL_ASSET = "silero_vad_v5.onnx"
        private const val SAMPLE_RATE = 16000L
        private const val WINDOW = 512
    }

    private val env = OrtEnvironment.getEnvironment()
    private val session: OrtSession =
        env.createSession(context.assets.open(MODEL_ASSET).use { it.readBytes() }, OrtSession.SessionOptions())

    private var state = FloatArray(2 * 1 * 128)
    /** Samples not yet run through the model; they lead the next frame's first window. */
    private val pending = FloatArray(WINDOW)
    private var pendingCount = 0
    private var lastProbability = 0f

    /**
     * Speech probability (0..1) of one frame of 16 kHz PCM16 (1280 samples): the highest of the
     * windows completed by this frame.
     */
    @Synchronized
    fun predict(frame: ShortArray): Float {
        var best = -1f
        for (s in frame) {
            pending[pendingCount++] = s / 32768f
            if (pendingCount == WINDOW) {
                lastProbability = runWindow()
                best = maxOf(best, lastProbability)
                pendingCount = 0
            }
        }
        return if (best >= 0f) best else lastProbability
    }

    private fun runWindow(): Float {
        val input = OnnxTensor.createTensor(env, FloatBuffer.wrap(pending), longArrayOf(1, WINDOW.toLong()))
        val stateIn = OnnxTensor.createTensor(env, FloatBuffer.wrap(state), longArrayOf(2, 1, 128))
        val sr = OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(SAMPLE_RATE)), longArrayOf())
        try {
            session.run(mapOf("input" to input, "state" to stateIn, "sr" to sr)).use { result ->
                val p = (result.get("output").get() as OnnxTensor).floatBuffer.get(0)
                val next = (result.get("stateN").get() as OnnxTensor).floatBuffer
                state = FloatArray(next.remaining()).also { next.get(it) }
                return p
            }
        } finally {
            input.close()
            stateIn.close()
            sr.close()
        }
    }

    @Synchronized
    fun close() {
        session.close()
    }
}
