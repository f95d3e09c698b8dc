package com.velvetro.cfframework.adapter

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Reports a single tap on a row of a RecyclerView with the row's view and adapter position.
 * Scrolls and flings are not taps, and the touch is never consumed, so the list still scrolls.
 */
open class CFRecyclerItemClickListener(context: Context, private val listener: OnItemClickListener) :
    RecyclerView.OnItemTouchListener {

    interface OnItemClickListener {
        fun onItemClick(v: View, position: Int)
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        if (child != null && gestureDetector.onTouchEvent(e)) {
            // A row that is being removed has no adapter position, and a tap on it is dropped.
            val position = rv.getChildAdapterPosition(child)
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(child, position)
            }
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }
}
