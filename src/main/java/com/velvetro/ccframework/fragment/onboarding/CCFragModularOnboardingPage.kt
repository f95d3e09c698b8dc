/*
 * Builds one page of a multi-page onboarding sequence from a CCModularOnboardingPage model.
 * setData, setNumPages, setNextPageListener and prefsKey must be set before the view is created,
 * because onCreateView reads those fields once. From them it fills in the title, the HTML message,
 * an optional icon tile, the navigation buttons and a dot indicator. The page's position comes
 * from the ARG_INDEX argument: the last page gets a persisted toggle plus an okay button, and
 * earlier pages get a next button wired to the shared listener.
 */
package com.velvetro.ccframework.fragment.onboarding

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCModularOnboardingPage
import com.velvetro.ccframework.fragment.CCBaseFragment

import net.nightwhistler.htmlspanner.HtmlSpanner

class CCFragModularOnboardingPage : CCBaseFragment() {

    companion object {
        private val TAG = "ACModOBFragment"

        /**
         * Arguments key for this page's zero-based position; onCreateView falls back to 0 when no
         * arguments bundle is set.
         */
        const val ARG_INDEX = "idx"
    }

    /**
     * Key of the boolean the toggle button flips in the host's "HostActivity" preferences; a
     * stored true, or no stored value, shows the empty square.
     */
    var prefsKey: String? = null

    private var strTitle: String? = null
    private var strMessage: String? = null
    private var tileElement: CCAPIElement? = null
    /**
     * Total page count, default 1; it decides which index is the last page and whether the
     * indicator appears (only for 2 to 5 pages).
     */
    private var numPages = 1
    /**
     * Passed straight to setOnClickListener by showBtnNext, so the next button calls it directly.
     */
    private var nextPageListener: CCFragModularOnboarding.NextPageListener? = null

    private var titleView: TextView? = null
    private var iconView: TextView? = null
    private var imageView: ImageView? = null
    private var tileContainer: RelativeLayout? = null
    private var messageView: TextView? = null

    private var btnDontShowIconView: TextView? = null
    private var btnNextIconView: TextView? = null

    private var btnDontShowContainer: LinearLayout? = null
    private var btnOkayContainer: LinearLayout? = null
    private var btnNextContainer: LinearLayout? = null

    /**
     * Five fixed indicator slots from the layout; only the first numPages of them are made
     * visible.
     */
    private var pageIndicatorZero: TextView? = null
    private var pageIndicatorOne: TextView? = null
    private var pageIndicatorTwo: TextView? = null
    private var pageIndicatorThree: TextView? = null
    private var pageIndicatorFour: TextView? = null
    private var pageIndicatorContainer: LinearLayout? = null

