/*
 * Renders one tutorial page from its fragment arguments: a screenshot image, an all-caps title and
 * a message. Each of the three defaults to an empty string when its argument is missing.
 */
package com.velvetro.acframework.fragment

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.velvetro.acframework.R

open class ACTutorialPageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val args = arguments
        val msg = args?.getString(ARG_MESSAGE, "") ?: ""
        // A missing image name becomes an empty string, so setDrawable is still called with only
        // the folder path.
        val img = args?.getString(ARG_IMAGE, null) ?: ""
        val ttl = args?.getString(ARG_TITLE, "") ?: ""
        var v = inflater.inflate(R.layout.ac_frag_tutorial_page, container, false)
        var iv = v.findViewById<View>(R.id.screen_shot)

        setDrawable(inflater.context, img, iv as ImageView)
        val msgView = v.findViewById<View>(R.id.msg_text)
        (msgView as TextView).text = msg

        val tv = v.findViewById<TextView>(R.id.title_text)
        tv.text = ttl
        tv.isAllCaps = true
        // letterSpacing exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tv.letterSpacing = 0.07f
        }
        return v
    }

    protected open fun setDrawable(ctx: Context, imgFilename: String, iv: ImageView) {
        // Image names are resolved under config/tutorial/; subclasses can override this to load
        // images another way.
        com.velvetro.acframework.asset.setDrawable(ctx, "config/tutorial/" + imgFilename, iv)
    }

    companion object {

        /**
         * These keys are mutable, and both ACTutorialPageAdapter and this fragment read them when
         * used, so any change must happen before pages are built.
         */
        var ARG_INDEX = "idx"
        var ARG_TITLE = "ttl"
        var ARG_MESSAGE = "msg"
        var ARG_IMAGE = "img"
        var ARG_COUNT = "cnt"
    }

}
