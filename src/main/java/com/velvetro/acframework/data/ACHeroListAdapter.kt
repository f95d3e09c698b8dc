/*
 * Fills each list row from the ac_row_hero layout with an element's title. When the element's
 * layout has an icon, the row also shows a font glyph from the host activity, drawn in the icon's
 * typeface and color.
 */
package com.velvetro.acframework.data

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

/**
 * Filename:    ACHeroListAdapter
 * Project:     ACFramework
 */

class ACHeroListAdapter(inflater: LayoutInflater) : ACActionElementAdapter(inflater) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // A row passed in is reused; only a missing row is inflated, and it is inflated with no
        // parent.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ac_row_hero, null)
        }

        val labelView:TextView = convertView?.findViewById<View>(R.id.text) as TextView

        val imageText:TextView = convertView.findViewById<View>(R.id.fa_image) as TextView

        // A null element leaves the row's views as they were.
        val element:ACActionElement? = getACActionElement(position)
        val clickIcon = element?.layout?.icon

        if (element != null) {

            labelView.text = element.layout?.title

            if (clickIcon != null) {
                // The inflater's context must be an ACHostActivity, and HTMLColor must be a color
                // that Color.parseColor accepts, or this throws.
                imageText.text = (inflater.context as ACHostActivity).getIcon(clickIcon.iconset, clickIcon.name ?: "")
                imageText.typeface = clickIcon.getTypeface(inflater.context)
                imageText.setTextColor(Color.parseColor(clickIcon.HTMLColor))
            }

            // The icon view is shown only for an element with an icon, so a reused row hides the
            // icon of the element it showed before.
            imageText.visibility = if (clickIcon != null) TextView.VISIBLE else TextView.INVISIBLE
        }

        return convertView
    }

}
