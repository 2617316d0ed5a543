/*
 * Renders a search field above a results column and refilters on every text change. show clears
 * the column, then adds one row per item whose id or label contains the trimmed query, ignoring
 * case. Choosing a row passes its id and label to onSelect.
 */
package io.prilerex.app

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

object LocationSearch {
    fun render(
        context: Context,
        ui: BoltUi,
        parent: LinearLayout,
        items: List<Pair<String, String>>,
        subtitle: (String) -> String,
        onSelect: (String, String) -> Unit,
    ) {
        val field = EditText(context).apply {
            hint = "Search locations"
            contentDescription = "Search locations"
            setSingleLine()
            textSize = 15f
            setTextColor(ui.ink)
            setHintTextColor(ui.muted)
            background = ui.shape(ui.surface, 16, true)
            minimumHeight = ui.dp(52)
            setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12))
        }
        ui.add(parent, field, 16)
        val matches = ui.column()
        ui.add(parent, matches, 2)
        fun show(query: String) {
            // Clearing first keeps results from piling up across keystrokes.
            matches.removeAllViews()
            items.filter {
                it.first.contains(query, ignoreCase = true) || it.second.contains(query, ignoreCase = true)
            }.let { filtered ->
                if (filtered.isEmpty()) {
                    ui.add(matches, ui.text("No matching locations", 14f, color = ui.muted), 20)
                }
                // The id is the row title, and the label goes through the subtitle function.
                filtered.forEach { (id, label) ->
                    ui.row(matches, "globe", id, subtitle(label), 10) { onSelect(id, label) }
                }
            }
        }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                show(value?.toString()?.trim().orEmpty())
            }
            override fun afterTextChanged(value: Editable?) {}
        })
        // Fills the list before any typing. If items is empty, this shows "No matching locations".
        show("")
    }
}
