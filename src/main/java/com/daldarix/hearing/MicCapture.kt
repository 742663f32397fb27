package com.daldarix.hearing

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.log10
import kotlin.math.sqrt

/** Sample [i] of 16-bit little-endian PCM. */
fun sample(pcm: ByteArray, i: Int) = (pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)

/** Level of 16-bit little-endian PCM in dBFS; silence gives -100. */
fun dbfs(pcm: ByteArray, len: Int): Double {
    val n = len / 2
    if (n == 0) return -100.0
    var sum = 0.0
    for (i in 0 until n) {
        val s = sample(pcm, i).toDouble()
        sum += s * s
    }
    val rms = sqrt(sum / n) / 32768.0
    return if (rms <= 0.0) -100.0 else maxOf(-100.0, 20 * log10(rms))
}

/** Records the phone microphone (16 kHz mono PCM 16-bit) and hands each buffer to MicBus. */
class MicCapture {
    @Volatile private var thread: Thread? = null

    val running get() = thread != null

    fun start() {
        if (thread != null) return
        thread = Thread(::record, "mic").apply { isDaemon = true; start() }
    }

    fun stop() { thread = null }

    @SuppressLint("MissingPermission") // MainActivity starts it once RECORD_AUDIO is granted
    private fun record() {
        val me = Thread.currentThread()
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 4 * CHUNK))
        try {
            rec.startRecording()
            val buf = ByteArray(CHUNK)
            while (thread === me) {
                val n = rec.read(buf, 0, buf.size)
                if (n > 0) MicBus.deliver(buf, n, dbfs(buf, n))
            }
        } finally {
            rec.release()
            if (thread === me) thread = null
        }
    }

    private companion object {
        const val RATE = 16000
        const val CHUNK = 640 // 20 ms
    }
}
