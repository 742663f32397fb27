package com.daldarix.hearing

/** Audio that reaches the phone over the Wear data layer; it takes the Wi-Fi frames' path. */
object AudioBus {
    fun deliver(pcm: ByteArray, len: Int) {
        // Before CaptionCore has a client there is no engine to hear the frame.
        CaptionCore.client?.deliver(pcm, len)
    }
}
