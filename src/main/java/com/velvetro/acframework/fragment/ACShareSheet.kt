/*
 * Shows up to seven share choices as buttons in an action sheet. setShareAction must run before
 * the view is created, since onCreateView only shows buttons for the methods it finds then.
 * getResourceId maps a list index to a button id and getElementById maps a tapped id back to that
 * index, so both tables must stay in step.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.action.ACShareApplicationAction

class ACShareSheet : ACActionSheet() {
    private var rootView: View? = null
    private var methods = mutableListOf<ACActionElement>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.ac_sheet_share_application, container, false)

        // Example: three methods show button_1 to button_3, index 0 reaching button_1 through the
        // else branch of getResourceId.
        for (i in 0 until methods.size) {
            val currentElement = methods[i]
            val button = rootView?.findViewById<View>(getResourceId(i)) as TextView
            button.text = currentElement.layout?.title
            button.visibility = View.VISIBLE

            // Every tap closes the sheet, whether or not an action ran.
            button.setOnClickListener { clickView ->
                val element = getElementById(clickView.id)
                if (element != null && host != null) {
                    element.action?.subclassAction?.execute()
                }
                dismiss()
            }
        }

        val cancelButton = rootView?.findViewById<View>(R.id.cancel)
        cancelButton?.setOnClickListener {
            dismiss()
        }

        return rootView
    }

    fun setShareAction(action: ACShareApplicationAction): ACShareSheet {
        // A null methods list gives an empty one, so no choice buttons show; returning this lets
        // the call chain after construction.
        methods = action.methods?.toMutableList() ?: mutableListOf()
        return this
    }

    fun getElementById(id: Int): ACActionElement? {
        // An id whose index is past the end of methods throws inside the try, is caught, and gives
        // null.
        try {
            return when (id) {
                R.id.button_1 -> methods[0]
                R.id.button_2 -> methods[1]
                R.id.button_3 -> methods[2]
                R.id.button_4 -> methods[3]
                R.id.button_5 -> methods[4]
                R.id.button_6 -> methods[5]
                R.id.button_7 -> methods[6]
                else -> null
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    fun getResourceId(number: Int): Int {
        return when (number) {
            1 -> R.id.button_2
            2 -> R.id.button_3
            3 -> R.id.button_4
            4 -> R.id.button_5
            5 -> R.id.button_6
            6 -> R.id.button_7
            else -> R.id.button_1
        }
    }
}
