/*
 * Shows a list of symptoms grouped under coloured severity headers in a RecyclerView. setSymptoms
 * turns SCESymptom objects into CCRowData rows, inserts a header string row whenever the scary
 * level changes, and hands the list to the base adapter. onBindViewHolder then checks each row's
 * bound object. Symptom rows get a check icon and a severity colour strip. Header strings get a
 * bold, centred banner whose colour comes from matching their text against the header string
 * resources. Clicks come from the view holder as a position, which the adapter maps back to the
 * row shown there.
 */
package com.velvetro.ccframework.adapter.sc

import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom

private const val TAG = "CCSymptomAdapter"

/**
 * host supplies the colours, strings, typefaces and icons used when binding. onItemClicked is a
 * var, and the holder lambda reads the property on each click, so holders created earlier also
 * call a replacement callback.
 */
class CCSymptomAdapter(inflater: LayoutInflater, val host: ACHostActivity, var onItemClicked: (CCRowData) -> Unit) :
    CCRowDataBaseAdapter(inflater) {

    companion object {
        const val TAG = "CCSymptomAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.ac_row_symptom, parent, false)
        // The position is looked up in rows when the click happens, not when the holder is made,
        // so a recycled holder reports the row it currently shows.
        val func : ((Int) -> Unit) = { position -> onItemClicked(rows[position])
        }
        return CCSymptomViewHolder(view, func)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        viewHolder as CCSymptomViewHolder
        val item = rows[position]

        val boundObj = item.getObject()
        when (boundObj) {
            is SCESymptom -> {
                // Holders are reused between symptom rows and header rows, so each branch rewrites
                // background, text style and icon visibility. This line also clears a red row
                // background left by a get-help-now header.
                viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(host, R.color.contentBackground))

                // Symptom text is parsed as HTML, so markup in it renders as styling rather than
                // as literal tags.
                viewHolder.cmdTxt.text = HtmlCompat.fromHtml(boundObj.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
                viewHolder.cmdTxt.setTextColor(ContextCompat.getColor(host, R.color.contentText))
                viewHolder.cmdTxt.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                viewHolder.cmdTxt.setTypeface(null, Typeface.NORMAL)
                viewHolder.cmdTxt.setBackgroundColor(ContextCompat.getColor(host, R.color.contentBackground))

                viewHolder.icon.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                viewHolder.icon.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-check-circle-o")
                // Restores the icon that header rows hide with GONE.
                viewHolder.icon.visibility = View.VISIBLE

                // Any level other than get help soon or care at home is shown as get help now
                when (boundObj.scaryLevel) {
                    SCESymptom.SCARY_GET_HELP_SOON -> viewHolder.colorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.warning))
                    SCESymptom.SCARY_CARE_AT_HOME -> viewHolder.colorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.success))
                    else -> viewHolder.colorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.danger))
                }
            }

            is String -> {
                // Header text is drawn in the content background colour on top of the coloured
                // fill set below, which gives inverted banner text.
                viewHolder.cmdTxt.text = boundObj
                viewHolder.cmdTxt.setTextColor(ContextCompat.getColor(host, R.color.contentBackground))
                viewHolder.cmdTxt.textAlignment = View.TEXT_ALIGNMENT_CENTER
                viewHolder.cmdTxt.setTypeface(null, Typeface.BOLD)
                viewHolder.icon.visibility = View.GONE

                // The header's level is recovered by comparing its text with the same string
                // resources setSymptoms used to build it. The get-help-now header and any other
                // string fall to the red branch.
                when (boundObj) {
                    host.getString(R.string.header_get_help_soon_if) -> {
                        viewHolder.cmdTxt.setBackgroundColor(ContextCompat.getColor(host, R.color.warning))
                        viewHolder.colorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.warning))
                    }

                    host.getString(R.string.header_care_at_home_if) -> {
                        viewHolder.cmdTxt.setBackgroundColor(ContextCompat.getColor(host, R.color.success))
                        viewHolder.colorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.success))
                    }

                    else -> {
                        Log.e(TAG, "SETTING RED")
                        viewHolder.cmdTxt.setBackgroundColor(ContextCompat.getColor(host, R.color.danger))
                        viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(host, R.color.danger))
                        viewHolder.colorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.danger))
                        Log.e(TAG, "RED SET")
                    }
                }
            }
        }
    }

    fun setSymptoms(symptoms: List<SCESymptom>, showHeaders: Boolean) {
        val values = mutableListOf<CCRowData>()
        val symptomList = symptoms.toMutableList()

        // Starting at -1 gives the first symptom a header, as long as its scary level is not -1.
        var lastScaryValue = -1

        symptomList.forEach {
            // A header is added on every change of level, not once per level. Levels soon, soon,
            // home, soon give header, row, row, header, row, header, row, so the soon header
            // appears twice unless symptoms arrive sorted by level.
            if (showHeaders && it.scaryLevel != lastScaryValue) {
                lastScaryValue = it.scaryLevel
                val txt = when (it.scaryLevel) {
                    SCESymptom.SCARY_GET_HELP_SOON -> host.getString(R.string.header_get_help_soon_if)
                    SCESymptom.SCARY_CARE_AT_HOME -> host.getString(R.string.header_care_at_home_if)
                    else -> host.getString(R.string.header_get_help_now_if)
                }
                // A header row's id is the hash of its text, and true is passed where symptom rows
                // leave that argument out.
                val data = CCRowData(txt, txt.hashCode(), true)
                data.setObject(txt)

                values += data
            }

            // Every symptom with a null id gets id 0, so such rows share one id.
            val rowData = CCRowData(it.text, it.id?.hashCode() ?: 0)
            rowData.setObject(it)
            values += rowData
        }
        setRowValues(values)
    }

    class CCSymptomViewHolder(itemView: View, onItemClicked: (Int) -> Unit)
        : RecyclerView.ViewHolder(itemView) {

        /**
         * A click that arrives after the row was removed, or before layout has placed it, gives
         * NO_POSITION and is ignored.
         */
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }

        val cmdTxt: TextView = itemView.findViewById(R.id.text)
        val icon: TextView = itemView.findViewById(R.id.icon)
        val colorIndicator: View = itemView.findViewById(R.id.color_indicator)
    }
}
