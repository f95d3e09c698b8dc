/*
 * Base dialog fragment for action sheets. It keeps a reference to the hosting ACHostActivity when
 * it attaches and applies a frameless dialog_base style when it is created.
 */
package com.velvetro.acframework.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

open class ACActionSheet : DialogFragment() {
    protected var host: ACHostActivity? = null


    /**
     * host stays null if the fragment is attached to any activity that is not an ACHostActivity.
     * Both overloads assign the same value, so running both for one attach changes nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ACHostActivity) {
            host = context
        }
    }


    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is ACHostActivity) {
            host = activity
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is built, which is why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialog_base)
    }
}
