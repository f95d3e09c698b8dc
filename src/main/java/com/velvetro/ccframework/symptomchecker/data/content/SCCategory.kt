package com.velvetro.ccframework.symptomchecker.data.content

/**
 * One entry of an SCCategoryIndex: a parent-advice category (from category1.json) or a body area
 * (from bodyarea1.json). imageName is "" when the entry has no image, and the adapters then show a
 * plain text row.
 */
class SCCategory(val title: String, val id: String, val imageName: String) {

    /**
     * Position of the entry in its source list, as text ("0", "1", ...); "" for body areas.
     */
    var order: String = ""

    constructor(title: String, order: String, imageName: String, id: String) : this(title, id, imageName) {
        this.order = order
    }
}
