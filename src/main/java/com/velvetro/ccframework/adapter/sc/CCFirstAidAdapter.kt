/*
 * Builds a sectioned list of first aid topics with a warning header over the life-threatening
 * topics and a plain header over all topics. Each setter adds its header, then appends its rows.
 * Since both append, call order sets the section order. The superset list snapshots all rows so
 * reset can restore them after a search. Only setFullList's rows go into subset, which
 * searchString hands to the search. Header and topic taps both map the adapter position back into
 * rows and go to onItemClicked.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCSectionBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.content.SCFirstAid

class CCFirstAidAdapter (host: ACHostActivity, private val onItemClicked: (CCRowData) -> Unit)
        : CCSectionBaseAdapter(host, onItemClicked) {
    /**
     * Set to true by searchString and back to false by reset.
     */
    private var showBadges: Boolean = false
    /**
     * Mirrors rows, section entries included, right after every append. It is the source reset
     * copies from.
     */
    private val superset = mutableListOf<CCRowData>()
    /**
     * Holds only the rows given to setFullList, without headers or life-threatening rows. It is
     * never cleared, so a second setFullList call adds the same rows again.
     */
    private val subset = mutableListOf<CCRowData>()

    /**
     * A null list changes nothing. Otherwise superset is cleared and refilled from all of rows, so
     * it always equals rows after an append.
     */
    private fun appendList(list: List<CCRowData>?) {
        if (list != null) {
            rows.addAll(list)
            superset.clear()
            superset.addAll(rows)
        }
    }

    /**
     * indexOf compares with equals and returns -1 when the item is not in the current rows, for
     * example after a search left it out.
     */
    fun getItemPosition(item: CCRowData): Int {
        return rows.indexOf(item)
    }

    /**
     * A null list adds neither the header nor any rows.
     */
    fun setLifeThreateningList(list: List<CCRowData>?) {
        if (list != null) {
            addSection(acHost.getString(R.string.list_header_life_threatening),
                    "fa-exclamation-triangle")
            appendList(list)
        }
    }

    fun setFullList(list: List<CCRowData>?) {
        if (list != null) {
            addSection(acHost.getString(R.string.list_header_all_first_aid_topics))
            appendList(list)
            list.indices.mapTo(subset) { list[it] }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Header entries use the tall header layout. Every other view type uses the common row
        // layout.
        if (viewType == TYPE_SECTION) {
            val view = inflater.inflate(R.layout.ac_row_header_fat, parent, false)
            // Taps on a header also reach onItemClicked, with the header's own row entry.
            return SectionBaseViewHolder(view) {
                onItemClicked(rows[it])
            }
        } else {
            val view = inflater.inflate(R.layout.row_common, parent, false)
            return FirstAidViewHolder(view) {
                onItemClicked (rows[it])
            }
        }
    }

    class SectionBaseViewHolder(itemView: View, onItemClicked: (Int) -> Unit)
        : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }

        val title = itemView.findViewById<TextView>(R.id.title)
    }

    class FirstAidViewHolder(itemView: View, onItemClicked: (Int) -> Unit)
        : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }

        val cmdTxt = itemView.findViewById<TextView>(R.id.text)
        val disclosure = itemView.findViewById<TextView>(R.id.disclosure)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val data = rows[position]
        // Dispatching on the holder's own view type keeps each cast matched to the holder class
        // created for that type.
        when (viewHolder.itemViewType) {
            TYPE_SECTION -> {
                val holder = viewHolder as SectionBaseViewHolder
                holder.title.text = data.text
            }
            TYPE_ROW -> {
                val holder = viewHolder as FirstAidViewHolder
                if (holder.cmdTxt != null) {
                    holder.cmdTxt.text = data.text
                    if (showBadges || !showBadges) {
                        // A non-null object of another type would make this cast throw. A null
                        // object or one that is not life-threatening hides the disclosure.
                        val firstAid = data.getObject() as SCFirstAid?
                        if (firstAid != null && firstAid.isLifethreatening) {
                            val disclosure = holder.disclosure
                            disclosure?.typeface = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
                            disclosure?.text = acHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME,
                                    "fa-exclamation-triangle")
                            // The else branch hides the disclosure on purpose. Without it, a
                            // recycled holder could keep the warning glyph from an earlier row.
                            disclosure?.setTextColor(ContextCompat.getColor(inflater.context, R.color.danger))
                            disclosure?.visibility = View.VISIBLE
                        } else {
                            val disclosure = holder.disclosure
                            disclosure?.visibility = View.GONE
                        }
                    }
                } else {
                    // With no text view, the disclosure is looked up straight from the item view
                    // and hidden.
                    val disclosure = holder.itemView.findViewById<TextView>(R.id.disclosure)
                    disclosure?.visibility = View.GONE
                }
                holder.cmdTxt?.text = data.text
            }
        }
    }

    fun searchString(query: String) {
        if (!showBadges) {
            showBadges = true
        }
        // rows is passed to the search along with subset. The full redraw afterwards shows
        // whatever the search leaves in rows.
        ACSearch().searchTopics(query, subset, rows)
        notifyDataSetChanged()
    }

    /**
     * Inflates only when there is no view to reuse, with a null parent, choosing the header or row
     * layout by view type.
     */
    override fun getConvertView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView: View? = convertView
        val type = getItemViewType(position)
        if (convertView == null) {
            if (type == TYPE_SECTION) {
                convertView = inflater.inflate(R.layout.ac_row_header_fat, null)
            } else {
                convertView = inflater.inflate(R.layout.row_common, null)
            }
        }
        return convertView
    }

    fun reset() {
        rows.clear()
        // Rebuilds rows from the snapshot, headers included, which undoes any search filtering.
        superset.indices.mapTo(rows) { superset[it] }
        if (showBadges) {
            showBadges = false
        }
        notifyDataSetChanged()
    }

    companion object {
        private const val TAG = "CCFirstAidAdapter"
    }
}
