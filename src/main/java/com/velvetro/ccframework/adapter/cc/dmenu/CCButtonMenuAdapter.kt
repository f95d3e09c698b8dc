/*
 * Renders menu content as tappable button rows mixed with section header and footer rows.
 * getItemViewType maps headers and footers to type 0 and all other objects to type 1.
 * onCreateViewHolder inflates the matching layout for each type, and onBindViewHolder casts the
 * holder according to that same mapping. Each row then gets its title, an optional subtitle, an
 * icon glyph and a background. Taps on any row, headers included, pass the object at the tapped
 * position in objects to onItemClicked.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

class CCButtonMenuAdapter : CCSectionMenuAdapter {

    constructor(menu: CCAPIMenu, ccHost: CCHostActivity, onItemClicked: (row: DynamicMenuRow) -> Unit)
            : super(menu, ccHost, onItemClicked)

    /**
     * Builds the parent from an empty CCAPIMenu, then sets ccHost and replaces objects with the
     * given elements in their original order. A null list gives an adapter with no rows.
     */
    constructor(elements: List<CCAPIElement>?, ccHost: CCHostActivity, onItemClicked: (row: DynamicMenuRow) -> Unit)
            : super(CCAPIMenu(), ccHost, onItemClicked) {

        this.ccHost = ccHost
        objects = ArrayList()
        elements?.forEach { objects.add(it) }
    }

    /**
     * getItemViewType only returns 0 or 1, so the else branch just mirrors type 1.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // section header / footer
            0 -> {
                val view = inflater.inflate(R.layout.ac_row_button_menu_header, parent, false)
                // Header and footer rows are clickable too and report their own object, not an
                // element.
                ACRowButtonMenuViewHolder(view) { onItemClicked(objects[it]) }
            }
            // element button
            1 -> {
                val view = inflater.inflate(R.layout.ac_row_button_menu, parent, false)
                ACRowImageButtonViewHolder(view) { onItemClicked(objects[it]) }
            }
            else -> {
                val view = inflater.inflate(R.layout.ac_row_button_menu, parent, false)
                ACRowImageButtonViewHolder(view) { onItemClicked(objects[it]) }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = getItem(position)
        // The casts below depend on getItemViewType and onCreateViewHolder agreeing on which type
        // uses which holder class.
        when (holder.itemViewType) {
            0 -> {
                (holder as ACRowButtonMenuViewHolder)
                // A row that is neither a footer nor a header gets an empty string, so a recycled
                // holder does not keep an old title.
                if (row is SectionFooter) {
                    holder.title.text = row.ftr_title ?: ""
                } else if (row is SectionHeader) {
                    holder.title.text = row.hdr_title ?: ""
                } else {
                    holder.title.text = ""
                }
            }
            1 -> {

                (holder as ACRowImageButtonViewHolder)
                // Objects that fall back to type 1 without being CCAPIElement are not bound here.
                if(row is CCAPIElement) {
                    // Only one text container is visible at a time. titleView is set again on each
                    // bind to the TextView inside the visible container, so the title always goes
                    // to the visible layout.
                    if(row.subtitle != null) {
                        Log.e(TAG, "Should be adding subtext: " + row.subtitle)
                        holder.textContainerOneLine.visibility = View.GONE
                        holder.textContainerTwoLines.visibility = View.VISIBLE
                        holder.titleView = holder.itemView.findViewById(R.id.row_btn_text_two_lines)
                        holder.subtitleView = holder.itemView.findViewById(R.id.row_btn_subtext_two_lines)
                        holder.subtitleView!!.text = row.subtitle
                    } else {
                        holder.textContainerOneLine.visibility = View.VISIBLE
                        holder.textContainerTwoLines.visibility = View.GONE
                        holder.titleView = holder.itemView.findViewById(R.id.row_btn_text_one_line)
                    }
                    holder.titleView?.text = row.title

                    // A recycled holder may still show the previous row's icon glyph.
                    holder.iconView.text = ""
                    row.icon?.let { icon ->
                        if (icon.name != null && icon.font_name != null) {
                            holder.iconView.visibility = View.VISIBLE
                            holder.iconView.text = (inflater.context as CCHostActivity).getIcon(icon.iconset, icon.name)
                            holder.iconView.typeface = icon.getTypeface(ccHost)
                            if(icon.color != null) {
                                Log.d(TAG, "Color is " + icon.color)
                                holder.iconView.setTextColor(Color.parseColor(icon.color))
                            }
                        }
                    }

                    // Background priority: an API image first, then bg_color, then the primary
                    // color.
                    if (row.bg_img_def != null) {
                        holder.image.visibility = View.VISIBLE
                        holder.iconView.setBackgroundColor(
                            ContextCompat.getColor(
                                ccHost,
                                R.color.transparent
                            )
                        )
                        // The result is null when apiContentProvider is null, so only an explicit
                        // false from setApiDrawable switches the icon background to primary.
                        val result = ccHost.apiContentProvider?.setApiDrawable((row.bg_img_def?.iid ?: 0).toString(), holder.image)
                        // Fall back to the primary color when the image could not be set
                        if(result == false) {
                            holder.iconView.setBackgroundColor(
                                ContextCompat.getColor(
                                    ccHost,
                                    R.color.primary
                                )
                            )
                        }
                    } else if (row.bg_color != null) {
                        holder.image.visibility = View.GONE
                        holder.iconView.visibility = View.VISIBLE
                        // As with the icon color, an unparsable bg_color string makes
                        // Color.parseColor throw.
                        holder.iconView.setBackgroundColor(
                            Color.parseColor(row.bg_color)
                        )
                    } else {
                        holder.image.visibility = View.GONE
                        holder.iconView.visibility = View.VISIBLE
                        holder.iconView.setBackgroundColor(
                            ContextCompat.getColor(
                                ccHost,
                                R.color.primary
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * For example, a SectionFooter gives 0, a CCAPIElement gives 1, and any other object is logged
     * and also gives 1.
     */
    override fun getItemViewType(position: Int): Int {
        val obj = getItem(position)

        return when {
            obj is SectionHeader -> {
                0
            }
            obj is SectionFooter -> {
                0
            }
            obj is CCAPIElement -> {
                1
            }
            else -> {
                Log.e(TAG, "getItemViewType():: obj type not found, returning row layout")
                1
            }
        }
    }


    override fun getItemPosition(item: DynamicMenuRow): Int {
        TODO("Not yet implemented")
    }

    /**
     * titleView and subtitleView start null and are assigned during binding, because the layout
     * holds both a one-line and a two-line text variant.
     */
    inner class ACRowImageButtonViewHolder(itemView: View, onItemClicked: (pos: Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        var titleView: TextView? = null
        var subtitleView: TextView? = null
        val iconView: TextView = itemView.findViewById(R.id.row_btn_icon_text)
        val image: ImageView = itemView.findViewById(R.id.row_btn_icon_img)
        val textContainerOneLine: LinearLayout = itemView.findViewById(R.id.row_btn_text_container_one_line)
        val textContainerTwoLines: LinearLayout = itemView.findViewById(R.id.row_btn_text_container_two_lines)

        init {
            itemView.setOnClickListener {
                // The NO_POSITION check stops a tap on a row being removed from indexing objects
                // with -1.
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }

    inner class ACRowButtonMenuViewHolder(itemView: View, onItemClicked: (pos: Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        /**
         * The header layout reuses the one-line text id, so header and footer titles are written
         * into it.
         */
        val title: TextView = itemView.findViewById(R.id.row_btn_text_one_line)

        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }

    companion object {
        private const val TAG = "CCButtonMenuAdapter"
    }
}
