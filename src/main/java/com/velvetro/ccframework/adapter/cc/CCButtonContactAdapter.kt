/*
 * BaseAdapter that draws each CCAPIElement as a contact button. getView inflates a fresh layout
 * chosen by the element's style and tints its background when bg_color is set. It shows an icon
 * glyph only when the element has an icon with both name and font_name, and shows the title when
 * present; fg_color recolours both. Colours go through Color.parseColor, which throws
 * IllegalArgumentException on a string it can't parse. The elements property can be reassigned,
 * but the adapter doesn't call notifyDataSetChanged itself.
 */
package com.velvetro.ccframework.adapter.cc

import android.graphics.Color
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement

/**
 *
 *
 * Adapter to represent a list of contact buttons
 * <p>
 * Object passed to adapter is a CCAPIElement for buttons.
 */
class CCButtonContactAdapter(ccHost: CCHostActivity, elements: List<CCAPIElement>) : BaseAdapter() {

    protected var inflater: LayoutInflater

    var elements: List<CCAPIElement>
    var ccHost: CCHostActivity

    companion object {
        protected val TAG = "CCButtonContactAdapter"
        /**
         * Styles are matched by exact, case-sensitive string equality, so "BTN_PRIMARY" matches
         * none of these.
         */
        private val BTN_TYPE_PRIMARY = "btn_primary"
        private val BTN_TYPE_SECONDARY = "btn_secondary"
        private val BTN_TYPE_ACCENT = "btn_accent"
        private val BTN_TYPE_OUTLINE = "btn_outline"
        private val BTN_TYPE_MUTED = "btn_muted"
    }

    init {
        this.ccHost = ccHost
        this.elements = elements
        this.inflater = ccHost.layoutInflater
    }

    override fun getCount(): Int {
        return elements.size
    }

    override fun getItem(i: Int): Any? {
        return elements.get(i)
    }

    /**
     * The id is the title's hashCode, or 0 without a title, so two buttons with the same title
     * share an id.
     */
    override fun getItemId(i: Int): Long {
        var id : Long = 0
        val title = elements.get(i).title
        if(title != null)  {
            id = title.hashCode().toLong()
        }
        return id
    }

    /**
     * The recycled cv is ignored, and a new view is inflated on every call.
     */
    override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
        var convertView : View? = null
        val mElement = getElement(position)
        // The layout is picked before the style default below is applied, but getRowLayout also
        // maps a null style to the primary layout. The default is written back into the element,
        // so it stays on that CCAPIElement for later calls.
        convertView = inflater.inflate(getRowLayout(mElement), null)
        // default button style
        mElement.style = mElement.style ?: BTN_TYPE_PRIMARY

        val btnText = convertView.findViewById(R.id.row_btn_text) as TextView
        val btnIcon = convertView.findViewById(R.id.row_btn_icon) as TextView
        val btnView = convertView.findViewById(R.id.row_btn) as LinearLayout
        if (mElement.bg_color != null) {
            colorBackground(btnView, mElement)
        }
        val icon = mElement.icon
        if (icon != null && icon.name != null && icon.font_name != null) {
            // The glyph text is looked up by iconset and name through the host activity and shown
            // in the icon's own typeface.
            var context = inflater.context as CCHostActivity
            btnIcon.text  = context.getIcon(icon.iconset, icon.name)
            btnIcon.typeface = icon.getTypeface(context)
            if (mElement.fg_color != null) {
                btnIcon.setTextColor(Color.parseColor(mElement.fg_color))
            }
        } else {
            btnIcon.visibility = View.GONE
        }
        // A null title hides the text view; otherwise the title is set and recoloured when
        // fg_color is present.
        mElement.title?.let {
            it?.let { btnText.text = it }
            if (mElement.fg_color != null) {
                btnText.setTextColor(Color.parseColor(mElement.fg_color))
            }
        } ?: kotlin.run {
            btnText.visibility = View.GONE
        }

        return convertView
    }

    fun getElement(i: Int): CCAPIElement {
        return elements.get(i)
    }


    /**
     * Any style that isn't one of the five known strings, such as "btn_danger", falls back to the
     * primary layout.
     */
    private fun getRowLayout(mElement: CCAPIElement): Int {
        val style = mElement.style
        if (style != null) {
            when (style) {
                BTN_TYPE_ACCENT -> return R.layout.ac_row_button_contact_accent
                BTN_TYPE_OUTLINE -> return R.layout.ac_row_button_contact_outline
                BTN_TYPE_PRIMARY -> return R.layout.ac_row_button_contact_primary
                BTN_TYPE_MUTED -> return R.layout.ac_row_button_contact_muted
                BTN_TYPE_SECONDARY -> return R.layout.ac_row_button_contact_secondary
            }
        }
        return R.layout.ac_row_button_contact_primary
    }

    /**
     * Assumes the background is a StateListDrawable whose second child is a GradientDrawable; the
     * casts throw otherwise. Muted gets neither stroke nor fill, outline gets a 3 px stroke only,
     * and every other style gets both. The background is mutated first, so the colours stay on
     * this button and don't reach the other buttons of its layout.
     */
    private fun colorBackground(btnLayout: LinearLayout, mElement: CCAPIElement) {
        val selectableBackground = btnLayout.background.mutate() as StateListDrawable
        val containerState = selectableBackground.constantState as DrawableContainer.DrawableContainerState
        val children = containerState.children
        val gradientDrawable = children[1] as GradientDrawable

        if (mElement.style != BTN_TYPE_MUTED) {
            gradientDrawable.setStroke(3, Color.parseColor(mElement.bg_color))
        }

        if (mElement.style != BTN_TYPE_MUTED && mElement.style != BTN_TYPE_OUTLINE) {
            gradientDrawable.setColor(Color.parseColor(mElement.bg_color))
        }
    }
}
