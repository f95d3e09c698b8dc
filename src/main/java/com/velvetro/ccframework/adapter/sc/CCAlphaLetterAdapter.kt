/*
 * Supplies a fixed strip of 26 letters whose row heights are computed from the parent's current
 * height, so all of them fit without scrolling. A tap maps the holder's adapter position back into
 * the alphabet array and passes that letter string to the callback.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.R

/**
 * Adapter showing the letters A to Z, each sized to share the parent's height.
 */
class CCAlphaLetterAdapter(
    private val inflater: LayoutInflater,
    private val onItemClicked: ((String) -> Unit)
    )

    : RecyclerView.Adapter<CCAlphaLetterAdapter.CCAlphaLetterViewHolder>() {

    private val alphabet = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
    private var dividerHeight = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CCAlphaLetterAdapter.CCAlphaLetterViewHolder
    {
        val view: View = inflater.inflate(R.layout.ac_row_alpha_letter, parent, false)
        // Splits the parent's height evenly across all items, minus the divider; for example, a
        // 546 px parent gives 546 / 26 - 2 = 19 px per letter. If the parent has no height yet,
        // the result is -2, which is the value of WRAP_CONTENT.
        val height = parent.height / itemCount - dividerHeight
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        view.requestLayout()
        return CCAlphaLetterViewHolder(view, onItemClicked = {i: Int -> onItemClicked(alphabet[i]) })
    }

    override fun onBindViewHolder(holder: CCAlphaLetterViewHolder, position: Int) {
        holder.cmdTxt?.text = alphabet[position]
    }

    override fun getItemCount(): Int {
        // This is fixed at 26 to match the alphabet array, and the height calculation above
        // divides by it.
        return 26
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    class CCAlphaLetterViewHolder(itemView: View, onItemClicked: ((Int)-> Unit)) : RecyclerView.ViewHolder(itemView) {
        val cmdTxt = itemView.findViewById<TextView>(R.id.text)
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }
}
