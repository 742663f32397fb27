package com.daldarix.hearing

/** Hands each microphone buffer and its level to whichever sinks are currently set. */
object MicBus {
    @Volatile var levelSink: ((Double) -> Unit)? = null   // (dbfs)
    @Volatile var pcmSink: ((ByteArray, Int) -> Unit)? = null   // (pcm, len)

    fun deliver(pcm: ByteArray, len: Int, dbfs: Double) {
        // The PCM sink runs before the level sink, and an unset sink is skipped.
        pcmSink?.invoke(pcm, len)
        levelSink?.invoke(dbfs)
    }
}
