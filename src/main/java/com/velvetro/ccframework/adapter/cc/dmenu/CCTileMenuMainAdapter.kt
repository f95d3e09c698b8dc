package com.velvetro.ccframework.adapter.cc.dmenu

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

/**
 * Tile menu adapter showing the elements of the first section of a menu.
 *
 */
class CCTileMenuMainAdapter(menu: CCAPIMenu, private val ccHost: CCHostActivity, private val onItemClicked: (item: CCAPIElement) -> Unit)
    : RecyclerView.Adapter<CCTileMenuMainAdapter.CCTileViewHolder>() {
    /**
     *
     * @param itemView The View holding the Tile
     */
    class CCTileViewHolder internal constructor(itemView: View, onItemClicked: (position: Int) -> Unit)
        : RecyclerView.ViewHolder(itemView) {
        val iconView: TextView
        val imageView: ImageView
        val titleView: TextView

        init {
            iconView = itemView.findViewById(R.id.grid_item_icon_text)
            imageView = itemView.findViewById(R.id.grid_item_icon_img)
            titleView = itemView.findViewById(R.id.grid_item_text)
            // The position is read when the click happens, not when the holder was bound, so
            // recycled holders report their current row.
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }

    /**
     * Only the first section is shown; null sections or elements give an empty list and no tiles.
     */
    private val mElements = menu.sections?.firstOrNull()?.elements ?: emptyList()
    private val inflater: LayoutInflater = ccHost.layoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CCTileViewHolder {
        val itemView = inflater.inflate(R.layout.ac_grid_item_tile_main, parent, false)
        return CCTileViewHolder(itemView) { i -> onItemClicked(mElements[i]) }
    }

    override fun onBindViewHolder(holder: CCTileViewHolder, position: Int) {
        val element = mElements[position]
        val icon = element.icon
        // The icon is set only when both name and font_name are present; a recycled holder's old
        // glyph is cleared first.
        holder.iconView.text = ""
        if (icon?.name != null && icon.font_name != null) {
            holder.iconView.visibility = View.VISIBLE
            holder.iconView.text = (inflater.context as CCHostActivity).getIcon(icon.iconset, icon.name ?: "")
            holder.iconView.typeface = icon.getTypeface(inflater.context)
            if (icon.color != null) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                holder.iconView.setTextColor(Color.parseColor(icon.color))
            }
        }
        // This writes to the shared element model, so bg_color stays null for later binds too.
        if (element.bg_img_def != null && element.bg_color != null) {// a background image takes precedence over a background colour
            element.bg_color=null
        }
        if (element.bg_img_def != null) {
            holder.imageView.visibility = View.VISIBLE
            // Built as "iid.ext", for example iid "abc" and ext "png" give "abc.png"; a null part
            // appears as the text "null".
            val url = "${element.bg_img_def?.iid}.${element.bg_img_def?.ext}"
            val pic = ccHost.apiContentProvider?.getApiBitmap(url)

            val rc = RoundedBitmapDrawableFactory.create(inflater.context.resources, pic)
            // The radius is in pixels, not dp.
            rc.cornerRadius = 10.0f
            holder.imageView.setImageDrawable(rc)
            // allow it to fall through to set the title below
        } else if (element.bg_color != null) {
            holder.imageView.visibility = View.GONE
            holder.iconView.visibility = View.VISIBLE
            val background = ContextCompat.getDrawable(inflater.context, R.drawable.def_btn_tile_main)
            if (background != null) {
                // Drawables loaded from the same resource share state; mutating first keeps this
                // colour filter from tinting other tiles.
                background.mutate()
            }
            background?.colorFilter = PorterDuffColorFilter(Color.parseColor(element.bg_color),
                    PorterDuff.Mode.SRC_OVER)
            holder.iconView.background = background
            // allow it to fall through to set the title below
        } else {
            holder.imageView.visibility = View.GONE
            holder.iconView.visibility = View.VISIBLE
            val background = ContextCompat.getDrawable(inflater.context, R.drawable.def_btn_tile_main)
            if (background != null) {
                background.mutate()
            }
            background?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(
                    ccHost, R.color.primary),
                    PorterDuff.Mode.SRC_OVER)
            holder.iconView.background = background
            // allow it to fall through to set the title below
        }
        // Runs after every background branch, so every tile gets its title.
        holder.titleView.text = element.title
    }

    override fun getItemCount(): Int {
        return mElements.size
    }

    /**
     *@param position Position of the item whose data we want within the adapter's
     * data set
     *@return The data at the specified position.
     */
    fun getElement(position: Int): CCAPIElement {
        return mElements[position]
    }

    companion object {
        protected const val TAG = "CCTileMenuMainAdapter"
    }
}
