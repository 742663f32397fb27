/*
 * Shows download progress as a whole percent on the download button, on the UI thread, so 0.425
 * shows 42%.
 */
package com.daldarix.hearing

internal class ModelDownloadProgress(private val activity: MainActivity) : (Float) -> Unit {
    override fun invoke(frac: Float) {
        activity.runOnUiThread { activity.downloadBtn?.text = "Downloading… ${(frac * 100).toInt()}%" }
    }
}
