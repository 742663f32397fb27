package com.daldarix.hearing

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the local speech model on first run. Variant choice tracks the
 * Max/Rapid quality toggle:
 *  - Max on  => large-v3-turbo (the default)
 *  - Max off => ggml-base (fast, small)
 *
 * The request carries the license key and the device id.
 */
object ModelDownloader {

    data class Spec(val file: String, val serverName: String, val minBytes: Long, val label: String)

    val TURBO = Spec("ggml-large-v3-turbo-q5_0.bin", "turbo", 500_000_000L, "large-v3-turbo")
    val SMALL = Spec("ggml-base-q8_0.bin",         "base",  60_000_000L,  "base")

    /** Selects the spec to fetch (defaults to turbo/max). */
    @Volatile var maxQuality: Boolean = true

    // Every download is attributed to a license + device.
    private const val SERVER_BASE = "https://downloads.example"
    var licenseKey: String = ""

    /**
     * This is read once at the start of a download, so toggling maxQuality mid-download doesn't
     * change the file being fetched.
     */
    fun spec(): Spec = if (maxQuality) TURBO else SMALL

    /**
     * Falls back to internal storage when the external files directory is unavailable (null).
     */
    fun modelsDir(ctx: Context): File =
        (ctx.getExternalFilesDir("models") ?: File(ctx.filesDir, "models"))
            .apply { mkdirs() }

    /**
     * Either variant counts, whatever the current quality setting is.
     */
    fun anyPresent(ctx: Context): Boolean = isPresent(ctx, TURBO) || isPresent(ctx, SMALL)
    fun isPresent(ctx: Context, s: Spec): Boolean {
        val f = File(modelsDir(ctx), s.file)
        // The size must be strictly greater than minBytes; anything at or below it is treated as
        // incomplete.
        return f.exists() && f.length() > s.minBytes
    }

    private fun deviceId(ctx: Context): String {
        return android.provider.Settings.Secure.getString(
            ctx.contentResolver, android.provider.Settings.Secure.ANDROID_ID
        ) ?: "unknown"
    }

    private fun url(ctx: Context, s: Spec): String =
        "${System.getProperty("hearing.server", SERVER_BASE)}/models/mobile/${s.serverName}" +
        "?key=${licenseKey}&device_id=${deviceId(ctx)}"

    /**
     * Download the spec matching the current quality setting. Resumable: a
     * partial file is continued from where it stopped (Range), so an interrupted
     * pull doesn't restart from zero. Reports progress 0f..1f.
     */
    suspend fun download(ctx: Context, onProgress: (Float) -> Unit) =
        withContext(Dispatchers.IO) {
            val s = spec()
            val dest = File(modelsDir(ctx), s.file)
            // An already complete file skips the network entirely but still reports full progress.
            if (dest.exists() && dest.length() > s.minBytes) { onProgress(1f); return@withContext }

            val tmp = File(modelsDir(ctx), s.file + ".part")
            // The existing .part length becomes the Range start; zero sends a plain request.
            val resumeFrom = if (tmp.exists()) tmp.length() else 0L

            val conn = (URL(url(ctx, s)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 30_000; readTimeout = 60_000
                instanceFollowRedirects = true
                if (resumeFrom > 0) setRequestProperty("Range", "bytes=$resumeFrom-")
            }
            conn.connect()
            val code = conn.responseCode
            // 416 means the Range start is at or past the end of the resource.
            if (code == 416) {
                // Partial file already covers everything; treat as complete.
                conn.disconnect()
                if (tmp.length() > s.minBytes) { finalize(tmp, dest); onProgress(1f); return@withContext }
                tmp.delete()
                throw RuntimeException("Setup file incomplete — please retry")
            }
            // The connection is closed on every way out, an error reply or a failed read too.
            try {
                if (code == HttpURLConnection.HTTP_FORBIDDEN)
                    throw RuntimeException("This device isn't activated yet")
                if (code == HttpURLConnection.HTTP_NOT_FOUND)
                    throw RuntimeException("Setup isn't available right now")
                if (code !in 200..299)
                    throw RuntimeException("Download failed (HTTP $code)")

                // Append only on a 206 reply; a 200 resends the whole file, so the part file is
                // truncated and counting restarts at zero.
                val resumed = code == HttpURLConnection.HTTP_PARTIAL && resumeFrom > 0
                var written = if (resumed) resumeFrom else 0L
                // On 206 the content length covers only the remaining bytes, so the resume offset is
                // added back. For example, 100 MB on disk plus 400 MB remaining gives a total of 500
                // MB.
                val startLen = if (resumed) resumeFrom + conn.contentLengthLong
                               else conn.contentLengthLong
                FileOutputStream(tmp, resumed).use { out ->
                    conn.inputStream.use { input ->
                        val buf = ByteArray(64 * 1024); var n: Int
                        while (input.read(buf).also { n = it } != -1) {
                            out.write(buf, 0, n); written += n
                            // An unknown length (-1) means no intermediate progress is reported.
                            if (startLen > 0) onProgress((written.toFloat() / startLen).coerceIn(0f, 1f))
                        }
                        out.flush()
                    }
                }
            } finally { conn.disconnect() }
            // The short part file is kept, so the next call resumes from its length.
            if (tmp.length() < s.minBytes)
                throw RuntimeException("Download interrupted — will resume next time")
            finalize(tmp, dest)
            onProgress(1f)
        }

    private fun finalize(tmp: File, dest: File) {
        if (dest.exists()) dest.delete()
        // When the rename fails, copy the file over and then delete the part file.
        if (!tmp.renameTo(dest)) { tmp.copyTo(dest, overwrite = true); tmp.delete() }
    }
}
