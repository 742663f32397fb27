package com.daldarix.hearing

import android.os.Handler
import android.os.Looper

/**
 * Hands the pipeline's events to whichever sinks the screen has set. Calls come from background
 * threads; every sink runs on the main thread, and an unset sink is skipped.
 */
object CaptionBus {
    enum class LinkState { DISCOVERED, CONNECTED, DISCONNECTED, ERROR }

    data class Caption(val original: String, val translation: String, val speaker: String, val isMe: Boolean)

    @Volatile var linkSink: ((LinkState, String) -> Unit)? = null
    @Volatile var levelSink: ((Double) -> Unit)? = null
    @Volatile var engineSink: ((Boolean, String) -> Unit)? = null
    @Volatile var detectedSink: ((String) -> Unit)? = null
    @Volatile var captionSink: ((Caption) -> Unit)? = null
    @Volatile var speakingSink: ((Boolean) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())

    fun link(state: LinkState, detail: String) { main.post { linkSink?.invoke(state, detail) } }
    fun level(dbfs: Double) { main.post { levelSink?.invoke(dbfs) } }
    fun engineState(ready: Boolean, message: String) { main.post { engineSink?.invoke(ready, message) } }
    fun detectedThem(lang: String) { main.post { detectedSink?.invoke(lang) } }
    fun caption(c: Caption) { main.post { captionSink?.invoke(c) } }
    fun speaking(on: Boolean) { main.post { speakingSink?.invoke(on) } }
}
