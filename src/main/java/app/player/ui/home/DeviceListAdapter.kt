/*
 * Shows each DeviceBean in a mutable list as a row with its name and connected state, and passes
 * delete and image taps to the presenter. The list is held without copying, so a change made
 * outside these methods shows only after a notify call. removeDevice notifies a single item, while
 * the other mutators redraw every row.
 */
package app.player.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.zs.tacam.R
import cn.zs.tacam.ui.home.DeviceBean
import cn.zs.tacam.ui.home.DeviceListFragment

class DeviceListAdapter(val list: MutableList<DeviceBean>, private val presenter: DeviceListFragment.Presenter)
    : RecyclerView.Adapter<DeviceListAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Delete passes the bean itself, while onImageClick passes only the position.
     */
    private fun onDeleteClick(position: Int, view: View) {
        presenter.deleteDevice(list[position])
    }

    private fun onImageClick(position: Int, view: View) {
        presenter.openDevice(position)
    }

    fun addDevice(item: DeviceBean) {
        list.add(item)
        notifyDataSetChanged()
    }

    fun addDevices(itemList: List<DeviceBean>) {
        list.addAll(itemList)
        notifyDataSetChanged()
    }

    fun clearDevices() {
        list.clear()
        notifyDataSetChanged()
    }

    /**
     * A position outside 0 until size throws IndexOutOfBoundsException; later rows then move up
     * one index.
     */
    fun removeDevice(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }
    /**
     * Removes every row whose name, address and MAC address all equal the item's, so with two
     * matching rows among three the size drops from 3 to 1; null fields compare equal under ==.
     */
    fun removeMatchingDevices(item: DeviceBean) {
        // Removing through the iterator avoids the ConcurrentModificationException a for loop
        // would throw.
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val element = iterator.next()
            if (item.deviceName == element.deviceName && item.address == element.address && item.macAddress == element.macAddress) {
                iterator.remove()
            }
        }
        notifyDataSetChanged()
    }

    fun getDevice(position: Int): DeviceBean {
        return list[position]
    }

    override fun getItemCount(): Int {
        return list.size
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.viewDeviceName).text = list[position].deviceName
        holder.itemView.findViewById<ImageView>(R.id.viewDeviceState).setImageResource(if (list[position].hasConnected) R.drawable.video_connected else R.drawable.video_disconnect)
        // INVISIBLE keeps the label's space, so the row layout stays the same whether or not the
        // device is connected.
        holder.itemView.findViewById<View>(R.id.viewDeviceStateText).visibility = if (list[position].hasConnected) View.VISIBLE else View.INVISIBLE
        // The row's position is read at tap time, so rows that shifted up after removeDevice's
        // notifyItemRemoved act on their own device; a row that is on its way out does nothing.
        holder.itemView.findViewById<ImageView>(R.id.viewDelete).setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) onDeleteClick(holder.adapterPosition, it)
        }
        holder.itemView.findViewById<FrameLayout>(R.id.viewDeviceImage).setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) onImageClick(holder.adapterPosition, it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_device_list, parent, false)
        return ViewHolder(view)
    }

}
