/*
 * Filters a language list as text changes, keeping entries whose English name contains the
 * trimmed, lowercased query. The result goes into the shared reference, and the adapter's labels
 * are rebuilt from it. An empty query restores the full list.
 */
package com.daldarix.hearing

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import kotlin.jvm.internal.Ref

internal class PickLanguageFilter(
    private val shown: Ref.ObjectRef<List<Lang>>,
    private val base: List<Lang>,
    private val adapter: ArrayAdapter<String>,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val q = s?.toString()?.trim()?.lowercase().orEmpty()
        shown.element = if (q.isEmpty()) {
            base
        } else {
            base.filter {
                // The entry tagged auto also matches any query that is a substring of "auto", such
                // as "au".
                it.en.lowercase().contains(q) || (it.tag == "auto" && "auto".contains(q))
            }
        }
        adapter.clear()
        adapter.addAll(shown.element.map { pickLanguageLabel(it) })
        adapter.notifyDataSetChanged()
    }
}
