package com.velvetro.ccframework.ccapi.model.view

/**
 * One section of a dynamic menu: an optional header (title, alignment "left" or centered, image
 * id), its elements, and an optional footer.
 */
class CCAPISection {
    var hdr_title: String? = null
    var hdr_align: String? = null
    var hdr_img: Int? = null
    var ftr_title: String? = null
    var elements: List<CCAPIElement>? = null
}
