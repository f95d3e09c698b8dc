/*
 * Shows a sectioned menu as image buttons: header and footer rows show only a title, and element
 * rows show a background picture. getItemViewType sorts each row into view type 0 (header or
 * footer) or 1 (anything else). onCreateViewHolder and onBindViewHolder branch on that same number
 * to pick the layout, the holder and the binding. Rows come from the inherited getItem, and each
 * tap hands the tapped row to the onItemClicked callback, looked up by the holder's position at
 * tap time.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

class CCImageButtonMenuAdapter(
        menu: CCAPIMenu,
        ccHost: CCHostActivity,
        override val onItemClicked: (DynamicMenuRow) -> Unit)
    : CCSectionMenuAdapter(menu, ccHost, onItemClicked) {

    /**
     * getItemViewType here only returns 0 or 1, so the else branch is reached only if another
     * number is passed in; it builds the same element holder as type 1.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when(viewType){

            // section header or footer
            0 -> {
                val view = inflater.inflate(R.layout.ac_row_button_menu_header, parent, false)
                // Header and footer taps are forwarded too, with the row itself, through the same
                // callback as element taps.
                return ACRowButtonMenuViewHolder(view, { i: Int -> onItemClicked(getItem(i) as DynamicMenuRow) })
            }

            // element cell
            1 ->{
                val view = inflater.inflate(R.layout.ac_row_image_button_menu, parent, false)
                return ACRowImageButtonViewHolder(view, { i: Int -> onItemClicked(getItem(i) as CCAPIElement) })
            }

            else ->{
                val view = inflater.inflate(R.layout.ac_row_image_button_menu, parent, false)
                return ACRowImageButtonViewHolder(view, { i: Int -> onItemClicked(getItem(i) as CCAPIElement) })
            }
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dynamicMenuRow = getItem(position)
        when (holder.itemViewType) {

            0 -> {
                holder as ACRowButtonMenuViewHolder
                // Headers show hdr_title and footers show ftr_title, and a null title becomes an
                // empty string; any other row type also gets empty text, though getItemViewType
                // never gives such a row type 0.
                if(dynamicMenuRow is SectionHeader)
                    holder.title.text = dynamicMenuRow.hdr_title ?: ""
                else if(dynamicMenuRow is SectionFooter)
                    holder.title.text = dynamicMenuRow.ftr_title ?: ""
                else
                    holder.title.text = ""
            }

            1 ->{
                holder as ACRowImageButtonViewHolder
                // Rows that reached type 1 through the fallback in getItemViewType are not
                // CCAPIElement, so they keep the image cleared just above.
                if(dynamicMenuRow is CCAPIElement) {
                    // A recycled holder may still show the previous row's picture or colour.
                    holder.image.setImageDrawable(null)
                    holder.image.background = null
                    if(dynamicMenuRow.bg_img_def != null ) {
                        holder.image.visibility = View.VISIBLE
                        // The image id is turned into a string key for the content provider's
                        // drawable lookup.
                        val bgImg = dynamicMenuRow.bg_img_def!!.iid.toString()
                        // fall back to the primary colour when no drawable could be set
                        if(ccHost.apiContentProvider?.setApiDrawable(bgImg, holder.image) != true) {
                            holder.image.setBackgroundColor(
                                ContextCompat.getColor(this.ccHost, R.color.primary))
                        }
                    }
                }
            }

            else ->{

            }
        }

    }

    /**
     * For rows [SectionHeader, CCAPIElement, SectionFooter] this returns 0, 1, 0; unknown rows are
     * logged and treated as elements.
     */
    override fun getItemViewType(position: Int): Int {
        val dynamicMenuRow = getItem(position)
        when (dynamicMenuRow) {

            is SectionHeader -> {
                return 0
            }

            is SectionFooter -> {
                return 0
            }

            is CCAPIElement ->{
                return 1
            }

            else ->{
                Log.e(TAG, "getConvertView():: obj type not found, returning row layot")
                return 1
            }
        }
    }

    override fun getItemPosition(item: DynamicMenuRow): Int {
        // The lookup is by equality, so it gives the first matching index, or -1 when the row is
        // not in objects.
        return this.objects.indexOf(item)
    }

    inner class ACRowButtonMenuViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

        val title: TextView = itemView.findViewById(R.id.row_btn_text_one_line)

        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }

    inner class ACRowImageButtonViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

        val image: ImageView = itemView.findViewById(R.id.row_img_btn_img)

        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }
    companion object {
        private const val TAG = "CCImageButtonMenuAdapte"
    }
}
