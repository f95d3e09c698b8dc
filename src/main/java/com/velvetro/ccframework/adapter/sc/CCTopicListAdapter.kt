/*
 * Builds and shows a list of body-area topics with section headers. setRowValues appends the given
 * rows and, when there is an encounter, puts a context-dependent prompt header first. It then adds
 * an "other body areas" header, records where that header sits, and follows it with the skin and
 * other-symptoms rows unless one of them is the current category. Section rows use a header
 * layout, and all other rows use a common row with a disclosure arrow. Clicks come back as
 * positions and are mapped to rows at click time.
 */
package com.velvetro.ccframework.adapter.sc

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCSectionBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter

class CCTopicListAdapter(host: ACHostActivity,
                         private val onItemClicked: (CCRowData) -> Unit
) : CCSectionBaseAdapter(host, onItemClicked) {
    /**
     * The cast runs at construction, so a host that is not a CCHostActivity throws
     * ClassCastException here. ccHost is used only for getFlexibleString.
     */
    private var ccHost: CCHostActivity = host as CCHostActivity

    /**
     * Index in rows of the "other body areas" header, set by setRowValues. It stays 0 until that
     * call.
     */
    var otherBodyAreasDividerPosition = 0
        private set

    fun getItemPosition(item: CCRowData): Int {
        // Matches by equals and returns -1 when the item is not in rows.
        return rows.indexOf(item)
    }

    fun setRowValues(rows: List<CCRowData>, category: String, encounter: SCEEncounter?) {
        // The given rows are added to whatever rows already holds, because the list is not cleared
        // first.
        rows.let { this.rows.addAll(rows) }
        if (encounter != null) {
            // Inserting at index 0 moves every row added above down by one.
            this.rows.add(0, CCRowData(ccHost.getFlexibleString(R.array.with_context_select_most_concerning_symptom, encounter), 0, true))
        }
        this.rows.add(this.rows.size, CCRowData(acHost.getString(R.string.list_header_or_consider_other_body_areas), 0, true))
        // With two rows and an encounter, the prompt sits at 0, the rows at 1 and 2 and the
        // divider at 3, so the recorded position is 3. Skin and other symptoms follow at 4 and 5.
        otherBodyAreasDividerPosition = this.rows.size - 1
        // The category is compared with the displayed row text, so the list does not offer a link
        // back to the category being shown.
        if (category != acHost.getString(R.string.list_row_skin)) {
            this.rows.add(this.rows.size, CCRowData(acHost.getString(R.string.list_row_skin), 0, false))
        }

        if (category != acHost.getString(R.string.list_row_other_symptoms)) {
            this.rows.add(this.rows.size, CCRowData(acHost.getString(R.string.list_row_other_symptoms), 0, false))
        }
    }

    // View type 0 is a header, 1 a common row
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_SECTION) {
            val view = inflater.inflate(R.layout.ac_row_header_fat, parent, false)
            Log.e("ADAPTER", "Header was created")
            // Header rows get a click handler as well, so tapping a header reports that row too.
            SectionBaseViewHolder(view, onItemClicked = { onItemClicked(rows[it]) })
        } else {
            val view = inflater.inflate(R.layout.row_common, parent, false)
            RowCommonViewHolder(view, onItemClicked = { onItemClicked(rows[it]) })
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = rows[position]
        // Binding switches on the holder's view type. A type other than these two leaves the
        // holder unchanged.
        when (viewHolder.itemViewType) {
            TYPE_SECTION -> {
                val sectionBaseViewHolder = viewHolder as SectionBaseViewHolder
                sectionBaseViewHolder.title.text = item.text
            }
            TYPE_ROW -> {
                val rowCommonViewHolder = viewHolder as RowCommonViewHolder
                rowCommonViewHolder.text.text = item.text
                // The arrow glyph comes from the fontawesome icon set, so it needs that typeface
                // to render.
                rowCommonViewHolder.disclosure.typeface = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
                rowCommonViewHolder.disclosure.text = acHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
                rowCommonViewHolder.disclosure.setTextColor(ContextCompat.getColor(inflater.context, R.color.primaryText))
                rowCommonViewHolder.disclosure.visibility = View.VISIBLE
            }
        }
    }

    ///////////////////////////// VIEW HOLDERS //////////////////////////////

    class SectionBaseViewHolder constructor(itemView: View, onItemClicked: (Int) -> Unit): RecyclerView.ViewHolder(itemView){
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
        val title: TextView = itemView.findViewById<TextView>(R.id.title)
    }

    class RowCommonViewHolder constructor(itemView: View, onItemClicked: (Int) -> Unit): RecyclerView.ViewHolder(itemView){
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
        val text : TextView = itemView.findViewById<TextView>(R.id.text)
        val rightText : TextView = itemView.findViewById<TextView>(R.id.right_text)
        val disclosure : TextView = itemView.findViewById<TextView>(R.id.disclosure)
    }
}
