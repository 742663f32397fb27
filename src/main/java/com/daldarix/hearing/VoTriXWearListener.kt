package com.daldarix.hearing

import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

/**
 * Receives audio messages on /votrix/audio and hands each frame to AudioBus.
 *
 * Wire format: a sequence of frames [u16 length BE][payload of that length];
 * a zero length or a truncated frame ends the message.
 */
class VoTriXWearListener : WearableListenerService() {
    override fun onMessageReceived(event: MessageEvent) {
        if (event.path != PATH_AUDIO) return
        val data = event.data ?: return
        var i = 0
        // At least two bytes are needed for the next length header; fewer trailing bytes are
        // ignored.
        while (i + 2 <= data.size) {
            val hi = data[i].toInt() and 0xFF
            val lo = data[i + 1].toInt() and 0xFF
            // Big-endian 16-bit length: bytes 0x01 0x40 give 320, so a frame holds at most 65535
            // bytes.
            val len = (hi shl 8) or lo
            if (len <= 0) break
            val start = i + 2
            val end = start + len
            // A frame whose declared length runs past the buffer is dropped, along with anything
            // after it.
            if (end > data.size) break
            // Each frame gets its own array copy, so the receiver does not share the message
            // buffer.
            AudioBus.deliver(data.copyOfRange(start, end), len)
            i = end
        }
    }
    companion object {
        const val PATH_AUDIO = "/votrix/audio"
    }
}
