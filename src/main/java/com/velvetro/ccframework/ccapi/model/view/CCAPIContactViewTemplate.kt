package com.velvetro.ccframework.ccapi.model.view

/**
 * How a contact is shown, read with Gson from cc/<lang>/contactView/<id>.json. Each text may be a
 * whole-string "$field" placeholder that CCAPIContactViewModel fills from the contact.
 */
class CCAPIContactViewTemplate {
    var iid: String? = null
    var name: String? = null
    var title: String? = null
    var subtitle: String? = null
    var description: String? = null
    var message: String? = null
    var buttons: List<CCAPIElement>? = null
    var fields: List<CCAPIElement>? = null
}
