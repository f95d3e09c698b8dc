package com.velvetro.ccframework.symptomchecker.data.dataimport

/**
 * A row of the old database's person table, read once to import people into health profiles.
 */
class SCIPerson {
    var id: Long = 0
    var name: String? = null
    var allergy: String? = null
    var notes: String? = null
}
