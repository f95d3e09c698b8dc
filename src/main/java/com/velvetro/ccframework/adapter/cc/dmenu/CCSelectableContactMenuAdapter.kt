/*
 * Shows menu rows the way CCListMenuAdapter does and adds one extra step for favourites. Element
 * rows whose action opens the "CCSelectableContact" view get a favourite icon. The icon is filled
 * or empty depending on whether the prefs helper records that action's resource and template pair
 * as a selected contact.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.util.SelectedContact

class CCSelectableContactMenuAdapter(menu: CCAPIMenu, ccHost: CCHostActivity, override val onItemClicked: (item: DynamicMenuRow) -> Unit)
    : CCListMenuAdapter(menu, ccHost, onItemClicked) {

    private val prefsHelper = ccHost.ccPrefsHelper

    override fun getItemPosition(item: DynamicMenuRow): Int {
        // Lookup uses equals on the rows and returns -1 when the row is not in the list.
        return objects.indexOf(item)
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Rows are bound as in the list menu; element rows whose action shows the
        // "CCSelectableContact" view also get the favourite icon.
        super.onBindViewHolder(holder, position)
        when (val item = getItem(position)) {
            is CCAPIElement -> {
                // This cast throws ClassCastException if an element row was given a holder of
                // another type.
                val elementHolder = holder as ElementViewHolder
                // The action is rebuilt from the element on every bind.
                val action = item.makeCCAction(ccHost).subclassAction
                when (action) {
                    is ACShowViewAction -> {
                        if ("CCSelectableContact" == action.view) {
                            val resource = action.resource
                            val template = action.template
                            // If prefsHelper is null, the comparison with true is false, so the
                            // unselected icon is shown.
                            val selectedString = if (prefsHelper?.isSelectedContact(SelectedContact(resource, template, null)) == true) {
                                ccHost.getString(R.string.icon_favorite_selected)
                            } else {
                                ccHost.getString(R.string.icon_favorite_unselected)
                            }
                            elementHolder.iconView.text = ccHost.getIcon(ACHostActivity.ICONSET_IONICONS, selectedString)
                            elementHolder.iconView.typeface = ccHost.typefaceManager?.getTypefaceSafe("ionicons")

                            elementHolder.iconView.setTextColor(ContextCompat.getColor(
                                    ccHost, R.color.primary))

                            // The icon is forced visible so the favourite glyph shows whatever
                            // visibility the earlier bind left on it.
                            elementHolder.iconView.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }
}
