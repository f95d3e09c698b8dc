/*
 * Fills the inherited rows list from a category index in one of two ways: with a body-areas
 * section header in front, or with no header. Neither method clears existing rows or notifies the
 * adapter of changes, so rows already present stay and refreshing the view is left to the caller.
 * Category rows show a common row layout and section rows a header layout. Clicks look up the row
 * by its adapter position at the moment of the click.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCSectionBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.content.SCCategory
import com.velvetro.ccframework.symptomchecker.data.content.SCCategoryIndex

/**
Category adapter
 */
class CCCategoryAdapter(host: ACHostActivity, private val onItemClicked: (row: CCRowData) -> Unit) : CCSectionBaseAdapter(host, onItemClicked) {

    companion object {
        private const val TAG = "CCCategoryAdapter"
    }

    /**
     * Adds the body areas header, then one row per category; categories with an image get an image row.
     * Categories without an image use their numeric id, or the index if the id is not a number.
     */
    fun setBodyAreaList(ci: SCCategoryIndex?) {
        // The header is inserted at index 0, so it sits at the top even when rows already hold
        // entries. Calling this again adds a second header.
        rows.add(0, CCRowData(acHost.getString(R.string.list_header_body_areas), 0, true))
        if (ci != null)
            for (index in 0 until ci.size()) {
                val category: SCCategory = ci[index]
                // Only an exactly empty image name takes the plain-row branch.
                if ("" == category.imageName) {
                    var id = index
                    try {
                        // An id of "12" gives 12; an id like "abc" throws, and the exception is
                        // swallowed, so the row keeps its index, such as 3.
                        id = category.id.toInt()
                    } catch (no: Exception) {}
                    rows.add(CCRowData(category.title, id))
                } else rows.add(CCRowData(category.title, category.title.hashCode(), category.imageName).apply {
                    // Keeps the category itself on the row for whatever handles the click.
                    setObject(category)
                })
            }

    }

    /**
     * Adds one row per category, keeping the category on each row.
     */
    fun setPAMCatList(ci: SCCategoryIndex?) {
        if (ci != null)
            for (index in 0 until ci.size()) {
                val category: SCCategory = ci[index]
                if ("" == category.imageName) {
                    var id = index
                    try {
                        id = category.id.toInt()
                    } catch (no: Exception) {}
                    // Unlike the body-area list, plain rows here also get the category through the
                    // constructor.
                    rows.add(CCRowData(category.title, id, category))
                } else rows.add(CCRowData(category.title, category.title.hashCode(), category.imageName).apply {
                    setObject(category)
                })
            }
    }

    /**
     * Creates correct view holder depending upon the view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than a section, including image rows, gets the common row layout.
        return when (viewType) {
            TYPE_SECTION -> {
                val view: View = inflater.inflate(R.layout.ac_row_header_fat, parent, false)
                SectionBaseViewHolder(view,  onItemClicked = {row: Int -> onItemClicked(rows[row])})
            }
            else -> {
                val view: View = inflater.inflate(R.layout.row_common, parent, false)
                RowCommonViewHolder(view,  onItemClicked = {row: Int -> onItemClicked(rows[row])} )
            }
        }
    }

    /**
     * Binds the row data to the view holder of its view type.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val data = rows[position]
        // Only the text is set here; a holder whose view type is neither a section nor a row is
        // left unbound.
        when (viewHolder.itemViewType) {
            TYPE_SECTION -> {
                val holder = viewHolder as SectionBaseViewHolder
                holder.title.text = data.text
            }
            TYPE_ROW -> {
                val holder = viewHolder as RowCommonViewHolder
                holder.text.text = data.text
            }
        }
    }

    /**
     * Section header view holder class.
     */
    class SectionBaseViewHolder(itemView: View, onItemClicked: (row: Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<TextView>(R.id.title)
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }
    /**
     * Common row view holder class.
     */
    class RowCommonViewHolder(itemView: View, onItemClicked: (row: Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val text = itemView.findViewById<TextView>(R.id.text)
        val rightText = itemView.findViewById<TextView>(R.id.right_text)
        val disclosure = itemView.findViewById<TextView>(R.id.disclosure)
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }
}
