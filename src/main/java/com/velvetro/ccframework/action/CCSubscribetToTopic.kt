package com.velvetro.ccframework.action

import android.util.Log

import com.velvetro.ccframework.CCHostActivity

/**
 * Subscribes the device to the Firebase messaging topic given in the element's "topic" value.
 */
public class CCSubscribetToTopic(private val ccHost: CCHostActivity) : CCAction(ccHost, ACTION_TYPE_SUBSCRIBE_TO_TOPIC) {
    companion object {
        const val ACTION_TYPE_SUBSCRIBE_TO_TOPIC = "ccSubscribeToTopic"
        private const val TAG = "CCSubscribetToTopic"
    }

    var topic: String? = null

    /**
     * Returns false without a topic. The subscription itself completes in the background.
     */
    override fun execute(): Boolean {
        val topic = topic
        if (topic.isNullOrBlank()) {
            Log.e(TAG, "missing topic")
            return false
        }
        ccHost.subscribeToTopic(topic)
        return true
    }
}
