/*
 * Shows the contact stubs stored through CFPrefsHelper as a RecyclerView list, one row per stub.
 * The list loads when the adapter is attached to a RecyclerView, and updateList can replace it
 * later; each replacement redraws every row. Each row shows the stub title, an optional subtitle
 * and a font-icon disclosure arrow, while the distance field is always hidden.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.util.CFContactStub
import com.velvetro.cfframework.util.CFPrefsHelper

class CFContactStubAdapter(ccHost: CCHostActivity) : RecyclerView.Adapter<CFContactStubAdapter.CFContactViewHolder>() {
    companion object {
        const val TAG = "CFContactStubAdapter"
    }

    /**
     * Rows in display order. Only updateList changes this list, so the positions passed to the
     * other methods index straight into it.
     */
    private val _list = ArrayList<CFContactStub>()

    val ccHost: CCHostActivity = ccHost

    class CFContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.txtName)
        val specialty: TextView = view.findViewById(R.id.txtSpecialty)
        val disclosure: TextView = view.findViewById(R.id.disclosure)
        val distance: TextView = view.findViewById(R.id.txtDistance)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        // The saved stubs are read on every attach, so attaching again reloads them and drops
        // anything set earlier through updateList.
        updateList(CFPrefsHelper(ccHost).list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CFContactViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.cf_row_contact, parent, false)
        return CFContactViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return _list.size
    }

    override fun onBindViewHolder(holder: CFContactViewHolder, position: Int) {
        val item = _list[position]

        holder.title.text = item.title

        // The arrow's typeface, glyph and colour come from the host at run time, so they are set
        // again on each bind.
        holder.disclosure.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
        holder.disclosure.text = ccHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
        holder.disclosure.setTextColor(ContextCompat.getColor(ccHost, R.color.primaryText))
        holder.disclosure.visibility = View.VISIBLE

        val subtitle: String = item.subtitle
        // An empty subtitle hides the specialty line, so a recycled row never keeps a previous
        // stub's text visible.
        if (subtitle.isNotEmpty()) {
            holder.specialty.text = subtitle
            holder.specialty.visibility = View.VISIBLE
        } else {
            holder.specialty.visibility = View.GONE
        }

        holder.distance.visibility = View.GONE
    }

    override fun getItemId(position: Int): Long {
        // The id is the hash of the title, so two stubs with the same title get the same id.
        return _list[position].title.hashCode().toLong()
    }

    fun getObject(position: Int): CFContactStub {
        return _list.get(position)
    }

    fun updateList(newList: List<CFContactStub>) {
        _list.clear()
        _list.addAll(newList)
        notifyDataSetChanged()
    }
}
