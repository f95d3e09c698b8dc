/*
 * Lists CFFacility items as rows showing name, multiline address, an optional distance and a
 * disclosure arrow, and forwards taps to onItemClicked. updateList replaces the contents and
 * redraws every row. Holders resolve a click to their current adapter position, and the facility
 * at that index is read from the list when the tap happens.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFFacility

class CFContactLocationAdapter(
    val ccHost: CCHostActivity,
    val onItemClicked: (item: CFFacility) -> Unit
) : RecyclerView.Adapter<CFContactLocationAdapter.CFLocationViewHolder>() {

    private val list = mutableListOf<CFFacility>()

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CFLocationViewHolder {
        // Inflates with the host activity as the context rather than the parent's context.
        val view = LayoutInflater.from(ccHost)
            .inflate(R.layout.cf_row_facility, parent, false)
        return CFLocationViewHolder(view) { position ->
            onItemClicked(list[position])
        }
    }

    override fun onBindViewHolder(holder: CFLocationViewHolder, position: Int) {
        val item = list[position]
        holder.title.text = item.title
        holder.address.text = item.multilineAddress
        // The stored distance string is shown as is, unlike the contact rows, which build their
        // text. The view is hidden when distance is null.
        if (item.distance != null) {
            holder.distance.text = item.distance
            holder.distance.visibility = View.VISIBLE
        } else {
            holder.distance.visibility = View.GONE
        }
        // Applies the same styling as CFContactBaseAdapter.buildDisclosure, written inline because
        // this adapter does not extend that class.
        holder.disclosure.run {
            typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
            setTextColor(ContextCompat.getColor(ccHost, R.color.primaryText))
            visibility = View.VISIBLE
        }
    }

    fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is the hash of the title, and 0 for facilities without a title.
        return list[position].title?.hashCode()?.toLong() ?: 0
    }

    /**
     * Casts the Any from getItem back to CFFacility.
     */
    fun getObject(position: Int): CFFacility {
        return this.getItem(position) as CFFacility
    }


    fun updateList(newList: List<CFFacility>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }


    inner class CFLocationViewHolder(itemView: View, onItemClicked: (Int) -> Unit) :
        RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById<TextView>(R.id.txtName)
        val address: TextView = itemView.findViewById(R.id.txtAddress)
        val distance: TextView = itemView.findViewById(R.id.txtDistance)
        val disclosure: TextView = itemView.findViewById(R.id.disclosure)

        init {
            itemView.setOnClickListener {
                // Ignores clicks while the holder has no valid position, such as during removal or
                // a pending data change.
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }

    companion object {
        const val TAG = "CFFacilityAdapter"
    }
}
