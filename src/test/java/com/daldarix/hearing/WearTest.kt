/*
 * Hands audio to VoTriXWearListener as Wear messages and checks both the captions it leads to and
 * how the frame format is parsed within a message. framesIn counts level callbacks, one for each
 * frame accepted.
 */
package com.daldarix.hearing

import com.google.android.gms.wearable.MessageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WearTest {
    private val service get() = Robolectric.setupService(VoTriXWearListener::class.java)

    @Test fun wearMessagesBecomeCaptions() {
        placeModel()
        val a = startApp(them = "de")
        val wear = service
        val audio = framed(speech("Guten Morgen", "de") + silence(1.0))
        // 0.1 s a message: five frames of 642 bytes.
        for (i in audio.indices step 3210) wear.onMessageReceived(MessageEvent("/votrix/audio", audio.copyOfRange(i, minOf(i + 3210, audio.size))))
        idleUntil { a.captions().isNotEmpty() }
        // Audio arriving over Wear is labelled with the language name instead of "Caller:".
        assertTrue(a.captions()[0], a.captions()[0].startsWith("German: [en] "))
    }

    @Test fun wireFormatRules() {
        placeModel()
        CaptionCore.ensureInit(app)
        val wear = service
        fun framesIn(path: String, vararg data: Int): Int {
            var frames = 0
            CaptionBus.levelSink = { frames++ }
            wear.onMessageReceived(MessageEvent(path, ByteArray(data.size) { data[it].toByte() }))
            idleUntil { true }
            return frames
        }
        // Two frames of 4 and 2 bytes give two.
        assertEquals(2, framesIn("/votrix/audio", 0, 4, 1, 2, 3, 4, 0, 2, 5, 6))
        // A zero-length frame stops parsing, so the frame after it is not counted.
        assertEquals(1, framesIn("/votrix/audio", 0, 2, 1, 2, 0, 0, 0, 2, 5, 6))
        // The second header asks for 9 bytes but only 2 remain, so that frame is dropped.
        assertEquals(1, framesIn("/votrix/audio", 0, 2, 1, 2, 0, 9, 5, 6))
        // Messages on any other path are ignored.
        assertEquals(0, framesIn("/votrix/other", 0, 2, 1, 2))
    }
}
