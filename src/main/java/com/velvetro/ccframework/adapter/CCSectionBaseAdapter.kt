/*
 * Base adapter for lists that mix section header rows with ordinary rows, using the layout
 * inflater of an ACHostActivity. Each row's isSection flag sets its view type, and getConvertView
 * inflates the header or the common row layout for that type when no view is passed in. addSection
 * appends header rows straight to rows without calling notifyDataSetChanged.
 */
package com.velvetro.ccframework.adapter

import android.view.View
import android.view.ViewGroup

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R

abstract class CCSectionBaseAdapter (acHost: ACHostActivity, private val onItemClicked: ((CCRowData) -> Unit)): CCRowDataBaseAdapter(acHost.getLayoutInflater()) {
    companion object {
        const val TYPE_SECTION = 0
        const val TYPE_ROW = 1
        const val TYPE_COUNT = 2
    }


    protected var acHost: ACHostActivity = acHost

    /**
     * Reads rows directly, so an out-of-range position throws here, unlike the base class lookups.
     */
    override fun getItemViewType(position: Int): Int {
        val objForType = rows.get(position)
        if (objForType.isSection()) {
            return TYPE_SECTION
        }
        else {
            return TYPE_ROW
        }
    }

    /**
     * A non-null convertView is returned as it is, without checking that it matches this row's
     * type.
     */
    protected open fun getConvertView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var cv = convertView
        val rowType = getItemViewType(position)

        if (cv == null) {
            if (rowType == TYPE_SECTION) {
                cv = inflater.inflate(R.layout.ac_row_header_fat, null)
            }
            else {
                cv = inflater.inflate(R.layout.row_common, null)
            }
        }
        return cv
    }


    /**
     * A null label adds nothing. The id is label.hashCode(), so a header labelled "Head" gets the
     * same id as a CCRowData("Head") row.
     */
    public fun addSection(label: String?) {
        label?.let { rows.add(CCRowData(label, label.hashCode() , true)) }

    }
    /**
     * The header is added only when both label and icon are non-null.
     */
    public fun addSection(label: String?, icon : String?) {
        if(label != null && icon != null){
            var crd = CCRowData(label, label.hashCode() , true)
            crd.icon = icon
            rows.add(crd)
        }

    }
}