    /**
     * Inflates the page layout, binds its views, then fills them from fields set earlier. Buttons
     * depend on the page index, and the indicator depends on numPages.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.ac_frag_mod_onboarding_page, container, false)

        titleView = view.findViewById(R.id.title)
        iconView = view.findViewById(R.id.grid_item_icon_text)
        imageView = view.findViewById(R.id.grid_item_icon_img)
        tileContainer = view.findViewById(R.id.tile_container)
        messageView = view.findViewById(R.id.message)

        btnDontShowIconView = view.findViewById(R.id.btn_dont_show_icon)
        btnNextIconView = view.findViewById(R.id.btn_next_icon)

        btnDontShowContainer = view.findViewById(R.id.btn_dont_show)
        btnOkayContainer = view.findViewById(R.id.btn_okay)
        btnNextContainer = view.findViewById(R.id.btn_next)

        pageIndicatorContainer = view.findViewById(R.id.page_indicator)
        pageIndicatorZero = view.findViewById(R.id.page_ind_0)
        pageIndicatorOne = view.findViewById(R.id.page_ind_1)
        pageIndicatorTwo = view.findViewById(R.id.page_ind_2)
        pageIndicatorThree = view.findViewById(R.id.page_ind_3)
        pageIndicatorFour = view.findViewById(R.id.page_ind_4)
        // Collecting the slots in an array lets the indicator loop reveal them by index.
        val pageViews = arrayOf(pageIndicatorZero, pageIndicatorOne, pageIndicatorTwo, pageIndicatorThree, pageIndicatorFour)

        titleView?.text = strTitle
        messageView?.text = strMessage
        // Replaces the plain text set just above with spans that HtmlSpanner builds from the
        // message markup.
        messageView?.text = HtmlSpanner().fromHtml(strMessage)

        if ( tileElement != null ) {
            Log.e(TAG, "USING tileElement")
            // An icon is drawn only when name and font_name are both present; a missing iconset
            // falls back to 0.
            if ( tileElement?.icon != null && tileElement?.icon?.name != null && tileElement?.icon?.font_name != null ) {
                Log.e(TAG, "USING ICON")
                iconView?.visibility = View.VISIBLE
                iconView?.text = ccHost?.getIcon(
                    tileElement?.icon?.iconset ?: 0,
                    tileElement?.icon?.name
                )
                iconView?.setTypeface(tileElement?.icon?.getTypeface(inflater.context))
                if ( tileElement?.icon?.color != null )  {
                    Log.e(TAG, "USING ICON COLOR")
                    iconView?.setTextColor(Color.parseColor(tileElement?.icon?.color))
                }
            }


            // An image takes priority over a color. Because tileElement is the same object held by
            // the page model, clearing bg_color here also clears it on that model.
            if ( tileElement?.bg_img_def != null && tileElement?.bg_color != null ) {
                tileElement?.bg_color = null // ignore background color if image exists
            }
            if ( tileElement?.bg_img_def != null ) {
                Log.e(TAG, "USING BG IMAGE")
                imageView?.visibility = View.VISIBLE
                // The bitmap is looked up by "iid.ext"; for example, iid 42 and ext png give
                // "42.png".
                val strImg = "${tileElement?.bg_img_def?.iid}.${tileElement?.bg_img_def?.ext}"
                var bmap: Bitmap? = null
                bmap = ccHost?.apiContentProvider?.getApiBitmap(strImg)
                // Wraps the bitmap so its corners are clipped to a 10-pixel radius.
                val roundedDrawable = RoundedBitmapDrawableFactory.create(inflater.context.resources, bmap)
                roundedDrawable.cornerRadius = 10.0f
                imageView?.setImageDrawable(roundedDrawable)
            } else if ( tileElement?.bg_color != null ) {
                Log.e(TAG, "USING BG COLOR")
                Log.e(TAG, "tileElement.getBg_color()=${tileElement?.bg_color}")
                iconView?.visibility = View.VISIBLE
                val bg = ContextCompat.getDrawable(inflater.context, R.drawable.def_btn_tile_main)
                // mutate() gives this drawable its own state, so the tint below does not spread to
                // other uses of def_btn_tile_main.
                bg?.mutate()

                // BlendModeColorFilter exists only from API 29 (Q); older devices use the
                // PorterDuff overload with the same SRC_OVER mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bg?.colorFilter = BlendModeColorFilter(
                        Color.parseColor(tileElement?.bg_color),
                        BlendMode.SRC_OVER
                    )
                } else {
                    bg?.setColorFilter(Color.parseColor(tileElement?.bg_color), android.graphics.PorterDuff.Mode.SRC_OVER);
                }
                iconView?.background = bg
            } else {
                // With neither an image nor a color, the tile is tinted with the app's
                // primaryColor resource.
                Log.e(TAG, "NULL. USING ACTHEME FOR BG COLOR")
                iconView?.visibility = View.VISIBLE
                val bg = ContextCompat.getDrawable(inflater.context, R.drawable.def_btn_tile_main)
                bg?.mutate()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bg?.colorFilter = BlendModeColorFilter(
                        ContextCompat.getColor(inflater.context, R.color.primaryColor),
                        BlendMode.SRC_OVER
                    )
                } else {
                    bg?.setColorFilter(ContextCompat.getColor(inflater.context, R.color.primaryColor), android.graphics.PorterDuff.Mode.SRC_OVER);
                }
                iconView?.background = bg
            }
        } else {
            Log.e(TAG, "NOT USING tileElement")
            // Without a tile element, the whole tile area is removed from the layout.
            tileContainer?.visibility=View.GONE
        }

        var pageIndex = 0
        pageIndex = arguments?.getInt(ARG_INDEX) ?: 0

        //*************  Setup "Done" and "Next" buttons  *************//
        val typeface = ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")
        // Buttons are shown only when the "fontawesome" typeface loads; if it does not, the page
        // has no navigation buttons at all.
        if ( typeface != null) {
            // For example, with numPages 3, index 2 is the last page and gets the toggle plus
            // okay, while indexes 0 and 1 get next.
            if ( isLastPage(pageIndex) ) {
                showBtnDontShow(typeface)
                showBtnOkay()
            } else {
                showBtnNext(typeface)
            }
        }


