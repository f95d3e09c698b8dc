package com.velvetro.acframework.data

import com.velvetro.acframework.json.JsonableBase

/**
 * One push message as the notification list keeps it. Two notifications with the same content are
 * equal whatever their date or viewed state, so a message delivered again is not stored twice.
 */
class ACNotification : JsonableBase() {
    var title: String = ""
    var message: String = ""
    var icon: String? = null
    var data_icon: String? = null
    var action: String? = null
    var url: String? = null
    /** When the message arrived, epoch ms. */
    var date: Long = System.currentTimeMillis()
    var viewed: Boolean = false

    fun isEmpty(): Boolean = title.isEmpty() && message.isEmpty()

    private fun content() = listOf(title, message, icon, data_icon, action, url)

    override fun equals(other: Any?): Boolean = other is ACNotification && content() == other.content()

    override fun hashCode(): Int = content().hashCode()

    override fun toString(): String = "ACNotification(title=$title, message=$message, date=$date, viewed=$viewed)"
}
