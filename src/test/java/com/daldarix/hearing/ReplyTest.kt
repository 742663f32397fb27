/*
 * Checks that a typed reply becomes a "You:" caption, with the translation first and the typed
 * text under it, and is spoken in the other party's language. ttsReady reads SpeakEngine's private
 * tts field by reflection and drives its Robolectric shadow, so the app must be started, or a
 * SpeakEngine built, before it is called.
 */
package com.daldarix.hearing

import android.content.Context
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ReplyTest {
    /** The TTS host's part: the engine is ready and has voices for [langs]. */
    private fun ttsReady(vararg langs: Locale, speak: SpeakEngine = CaptionCore.speak!!) = shadowOf(
        SpeakEngine::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(speak) as TextToSpeech
    ).apply {
        // Calls the engine's stored init listener with SUCCESS, as a finished engine start-up
        // would.
        onInitListener.onInit(TextToSpeech.SUCCESS)
        // Only these locales count as available, which is how replyRules ends up with no Italian
        // voice.
        langs.forEach { ShadowTextToSpeech.addLanguageAvailability(it) }
    }

    private fun MainActivity.reply(text: String) {
        reply.setText(text)
        speakBtn.performClick()
        // The condition is already true, so this idles the main looper exactly once.
        idleUntil { true }
    }

    @Test fun replyIsShownAndSpokenInTheirLanguage() {
        placeModel()
        val a = startApp(them = "de")
        val tts = ttsReady(Locale.GERMAN)
        a.reply("Good morning")
        assertEquals(listOf("You: [de] Good morning\nGood morning"), a.captions())
        assertEquals("[de] Good morning", tts.lastSpokenText)
        assertEquals(Locale.GERMAN, tts.currentLanguage)
        a.reply("   ") // a blank reply does nothing
        assertEquals(1, a.captions().size)
    }

    @Test fun replyRules() {
        placeModel()
        val a = startApp(them = "auto")
        val tts = ttsReady(Locale.FRENCH)
        a.reply("Hello")
        // With "auto" and nothing heard yet there is no target language, so the reply is refused
        // with a status message and no caption.
        assertEquals(listOf<String>(), a.captions())
        assertTrue(a.status.text.toString(), a.status.text.contains("Their language isn't known yet"))
        // Heard French text lets the app settle on fr as their language.
        CaptionCore.onUtterance("Je voudrais un café et un croissant, s'il vous plaît.")
        idleUntil { a.captions().isNotEmpty() }
        a.reply("Hello")
        assertEquals("[fr] Hello", tts.lastSpokenText)
        a.themBtn.performClick()
        a.search.setText("italian")
        a.list.performItemClick(null, 0, 0)
        a.reply("Thanks")
        assertEquals("You: [it] Thanks\nThanks", a.captions().last())
        // The caption is still added, but with no Italian voice nothing new is spoken.
        assertEquals("[fr] Hello", tts.lastSpokenText)
        assertTrue(a.status.text.toString(), a.status.text.contains("No voice is installed for Italian"))
    }

    @Test fun loudspeakerRouteIsSavedOnceAndRestoredWhenDone() {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode = AudioManager.MODE_RINGTONE
        val speak = SpeakEngine(app)
        val tts = ttsReady(speak = speak)
        speak.speak("one", "en")
        speak.speak("two", "en")
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        // Finishing utterance "two" brings back RINGTONE rather than the mode the first speak set,
        // so the route was saved only once.
        tts.utteranceProgressListener.onDone("two")
        assertEquals(AudioManager.MODE_RINGTONE, am.mode)
        speak.beginCallRoute()
        speak.speak("three", "en")
        assertEquals(AudioManager.MODE_RINGTONE, am.mode) // in a call the mode stays
    }
}
