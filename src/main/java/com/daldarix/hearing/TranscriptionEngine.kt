package com.daldarix.hearing

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import whisper.Recognizer

/**
 * Speech to text on the device. [feed] takes 16 kHz mono PCM 16-bit, cuts it into
 * [SileroVad.WINDOW] windows and gathers speech into utterances; each utterance is transcribed
 * off the feeding thread in the language [langProvider] gives ("auto" lets the recogniser decide).
 */
class TranscriptionEngine(ctx: Context, private val langProvider: () -> String) {
    interface Listener {
        fun onEngineState(ready: Boolean, message: String)
        fun onUtterance(text: String)
    }

    private val appCtx = ctx.applicationContext
    @Volatile private var listener: Listener? = null
    private var recognizer: Recognizer? = null
    private var vad: SileroVad? = null
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "asr").apply { isDaemon = true } }

    private val window = ByteArray(SileroVad.WINDOW * 2)
    private var filled = 0
    private val utterance = ByteArrayOutputStream()
    private var sinceVoiced = 0
    private var quiet = 0

    fun setListener(l: Listener) { listener = l }

    /** Loads the kept model (the current spec first, then the other); throws when none is present. */
    fun init() {
        val spec = listOf(ModelDownloader.spec(), ModelDownloader.TURBO, ModelDownloader.SMALL)
            .firstOrNull { ModelDownloader.isPresent(appCtx, it) }
        if (spec == null) {
            listener?.onEngineState(false, "No speech model yet")
            throw IllegalStateException("No speech model present")
        }
        recognizer = Recognizer(File(ModelDownloader.modelsDir(appCtx), spec.file))
        vad = SileroVad(appCtx)
        listener?.onEngineState(true, "Listening (${spec.label})")
    }

    @Synchronized
    fun feed(pcm: ByteArray, len: Int) {
        var i = 0
        while (i < len) {
            val n = minOf(len - i, window.size - filled)
            System.arraycopy(pcm, i, window, filled, n)
            filled += n; i += n
            if (filled == window.size) { onWindow(); filled = 0 }
        }
    }

    private fun onWindow() {
        val v = vad
        // The VAD runs on every window so that its state follows the audio. Its probabilities on
        // 256-sample windows are weak, so a window that passes it holds speech on for a hangover
        // in which loud windows count as speech too.
        val p = if (v != null && v.ready) v.prob(floats(window)) else -1f
        val loud = dbfs(window, window.size) > ENERGY_FLOOR_DB
        val voiced = loud && (p < 0f || p >= SPEECH_PROB)
        sinceVoiced = if (voiced) 0 else sinceVoiced + 1
        if (!voiced && utterance.size() == 0) return
        utterance.write(window, 0, window.size)
        quiet = if (loud && sinceVoiced < HANGOVER_WINDOWS) 0 else quiet + 1
        if (quiet >= END_WINDOWS || utterance.size() >= MAX_BYTES) endUtterance()
    }

    private fun endUtterance() {
        // The trailing non-speech is not part of what was said.
        val pcm = utterance.toByteArray().copyOf(utterance.size() - quiet * window.size)
        utterance.reset(); quiet = 0
        vad?.reset()
        val rec = recognizer ?: return
        val lang = langProvider()
        worker.execute {
            val text = rec.transcribe(floats(pcm), lang).trim()
            if (text.isNotBlank()) listener?.onUtterance(text)
        }
    }

    private fun floats(pcm: ByteArray) = FloatArray(pcm.size / 2) { sample(pcm, it) / 32768f }

    private companion object {
        const val ENERGY_FLOOR_DB = -45.0
        const val SPEECH_PROB = 0.15f
        const val END_WINDOWS = 16000 / 2 / SileroVad.WINDOW // about half a second
        const val HANGOVER_WINDOWS = 2 * END_WINDOWS
        const val MAX_BYTES = 16000 * 2 * 15 // 15 s
    }
}