        //*************  Setup Page Indicator  *************//
        if ( numPages > 1 ) {
            // There are only five indicator slots, so with six or more pages the indicator stays
            // hidden.
            if ( numPages > 5 ) {
                Log.e(TAG, "numPages > 5!")
                // ignore indicator
            } else {
                pageIndicatorContainer?.visibility = View.VISIBLE;

                for (i in 0 until numPages) {
                    pageViews[i]?.visibility = View.VISIBLE;
                }

                // An index outside 0..4 leaves every dot in its default color.
                when(pageIndex) {
                    0 -> setPageSelected(pageIndicatorZero)
                    1 -> setPageSelected(pageIndicatorOne)
                    2 -> setPageSelected(pageIndicatorTwo)
                    3 -> setPageSelected(pageIndicatorThree)
                    4 -> setPageSelected(pageIndicatorFour)
                }
            }
        }

        return view
    }

    /**
     * Copies the title, message and tile element for onCreateView to use. If reading the tile
     * element throws, the tile is treated as absent and its area is hidden.
     */
    fun setData(page: CCModularOnboardingPage) {
        strTitle = page.title
        strMessage = page.message
        try {
            tileElement = page.tileElement
        } catch(e: Exception) {
            tileElement = null
        }
    }

    fun setNumPages(numPages: Int) {
        this.numPages = numPages
    }

    fun setNextPageListener(nextPageListener: CCFragModularOnboarding.NextPageListener) {
        this.nextPageListener = nextPageListener
    }

    /**
     * Sets the icon to match the stored flag, then makes the container a toggle that rewrites the
     * flag on each click.
     */
    private fun showBtnDontShow(typeface: Typeface) {
        var prefs: SharedPreferences? = ccHost?.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        // A missing value reads as true, so a new user sees the unchecked square.
        if ( prefs?.getBoolean(prefsKey, true) == true )
            btnDontShowIconView?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-square-o")
        else
            btnDontShowIconView?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-check-square-o")
        btnDontShowIconView?.setTypeface(typeface)
        btnDontShowContainer?.visibility = View.VISIBLE
        btnDontShowContainer?.setOnClickListener {
            val prefs: SharedPreferences? = ccHost?.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
            // The click reads the stored value again rather than relying on the icon, then writes
            // the opposite value and updates the icon to match; apply() saves it in the
            // background.
            val isDontTour = prefs?.getBoolean(prefsKey, true) == true
            val editor = prefs?.edit()
            if (isDontTour) {
                btnDontShowIconView?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-check-square-o")
                editor?.putBoolean(prefsKey, false)
                editor?.apply()
            } else {
                btnDontShowIconView?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-square-o")
                editor?.putBoolean(prefsKey, true)
                editor?.apply()
            }
        }
    }

    private fun showBtnOkay() {
        btnOkayContainer?.visibility = View.VISIBLE
        btnOkayContainer?.setOnClickListener {
            // Okay routes through the host's back handling, so it leaves the flow the same way the
            // back button would.
            ccHost?.onBackPressed()
        }
    }

    private fun showBtnNext(typeface: Typeface) {
        btnNextIconView?.setTypeface(typeface)
        btnNextIconView?.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-chevron-right")
        btnNextContainer?.visibility = View.VISIBLE
        // Until setNextPageListener is called, the listener is null and the next button has no
        // click handler.
        btnNextContainer?.setOnClickListener(nextPageListener)
    }

    private fun isLastPage(idx: Int): Boolean {
        // Returns true only when idx equals numPages - 1; with the default numPages of 1, index 0
        // is the last page.
        return (idx == (numPages-1))
    }

    private fun setPageSelected(pageIndicator: TextView?) {
        // Only the selected dot is recolored; the others keep the color set in the layout.
        var colorCurrentPage = ContextCompat.getColor(layoutInflater.context, R.color.sc_mod_onboarding_current_page_indicator)
        pageIndicator?.setTextColor(colorCurrentPage)
    }

}
