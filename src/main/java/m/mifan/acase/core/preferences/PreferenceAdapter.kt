/*
 * Adapts a Preference list to a RecyclerView. View type, view creation and binding are all handed
 * to PreferenceViewBuilder, and the change event is passed into each bind.
 */
package m.mifan.acase.core.preferences

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows a list of preferences, one row view per kind as the view builder makes and binds it.
 */
class PreferenceAdapter(
    private val viewBuilder: PreferenceViewBuilder,
    private val event: Preference.PreferenceChangeEvent
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var preferences: List<Preference> = emptyList()

    fun setPreferences(list: List<Preference>) {
        preferences = list
        // The whole list is swapped and redrawn, so every row rebinds from the new objects.
        notifyDataSetChanged()
    }

    override fun getItemCount() = preferences.size

    /**
     * The value returned here comes back to createView as viewType.
     */
    override fun getItemViewType(position: Int) = viewBuilder.getViewType(preferences[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(viewBuilder.createView(parent, viewType)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        viewBuilder.bindView(holder.itemView, preferences[position], event)
    }
}
