// Stand-in for ML Kit's DownloadConditions: when a model may be downloaded.
package com.google.mlkit.common.model

class DownloadConditions private constructor(val wifiRequired: Boolean) {
    class Builder {
        private var wifi = false
        fun requireWifi() = apply { wifi = true }
        fun build() = DownloadConditions(wifi)
    }
}
