package com.daldarix.hearing

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket

/**
 * The link to the watch over Wi-Fi. The watch announces itself with a UDP beacon on
 * [BEACON_PORT]; the client connects to the beacon's sender on [AUDIO_PORT] and reads frames
 * [u16 length BE][PCM 16-bit LE mono 16 kHz] until the stream ends, then listens again.
 */
class ChannelClient(private val listener: Listener) {
    interface Listener {
        fun onDiscovered(ip: String)
        fun onConnected(ip: String)
        fun onDisconnected(reason: String)
        fun onAudioLevel(dbfs: Double)
        fun onAudioFrame(pcm: ByteArray, len: Int)
        fun onError(msg: String)
    }

    @Volatile private var socket: Socket? = null

    fun start() {
        Thread(::run, "watch-link").apply { isDaemon = true; start() }
    }

    private fun run() {
        while (true) {
            try {
                val ip = DatagramSocket(null).use { udp ->
                    udp.reuseAddress = true
                    udp.bind(InetSocketAddress(BEACON_PORT))
                    val beacon = DatagramPacket(ByteArray(64), 64)
                    udp.receive(beacon)
                    beacon.address.hostAddress!!
                }
                listener.onDiscovered(ip)
                val s = Socket()
                val reason = try {
                    s.connect(InetSocketAddress(ip, AUDIO_PORT), 5_000)
                    socket = s
                    listener.onConnected(ip)
                    readFrames(DataInputStream(s.getInputStream().buffered()))
                } catch (e: IOException) {
                    // requestStop closed the socket under the reader.
                    if (s.isClosed) "stopped" else throw e
                } finally {
                    socket = null
                    s.close()
                }
                listener.onDisconnected(reason)
            } catch (e: IOException) {
                listener.onError(e.message ?: e.toString())
                Thread.sleep(1_000)
            }
        }
    }

    /** Reads frames until the stream ends; a zero length or a truncated frame ends it too. */
    private fun readFrames(input: DataInputStream): String {
        val buf = ByteArray(0xFFFF)
        try {
            while (true) {
                val len = input.readUnsignedShort()
                if (len == 0) return "watch ended the stream"
                input.readFully(buf, 0, len)
                deliver(buf.copyOf(len), len)
            }
        } catch (_: EOFException) {
            return "end of stream"
        }
    }

    /** One frame of PCM from the watch, over Wi-Fi or the Wear data layer. */
    fun deliver(pcm: ByteArray, len: Int) {
        listener.onAudioLevel(dbfs(pcm, len))
        listener.onAudioFrame(pcm, len)
    }

    /** Asks the watch to stop streaming and closes the stream. */
    fun requestStop() {
        val s = socket ?: return
        try { s.getOutputStream().apply { write(STOP); flush() } } catch (_: IOException) {}
        s.close()
    }

    companion object {
        const val BEACON_PORT = 47820
        const val AUDIO_PORT = 47821
        val STOP = "STOP\n".toByteArray()
    }
}
