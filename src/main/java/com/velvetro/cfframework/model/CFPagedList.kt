package com.velvetro.cfframework.model

/**
 * One page of a list the server returns: the page's items, the total number of items, the page
 * number and the page size.
 */
class CFPagedList<T> {
    val list: MutableList<T> = ArrayList()
    var count: Int = 0
    var page: Int = 0
    var limit: Int = 0
}
