/*
 * Turns an onboarding JSON object into an ordered list of CCModularOnboardingPage objects, passing
 * the same host activity into each page so every page can resolve its tile. The constructor stores
 * the host before parsing, because fromJSON reads ccHost for each page it builds. size is simply
 * the current page count.
 */
package com.velvetro.ccframework.ccapi.model.view

import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.CCHostActivity
import org.json.JSONObject

class CCModularOnboarding : JsonableBase {
    var pages:List<CCModularOnboardingPage>

    val size:Int
        get() = pages.size

    protected var ccHost:CCHostActivity

    companion object {
        private const val TAG = "CCModularOnboarding"

        const val PROP_PAGES = "pages"
    }

    /**
     * A null jso skips parsing, so pages stays an empty list and size is 0.
     */
    constructor(jso:JSONObject?, ccHost:CCHostActivity) {
        this.ccHost = ccHost
        this.pages = ArrayList<CCModularOnboardingPage>()

        if (jso != null) {
            this.fromJSON(jso)
        }
    }

    override fun fromJSON(jso:JSONObject) {
        try {
            this.fromJSONShallow(jso)

            if (jso.has(PROP_PAGES)) {
                val ja = jso.getJSONArray(PROP_PAGES)
                // Any earlier pages are discarded, and the new list is pre-sized to the array
                // length, for example 3 for a three-entry array.
                this.pages = ArrayList<CCModularOnboardingPage>(ja.length())
                // The cast on the add below works because pages was just assigned an ArrayList.
                for (i in 0..ja.length() - 1) {
                    val pageJSO = ja.getJSONObject(i)
                    val page = CCModularOnboardingPage(pageJSO, this.ccHost)
                    (this.pages as MutableList<CCModularOnboardingPage>).add(page)
                }
            }
        } catch (e:Exception) {
            // Any failure, such as an array entry that is not an object, is only printed, so pages
            // keeps the entries added before the failure.
            e.printStackTrace()
        }
    }
}
