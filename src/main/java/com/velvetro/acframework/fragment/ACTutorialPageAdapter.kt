/*
 * Holds the parsed tutorial pages and builds a page fragment for an index. The fragment's
 * arguments carry the page's title, message, image name and the page count. count and getViewPage
 * read the current list, which setViewPages can replace.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACViewPage

open class ACTutorialPageAdapter(val host: ACHostActivity, tutorial: List<ACViewPage>) {

    var tutorial = tutorial

    val count: Int
        get() = tutorial.size

    fun getViewPage(index: Int): ACViewPage? {
        // List.get throws for an index outside 0 until count, so callers must check the range
        // first, as setPage does.
        return tutorial.get(index)
    }

    fun setViewPages(viewPages: List<ACViewPage>) {
        this.tutorial = viewPages
    }

    fun getItem(index: Int): Fragment {
        val fragment = makePage()
        val args = Bundle()
        args.putInt(ACTutorialPageFragment.ARG_INDEX, index)
        var tpage: ACViewPage? = null
        // An out-of-range index is caught here, and the fragment is still returned with only its
        // index as an argument.
        try {
            tpage = tutorial.get(index)
            args.putInt(ACTutorialPageFragment.ARG_COUNT, tutorial.size)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        if (tpage != null) {
            args.putString(ACTutorialPageFragment.ARG_TITLE, tpage.title)
            args.putString(ACTutorialPageFragment.ARG_MESSAGE, tpage.message)
            args.putString(ACTutorialPageFragment.ARG_IMAGE, tpage.image_and)
            args.putInt(ACTutorialPageFragment.ARG_COUNT, tutorial.size)
        }
        fragment.arguments = args
        return fragment
    }

    protected open fun makePage(): ACTutorialPageFragment {
        return ACTutorialPageFragment()
    }

}
