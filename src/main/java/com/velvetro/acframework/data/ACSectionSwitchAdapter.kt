/*
 * Backs a ListView with a mixed list: String entries become section headers that cannot be
 * clicked, and ACSwitchData entries become switch rows. getItemViewType picks the row type from
 * the entry's class, getConvertView inflates the matching layout, and getView binds the text and
 * state. Toggling a switch writes its checked state back into the ACSwitchData with the same key
 * through set, so rebinding a row shows the stored state.
 */
package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Switch
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

open class ACSectionSwitchAdapter(val inflater: LayoutInflater, val acHost: ACHostActivity) : BaseAdapter() {

    val list = mutableListOf<Any>()

    /**
     * Updates every switch entry whose key matches; an unknown key changes nothing.
     */
    operator fun set(key: String, value: Boolean) {
        list.forEach {
            if (it is ACSwitchData) {
                if (it.key == key) {
                    it.enable = value
                }
            }
        }
    }

    override fun getItem(position: Int) = list[position]

    /**
     * Ids are the hash of the header text or the switch key; entries of any other type get 0.
     */
    override fun getItemId(position: Int): Long {
        val item = list[position]
        return when (item) {
            is String -> item.hashCode().toLong()
            is ACSwitchData -> item.key.hashCode().toLong()
            else -> 0L
        }
    }

    override fun getCount() = list.size

    /**
     * Any entry that is not a String counts as a switch row.
     */
    override fun getItemViewType(position: Int) = if (list[position] is String) {
        TYPE_SECTION
    } else {
        TYPE_SWITCH
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // The framework hands back only rows of the same view type, so a recycled view already has
        // the layout this item needs.
        var v = convertView ?: getConvertView(position, convertView)
        if (v != null) {
            when (val item = getItem(position)) {
                is String -> {
                    v.findViewById<TextView>(R.id.title).also {
                        it.text = item
                    }
                }
                is ACSwitchData -> {
                    v.findViewById<Switch>(R.id.switch_widget).apply {
                        isChecked = item.enable
                        text = item.title
                        // The key is stored on the view so the click handler can find the matching
                        // entry.
                        tag = item.key
                    }.setOnClickListener { switchView ->
                        if(switchView is Switch) {
                            // The key is read from the tag set during binding, which ties the
                            // write to the item the row currently shows.
                            val tag = switchView.tag
                            val key = tag as? String
                            set(key ?: "", switchView.isChecked)
                        }
                    }
                    v.tag = item.key
                }
            }
        }
        return v
    }

    fun getConvertView(position: Int, convertView: View?): View? {
        val itemType = getItemViewType(position)
        return convertView ?: if (itemType == TYPE_SECTION) {
            inflater.inflate(R.layout.ac_row_header_fat_centered, null)
        } else {
            inflater.inflate(R.layout.ac_row_switch, null)
        }
    }

    /**
     * A null header text is ignored and adds no row.
     */
    fun addSection(sectionText: String?) {
        sectionText?.let {
            list.add(it)
        }
    }

    /**
     * Header rows are disabled so the list does not treat them as clickable.
     */
    override fun isEnabled(position: Int) =
            if (getItemViewType(position) == TYPE_SECTION) {
                false
            } else {
                super.isEnabled(position)
            }

    /**
     * Must match the two values getItemViewType returns (0 and 1), or the framework cannot recycle
     * rows by type.
     */
    override fun getViewTypeCount() = TYPES_COUNT

    companion object {
        private const val TAG = "ACSectionSwtichAdapt"
        const val TYPE_SECTION = 0
        const val TYPE_SWITCH = 1
        const val TYPES_COUNT = 2
    }
}
