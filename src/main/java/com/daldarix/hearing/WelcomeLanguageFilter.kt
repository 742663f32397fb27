/*
 * Narrows a language list to entries whose English name contains the trimmed, lowercased query,
 * and stores the result in the shared reference. The adapter is then refilled with those names,
 * and a blank query shows every language.
 */
package com.daldarix.hearing

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

internal class WelcomeLanguageFilter(
    private val shown: Ref.ObjectRef<List<Lang>>,
    private val langs: List<Lang>,
    private val adapter: WelcomeLanguageAdapter,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val q = s?.toString()?.trim()?.lowercase().orEmpty()
        shown.element = if (q.isEmpty()) {
            langs
        } else {
            langs.filter { it.en.lowercase().contains(q) }
        }
        adapter.clear()
        // Rows are added in the same order as shown.element, so row n is shown.element[n].
        adapter.addAll(shown.element.map { it.en })
        adapter.notifyDataSetChanged()
    }
}
