package com.velvetro.cfframework.model

/**
 * A city to search in. The empty city means no city filter and shows as blank.
 */
class CFCity(var name: String = "") {

    override fun toString(): String = name
}
