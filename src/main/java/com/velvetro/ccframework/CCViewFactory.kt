/*
 * Maps a view name to a fragment to show, and logs analytics on entry to some views. Both getView
 * overloads end in the action-based one: a bare name is wrapped in a new ACShowViewAction first.
 * Most branches build a new fragment and fill it from action.resource or action.template through
 * ccHost.apiContentProvider. CCWebview fragments are instead kept in mustacheFragments and reused
 * by template name. Every fragment returned has the action that produced it attached as its
 * showViewAction, and names not listed here are passed to ACViewFactory.
 */
package com.velvetro.ccframework

import android.util.Log

import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.fragment.ACViewFactory
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataApp
import com.velvetro.ccframework.ccapi.model.view.CCAPISelectableContactViewModel
import com.velvetro.ccframework.fragment.CCFragContact
import com.velvetro.ccframework.fragment.CCFragFeedback
import com.velvetro.ccframework.fragment.CCFragMedsRoot
import com.velvetro.ccframework.fragment.CCFragProfileList
import com.velvetro.ccframework.fragment.CCFragSettings
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragButtonMenu
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragListMenu
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.fragment.mustache.CCMustacheFragment
import com.velvetro.ccframework.fragment.symptomchecker.CCFragFirstAid
import com.velvetro.ccframework.fragment.symptomchecker.CCFragPAM
import com.velvetro.ccframework.fragment.symptomchecker.CCFragProfileSelect
import com.velvetro.ccframework.mustache.CCMustacheObj
import com.velvetro.cfframework.view.CFContactFragment
import com.velvetro.cfframework.view.CFContactResultsFragment
import com.velvetro.cfframework.view.CFContactSearchFragment
import com.velvetro.cfframework.view.CFFacilityFragment
import com.velvetro.cfframework.view.CFFacilityResultsFragment
import com.velvetro.cfframework.view.CFFacilitySearchFragment
import com.velvetro.cfframework.view.CFFavoritesFragment
import com.velvetro.cfframework.view.CFMustacheFragment

public open class CCViewFactory(val ccHost: CCHostActivity):
    ACViewFactory(ccHost) {
    companion object {
        private val TAG = "CCViewFactory"
    }
    /**
     * Cache of mustache fragments keyed by template name; entries are only added here, so one
     * factory hands out one fragment per template for its lifetime.
     */
    private val mustacheFragments: MutableMap<String,CCMustacheFragment> = mutableMapOf()
    override fun getView(viewName: String): ACBaseFragment? {
        var showViewAction = ACShowViewAction(ccHost)
        showViewAction.view = viewName
        return getView(showViewAction)
    }

    override fun getView(action: ACShowViewAction): ACBaseFragment? {
        // A null view name is logged and replaced by "", which no branch below matches, so it
        // falls through to super.getView.
        val viewName = action.view ?: run {
            Log.e(TAG,"getView(): viewName was null!")
            ""
        }
        var v: ACBaseFragment? = null
        when (viewName) {
            "CCSymptoms" -> {
                v = CCFragProfileSelect()
                ccHost.firebaseEvent("enter_symptoms")
            }
            "CCParentAdvice" -> {
                v = CCFragPAM()
                ccHost.firebaseEvent("enter_parent_advice")
            }
            "CCListMenu","CCSelectableContactMenu" -> {
                // The resource names the menu; if apiContentProvider is null, or nothing is found,
                // the fragment gets a null menu.
                var menuName = action.resource
                var menu = ccHost.apiContentProvider?.getApiMenu(menuName)
                v = CCFragListMenu()
                v.menu = menu
                v.showViewAction = action
            }
            "CCButtonMenu" -> {
                var menuName = action.resource ?: ""
                var menu = ccHost.apiContentProvider?.getApiMenu(menuName)
                v = CCFragButtonMenu()
                v.menu = menu
            }
            "CCImageButtonMenu" -> {
                var menuName = action.resource ?: ""
                var menu = ccHost.apiContentProvider?.getApiMenu(menuName)
                v = CCFragButtonMenu()
                v.menu = menu
            }
            "CCMedications" -> {
                v = CCFragMedsRoot()
                ccHost.firebaseEvent("enter_meds")
            }
            "CCSettings" -> v = CCFragSettings()
            "CCFirstAid" -> v = CCFragFirstAid()
            "CCHealthProfiles" -> v = CCFragProfileList()
            "CCSelectableContact", "CCContact" -> {
                v = CCFragContact()
                var resource = action.resource
                var template = action.template
                // The model is set only when resource and template are both present and the lookup
                // returns a contact; otherwise the fragment is returned without one.
                if (resource != null && template != null) {
                    var contact = ccHost.apiContentProvider?.getApiContactViewModel(resource,template)
                    if (contact != null) {
                        if (viewName == "CCSelectableContact") {
                            // The selectable variant wraps the contact together with the action's
                            // title, using "" when there is none.
                            v.model = CCAPISelectableContactViewModel(contact,action.title ?: "")
                        }
                        else if (viewName == "CCContact") {
                            v.model = contact
                        }
                    }
                }
            }
            "CCFeedback" -> {
                v = CCFragFeedback()
                try {
                    // Reads the support address from cc/app.json; if reading or parsing throws,
                    // the trace is printed and the fragment is still returned without an extra
                    // recipient.
                    var json = getFileJSON(ccHost,"cc","app.json")
                    if (json != null) {
                        var app = CCAPIDataApp(json)
                        v.extraRecipient = app.support_email
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            "CFContactSearch" -> v = CFContactSearchFragment()
            "CFContactResults" -> v = CFContactResultsFragment()
            "CFContact" -> v = CFContactFragment()
            "CFFacility" -> v = CFFacilityFragment()
            "CFMustache" -> v = CFMustacheFragment()
            "CCFragSpecialTopic" -> {
                var stFrag = CCFragSpecialTopic()
                // The incoming template is kept as the fragment's type before the action's
                // template is overwritten. For example, template "allergy" gives stFrag.type
                // "allergy", and the attached action then carries template "specialtopic".
                stFrag.resource = action.resource
                stFrag.type = action.template
                action.template = "specialtopic"
                v = stFrag
            }
            "CFFacilityResults" -> v = CFFacilityResultsFragment()
            "CFFacilitySearch" -> v = CFFacilitySearchFragment()
            "CFFavorites" -> v = CFFavoritesFragment()
            "CCWebview" -> {
                var templateName = action.template
                // Without a template name there is nothing to render or cache, so no fragment is
                // returned.
                if (templateName == null) v = null
                else {
                    // Looked up on every call, but only used when the fragment is first created;
                    // later calls reuse the cached fragment and its first template.
                    var template = ccHost.apiContentProvider?.getApiMustacheTemplate(templateName)
                    // Mustache fragments are reused per template name
                    if (!(mustacheFragments.containsKey(templateName))) {
                        v = CCMustacheFragment()
                        if (template != null) {
                            v.setCcapiMustacheTemplate(template)
                        }
                        else Log.e(TAG,"Template for ${templateName} not found in content!")
                        // Cached even when the template was missing, so later requests for this
                        // name return the same empty fragment.
                        mustacheFragments.set(templateName,v)
                    }
                    else v = mustacheFragments.get(templateName)
                }
            }
            else -> v = super.getView(action)
        }
        // Reused mustache fragments get the newest action here, replacing the one from their
        // earlier use.
        if (v != null) v.showViewAction = action
        return v
    }
    /**
     * Ignores templateName and returns a new CCMustacheObj bound to the host on each call.
     */
    override fun getACMustacheObject(templateName: String): Any {
        return CCMustacheObj(ccHost)
    }

}
