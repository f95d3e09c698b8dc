/*
 * Flattens a menu's sections into one row list and serves it to a RecyclerView. Each section adds
 * an optional header, then its elements in order, then an optional footer. The list is built once
 * in init and can be rebuilt by calling fillObjects again. Subclasses supply the view holders and
 * getItemPosition. Header and footer rows are inner classes whose ids and tags are derived from
 * their title and alignment.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.view.LayoutInflater

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

/**
 * Base adapter that flattens the sections of a menu into header, element and footer rows.
 */
abstract class CCSectionMenuAdapter(
        menu: CCAPIMenu,
        protected var ccHost: CCHostActivity,
        open val onItemClicked: (item: DynamicMenuRow) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected val inflater: LayoutInflater = ccHost.layoutInflater
    protected var objects: MutableList<DynamicMenuRow> = ArrayList()

    /**
     * This runs after inflater and objects are initialised, because Kotlin runs property
     * initialisers and init blocks in source order; moving this block above them would leave
     * objects null here.
     */
    init {
        fillObjects(menu)
    }

    /**
     * Fill Objects
     * @param menu The Menu
     */
    fun fillObjects(menu : CCAPIMenu?) {
        // Clearing first makes a second call replace the rows instead of appending to them; a null
        // menu or null sections leave the list empty.
        objects.clear()
        menu?.sections?.forEach { section ->
            if(section.hdr_title != null) {
                // A header with a title but no alignment gets "center", so its rowTag comes out as
                // TAG_HEADER_CENTER.
                if (section.hdr_align != null) {
                    objects.add(SectionHeader(section.hdr_title, section.hdr_align))
                } else {
                    objects.add(SectionHeader(section.hdr_title, "center"))
                }
            }
            // Element rows are added as they stand, so row ids for elements come from the element
            // objects themselves.
            section.elements?.forEach { element -> objects.add(element) }
            if(section.ftr_title != null) {
                objects.add(SectionFooter(section.ftr_title))
            }
        }
    }

    override fun getItemCount(): Int {
        return objects.size
    }

    /**
     *@param position Position of the item whose data we want within the adapter's
     * data set
     *@return The data at the specified position.
     */
    fun getItem(position: Int): Any {
        return objects[position]
    }

    /**
     * @param position Position of the item whose data we want within the adapter's
     * data set
     * @return The data at the specified position as a DynamicMenuRow.
     */
    fun getDynamicMenuRow(position: Int): DynamicMenuRow {
        return objects[position]
    }

    /**
     * Header and footer ids are title hash codes, so two headers with the same title report the
     * same id, and a null title gives 0.
     */
    override fun getItemId(position: Int): Long {
        return objects[position].id
    }

    companion object {
        private const val TAG = "CCSectionMenuAdapter"
        const val TAG_FOOTER = "F"
        const val TAG_HEADER_LEFT = "HL"
        const val TAG_HEADER_CENTER = "HC"
        const val TYPE_HEADER = 0
        const val TYPE_ELEMENT = 1
        internal const val TYPE_FOOTER = 2
        const val TYPE_COUNT = 3
        /**
         * These work out to 4 and 5, above the 0 to 2 range returned by getItemViewType, so they
         * cannot collide with those types.
         */
        internal const val TYPE_HEADER_LEFT = TYPE_COUNT + 1
        internal const val TYPE_HEADER_CENTER = TYPE_COUNT + 2
    }
    /**
     * Left and centre headers both map to TYPE_HEADER here; the alignment is carried only in
     * rowTag.
     */
    override fun getItemViewType(position: Int): Int {
        return when (objects[position].rowType) {
            DynamicMenuRow.RowType.HEADER -> TYPE_HEADER
            DynamicMenuRow.RowType.ROW -> TYPE_ELEMENT
            DynamicMenuRow.RowType.FOOTER -> TYPE_FOOTER
        }
    }
    abstract fun getItemPosition(item : DynamicMenuRow): Int
    fun getViewTypeCount(): Int {
        return TYPE_COUNT
    }

    internal inner class SectionFooter(var ftr_title: String?) : DynamicMenuRow {
        override val rowType: DynamicMenuRow.RowType = DynamicMenuRow.RowType.FOOTER
        /**
         * Because lazy caches the value, the id is computed from ftr_title on first read, and
         * later changes to ftr_title do not change it.
         */
        override val id: Long by lazy { (ftr_title?.hashCode() ?: 0).toLong() }
        override val rowTitle: String
            get() = ftr_title ?: ""
        override val rowTag: String = TAG_FOOTER
    }

    internal inner class SectionHeader(var hdr_title: String?,
                                       var hdr_align: String?) : DynamicMenuRow {
        override val rowType: DynamicMenuRow.RowType = DynamicMenuRow.RowType.HEADER
        override val id: Long by lazy { (hdr_title?.hashCode() ?: 0).toLong() }
        override val rowTitle: String
            get() = hdr_title ?: ""
        /**
         * Only the exact string "left" gives TAG_HEADER_LEFT; "Left", null or any other value
         * gives TAG_HEADER_CENTER.
         */
        override val rowTag: String by lazy { if ("left" == hdr_align) TAG_HEADER_LEFT else TAG_HEADER_CENTER }
    }

}
