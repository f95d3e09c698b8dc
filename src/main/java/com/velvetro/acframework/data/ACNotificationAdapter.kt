/*
 * Backs a ListView with the host activity's notification list, one row per notification showing an
 * icon glyph, title, message and relative time. At construction it registers a listener so that
 * any add or remove invalidates the whole data set. Viewed-count changes cause no redraw.
 */
package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

class ACNotificationAdapter(val inflater: LayoutInflater, val host: ACHostActivity) : BaseAdapter() {

    val list = host.notificationList

    init {
        list.addListener(object : ACNotificaitonList.ACNotificationListener {

            override fun add(note: ACNotification) {
                notifyDataSetInvalidated()
            }

            override fun remove(note: ACNotification) {
                notifyDataSetInvalidated()
            }

            override fun viewedSizeChange() {
                // ignore
            }
        })
    }

    fun getNotificaiton(position: Int): ACNotification = list[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused as it is; a new row is inflated without a parent.
        val v = convertView ?: inflater.inflate(R.layout.ac_row_notification, null)
        val notification = getNotificaiton(position)
        v.findViewById<TextView>(R.id.icon).also {
            // data_icon is used before icon; when the chosen value is null or blank, the
            // "fa-envelope" glyph is shown.
            val icon = notification.data_icon ?: notification.icon
            if (icon.isNullOrBlank()) {
                it.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-envelope")
            } else {
                it.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, icon)
            }
            // When typefaceManager is null, the text view's typeface is set to null.
            it.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
        }
        v.findViewById<TextView>(R.id.title).also {
            it.text = notification.title
        }
        v.findViewById<TextView>(R.id.text).also {
            it.text = notification.message
        }
        v.findViewById<TextView>(R.id.time).also {
            it.text = timestampToTimeAgoGMT(notification.date)
        }
        return v
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // The id comes from the title's hash, so two notifications with the same title report the
        // same id.
        return list[position].title.hashCode().toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    companion object {
        private const val TAG = "ACNotificationAdapter"
    }
}
