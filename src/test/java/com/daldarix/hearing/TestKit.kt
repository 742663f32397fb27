/*
 * Shared helpers for the Robolectric tests: German speech made with espeak-ng and sox, framing as
 * the watch sends it, a model file the app takes as downloaded, MainActivity started with chosen
 * languages, and pumping of the main looper until a condition holds.
 */
package com.daldarix.hearing

import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

/** [text] spoken by espeak-ng in [voice], as 16 kHz mono PCM 16-bit LE. */
fun speech(text: String, voice: String): ByteArray {
    // Needs espeak-ng and sox on the path; sox turns espeak's WAV into raw 16 kHz mono signed
    // 16-bit samples.
    val p = ProcessBuilder("sh", "-c", "espeak-ng -v $voice --stdout '$text' | " +
        "sox -t wav - -r 16000 -c 1 -b 16 -e signed-integer -t raw -").start()
    // All output is read before waitFor, and check fails if the pipeline exits non-zero or yields
    // no bytes.
    return p.inputStream.readBytes().also { check(p.waitFor() == 0 && it.isNotEmpty()) }
}

/**
 * 16000 samples a second at 2 bytes each gives 32000 bytes, so 1.5 seconds is 48000 zero bytes.
 */
fun silence(seconds: Double) = ByteArray((seconds * 32000).toInt())

/** Two German phrases, each followed by a pause. */
val twoPhrases by lazy {
    speech("Guten Morgen", "de") + silence(1.5) + speech("Wie geht es dir heute", "de") + silence(1.5)
}

/** PCM as the watch sends it: frames [u16 length BE][payload]. */
fun framed(pcm: ByteArray, size: Int = 640): ByteArray = ByteArrayOutputStream().apply {
    // For 1000 bytes at size 640 this writes a 640-byte frame with header 0x02 0x80, then a
    // 360-byte frame with header 0x01 0x68.
    for (i in pcm.indices step size) {
        val n = minOf(size, pcm.size - i)
        write(n shr 8); write(n and 0xFF); write(pcm, i, n)
    }
}.toByteArray()

/** The small model as if downloaded: a sparse file just over its minimum size. */
fun placeModel() = RandomAccessFile(File(ModelDownloader.modelsDir(app), ModelDownloader.SMALL.file), "rw")
    .use { it.setLength(ModelDownloader.SMALL.minBytes + 1) }

fun startApp(you: String? = "en", them: String? = null): MainActivity {
    // commit writes before the activity starts reading; a null value removes the key.
    app.getSharedPreferences("votrix_ui", 0).edit().putString("lang_you", you).putString("lang_them", them).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun idleUntil(seconds: Int = 30, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // The pause lets background threads move on between looper runs; after the deadline one
        // last check decides pass or "timed out".
        Thread.sleep(20)
    }
    assertTrue("timed out", done())
}

fun MainActivity.captions() = (0 until captionList.adapter.count).map { captionList.adapter.getItem(it) as String }
