/*
 * A single-line list adapter on the platform simple_list_item_1 row, restyled with the activity's
 * INK colour and 16sp text.
 */
package com.daldarix.hearing

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

internal class WelcomeLanguageAdapter(
    private val activity: MainActivity,
    items: List<String>,
) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items) {
    override fun getView(pos: Int, cv: View?, parent: ViewGroup): View =
        (super.getView(pos, cv, parent) as TextView).apply {
            // Styling is reapplied on every call, so recycled rows get it too.
            setTextColor(activity.INK)
            textSize = 16f
        }
}
