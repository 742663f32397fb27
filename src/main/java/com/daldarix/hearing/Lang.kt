package com.daldarix.hearing

/**
 * Lang — a selectable language.
 *
 * tag = language code, en = English name.
 */
data class Lang(val tag: String, val en: String)
