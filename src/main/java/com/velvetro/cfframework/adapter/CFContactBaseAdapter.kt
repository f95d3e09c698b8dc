/*
 * Shared base for contact list adapters. It holds the header state (total, count, searching) and
 * the zip used in distance text, and supplies header/row view typing plus row helpers. Callers
 * change this state through updateCount, updateSearching and updateZip. Each stores the value and
 * redraws all rows, and the header text is recomputed from the state whenever the header binds.
 * Subclasses supply the list, the view holders and the row binding.
 */
package com.velvetro.cfframework.adapter

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFContactBase

abstract class CFContactBaseAdapter(
    val ccHost: CCHostActivity,
    val useHeader: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    protected var total = 0
    protected var count = 0
    /**
     * Starts true, so the header reads as searching until updateCount or updateSearching clears
     * it.
     */
    protected var searching = true
    protected var zip = ""
    var showSubtitle = false

    /**
     * The searching flag wins over the counts. A nonzero total gives "count of total", for example
     * count 25 and total 100 give "25 of 100". A zero total gives the no-results string.
     */
    protected val headerText: String
        get() {
            return if (searching) {
                ccHost.getString(R.string.searching)
            } else {
                if (total != 0) {
                    "$count of $total"
                } else {
                    ccHost.getString(R.string.no_results)
                }
            }
        }

    protected fun buildDisclosure(disclosure: TextView?) {
        // A null view is skipped. Otherwise the view gets the fontawesome typeface, the
        // angle-right icon and the primary text color, and is made visible.
        disclosure?.run {
            typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
            setTextColor(ContextCompat.getColor(ccHost, R.color.primaryText))
            visibility = View.VISIBLE
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (useHeader && position == 0) {
            VIEW_TYPE_HEADER
        } else {
            VIEW_TYPE_ROW
        }
    }

    fun updateCount(count: Int, total: Int, searching: Boolean) {
        this.total = total
        // Count is capped at total, so count 120 with total 100 shows "100 of 100".
        this.count = if (count > total) {
            total
        } else {
            count
        }
        this.searching = searching
        notifyDataSetChanged()

    }

    fun updateSearching(searching: Boolean) {
        this.searching = searching
        notifyDataSetChanged()
    }

    fun updateZip(zip: String) {
        this.zip = zip
        notifyDataSetChanged()
    }

    class CFCountViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
    }

    companion object {
        const val TAG = "CFContactBaseAdapter"

        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_ROW = 1

        // =========================================================================================
        // Static Functions
        // =========================================================================================
        fun buildDistanceText(c: CFContactBase, ccHost: CCHostActivity, zip: String = ""): String {
            // Joins distance_fixed, a space, the miles_from string and another space.
            val builder = StringBuilder()
                .append(c.distance_fixed)
                .append(' ')
                .append(ccHost.getText(R.string.miles_from))
                .append(' ')
            // A blank zip, meaning empty or whitespace only, falls back to the current_location
            // string.
            if (zip.isNotBlank()) {
                builder.append(zip)
            } else {
                builder.append(ccHost.getString(R.string.current_location))
            }
            return builder.toString()
        }
    }
}
