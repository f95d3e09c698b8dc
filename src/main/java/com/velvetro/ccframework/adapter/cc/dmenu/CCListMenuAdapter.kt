/*
 * Shows a sectioned menu as a list: header and footer rows show a centred title, and element rows
 * show a title with an optional subtitle, icon and disclosure glyph. getItemViewType reads each
 * row's rowTag to choose TYPE_HEADER, TYPE_FOOTER or TYPE_ELEMENT, and onCreateViewHolder and
 * onBindViewHolder branch on the same constants. Header and footer share one layout and one holder
 * class. Taps go through the holder, which passes its current position; the adapter then looks the
 * row up in objects and hands it to onItemClicked.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

open class CCListMenuAdapter(
        menu: CCAPIMenu,
        ccHost: CCHostActivity,
        override val onItemClicked: (DynamicMenuRow) -> Unit)
    : CCSectionMenuAdapter(menu, ccHost, onItemClicked) {

    override fun getItemPosition(item: DynamicMenuRow): Int {
        // Returns the index of the first row equal to item, or -1 if objects holds none.
        return this.objects.indexOf(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){

            // header
            TYPE_HEADER -> {
                val view = inflater.inflate(R.layout.ac_row_header_fat_centered, parent, false)
                // Clicks index objects directly by the tapped position, so header and footer taps
                // also reach onItemClicked with their own row.
                return HeaderViewHolder(view, { i: Int -> onItemClicked(this.objects[i]) })
            }
            // footer
            TYPE_FOOTER -> {
                val view = inflater.inflate(R.layout.ac_row_header_fat_centered, parent, false)
                return HeaderViewHolder(view, { i: Int -> onItemClicked(this.objects[i]) })
            }

            else ->{
                val view = inflater.inflate(R.layout.ac_row_section_menu, parent, false)
                return ElementViewHolder(view, { i: Int -> onItemClicked(this.objects[i]) })
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dynamicMenuRow = getDynamicMenuRow(position)
        when (holder.itemViewType) {

            TYPE_HEADER, TYPE_FOOTER -> {
                holder as HeaderViewHolder
                // A missing row leaves the title null, which a TextView shows as empty.
                holder.title.text = dynamicMenuRow?.rowTitle ?: null
            }
            TYPE_ELEMENT ->{
                holder as ElementViewHolder
                // The nullable cast lets a missing row through as null, and each optional part
                // below then falls back to its hidden state.
                val element = dynamicMenuRow as CCAPIElement?

                holder.title.text = dynamicMenuRow?.rowTitle

                // subtitle is optional
                val subtitle = element?.subtitle
                // GONE, unlike INVISIBLE, frees the subtitle's space. Holders are reused, so every
                // bind sets the visibility one way or the other.
                if(subtitle != null){
                    holder.subtitleView.text = subtitle
                    holder.subtitleView.visibility = View.VISIBLE
                }else{
                    holder.subtitleView.visibility = View.GONE
                }

                // icon is optional
                val icon = element?.icon
                // The icon shows only when it, its name and its font_name are all present; the
                // glyph text comes from ccHost.getIcon for the iconset and name, and the typeface
                // comes from the icon itself.
                if(icon != null && icon.name != null && icon.font_name != null){
                    holder.iconView.text = ccHost.getIcon(icon.iconset, icon.name!!)
                    holder.iconView.typeface = icon.getTypeface(inflater.context)
                    if(icon.color != null){
                        // Color.parseColor throws IllegalArgumentException for a colour string it
                        // cannot parse.
                        holder.iconView.setTextColor(Color.parseColor(icon.color))
                    }
                    holder.iconView.visibility = View.VISIBLE
                }else{
                    holder.iconView.visibility = View.GONE
                }

                // disclosure is optional
                val disclosure = element?.disclosure
                // The disclosure follows the same rule as the icon: it, its name and its font_name
                // must all be set, or the view is hidden.
                if(disclosure != null && disclosure.name != null && disclosure.font_name != null){
                    holder.disclosureView.text = ccHost.getIcon(disclosure.iconset, disclosure.name!!)
                    holder.disclosureView.typeface = disclosure.getTypeface(inflater.context)
                    if(disclosure.color != null){
                        holder.disclosureView.setTextColor(Color.parseColor(disclosure.color))
                    }
                    holder.disclosureView.visibility = View.VISIBLE
                }else{
                    holder.disclosureView.visibility = View.GONE
                }

            }
        }

    }

    override fun getItemViewType(position: Int): Int {
        val dynamicMenuRow = getDynamicMenuRow(position)
        val rowTag: String? = dynamicMenuRow?.rowTag
        // Both header tags map to TYPE_HEADER, so left and centred headers share a layout. A null
        // row, a null tag or any other tag, as on a plain element, becomes TYPE_ELEMENT.
        when(rowTag){
            TAG_HEADER_CENTER ->{
                return TYPE_HEADER
            }
            TAG_FOOTER ->{
                return TYPE_FOOTER
            }
            TAG_HEADER_LEFT ->{
                return TYPE_HEADER
            }

            else ->{
                return TYPE_ELEMENT
            }
        }

    }


    inner class HeaderViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

        init {
            // adapterPosition is read when the click happens, so it follows the row's current
            // position; a row that is being removed or rebound has none and does nothing.
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
        val title: TextView = itemView.findViewById(R.id.title)
    }

    inner class ElementViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }

        val title: TextView = itemView.findViewById(R.id.title)
        /**
         * These ids must exist in ac_row_section_menu; otherwise findViewById returns null and
         * assigning it to the non-null property throws.
         */
        val subtitleView: TextView = itemView.findViewById(R.id.sub_text)
        val iconView: TextView = itemView.findViewById(R.id.image)
        val disclosureView: TextView = itemView.findViewById(R.id.disclosure)
    }
    companion object {
        private const val TAG = "CCListMenuAdapter"
    }
}
