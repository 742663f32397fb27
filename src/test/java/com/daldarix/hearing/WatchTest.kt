/*
 * Plays the watch's side of the Wi-Fi link over loopback: it listens on the app's audio port,
 * sends UDP beacons to the beacon port until the app connects, then writes length-prefixed PCM
 * frames. linkWhile points CaptionBus's link and level sinks at local records, so each accepted
 * frame counts once and each link change is listed in order. Each test owns the listening socket
 * and closes it afterwards.
 */
package com.daldarix.hearing

import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The watch's part over Wi-Fi, played on loopback: beacon, then the phone's connection. */
@RunWith(RobolectricTestRunner::class)
class WatchTest {
    /**
     * reuseAddress must be set before bind so the port can be taken again right after the previous
     * test; the 200 ms timeout lets accept give up so another beacon is sent.
     */
    private val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(ChannelClient.AUDIO_PORT)); soTimeout = 200 }

    @After fun tearDown() = server.close()

    private fun watchConnects(): Socket {
        DatagramSocket().use { udp ->
            while (true) {
                // Beacons repeat every 200 ms for as long as the app has not connected.
                udp.send(DatagramPacket(byteArrayOf(1), 1, InetAddress.getLoopbackAddress(), ChannelClient.BEACON_PORT))
                try { return server.accept() } catch (_: SocketTimeoutException) {}
            }
        }
    }

    private fun OutputStream.frame(len: Int, payload: ByteArray = ByteArray(len) { 9 }) {
        // Big-endian length header: 640 becomes 0x02 0x80, followed by the payload, nine-filled by
        // default.
        write(byteArrayOf((len shr 8).toByte(), len.toByte()) + payload); flush()
    }

    private val states = mutableListOf<CaptionBus.LinkState>()

    /** The link states and frames the bus hears while [watch] plays its part. */
    private fun linkWhile(watch: (Socket) -> Unit): Pair<List<CaptionBus.LinkState>, Int> {
        placeModel()
        CaptionCore.ensureInit(app)
        states.clear()
        var frames = 0
        CaptionBus.linkSink = { s, _ -> states += s }
        CaptionBus.levelSink = { frames++ }
        // use closes the socket once the watch part returns, so the app sees the stream end.
        watchConnects().use(watch)
        idleUntil { CaptionBus.LinkState.DISCONNECTED in states }
        return states.toList() to frames
    }

    @Test fun watchSpeechBecomesCallerCaptions() {
        placeModel()
        val a = startApp(them = "de")
        val watch = watchConnects()
        watch.getOutputStream().write(framed(speech("Guten Morgen", "de") + silence(1.0)))
        idleUntil { a.captions().isNotEmpty() }
        assertTrue(a.status.text.toString(), a.status.text.contains("Watch connected: 127.0.0.1"))
        // Watch audio is labelled "Caller:" and translated into your language, en by default.
        assertTrue(a.captions()[0], a.captions()[0].startsWith("Caller: [en] "))
        watch.close()
        idleUntil { a.status.text.contains("Watch disconnected: end of stream") }
        assertEquals(false, CaptionCore.watchMode)
    }

    @Test fun zeroLengthOrTruncatedFrameEndsTheStream() {
        val connected = listOf(CaptionBus.LinkState.DISCOVERED, CaptionBus.LinkState.CONNECTED, CaptionBus.LinkState.DISCONNECTED)
        // The first 640-byte frame counts; the zero-length frame ends the stream, so the frame
        // after it is never heard.
        assertEquals(connected to 1, linkWhile { it.getOutputStream().run { frame(640); frame(0); frame(640) } })
        // The second header promises 640 bytes but only 100 follow before the socket closes, so
        // that truncated frame is dropped.
        assertEquals(connected to 1, linkWhile { it.getOutputStream().run { frame(640); frame(640, ByteArray(100)) } })
    }

    @Test fun stopReachesTheWatch() {
        var heard = ""
        linkWhile { watch ->
            idleUntil { CaptionBus.LinkState.CONNECTED in states }
            CaptionCore.stopWatch()
            // stopWatch sends a "STOP" line back over the same connection.
            heard = watch.getInputStream().bufferedReader().readLine()
        }
        assertEquals("STOP", heard)
    }
}
