package com.velvetro.acframework.nav

/** What a nav bar button does when it is tapped. */
interface ACNavBarAction {
    fun onAction()
}
