package com.daldarix.hearing

import android.util.Log
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.concurrent.ConcurrentHashMap

/** On-device translation (ML Kit) + language ID. */
class TranslationEngine {
    private val translators = ConcurrentHashMap<String, Translator>()

    /** BCP-47 → ML Kit code (null if ML Kit can't do it on-device). */
    fun supported(code: String): String? = TranslateLanguage.fromLanguageTag(code)

    /** Ensure the model for the language pair is downloaded. onReady(true) when usable. */
    fun prepare(sourceTag: String, targetTag: String, wifiOnly: Boolean, onReady: (Boolean) -> Unit) {
        // An unsupported pair reports false at once, without a download.
        val t = translatorFor(sourceTag, targetTag) ?: return onReady(false)
        // Without wifiOnly, any network connection may be used for the download.
        val cond = DownloadConditions.Builder().apply { if (wifiOnly) requireWifi() }.build()
        t.downloadModelIfNeeded(cond)
            .addOnSuccessListener { onReady(true) }
            .addOnFailureListener { Log.w("Hearing", "model dl: ${it.message}"); onReady(false) }
    }

    fun translate(text: String, sourceTag: String, targetTag: String, cb: (String?) -> Unit) {
        // Blank text and same-language pairs are returned unchanged, and cb runs before this
        // method returns.
        if (text.isBlank()) return cb(text)
        if (sourceTag == targetTag) return cb(text)
        val t = translatorFor(sourceTag, targetTag) ?: run {
            Log.w("Hearing", "translate: pair not supported on-device $sourceTag→$targetTag (needs Cloud)")
            return cb(null)
        }
        // Download the model first if it isn't present yet (no Wi-Fi requirement), then translate.
        t.downloadModelIfNeeded()
            .addOnSuccessListener {
                // Translate only after the model is present. A download failure reports null, the
                // same as a translation failure.
                t.translate(text)
                    .addOnSuccessListener { Log.i("Hearing", "translate ok $sourceTag→$targetTag"); cb(it) }
                    .addOnFailureListener { Log.w("Hearing", "translate failed: ${it.message}"); cb(null) }
            }
            .addOnFailureListener { e ->
                Log.w("Hearing", "translate model dl failed ($sourceTag→$targetTag): ${e.message}")
                cb(null)
            }
    }

    /** Detect the language of a sample of text; "und" when blank or on failure. */
    fun detectLanguage(text: String, cb: (String) -> Unit) {
        if (text.isBlank()) return cb("und")
        val id = LanguageIdentification.getClient()
        // The client is closed once it has answered, so each call releases what it holds.
        id.identifyLanguage(text)
            .addOnSuccessListener { id.close(); cb(it) }
            .addOnFailureListener { id.close(); cb("und") }
    }

    private fun translatorFor(src: String, dst: String): Translator? {
        // Only the primary subtag is used, so "pt-BR" and "pt-PT" share the "pt" model. Tags
        // without an ML Kit language give null.
        val s = TranslateLanguage.fromLanguageTag(src.substringBefore('-')) ?: return null
        val d = TranslateLanguage.fromLanguageTag(dst.substringBefore('-')) ?: return null
        // One cached client per pair, keyed like "en>de". Later calls reuse it until close().
        val key = "$s>$d"
        return translators.getOrPut(key) {
            Translation.getClient(
                TranslatorOptions.Builder()
                    .setSourceLanguage(s)
                    .setTargetLanguage(d)
                    .build()
            )
        }
    }

    /**
     * Closes every cached client. Later calls build new ones.
     */
    fun close() { translators.values.forEach { it.close() }; translators.clear() }
}
