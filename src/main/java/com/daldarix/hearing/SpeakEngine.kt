/*
 * Speaks text through Android TextToSpeech and steers the sound to the built-in loudspeaker.
 * Construction starts engine setup, trying a named engine first and falling back to the default.
 * The init callback marks the engine ready and installs the progress listener. speak picks a route
 * from inCall: outside a call it saves the audio mode and speaker state and switches to
 * communication mode; in a call it only swaps to media attributes and forces the speaker. The
 * routed flag links that save to restoreRoute, which runs on utterance done or error, on stop and
 * on close.
 */
package com.daldarix.hearing

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale

/** Speaks the translation aloud on the LOUDSPEAKER (not the quiet earpiece).
 *  Two routes:
 *   - Outside a call: voice-communication attributes, MODE_IN_COMMUNICATION and the
 *     built-in speaker forced; the previous mode/speaker state is restored after speaking.
 *   - In a call: USAGE_MEDIA attributes with the built-in speaker forced. */
class SpeakEngine(context: Context) {
    /**
     * onSpeakingDone fires for both completion and error, always after restoreRoute has run.
     */
    interface Events { fun onSpeakingStart(); fun onSpeakingDone(); fun onStatus(state: String, rec: Boolean, frames: Long) }
    var events: Events? = null

    private val appCtx = context.applicationContext
    private var tts: TextToSpeech? = null
    /**
     * Set true only by the init callback on success.
     */
    @Volatile var ready = false
        private set
    /**
     * Decides the route in speak; while true, restoreRoute leaves the audio state untouched.
     */
    @Volatile var inCall = false

    private val am = appCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Captured before the first forced route and read back by restoreRoute; savedSpeaker is used
     * only below Android S.
     */
    private var savedMode = AudioManager.MODE_NORMAL
    private var savedSpeaker = false

    init { initWith("com.google.android.tts") }

    private fun initWith(engine: String?) {
        // A failure with a named engine retries once with null; a failure with null only logs, so
        // the retry cannot repeat.
        val l = TextToSpeech.OnInitListener { status ->
            if (status == TextToSpeech.SUCCESS) {
                ready = true
                Log.i("Hearing", "TTS ready (engine=${engine ?: "default"})")
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        Log.i("Hearing", "TTS onStart")
                        events?.onSpeakingStart()
                    }
                    override fun onDone(utteranceId: String?) {
                        Log.i("Hearing", "TTS onDone")
                        restoreRoute(); events?.onSpeakingDone()
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) {
                        Log.w("Hearing", "TTS onError"); restoreRoute(); events?.onSpeakingDone()
                    }
                    override fun onError(utteranceId: String?, errorCode: Int) {
                        Log.w("Hearing", "TTS onError code=$errorCode"); restoreRoute(); events?.onSpeakingDone()
                    }
                })
            } else if (engine != null) {
                Log.w("Hearing", "TTS engine $engine unavailable ($status) — using default")
                // The failed instance is shut down before the field is replaced by the retry.
                try { tts?.shutdown() } catch (_: Exception) {}
                initWith(null)
            } else Log.w("Hearing", "TTS init failed: $status")
        }
        tts = if (engine != null) TextToSpeech(appCtx, l, engine) else TextToSpeech(appCtx, l)
    }

    fun canSpeak(langTag: String): Boolean {
        if (tts == null) return false
        // Any result at or above LANG_AVAILABLE counts as speakable, including country or variant
        // matches; the negative missing-data and not-supported codes give false.
        return try { tts!!.isLanguageAvailable(Locale.forLanguageTag(langTag)) >= TextToSpeech.LANG_AVAILABLE } catch (_: Exception) { false }
    }

    fun speak(text: String, langTag: String) {
        val t = tts ?: return
        if (text.isBlank()) return
        // The route and attributes are set before speak so they apply to this utterance.
        if (!inCall) {
            forceSpeakerRoute(t)
        } else {
            mediaRoute(t)
        }
        val r1 = t.setLanguage(Locale.forLanguageTag(langTag))
        // QUEUE_FLUSH drops any pending utterance. The id comes from the identity hash of the
        // string object.
        val r2 = t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "hearing-${System.identityHashCode(text)}")
        Log.i("Hearing", "TTS speak lang=$langTag setLang=$r1 speak=$r2 inCall=$inCall force=${!inCall}")
    }

    /** Voice-communication route on the built-in speaker; saves mode/speaker state for restore. */
    @Suppress("DEPRECATION")
    private fun forceSpeakerRoute(t: TextToSpeech) {
        try {
            t.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            // State is saved only on the first forced route. For example, if the mode is NORMAL,
            // two back-to-back speaks keep NORMAL saved instead of the already forced
            // communication mode.
            if (!routed) {
                savedMode = am.mode
                savedSpeaker = am.isSpeakerphoneOn
            }
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            forceBuiltInSpeaker()
            routed = true
        } catch (e: Exception) { Log.w("Hearing", "forceSpeaker: ${e.message}") }
    }

    // true if we forced the speaker route (needs restore on stop); false for in-call media route.
    @Volatile private var routed = false

    @Suppress("DEPRECATION")
    private fun mediaRoute(t: TextToSpeech) {
        try {
            t.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            // Still steer output to the loudspeaker so TTS is not earpiece-quiet.
            forceBuiltInSpeaker()
        } catch (e: Exception) { Log.w("Hearing", "mediaRoute: ${e.message}") }
    }

    @Suppress("DEPRECATION")
    private fun forceBuiltInSpeaker() {
        try {
            // From API 31 the speaker is chosen as the communication device; earlier versions set
            // speakerphone on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val dev = am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                if (dev != null) {
                    val ok = am.setCommunicationDevice(dev)
                    Log.i("Hearing", "setCommunicationDevice(BUILTIN_SPEAKER)=$ok")
                } else Log.w("Hearing", "no BUILTIN_SPEAKER communication device available")
            } else {
                am.isSpeakerphoneOn = true
            }
        } catch (e: Exception) { Log.w("Hearing", "forceBuiltInSpeaker: ${e.message}") }
    }

    @Suppress("DEPRECATION")
    private fun clearBuiltInSpeaker() {
        try {
            // On S and later the device choice is cleared instead of restoring savedSpeaker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
            else am.isSpeakerphoneOn = savedSpeaker
        } catch (e: Exception) { Log.w("Hearing", "clearBuiltInSpeaker: ${e.message}") }
    }

    private fun restoreRoute() {
        // When routed is false nothing was saved, so restoring would write a stale savedMode.
        if (inCall || !routed) return
        clearBuiltInSpeaker()
        try { am.mode = savedMode } catch (e: Exception) { Log.w("Hearing", "restoreRoute: ${e.message}") }
        routed = false
    }

    /** While a CALL is connected on this device: keep the voice on the loudspeaker
     *  (not the earpiece). */
    fun beginCallRoute() { inCall = true; forceBuiltInSpeaker() }
    /**
     * Clearing routed makes any later restoreRoute a no-op.
     */
    fun releaseCallRoute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            try { am.clearCommunicationDevice() } catch (_: Exception) {}
        routed = false
    }

    /**
     * The listener handles only start, done and error, so the route is restored here directly.
     */
    fun stop() { tts?.stop(); restoreRoute() }
    fun close() {
        try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
        // restoreRoute must run before releaseCallRoute, because releaseCallRoute clears routed
        // and would skip the mode restore.
        restoreRoute(); releaseCallRoute(); tts = null
    }
}
