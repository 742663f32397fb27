package com.daldarix.hearing

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

/**
 * CaptionCore — the single owner of the live caption pipeline. Holds the
 * engines/client; the activity reads them but never owns them.
 *
 * Pipeline (watch→captions):
 *   Watch frames → ChannelClient.Listener.onAudioFrame → TranscriptionEngine.feed
 *   TranscriptionEngine.Listener.onUtterance(text) →
 *       auto: detect → CaptionBus.detectedThem(lang)
 *       then: translate(src → langYou) → CaptionBus.caption
 */
object CaptionCore : ChannelClient.Listener, TranscriptionEngine.Listener, SpeakEngine.Events {

    @Volatile var asr: TranscriptionEngine? = null
        private set
    @Volatile var translation: TranslationEngine? = null
        private set
    @Volatile var speak: SpeakEngine? = null
        private set
    @Volatile var client: ChannelClient? = null
        private set

    @Volatile var cloudMode: Boolean = false

    /** The language of "them" (auto = detect per utterance). */
    @Volatile var langThem: String = "auto"
    /** The language of "me" (the user) — translation target. */
    @Volatile var langYou: String = "en"
    /** Last detected language for THEM (auto mode). */
    @Volatile var lastDetectedThem: String? = null
    /** Watch mode — captions name the speaker "Caller" instead of a language. */
    @Volatile var watchMode: Boolean = false

    // WifiManager.MulticastLock — lets the beacon traffic through for watch discovery.
    private var multicastLock: WifiManager.MulticastLock? = null

    @Synchronized
    fun ensureInit(ctx: Context) {
        // asr is assigned only after init() returns, so if init throws it stays null and a later
        // call runs the whole setup again. The @Synchronized lock keeps two callers from building
        // engines at once.
        if (asr != null) return // already initialised
        val app = ctx.applicationContext

        try {
            val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // With reference counting off, one release() frees the lock no matter how many
            // acquire() calls were made.
            // A retried init keeps the lock it already holds instead of taking a second one.
            if (multicastLock == null) multicastLock = wm.createMulticastLock("hearing-beacon")
                .apply { setReferenceCounted(false); acquire() }
        } catch (_: Exception) { /* no permission — watch pairing may degrade */ }

        // Resolve the device tier first; it sets the model quality
        DeviceTier.resolve(app)
        translation = TranslationEngine()
        speak = SpeakEngine(app).also { it.events = this }

        // The lambda reads langThem on every call, so changing the language takes effect without
        // rebuilding the engine.
        val eng = TranscriptionEngine(app) { langThem }.also { it.setListener(this) }
        eng.init()
        asr = eng

        client = ChannelClient(this).also { it.start() }

        // Wire MicBus PCM sink to our engine
        MicBus.pcmSink = { pcm, len -> asr?.feed(pcm, len) }
    }

    fun stopWatch() {
        // Each step has its own try, so a failure while stopping the client still restores the
        // audio route.
        try { client?.requestStop() } catch (_: Exception) {}
        // Restore normal audio routing after call ends
        try { speak?.inCall = false; speak?.releaseCallRoute() } catch (_: Exception) {}
    }

    // ===== ChannelClient.Listener =====
    override fun onDiscovered(ip: String) = CaptionBus.link(CaptionBus.LinkState.DISCOVERED, ip)
    override fun onConnected(ip: String) = CaptionBus.link(CaptionBus.LinkState.CONNECTED, ip)
    override fun onDisconnected(reason: String) = CaptionBus.link(CaptionBus.LinkState.DISCONNECTED, reason)
    override fun onAudioLevel(dbfs: Double) = CaptionBus.level(dbfs)
    @Volatile private var watchFrames = 0L
    override fun onAudioFrame(pcm: ByteArray, len: Int) {
        watchFrames += 1
        // Logs every 50th frame (frames 50, 100, 150, …) to keep logcat quiet.
        if (watchFrames % 50 == 0L) Log.i("Hearing", "watch audio: frames=$watchFrames len=$len")
        asr?.feed(pcm, len)
    }
    override fun onError(msg: String) = CaptionBus.link(CaptionBus.LinkState.ERROR, msg)

    // ===== TranscriptionEngine.Listener =====
    override fun onEngineState(ready: Boolean, message: String) =
        CaptionBus.engineState(ready, message)

    override fun onUtterance(text: String) {
        val lt = langThem
        // langThem is read once, so a change made during this call cannot switch branches halfway
        // through.
        if (lt == "auto") {
            // Without a translation engine, auto mode treats the text as langYou, and the caption
            // shows untranslated.
            val tr = translation ?: run { emitThem(text, langYou); return }
            tr.detectLanguage(text) { det ->
                val lang = if (det == "und" || Languages.byTag(det) == null) langYou else det
                lastDetectedThem = lang
                CaptionBus.detectedThem(lang)
                emitThem(text, lang)
            }
        } else {
            emitThem(text, lt)
        }
    }

    private fun emitThem(text: String, src: String) {
        // In watch mode the speaker is labelled "Caller" instead of a language name.
        val who = if (watchMode) "Caller" else Languages.englishName(src)
        val tr = translation
        // When the source equals langYou or there is no engine, the original text is used as the
        // translation.
        if (src != langYou && tr != null) {
            tr.translate(text, src, langYou) { translated ->
                CaptionBus.caption(
                    CaptionBus.Caption(
                        original = text,
                        translation = translated ?: text, // hata → orijinali göster
                        speaker = who,
                        isMe = false,
                    )
                )
            }
        } else {
            CaptionBus.caption(
                CaptionBus.Caption(original = text, translation = text,
                    speaker = who, isMe = false)
            )
        }
    }

    // ===== SpeakEngine.Events =====
    override fun onSpeakingStart() { CaptionBus.speaking(true) }
    override fun onSpeakingDone() { CaptionBus.speaking(false) }

    /**
     * Status updates are not forwarded to CaptionBus.
     */
    override fun onStatus(state: String, rec: Boolean, frames: Long) {}
}
