/*
 * Holds one medication's text fields, can fill itself from an imported SCIMed, and can compare
 * itself to another medication. Lists in the health profile find and replace entries by its id.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIMed
import com.velvetro.ccframework.util.CCNumberUtil
import org.json.JSONObject

/**
 * Represents a medication at the time of an encounter.
 */
class SCEMedication : JsonableBase {

	//////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////

	var id: String? = null
	var name: String? = null
	var dosage: String? = null
	var strength: String? = null
	var frequency: String? = null
	var rx_number: String? = null
	var notes: String? = null

	//////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////

	constructor()

	constructor(jso: JSONObject) {
		fromJSON(jso)
	}

	//////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////

	fun fillFromImport(med: SCIMed) {
		// The id comes from CCNumberUtil.generateId rather than from med, so each import gets a
		// new id.
		this.id = CCNumberUtil.generateId()
		this.name = med.name
		this.dosage = med.dosage
		this.strength = med.strength
		this.frequency = med.frequency
		this.rx_number = med.rxNumber
		this.notes = med.notes
	}

	fun isExactMatch(m: SCEMedication): Boolean {
		var returnValue = true

		val id = m.id
		val name = m.name
		val dosage = m.dosage
		val strength = m.strength
		val frequency = m.frequency
		val rx = m.rx_number

		// Compares id, name, dosage, strength, frequency and rx_number ignoring case; notes are
		// not compared. A null field on m makes the result false even when the matching field here
		// is also null.
		if (id?.equals(this.id, ignoreCase = true) != true) {
			returnValue = false
		} else if (name?.equals(this.name, ignoreCase = true) != true) {
			returnValue = false
		} else if (dosage?.equals(this.dosage, ignoreCase = true) != true) {
			returnValue = false
		} else if (strength?.equals(this.strength, ignoreCase = true) != true) {
			returnValue = false
		} else if (frequency?.equals(this.frequency, ignoreCase = true) != true) {
			returnValue = false
		} else if (rx?.equals(this.rx_number, ignoreCase = true) != true) {
			returnValue = false
		}

		return returnValue
	}

	companion object {

		const val TAG = "SCEMedication"
	}
}
