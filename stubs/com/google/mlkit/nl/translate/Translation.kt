// Stand-in for ML Kit's Translation client factory.
package com.google.mlkit.nl.translate

object Translation {
    fun getClient(options: TranslatorOptions) = Translator(options)
}
