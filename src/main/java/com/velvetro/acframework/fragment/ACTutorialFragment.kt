/*
 * Shows a swipeable onboarding tutorial. makeAdapter reads page definitions from
 * config/onboarding.json, and setPage swaps one child page fragment into the content area. A touch
 * listener on the overlay turns horizontal swipes into setPage calls. A row of indicator text
 * views marks the current page by color, and the indicators for the first pageCount pages are made
 * visible. The close button runs closeAnalytics before going back, and openAnalytics runs once the
 * view is fully built.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R
import com.velvetro.acframework.asset.getFileJSONArray
import com.velvetro.acframework.data.ACViewPage

open class ACTutorialFragment : ACBaseFragment() {

    companion object {
        private const val TAG = "ACTutorialFragment"
    }

    protected var pager: FrameLayout? = null
    protected var content: View? = null
    protected var overlay: View? = null
    protected var pageIndicator1: TextView? = null
    protected var pageIndicator2: TextView? = null
    protected var pageIndicator3: TextView? = null
    protected var pageIndicator4: TextView? = null
    protected var pageIndicator5: TextView? = null
    protected var pageIndicator6: TextView? = null
    protected var pageIndicator7: TextView? = null
    protected var pageIndicator8: TextView? = null
    protected var pageIndicator9: TextView? = null
    protected var pageIndicator10: TextView? = null
    protected var titleView: TextView? = null
    protected var adapter: ACTutorialPageAdapter? = null
    /**
     * Set from the number of JSON entries in makeAdapter, so it counts entries that failed to
     * parse, while adapter.count does not; it only decides how many indicators are made visible.
     */
    protected var pageCount = 0
    protected var currFragment: Fragment? = null
    /**
     * X position of the last ACTION_DOWN on the overlay, compared with the ACTION_UP position to
     * measure a swipe.
     */
    protected var xdn = 0F
    /**
     * -1 means no page is shown yet; setPage relies on this to skip the slide animation on the
     * first call.
     */
    protected var currPage = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val v = inflater.inflate(R.layout.ac_frag_tutorial, container, false)
        pager = v.findViewById<View>(R.id.pager) as FrameLayout
        content = v?.findViewById(R.id.page_content)
        overlay = v?.findViewById(R.id.page_overlay)
        pageIndicator1 = v?.findViewById(R.id.page_ind_1)
        pageIndicator2 = v?.findViewById(R.id.page_ind_2)
        pageIndicator3 = v?.findViewById(R.id.page_ind_3)
        pageIndicator4 = v?.findViewById(R.id.page_ind_4)
        pageIndicator5 = v?.findViewById(R.id.page_ind_5)
        pageIndicator6 = v?.findViewById(R.id.page_ind_6)
        pageIndicator7 = v?.findViewById(R.id.page_ind_7)
        pageIndicator8 = v?.findViewById(R.id.page_ind_8)
        pageIndicator9 = v?.findViewById(R.id.page_ind_9)
        pageIndicator10 = v?.findViewById(R.id.page_ind_10)

        // The button's text is an icon glyph, shown with the fontawesome typeface supplied by the
        // host.
        v.findViewById<TextView>(R.id.close).apply {
            this.setOnClickListener {
                closeAnalytics()
                acHost?.onBackPressed()
            }
            typeface = acHost?.typefaceManager?.getTypefaceSafe("fontawesome")
            text = acHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-times-circle")
        }

        adapter = makeAdapter()

        // Without an adapter there are no pages: the view is returned with no swipe handling, no
        // visible indicators and no openAnalytics call.
        if (adapter == null) {
            return v
        }
        setPage(0)

        overlay?.let {
            it.setOnTouchListener { _, motionEvent ->
                val tdelta = 80F
                // Axis 0 is the X axis of the first pointer.
                val x = motionEvent.getAxisValue(0)
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> xdn = x
                    MotionEvent.ACTION_UP -> {
                        // Example: down at x=300 and up at x=150 gives dx=-150, past -80, so the
                        // next page is requested; up at x=360 gives dx=60 and nothing happens.
                        val dx = (x - xdn)
                        if (dx > tdelta || dx < -tdelta) {
                            var advancing = false
                            val prevPageIdx = currPage
                            // A rightward swipe goes back a page. setPage returns false at either
                            // end, so swiping past the first or last page changes nothing,
                            // including the indicator colors.
                            if ((dx > tdelta && setPage(currPage - 1))) advancing = true
                            if (dx < -tdelta && setPage(currPage + 1)) {
                                advancing = true
                            }
                            if (advancing) {
                                // The old page's indicator is reset to the normal color only after
                                // a committed change; setPage has already colored the new one.
                                val prevPageInd = getPageIndicatorView(prevPageIdx)
                                acHost?.let { ctx -> prevPageInd?.setTextColor(ContextCompat.getColor(ctx, R.color.page_indicator)) }
                            }
                        }
                    }
                    else -> {
                    }
                }

                // Returning true consumes every event, so the overlay keeps receiving the move and
                // up events that follow a down.
                true
            }
        }
        if (pageCount > 0) {
            for (ii in 0 until pageCount) {
                val ind = getPageIndicatorView(ii)
                ind?.visibility = View.VISIBLE
            }
        }
        openAnalytics()
        return v
    }

    protected open fun makeAdapter(): ACTutorialPageAdapter? {
        // Stays null when there is no host or the JSON array can't be read; onCreateView then
        // skips the swipe setup.
        var adapter: ACTutorialPageAdapter? = null

        acHost?.let { host ->
            val pages = mutableListOf<ACViewPage>()
            val views = getFileJSONArray(host, "config", "onboarding.json")
            views?.let {
                pageCount = it.length()
                for (ii in 0 until it.length()) {
                    // Each entry is parsed on its own, so a bad entry is logged and left out while
                    // the rest still become pages.
                    try {
                        val jobj = it.getJSONObject(ii)
                        pages.add(ACViewPage(jobj))

                    }
                    catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                adapter = ACTutorialPageAdapter(host, pages)
            }
        }
        return adapter
    }

    /**
     * Returns true only when the page transaction was committed. A false result leaves currPage
     * and currFragment unchanged.
     */
    fun setPage(pos: Int): Boolean {
        var ok = false

        // pages outside the adapter's range are rejected
        adapter?.let { adapter ->
            if (pos < 0 || pos >= adapter.count) {
                return false
            }
            val ind = getPageIndicatorView(pos)
            acHost?.let { ctx -> ind?.setTextColor(ContextCompat.getColor(ctx, R.color.current_page_indicator)) }
            adapter.getViewPage(pos)?.let { page ->
                acHost?.apply {
                    // The pages are this fragment's children, so they go when it closes.
                    val fft = childFragmentManager.beginTransaction()
                    // Moving forward slides left, and moving back or to the same page slides
                    // right. The first call has currPage=-1 and pos=0, which matches neither
                    // branch, so the first page appears without animation.
                    if (currPage < pos && pos != 0) {
                        fft.setCustomAnimations(R.animator.frag_slide_left, R.animator.frag_slide_out_left)
                    }
                    else if (currPage >= pos) {
                        fft.setCustomAnimations(R.animator.frag_slide_right, R.animator.frag_slide_out_right)
                    }
                    // The adapter builds a new fragment on each call, so returning to a page
                    // recreates it from its arguments.
                    val frag = adapter.getItem(pos)
                    // On the first call only a page restored with this fragment can be shown.
                    (currFragment ?: childFragmentManager.findFragmentById(R.id.page_content))?.let {
                        fft.remove(it)
                    }
                    frag?.let {
                        fft.add(R.id.page_content, it)
                        currFragment = frag
                    }
                    // commit() runs the transaction later, but currPage is updated at once, so a
                    // quick second swipe already works from the new index.
                    fft.commit()
                    currPage = pos
                    ok = true
                }
            }
        }

        return ok
    }

    protected fun getPageIndicatorView(idx: Int): TextView? {
        // Indexes 1 to 9 map to indicators 2 to 10; 0 and any other index, negative or above 9,
        // fall back to the first indicator.
        return when(idx) {
            1 -> pageIndicator2
            2 -> pageIndicator3
            3 -> pageIndicator4
            4 -> pageIndicator5
            5 -> pageIndicator6
            6 -> pageIndicator7
            7 -> pageIndicator8
            8 -> pageIndicator9
            9 -> pageIndicator10
            else -> pageIndicator1
        }
    }

    /**
     * Hook for subclasses, called when the close button is tapped and before the back navigation.
     */
    protected open fun closeAnalytics() {

    }

    /**
     * Hook for subclasses, called at the end of onCreateView, only when an adapter exists.
     */
    protected open fun openAnalytics() {

    }

}
