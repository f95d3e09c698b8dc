package com.velvetro.ccframework.ccapi.model.view

/**
 * A dynamic menu, read with Gson from cc/<lang>/menu/<id>.json. Its sections are shown in order,
 * and view_def names the adapter that draws it.
 */
class CCAPIMenu {
    var iid: Int = 0
    var title: String? = null
    var view_def: ViewDef? = null
    var sections: List<CCAPISection>? = null

    /**
     * How the menu is drawn, for example "CCImageButtonMenu".
     */
    class ViewDef {
        var name: String? = null
    }
}
