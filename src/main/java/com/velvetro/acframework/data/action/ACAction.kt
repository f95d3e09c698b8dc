package com.velvetro.acframework.data.action

import android.util.Log
import android.widget.Toast
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.analytics.ACFirebaseEvent
import com.velvetro.acframework.json.JsonableBase
import java.net.URI
import org.json.JSONObject

/**
 * An `Action` encapsulates a common interaction pattern in the application, such as showing a view,
 * sending an email or opening a url.
 * A generic action can be turned into its specialized subclass with [getSubclassAction].
 */
open class ACAction constructor(val host: ACHostActivity): JsonableBase() {
    /** The action type, used to pick the specialized subclass. */
    var type: String?   = null
    /** holds the raw jso that described the action. */
    var jso: JSONObject? = null
        /**
         * Set only by fromJSON or fromURLString; getSubclassAction replays this object into the
         * specialized action.
         */
        protected set

    /** Convenience property for firebase custom events. Once the action is activated, this event will fire. */
    var firebaseEvent: ACFirebaseEvent? = null

    /** Convenience property for firebase screen trigger events. Once the action is activated, this screen will fire. */
    var firebaseScreen: String? = null

    /**
     * A common constructor with a type specified.
     * @param   host    Reference to the AC HostActivity/stage. Gonna need this.
     * @param   type    The specialized type of child action. This factor lets the Android classes reference the appropriate
     * action based upon the action factory switch found in [ACAction.getSubclassAction()]
     */
    constructor(host: ACHostActivity, type: String) : this(host) {
        this.type = type
    }

    /**
     * Builds the action from a uri string rather than a json object.
     * Only strings with the `acaction` scheme are handled; the authority becomes the action type
     * and each query pair becomes a property of the synthesized json.
     *
     * @param urlString string of the form:   acaction://TYPE?name=value&name=value
     */
    fun fromURLString(urlString: String?) {
        if (urlString != null) {
            // A malformed string makes the URI constructor throw URISyntaxException, which is not
            // caught here and reaches the caller.
            val uri = URI(urlString)

            // flag this as a potential action action
            if (uri.scheme == "acaction") {
                // the hostname (the thing right after the :// in the url is the action )
                this.type = uri.authority
                // synth the parms
                val obj = JSONObject()
                // The type goes into the synthesized json too, so it looks like a json-defined
                // action.
                obj.put("type", uri.authority)

                //  this is just cheapo, but basically, we separate each element in the query by the '&', then
                // we split it up into name value pairs. There are no semantics one what is actually done with them here.
                // that will happen later on down the road.
                val parms: String = uri.query ?: ""
                // The query is already percent-decoded, so an encoded '&' or '=' inside a value
                // also splits here.
                val params = parms.split("&")
                for (setting in params) {
                    Log.d(TAG, "Query Split $setting")
                    // Only the first two pieces are used: "a=b=c" stores a as "b". A setting with
                    // no '=' fails at keyval[1] and is skipped below.
                    val keyval = setting.split("=")
                    try {
                        Log.d(TAG, "setting ${keyval[0]} to ${keyval[1]}")
                        // A repeated name overwrites the earlier value, and a "type" pair replaces
                        // the authority stored above.
                        obj.put(keyval[0], keyval[1])
                    } catch (ex: Exception) {
                        Log.w(TAG, "could not parse $setting as a pair")
                    }
                }
                // load it up
                this.jso = obj
            }
        }
    }

    /** See base doc for more details @param jso incoming json object  */
    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)
        try {
            this.jso = jso

            // When the key is absent, any earlier firebaseEvent is kept.
            if (jso.has(PROP_FIREBASE_EVENT)) {
                val fbe : JSONObject = jso.getJSONObject(PROP_FIREBASE_EVENT)
                firebaseEvent = ACFirebaseEvent(fbe)
            }


        } catch (e: Exception) {
            // A parse error is only logged; fields set before it stay set.
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            return toJSONShallow()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only when the shallow export throws, so callers always get an object.
        return JSONObject()
    }


    /**
     * Executes the action in whatever way that it has been configured.
     * Pretty much, this is the place where the magic happens. Each subclass has it's own implementation.
     * @return  true if the action executed, or if it was able to be defered, false if it was not able to complete.
     */
    open fun execute(): Boolean {
        // The generic action cannot run itself; false tells the caller it did not complete.
        Log.e(TAG, "Override execute() in the action: $type")
        return false
    }

    /** The specialized action for this action's type, as [getSubclassAction] gives it. */
    val subclassAction: ACAction
        @JvmName("subclassAction") get() = getSubclassAction()

    /** Returns the appropriate instantiated action for the configured type.  */
    open fun getSubclassAction(): ACAction {
        // A null or unknown type returns this same instance, which is still repopulated and still
        // fires analytics.
        var action: ACAction = this

        when (type) {
            ACShowViewAction.ACTION_TYPE_SHOW_VIEW -> {
                action = ACShowViewAction(host)
            }

            ACSendEmailAction.ACTION_TYPE_SEND_EMAIL -> {
                action = ACSendEmailAction(host)
            }
            ACShareApplicationAction.ACTION_TYPE_SHARE_APPLICATION -> {
                action = ACShareApplicationAction(host)
            }

            ACDialAction.ACTION_TYPE_DIAL -> {
                action = ACDialAction(host)
            }

            ACShowMapAction.ACTION_TYPE_SHOW_MAP -> {
                action = ACShowMapAction(host)
            }

            ACAppLinkAction.ACTION_TYPE_APP_LINK -> {
                action = ACAppLinkAction(host)
            }

            ACOpenURLAction.ACTION_TYPE_OPEN_URL -> {
                action = ACOpenURLAction(host)
            }

            ACSendSMSAction.ACTION_TYPE_SEND_SMS -> {
                action = ACSendSMSAction(host)
            }

            ACShowAlertAction.ACTION_TYPE_SHOW_ALERT -> {
                action = ACShowAlertAction(host)
            }
        }

        // populate it from the original jso that defined this action
        if (jso != null) {
            // The subclass reads its own properties from the same jso; when action is this,
            // fromJSON simply runs again.
            action.fromJSON(jso ?: JSONObject())
        }

        // Analytics fire here from this generic action's fields when the subclass is resolved, not
        // when execute() runs.
        sendAFirebaseAnalytics()
        return action
    }

    /**
     * Convenience method for toasts. Saves some code on clutter.
     * @param   text    The text to toast out
     */
    fun toast(text: String) {
        Toast.makeText(host, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Sends the firebase analytics events and screens for this action.
     */
    protected fun sendAFirebaseAnalytics() {
        firebaseEvent?.let {
            host.customFirebaseEvent(it.name, it.bundle)
        }

        firebaseScreen?.let {
            host.firebaseScreen(it)
        }

    }

    companion object {
        private const val TAG = "ACAction"
        const val PROP_FIREBASE_EVENT = "firebaseEvent"
    }
}
