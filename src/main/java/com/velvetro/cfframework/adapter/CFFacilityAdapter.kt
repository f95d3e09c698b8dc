package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFFacility

/**
 * With useHeader, position 0 is a header row showing headerText, and every facility row sits one
 * position later than its list index.
 */
class CFFacilityAdapter(ccHost: CCHostActivity, useHeader: Boolean = true) : CFContactBaseAdapter(ccHost, useHeader) {
    companion object {
        const val TAG = "CFFacilityAdapter"
    }

    class CFFacilityViewHolder(view: View) : CFContactBaseViewHolder(view) {
        val address: TextView = view.findViewById(R.id.txtAddress)
        val phone: TextView = view.findViewById(R.id.txtPhone)
    }

    private val _list = ArrayList<CFFacility>()

    var showAddress = true
    var addWaitTimeToDistance = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType 0 builds the header row. Any other value builds a facility row.
        if(viewType == 0) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.ac_row_header_fat, parent, false)
            return CFCountViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.cf_row_facility, parent, false)
            return CFFacilityViewHolder(itemView)
        }
    }

    override fun getItemCount(): Int {
        if(useHeader) {
            return _list.size + 1
        }

        return _list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // header row?
        if(holder is CFCountViewHolder) {
            holder.title.text = headerText
            return
        }

        if(holder !is CFFacilityViewHolder) return

        // Removes the header offset: with a header, adapter position 3 reads list index 2.
        val item = if(useHeader) _list[position - 1] else _list[position]

        val cfHolder = holder

        // A non-null short_title is shown in place of the full title.
        cfHolder.title.text = item.short_title ?: item.title

        if(showSubtitle && item.subtitle != null) {
            cfHolder.subtitle.visibility = View.VISIBLE
            cfHolder.subtitle.text = item.subtitle
        } else {
            cfHolder.subtitle.visibility = View.GONE
        }

        if(showAddress) {
            cfHolder.address.visibility = View.VISIBLE
            cfHolder.address.text = item.buildAddressDisplay
        } else {
            cfHolder.address.visibility = View.GONE
        }

        // Distance text is built only when the item has a distance. With addWaitTimeToDistance and
        // a non-blank wait_time, the line reads "<distance>; <wait_time>", or just the wait time
        // when there is no distance. A blank result hides the line.
        var distance : String = if(item.distance != null) buildDistanceText(item, ccHost, zip) else ""

        if(addWaitTimeToDistance && item.wait_time != null && !item.wait_time.isNullOrBlank()) {
            if(!distance.isNullOrBlank()) distance += "; "
            distance += item.wait_time
        }

        if(!distance.isNullOrBlank()) {
            cfHolder.distance.text = distance
            cfHolder.distance.visibility = View.VISIBLE
        } else {
            cfHolder.distance.visibility = View.GONE
        }

        if(item.office_phone != null) {
            cfHolder.phone.text = item.office_phone
            cfHolder.phone.visibility = View.VISIBLE
        } else {
            cfHolder.phone.visibility = View.GONE
        }

        buildDisclosure(cfHolder.disclosure)
    }

    /**
     * The header row always has id 0. A facility with a null title also gets 0.
     */
    override fun getItemId(position: Int): Long {
        if(useHeader) {
            if(position <= 0) return 0

            return _list[position - 1].title?.hashCode()?.toLong() ?: 0L
        }

        return _list[position].title?.hashCode()?.toLong() ?: 0L
    }

    /**
     * With a header, position 0 returns a new empty CFFacility rather than a list item.
     */
    fun getObject(position: Int): CFFacility {
        if(useHeader) {
            if(position > 0) {
                return _list[position - 1]
            } else {
                return CFFacility()
            }
        } else {
            return _list[position]
        }
    }

    fun updateList(newList: List<CFFacility>) {
        _list.clear()
        _list.addAll(newList)
        notifyDataSetChanged()
    }
}
