// Stand-in for ML Kit's on-device Translator. No registry serves a neural translation model, so
// the output is the input marked with the target language, e.g. "[de] Good morning".
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions

class Translator(private val options: TranslatorOptions) {
    @Volatile private var closed = false

    /**
     * The conditions are ignored and nothing is fetched, unlike ML Kit, which downloads.
     */
    fun downloadModelIfNeeded(conditions: DownloadConditions = DownloadConditions.Builder().build()) =
        Task { check(!closed) { "translator closed" } }

    fun translate(text: String) = Task {
        check(!closed) { "translator closed" }
        "[${options.target}] $text"
    }

    fun close() { closed = true }
}
