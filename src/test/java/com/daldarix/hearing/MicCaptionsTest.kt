package com.daldarix.hearing

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MicCaptionsTest {
    /** The microphone hears [pcm] in real time, then silence. */
    private fun micHears(pcm: ByteArray) {
        var at = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(buf: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(size / 32L)
                    val n = minOf(size, pcm.size - at).coerceAtLeast(0)
                    System.arraycopy(pcm, at, buf, offset, n); at += n
                    buf.fill(0, offset + n, offset + size)
                    return size
                }
            }
        }
    }

    private fun utterances(): MutableList<String> {
        val said = java.util.Collections.synchronizedList(mutableListOf<String>())
        CaptionCore.asr!!.setListener(object : TranscriptionEngine.Listener {
            override fun onEngineState(ready: Boolean, message: String) {}
            override fun onUtterance(text: String) { said += text }
        })
        return said
    }

    private fun captionOf(text: String): CaptionBus.Caption {
        var got: CaptionBus.Caption? = null
        CaptionBus.captionSink = { got = it }
        CaptionCore.onUtterance(text)
        idleUntil { got != null }
        return got!!
    }

    @Test fun micSpeechBecomesCaptions() {
        placeModel()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        micHears(twoPhrases)
        val a = startApp(them = "de")
        idleUntil { a.captions().size >= 2 }
        for (c in a.captions()) assertTrue(c, Regex("German: \\[en] \\d\\.\\d seconds of speech\n\\d\\.\\d seconds of speech").matches(c))
        assertEquals("Mic on", a.micBtn.text.toString())
        a.micBtn.performClick()
        assertEquals("Mic off", a.micBtn.text.toString())
    }

    @Test fun autoModeDetectsTheLanguageAndFallsBackToYours() {
        placeModel()
        CaptionCore.ensureInit(app)
        CaptionCore.langThem = "auto"
        CaptionCore.langYou = "en"
        val de = captionOf("Ich habe heute keine Zeit, weil ich arbeiten muss.")
        assertEquals(CaptionBus.Caption("Ich habe heute keine Zeit, weil ich arbeiten muss.",
            "[en] Ich habe heute keine Zeit, weil ich arbeiten muss.", "German", false), de)
        assertEquals("de", CaptionCore.lastDetectedThem)
        val en = captionOf("I will be there in ten minutes, please wait for me.")
        assertEquals("English" to en.original, en.speaker to en.translation)
        assertEquals("English", captionOf("12345 67890").speaker) // "und" falls back to you
    }

    @Test fun sameLanguageAndUnsupportedPairsShowTheOriginal() {
        placeModel()
        CaptionCore.ensureInit(app)
        CaptionCore.langYou = "en"
        CaptionCore.langThem = "en"
        assertEquals("hello there", captionOf("hello there").translation)
        CaptionCore.langThem = "zu" // Zulu: no on-device translation
        assertEquals("Zulu" to "sawubona", captionOf("sawubona").let { it.speaker to it.translation })
    }

    @Test fun engineEndsAnUtteranceOnSilenceAndIgnoresSilenceAlone() {
        placeModel()
        CaptionCore.ensureInit(app)
        val said = utterances()
        val asr = CaptionCore.asr!!
        asr.feed(silence(3.0), silence(3.0).size)
        Thread.sleep(300)
        assertEquals(0, said.size)
        val talk = speech("Guten Morgen", "de") + silence(1.0)
        asr.feed(talk, talk.size)
        idleUntil { said.size > 0 }
        Thread.sleep(300)
        assertEquals(1, said.size)
    }

    @Test fun sileroLoadsTheShippedModelAndScoresSilenceLow() {
        val vad = SileroVad(app)
        assertTrue(vad.ready)
        assertTrue(vad.prob(FloatArray(SileroVad.WINDOW)) < 0.1f)
    }
}
