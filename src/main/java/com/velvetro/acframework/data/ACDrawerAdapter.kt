/*
 * Fills list rows for a navigation drawer from action elements. It reuses or inflates the
 * ac_row_drawer layout, sets the title, and colors it by selection. When the element has an icon,
 * it gets the glyph text from the host activity and applies the icon's typeface and color.
 */
package com.velvetro.acframework.data

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

public class ACDrawerAdapter(inflater: LayoutInflater) : ACActionElementAdapter(inflater) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView: View? = convertView
        var layout: ACActionLayoutIcon? = null

        if (convertView == null)
            // No parent is passed, so the row layout's own layout parameters from the parent are
            // not applied.
            convertView = inflater.inflate(R.layout.ac_row_drawer, null)

        // When no element exists for the position, the view comes back unchanged, even if it is a
        // recycled row.
        val ae = getACActionElement(position) ?: return convertView!!

        val title = convertView!!.findViewById<TextView>(R.id.title)
        title.setText(ae.layout?.title)
        if (ae.isSelected)
            title.setTextColor(ContextCompat.getColor( inflater.getContext(), R.color.accent))
        else
            title.setTextColor(ContextCompat.getColor( inflater.getContext(), R.color.drawer_text))

        layout = ae.layout?.icon

        if (layout != null && layout.hasIcon()) {
            val icon = convertView.findViewById<TextView>(R.id.icon)
            // The inflater's context must be an ACHostActivity, or this cast throws
            // ClassCastException.
            val resolvedIcon = (inflater.getContext() as ACHostActivity).getIcon(layout.iconset!!, layout.name ?: "")
            icon.setText( (resolvedIcon))
            icon.typeface = layout.getTypeface( inflater.getContext())
            icon.setVisibility(View.VISIBLE)
            // A custom icon color wins over the selection color, so a selected row with a custom
            // color does not use accent. parseColor throws IllegalArgumentException on text it
            // cannot parse.
            if (layout!!.hasCustomColor())
                icon.setTextColor(Color.parseColor(layout!!.HTMLColor))
            else if (ae.isSelected)
                icon.setTextColor(ContextCompat.getColor( inflater.getContext(), R.color.accent))
            else
                icon.setTextColor(ContextCompat.getColor( inflater.getContext(), R.color.drawer_text))
        }

        return convertView
    }


}
