package com.velvetro.ccframework.symptomchecker.data.dataimport

/**
 * A row of the old database's medication table. perId is the id of the person it belongs to.
 */
class SCIMed {
    var id: Long = 0
    var perId: Long = 0
    var name: String? = null
    var dosage: String? = null
    var strength: String? = null
    var frequency: String? = null
    var rxNumber: String? = null
    var pharmcyPh: String? = null
    var notes: String? = null
}
