// Stand-in for ML Kit's language identification: hands on to the optimaize language detector
// (Maven Central); "und" when it has no answer.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories

/**
 * Clients share one detector, built lazily on first use; close only sets a flag that
 * identifyLanguage checks inside its task.
 */
object LanguageIdentification {
    class LanguageIdentifier internal constructor() : java.io.Closeable {
        @Volatile private var closed = false

        fun identifyLanguage(text: String) = Task {
            check(!closed) { "identifier is closed" }
            val found = detector.detect(texts.forText(text))
            if (found.isPresent) found.get().language else "und"
        }

        override fun close() { closed = true }
    }

    private val detector by lazy {
        LanguageDetectorBuilder.create(NgramExtractors.standard())
            .withProfiles(LanguageProfileReader().readAllBuiltIn()).build()
    }
    private val texts by lazy { CommonTextObjectFactories.forDetectingShortCleanText() }

    fun getClient() = LanguageIdentifier()
}
