/*
 * Lists health profiles in a RecyclerView and passes the tapped row's CCRowData to onItemClicked.
 * Each label is the row's text, with "(Me)" added when the row's SCEHealthProfile has isSelf set.
 * The icon is an exclamation circle for an incomplete profile. Otherwise, including when the row
 * holds no profile, it is a right-angle chevron. Both holder views are nullable, so a layout that
 * lacks one just skips that part of binding.
 */
package com.velvetro.ccframework.adapter.sc

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile

class CCProfileListAdapter(inflater: LayoutInflater, val acHost: ACHostActivity, private val onItemClicked: (CCRowData) -> Unit) : CCRowDataBaseAdapter(inflater) {

    class CCProfileViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val cmdTxt: TextView? = itemView.findViewById(R.id.text)
        val disclosure: TextView? = itemView.findViewById(R.id.disclosure)
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }

    /**
     * The return type is narrowed to CCProfileViewHolder, which the override allows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CCProfileViewHolder {
        val view = inflater.inflate(R.layout.row_common, parent, false)
        Log.e("PROFILE ADAPTER", "viewHolder created")
        return CCProfileViewHolder(view) {
            onItemClicked(rows[it])
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as CCProfileViewHolder
        // The cast to a nullable type lets null through, but an object that is not a profile
        // throws.
        val profile = rows[position].getObject() as SCEHealthProfile?
        if (null != viewHolder.cmdTxt) {
            // Comparing with true counts a null profile as not self.
            if (profile?.isSelf == true) {
                // For example, the text "Profile" becomes "Profile (Me)".
                viewHolder.cmdTxt.text = rows[position].text + " " + isSelfIndicator
            } else {
                viewHolder.cmdTxt.text = rows[position].text
            }
        }
        if (null != viewHolder.disclosure) {
            viewHolder.disclosure.typeface = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
            viewHolder.disclosure.setTextColor(ContextCompat.getColor(inflater.context, R.color.primaryText))
            viewHolder.disclosure.visibility = View.VISIBLE
            // Both branches set the icon text, so a reused holder never keeps the previous row's
            // icon.
            if (profile != null && !profile.isComplete) viewHolder.disclosure.text = acHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-exclamation-circle")
            else viewHolder.disclosure.text = acHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
        }
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    /**
     * Added after a space to the label of the isSelf profile. The text is fixed and does not come
     * from resources.
     */
    private var isSelfIndicator = "(Me)"
}
