/*
 * Installs a vertical LinearLayoutManager and a new PreferenceAdapter on a RecyclerView, then
 * returns the adapter to the caller.
 */
package m.mifan.acase.core.preferences

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

const val ITEM_TYPE_HEADER = 1

fun RecyclerView.setupPreferences(viewBuilder: PreferenceViewBuilder, event: Preference.PreferenceChangeEvent): PreferenceAdapter {
    // Rows created without their own layout params fill the list's width and wrap their content
    // height.
    layoutManager = object : LinearLayoutManager(context) {
        override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
            RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
    }

    val adapter = PreferenceAdapter(viewBuilder,event)
    this.adapter = adapter

    return adapter
}
