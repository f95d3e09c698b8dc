/*
 * Lists facilities in a RecyclerView, optionally below a header row that shows headerText. When
 * useHeader is set, position 0 is the header and every facility row moves down by one, so
 * onBindViewHolder, getItemId and getObject all subtract one before indexing the list. Each
 * facility row shows a short or full title and, depending on the flags and the data, a subtitle,
 * an address, a distance line with an optional wait time, a phone number and a disclosure view.
 * updateList replaces the facilities and redraws every row.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFFacility

class CFFacilityAdapter(ccHost: CCHostActivity, useHeader: Boolean = true) : CFContactBaseAdapter(ccHost, useHeader) {
    companion object {
        const val TAG = "CFFacilityAdapter"
    }

    class CFFacilityViewHolder(view: View) : CFContactBaseViewHolder(view) {
        val address: TextView = view.findViewById(R.id.txtAddress)
        val phone: TextView = view.findViewById(R.id.txtPhone)
    }

    /**
     * Facilities in display order, not counting the header. Only updateList replaces them.
     */
    private val _list = ArrayList<CFFacility>()

    var showAddress = true
    /**
     * When true, a non-blank wait_time is appended to the distance line.
     */
    var addWaitTimeToDistance = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // VIEW_TYPE_HEADER builds the header row. Any other value builds a facility row.
        if(viewType == VIEW_TYPE_HEADER) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.ac_row_header_fat, parent, false)
            return CFCountViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.cf_row_facility, parent, false)
            return CFFacilityViewHolder(itemView)
        }
    }

    override fun getItemCount(): Int {
        if(useHeader) {
            // The header takes one extra slot, so three facilities give a count of four.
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

        // This undoes the header offset: with a header, position 2 shows _list[1].
        val item = if(useHeader) _list[position - 1] else _list[position]

        // short_title is used when it is set, and title is only the fallback.
        holder.title.text = item.short_title ?: item.title

        if(showSubtitle && item.subtitle != null) {
            holder.subtitle.visibility = View.VISIBLE
            holder.subtitle.text = item.subtitle
        } else {
            holder.subtitle.visibility = View.GONE
        }

        if(showAddress) {
            holder.address.visibility = View.VISIBLE
            holder.address.text = item.buildAddressDisplay
        } else {
            holder.address.visibility = View.GONE
        }

        // Distance text is built only for facilities that have a distance; otherwise the line
        // starts empty.
        var distance : String = if(item.distance != null) buildDistanceText(item, ccHost, zip) else ""

        if(addWaitTimeToDistance && item.wait_time != null && !item.wait_time.isNullOrBlank()) {
            // The separator is added only when distance text already exists. Distance X with wait
            // time Y gives "X; Y", and a wait time alone gives just "Y".
            if(!distance.isNullOrBlank()) distance += "; "
            distance += item.wait_time
        }

        // A blank result hides the distance view completely.
        if(!distance.isNullOrBlank()) {
            holder.distance.text = distance
            holder.distance.visibility = View.VISIBLE
        } else {
            holder.distance.visibility = View.GONE
        }

        if(item.office_phone != null) {
            holder.phone.text = item.office_phone
            holder.phone.visibility = View.VISIBLE
        } else {
            holder.phone.visibility = View.GONE
        }

        buildDisclosure(holder.disclosure)
    }

    override fun getItemId(position: Int): Long {
        if(useHeader) {
            // The header row gets id 0, and so does any facility whose title is null.
            if(position <= 0) return 0

            return _list[position - 1].title?.hashCode()?.toLong() ?: 0L
        }

        return _list[position].title?.hashCode()?.toLong() ?: 0L
    }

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
