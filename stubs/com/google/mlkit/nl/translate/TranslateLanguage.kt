// Stand-in for ML Kit's TranslateLanguage: the languages its on-device translator offers.
package com.google.mlkit.nl.translate

/**
 * Gives back a tag unchanged when CODES lists it, else null.
 */
object TranslateLanguage {
    private val CODES = setOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
        "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
        "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
        "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh",
    )

    fun fromLanguageTag(tag: String): String? = tag.takeIf { it in CODES }
}
