/*
 * Pairs a contact view model with a display label, falling back to DEFAULT_LABEL when the
 * no-argument constructor leaves labelValue null.
 */
package com.velvetro.ccframework.ccapi.model.view

class CCAPISelectableContactViewModel : CCAPIContactViewModel {

    companion object {
        val DEFAULT_LABEL = "Office"
    }

    private var labelValue:String? = null

    // return the label, or the default one when none was set
    fun getLabel():String {
        return labelValue ?: DEFAULT_LABEL
    }

    constructor() {
    }

    /**
     * Copies each listed property of the given model into this instance, then stores the label, so
     * getLabel returns that label and not the default.
     */
    constructor(model:CCAPIContactViewModel, label:String) {
        this.name = model.name
        this.title = model.title
        this.subtitle = model.subtitle
        this.description = model.description
        this.message = model.message
        this.filename_img_hero = model.filename_img_hero
        this.filename_img_thumbnail = model.filename_img_thumbnail
        this.buttons = model.buttons
        this.fields = model.fields
        this.contact = model.contact
        this.template = model.template
        this.labelValue = label
    }
}
