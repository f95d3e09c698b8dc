/*
 * Base RecyclerView adapter that owns a mutable list of CCRowData and answers item count, item ids
 * and position lookups from it, leaving view holders and binding to subclasses. setRowValues
 * replaces the whole list and clear empties it, and both then call notifyDataSetChanged. Lookups
 * with a position outside the list return null or 0 instead of throwing.
 */
package com.velvetro.ccframework.adapter

import android.view.LayoutInflater

import androidx.recyclerview.widget.RecyclerView

abstract class CCRowDataBaseAdapter(val inflater: LayoutInflater) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val rows: MutableList<CCRowData>

    init {
        rows = ArrayList()
    }


    /**
     * Copies the references out of objs, so later changes to the caller's list don't alter rows.
     */
    open fun setRowValues(objs: List<CCRowData>) {
        rows.clear()
        rows.addAll(objs)
        notifyDataSetChanged()
    }

    fun getItem(i: Int): Any? {
        var o: Any? = null
        if (i >= 0 && i < rows.size) {
            o = rows[i]
        }
        return o
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    /**
     * Widens the row's Int id to Long; RecyclerView only relies on it when stable ids are enabled.
     */
    override fun getItemId(position: Int): Long {
        var id = 0L
        if (position >= 0 && position < rows.size) {
            val r = rows[position]
            id = r.id.toLong()
        }
        return id
    }
    fun getRowDataObject(position: Int): Any? {
        var o: Any? = null
        if (position >= 0 && position < rows.size) {
            o = rows[position].getObject()
        }
        return o
    }
    fun getRowData(position: Int): CCRowData? {
        var o: CCRowData? = null
        if (position >= 0 && position < rows.size) {
            o = rows[position]
        }
        return o
    }

    fun clear() {
        rows.clear()
        notifyDataSetChanged()
    }

}
