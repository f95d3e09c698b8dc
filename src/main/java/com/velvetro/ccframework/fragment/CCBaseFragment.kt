/*
 * Base fragment that links to the host as a CCHostActivity and gives subclasses helpers that go
 * through it. Both onAttach overloads run the same steps: cast the host, then fill a blank title
 * from showViewAction. The analytics helpers and applyIcon act only through ccHost, so under any
 * other host activity they do nothing.
 */
package com.velvetro.ccframework.fragment

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.ccframework.CCHostActivity

open class CCBaseFragment : ACBaseFragment() {

    companion object {
        private const val TAG = "CCBaseFragment"
    }

    protected var ccHost:CCHostActivity? = null

    override fun onAttach(context:Activity) {
        super.onAttach(context)
        // The safe cast gives null when the host is not a CCHostActivity, instead of throwing.
        this.ccHost = this.acHost as? CCHostActivity

        //set the title of this fragment
        if (this.title.isBlank()) {
            // Only a blank title is replaced. Without a showViewAction or its title, the title
            // becomes the empty string.
            this.title = this.showViewAction?.title ?: ""
        }
    }

    /**
     * This overload repeats the Activity overload's steps, so the same setup happens whichever
     * overload is called.
     */
    override fun onAttach(context:Context) {
        super.onAttach(context)
        this.ccHost = this.acHost as? CCHostActivity

        //set the title of this fragment
        if (this.title.isBlank()) {
            this.title = this.showViewAction?.title ?: ""
        }
    }

    /**
     * A null name is logged and not sent. The key/value pairs are spread into the host call
     * unchanged.
     */
    fun firebaseEvent(name:String?, vararg values:Pair<String, String?>) {
        if (name != null) {
            this.ccHost?.firebaseEvent(name, *values)
        } else {
            Log.e(TAG, "NAME WAS NULL for firebaseEvent!")
        }
    }

    protected fun firebaseScreenView(title:String?) {
        // A null title is reported as an empty screen name.
        this.ccHost?.firebaseScreen(title ?: "")
    }

    /**
     * The prefix selects the icon set: "fa-home" uses fontawesome, "ion-…" uses ionicons and
     * "ac-…" uses ac-medical-font. A null view or an unknown prefix leaves the view untouched.
     */
    fun applyIcon(view:TextView?, characterName:String) {
        if (view != null) {
            if(characterName.startsWith("fa-")) {
                applyIcon(view, "fontawesome", characterName)
            } else if (characterName.startsWith("ion-")) {
                applyIcon(view, "ionicons", characterName)
            } else if (characterName.startsWith("ac-")) {
                applyIcon(view, "ac-medical-font", characterName)
            } else {
                Log.e("ACBAseFragment", "invalid characterName: $characterName")
            }
        }
    }

    /**
     * Sets both the typeface and the glyph text for the chosen set. A null typefaceManager assigns
     * a null typeface but still sets the text.
     */
    private fun applyIcon(view:TextView, fontName:String, characterName:String) {
        this.ccHost?.let {
            when (fontName) {
                "fontawesome" -> {
                    view.typeface = it.typefaceManager?.getTypefaceSafe("fontawesome")
                    view.text = it.getIcon(ACHostActivity.ICONSET_FONTAWESOME, characterName)
                }
                "ionicons" -> {
                    view.typeface = it.typefaceManager?.getTypefaceSafe("ionicons")
                    view.text = it.getIcon(ACHostActivity.ICONSET_IONICONS, characterName)
                }
                "ac-medical-font" -> {
                    view.typeface = it.typefaceManager?.getTypefaceSafe("ac-medical-font")
                    view.text = it.getIcon(ACHostActivity.ICONSET_ACMEDICALFONT, characterName)
                }

                else -> Log.e("ACBAseFragment", "invalid fontName $fontName")
            }
        }
    }


}
