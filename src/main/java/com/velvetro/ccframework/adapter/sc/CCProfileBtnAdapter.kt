/*
 * Supplies health profiles to an AdapterView, drawing each one as a button row. The label is a
 * formatted "check symptoms" string that includes the profile's name, and the icon is a
 * FontAwesome chevron. Assigning list replaces the data and notifies observers immediately. The
 * inflater's context must be both a CCHostActivity and an ACHostActivity, because init and getView
 * cast it to each.
 */
package com.velvetro.ccframework.adapter.sc

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile

class CCProfileBtnAdapter(val inflater: LayoutInflater) : BaseAdapter() {
    var list: List<SCEHealthProfile> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var selected: Int = -1

    fun getProfile(position: Int) = list[position]

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids come from the name's hashCode, so profiles with the same name get the same id, and
        // every unnamed profile gets 0.
        if (null != list[position].name) {
            return list[position].name!!.hashCode().toLong()
        } else return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layout: View
        val view: TextView?

        if (convertView == null) {
            // Inflates a layout only when the AdapterView does not offer a recycled convertView.
            layout = inflater.inflate(R.layout.ac_row_button_profile, null)
        } else {
            layout = convertView
        }

        view = layout.findViewById<TextView>(R.id.row_btn_text)

        val profile = getProfile(position)
        if (null != profile && view != null) {
            // A null name is passed as "". If host is null, the label keeps whatever text it
            // already had.
            view.text = host?.getFlexibleString(R.string.with_context_check_symptoms,
                    profile.name ?: "")
        }

        val icon = layout.findViewById<TextView>(R.id.row_btn_icon)
        // Loads the font from assets again on every getView call.
        val tf = Typeface.createFromAsset(inflater.context.assets,
                "config/font/FontAwesome.otf")
        icon.typeface = tf
        icon.text = (inflater.context as ACHostActivity).getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-chevron-circle-right")

        return layout
    }

    protected var host: CCHostActivity? = null

    init {
        // Throws ClassCastException at construction if the inflater's context is not a
        // CCHostActivity.
        this.host = inflater.context as CCHostActivity
    }
}
