/*
 * Builds and binds the row of each Preference for PreferenceAdapter. getViewType picks a layout,
 * createView inflates it, and bindView fills in the title and summary and wires the input for the
 * preference's kind. Each change first goes through the preference's own setter (check, moveTo,
 * select, input), which keeps the old value for restore(), and only then reaches
 * onPreferenceChange.
 */
package m.mifan.acase.core.preferences

import android.text.InputFilter
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import m.mifan.acase.R

private const val ITEM_TYPE_SWITCH = 2
private const val ITEM_TYPE_SEEKBAR = 3
private const val ITEM_TYPE_TEXT = 4

/**
 * Makes the row view of each kind of preference and binds it: a list or a text value opens a dialog
 * to choose or type the new value, formatting and resetting ask first, switches and levels change at
 * once, and the other rows report a click.
 */
open class PreferenceViewBuilder {

    /**
     * Any preference that is not a header, switch or level, lists and text inputs included, gets
     * the text row and acts on a tap.
     */
    open fun getViewType(preference: Preference): Int = when (preference) {
        is HeaderPreference -> ITEM_TYPE_HEADER
        is SwitchPreference -> ITEM_TYPE_SWITCH
        is SeekBarPreference -> ITEM_TYPE_SEEKBAR
        else -> ITEM_TYPE_TEXT
    }

    open fun createView(parent: ViewGroup, viewType: Int): View {
        val layout = when (viewType) {
            ITEM_TYPE_HEADER -> R.layout.pref_item_header
            ITEM_TYPE_SWITCH -> R.layout.pref_item_switch
            ITEM_TYPE_SEEKBAR -> R.layout.pref_item_seekbar
            else -> R.layout.pref_item_text
        }
        // attachToRoot is false because the RecyclerView adds the view itself; parent still
        // supplies the layout params.
        return LayoutInflater.from(parent.context).inflate(layout, parent, false)
    }

    open fun bindView(view: View, preference: Preference, event: Preference.PreferenceChangeEvent) {
        view.findViewById<TextView>(R.id.prefTitle).text = preference.title
        // The safe call lets a layout without prefSummary bind too.
        view.findViewById<TextView>(R.id.prefSummary)?.text = preference.summary
        // Clears a click listener that a recycled view may still hold from an earlier preference
        // of another kind.
        view.setOnClickListener(null)
        when (preference) {
            is HeaderPreference -> {}
            is SwitchPreference -> view.findViewById<CompoundButton>(R.id.prefSwitch).apply {
                // Removing the listener before setting isChecked keeps a recycled row from
                // reporting a change the user never made.
                setOnCheckedChangeListener(null)
                isChecked = preference.checked
                setOnCheckedChangeListener { _, checked ->
                    preference.check(checked)
                    event.onPreferenceChange(preference)
                }
            }
            is SeekBarPreference -> view.findViewById<SeekBar>(R.id.prefSeekBar).apply {
                // Same reason as for the switch; max is set before progress so that the progress
                // is not clamped to an older, smaller max.
                setOnSeekBarChangeListener(null)
                max = preference.max
                progress = preference.progress
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    // Only releasing the drag reports, so one drag sends one value rather than
                    // every step.
                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        preference.moveTo(seekBar.progress)
                        view.findViewById<TextView>(R.id.prefSummary).text = preference.summary
                        event.onPreferenceChange(preference)
                    }
                })
            }
            is ListPreference -> view.setOnClickListener {
                AlertDialog.Builder(view.context)
                    .setTitle(preference.title)
                    .setSingleChoiceItems(preference.entries.map { it.title }.toTypedArray(), preference.selectedIndex) { dialog, which ->
                        dialog.dismiss()
                        // Tapping the current choice only closes the dialog: oldValue stays and no
                        // change is reported.
                        if (which != preference.selectedIndex) {
                            preference.select(which)
                            event.onPreferenceChange(preference)
                        }
                    }.show()
            }
            is InputPreferences -> view.setOnClickListener {
                val edit = EditText(view.context).apply {
                    setText(preference.value)
                    // digits narrows the keys accepted, e.g. "0123456789" allows only numbers; a
                    // maxLength of 0 leaves the length free.
                    preference.digits?.let { keyListener = DigitsKeyListener.getInstance(it) }
                    if (preference.maxLength > 0) filters = arrayOf(InputFilter.LengthFilter(preference.maxLength))
                }
                AlertDialog.Builder(view.context)
                    .setTitle(preference.title)
                    .setView(edit)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        preference.input(edit.text.toString())
                        // OK reports even when the text is unchanged.
                        event.onPreferenceChange(preference)
                    }.show()
            }
            is SDCardPreference -> view.setOnClickListener { confirm(view, preference, preference.tips, event) }
            is ResetPreference -> view.setOnClickListener { confirm(view, preference, preference.tips, event) }
            else -> view.setOnClickListener { event.onPreferenceClick(preference) }
        }
    }

    /**
     * Used by the format and reset rows: only OK reports the change, and an empty tips falls back
     * to the title as the message.
     */
    private fun confirm(view: View, preference: Preference, tips: String, event: Preference.PreferenceChangeEvent) {
        AlertDialog.Builder(view.context)
            .setTitle(preference.title)
            .setMessage(tips.ifEmpty { preference.title })
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> event.onPreferenceChange(preference) }
            .show()
    }
}
