package com.daldarix.hearing

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * Silero voice-activity detector (ONNX model), via ONNX Runtime.
 *
 * The model's `sr` input shape varies by export (shape [] vs [1]); we discover
 * which at init with a silence self-test, then stick to it. If no shape works,
 * the session is dropped and prob() returns -1.
 *
 * Inputs are 16 kHz windows of 256 samples.
 */
class SileroVad(context: Context) {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private var session: OrtSession? = null

    // LSTM state, shape [2,1,128], carried across calls until reset().
    private var state: FloatArray = FloatArray(2 * 128)

    private val srArr = longArrayOf(16000L)
    private var srShape = longArrayOf()   // chosen by self-test; [] vs [1]
    @Volatile var ready = false
        private set

    init {
        try {
            val bytes = context.assets.open("silero_vad.onnx").use { it.readBytes() }
            session = env.createSession(bytes, OrtSession.SessionOptions())
            session?.let { s ->
                Log.i("Hearing", "Silero loaded inputs=${s.inputNames} outputs=${s.outputNames}")
            }
            selfTest()
        } catch (e: Exception) {
            Log.w("Hearing", "Silero load failed: ${e.message}")
        }
    }

    /** Discover the right sr-input shape by running a throwaway silence window.
     *  Only enable VAD if we can get a valid result back at all. */
    private fun selfTest() {
        val s = session ?: return
        val window = FloatArray(WINDOW)
        // Tries the rank-0 shape first, then rank-1; the first one the session accepts is kept.
        for (shapeTry in listOf(longArrayOf(), longArrayOf(1L))) {
            try {
                val p = runOnce(s, window, shapeTry)
                srShape = shapeTry
                reset()   // don't carry self-test silence state into real use
                ready = true
                Log.i("Hearing", "Silero self-test OK (sr rank=${shapeTry.size}) silence_prob=${"%.4f".format(p)}")
                return
            } catch (e: Exception) {
                Log.w("Hearing", "Silero self-test sr rank=${shapeTry.size} failed: ${e.message}")
            }
        }
        Log.w("Hearing", "Silero self-test failed on all sr shapes — VAD disabled, energy floor only")
        // With the session dropped, prob() returns -1 on every later call and ready stays false.
        session = null
    }

    /** Reset the LSTM hidden state. */
    fun reset() { state = FloatArray(2 * 128) }

    /** One forward pass at explicit state/sr shape; updates `state` in place. */
    private fun runOnce(s: OrtSession, window: FloatArray, srShape: LongArray): Float {
        // The window must hold exactly 256 floats to match the [1,256] shape.
        val inp = OnnxTensor.createTensor(env, FloatBuffer.wrap(window), longArrayOf(1, WINDOW.toLong()))
        // This wraps the state array itself; the copy loop below overwrites that same array once
        // the run finishes.
        val st  = OnnxTensor.createTensor(env, FloatBuffer.wrap(state), longArrayOf(2, 1, 128))
        val sr  = OnnxTensor.createTensor(env, LongBuffer.wrap(srArr), srShape)
        val result = try { s.run(mapOf("input" to inp, "state" to st, "sr" to sr)) }
            finally { inp.close(); st.close(); sr.close() }
        // output -> [0][0]; stateN [2,1,128] -> flat (2*1*128 == 256 floats)
        val out = result["output"].get().value as Array<FloatArray>
        val prob = out[0][0]
        val stateN = result["stateN"].get().value as Array<Array<FloatArray>>   // [2][1][128]
        var i = 0
        // Flattens [2][1][128] with a outermost, so the flat index is a*128 + b, and [1][5] lands
        // at 133.
        for (a in 0 until 2) for (b in 0 until 128) { state[i++] = stateN[a][0][b] }
        result.close()
        return prob
    }

    /**
     * Speech probability for one window (256 floats @16kHz) using the
     * carried state; -1 if the model is unavailable or the run fails.
     * Caller manages reset().
     */
    fun prob(window: FloatArray): Float {
        val s = session ?: return -1f
        return try {
            // A failed run returns -1 just like a missing model, so callers should treat any
            // negative value as "no result".
            runOnce(s, window, srShape)
        } catch (e: Exception) {
            Log.w("Hearing", "Silero run: ${e.message}"); -1f
        }
    }

    /**
     * Close errors are ignored, and session and ready are cleared either way, so prob() returns -1
     * afterwards.
     */
    fun close() { try { session?.close() } catch (_: Exception) {} ; session = null; ready = false }

    /**
     * This matches the 256-sample window that runOnce requires.
     */
    companion object { const val WINDOW = 256 }
}
