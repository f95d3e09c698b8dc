/*
 * Shows the elements of one menu section as small tiles in a RecyclerView, each drawing its icon
 * as a font glyph in a TextView. The element list is fixed once in init and then read by binding,
 * by click handling and by getElement, all by adapter position. Holders report only the clicked
 * position, and the adapter turns it into the element passed to onItemClicked.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

class CCTileMenuSmallAdapter(menu: CCAPIMenu, ccHost: CCHostActivity, private val onItemClicked : (CCAPIElement) -> Unit) : RecyclerView.Adapter<CCTileMenuSmallAdapter.CCTileSmallViewHolder>() {
    private val inflater: LayoutInflater
    private var mElements: List<CCAPIElement>



    init {
        // Only the elements of sections[1] are used. A null sections, entry or elements list gives
        // an empty list, and any exception while reading them is printed and also leaves the list
        // empty, so the adapter then shows no items.
        mElements = try {
            menu.sections?.let {
                it[1]?.elements
            } ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            ArrayList()
        }
        inflater = ccHost.layoutInflater
    }

    override fun getItemCount(): Int {
        return mElements.size
    }


    override fun onBindViewHolder(holder: CCTileSmallViewHolder, position: Int) {
        // Text and typeface are set only when the icon has both a name and a font name; a
        // recycled holder's old glyph is cleared first.
        holder.iconView.text = ""
        mElements[position].icon?.let { icon ->
            icon.name?.let { _ ->
                val elIcon = icon.font_name?.let {  iconFontFamilyName ->
                    holder.iconView.also {
                        it.text = (inflater.context as CCHostActivity).getIcon(icon.iconset, icon.name)
                        it.typeface =  icon.getTypeface(inflater.context)
                    }
                }
                icon.color?.let { iconColor ->
                    elIcon?.setTextColor(Color.parseColor(iconColor))
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CCTileSmallViewHolder {
        val view = inflater.inflate(R.layout.ac_grid_item_tile_small, parent, false)
        // The element is looked up when the click happens, from the position the holder reports.
        return CCTileSmallViewHolder(view) { pos ->
            onItemClicked(mElements[pos])
        }
    }

    fun getElement(position: Int) : CCAPIElement{
        return mElements[position]
    }


    class CCTileSmallViewHolder(itemView: View, onItemClicked: (Int) -> Unit) :
        RecyclerView.ViewHolder(itemView)  {

        val iconView : TextView

        init {
            iconView =  itemView.findViewById(R.id.grid_item_icon_text)
            itemView.setOnClickListener {
                val pos = adapterPosition
                // NO_POSITION means the holder is no longer bound to an adapter item, so such
                // clicks are dropped rather than indexing mElements with -1.
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }

    companion object {

        private val TAG = CCTileMenuSmallAdapter::class.java.simpleName
    }
}
