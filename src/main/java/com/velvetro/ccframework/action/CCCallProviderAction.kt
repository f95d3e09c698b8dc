package com.velvetro.ccframework.action

import android.widget.Toast

import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider

/**
 * Dials the provider of one type stored in the health profile of the current symptom check.
 * Without a chosen profile, or when that profile has no such provider, the user is told so in a
 * toast instead.
 */
public open class CCCallProviderAction(
    private val ccHost: CCHostActivity,
    type: String,
    private val providerType: SCEProvider.ProviderType,
    private val selectProfileMessage: Int,
    private val noProviderMessages: Int
) : CCAction(ccHost, type) {

    /**
     * Returns true only when the dialer was opened.
     */
    override fun execute(): Boolean {
        val profileId = ccHost.encounter.healthProfileId
        if (profileId == null) {
            Toast.makeText(ccHost, ccHost.getString(selectProfileMessage), Toast.LENGTH_LONG).show()
            return false
        }
        // The profile list is reloaded from storage, so later edits to the profile are seen.
        val list = SCEHealthProfileList()
        list.load(ccHost)
        val profile = list.getHealthProfile(profileId) ?: return false
        val provider = profile.getProvider(providerType)
        if (provider == null) {
            Toast.makeText(ccHost, ccHost.getFlexibleString(noProviderMessages, profile), Toast.LENGTH_LONG).show()
            return false
        }
        val dialAction = ACDialAction(ccHost)
        dialAction.phone = provider.phone
        return dialAction.execute()
    }
}
