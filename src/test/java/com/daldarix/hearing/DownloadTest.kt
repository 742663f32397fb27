package com.daldarix.hearing

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private var stop: () -> Unit = {}
    private val spec = ModelDownloader.SMALL
    private val part get() = File(ModelDownloader.modelsDir(app), spec.file + ".part")
    private val model get() = File(ModelDownloader.modelsDir(app), spec.file)

    @After fun tearDown() = stop()

    /** The test's own server: answers [code] with [body] and records each Range header. */
    private fun serve(code: Int, body: ByteArray = ByteArray(0), ranges: MutableList<String?> = mutableListOf()) {
        stop()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            ranges += ex.requestHeaders.getFirst("Range")
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        stop = { server.stop(0) }
        System.setProperty("hearing.server", "http://127.0.0.1:${server.address.port}")
    }

    private fun partOf(length: Long) = RandomAccessFile(part, "rw").use { it.setLength(length) }

    private fun failure(): String? = try { runBlocking { ModelDownloader.download(app) {} }; null } catch (e: Exception) { e.message }

    @Test fun licenceServerRefusesTheDownload() {
        val server = ProcessBuilder("python3", "stubs/licence_server.py", "0").start()
        stop = { server.destroy() }
        System.setProperty("hearing.server", "http://127.0.0.1:" + server.inputStream.bufferedReader().readLine())
        val a = startApp()
        val named = a.downloadBtn!!.text.toString()
        a.tierBtn.performClick()
        assertFalse(named == a.downloadBtn!!.text.toString())
        a.downloadBtn!!.performClick()
        idleUntil { a.downloadBtn!!.text == "This device isn't activated yet" }
        assertFalse(ModelDownloader.anyPresent(app))
    }

    @Test fun savedTierWinsAndSetChangesTheSpec() {
        app.getSharedPreferences("votrix_ui", 0).edit().putString("device_tier", "accurate").commit()
        assertEquals(DeviceTier.Tier.ACCURATE, DeviceTier.resolve(app))
        assertEquals(ModelDownloader.TURBO, ModelDownloader.spec())
        DeviceTier.set(app, DeviceTier.Tier.FAST)
        assertEquals(ModelDownloader.SMALL, ModelDownloader.spec())
        assertEquals(DeviceTier.Tier.FAST, DeviceTier.resolve(app))
    }

    @Test fun resumeAppendsAndReportsFullProgress() {
        ModelDownloader.maxQuality = false
        val ranges = mutableListOf<String?>()
        serve(206, ByteArray(10) { 7 }, ranges)
        partOf(spec.minBytes - 5)
        val progress = mutableListOf<Float>()
        runBlocking { ModelDownloader.download(app) { progress += it } }
        assertEquals(listOf<String?>("bytes=${spec.minBytes - 5}-"), ranges)
        assertEquals(spec.minBytes + 5, model.length())
        assertFalse(part.exists())
        assertEquals(1f, progress.last())
    }

    @Test fun otherAnswersRestartFinishOrFail() {
        ModelDownloader.maxQuality = false
        serve(200, ByteArray(100))
        partOf(5000)
        assertEquals("Download interrupted — will resume next time", failure())
        assertEquals(100L, part.length()) // a 200 starts the part afresh
        serve(416)
        assertEquals("Setup file incomplete — please retry", failure())
        assertFalse(part.exists())
        partOf(spec.minBytes + 1)
        assertEquals(null, failure())
        assertTrue(ModelDownloader.isPresent(app, spec))
        model.delete()
        serve(404)
        assertEquals("Setup isn't available right now", failure())
        serve(500)
        assertEquals("Download failed (HTTP 500)", failure())
    }
}
