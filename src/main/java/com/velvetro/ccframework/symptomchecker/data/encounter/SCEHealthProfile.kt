/*
 * Holds one person's health profile (name, birth date parts, gender, flags, medications and
 * providers) and converts it to and from JSON through JsonableBase. fromJSON first hands the
 * object to fromJSONShallow, then reads the flags, rebuilds each list only when its key is
 * present, and maps the gender label back to the enum. toJSON writes the same keys in the same
 * order. The age getters build a date from year, month and day, treating month as zero-based.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.Years
import org.json.JSONArray
import org.json.JSONObject

class SCEHealthProfile : JsonableBase {

	//////////////////////////////////////////////
	// Enums
	//////////////////////////////////////////////

	enum class GenderType constructor(private val stringValue: String, private val intValue: Int) {

		MALE("Male", 0),
		FEMALE("Female", 1),
		ANY ("Any", 2);

		/**
		 * This label is the value written under the gender key and the value fromJSON compares
		 * against, case-sensitively.
		 */
		override fun toString(): String {
			return stringValue
		}
	}

	//////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////

	var id: String? = null
	var name: String? = null
	var birthdate: String? = null
	/**
	 * The age getters add 1 to month, so they expect it zero-based. With the defaults of 0,
	 * LocalDate gets day 0 and throws.
	 */
	var year: Int = 0
	var month: Int = 0
	var day: Int = 0
	var isSelf: Boolean = false
	var isComplete: Boolean = false
	var allergies: String? = null
	var gender: GenderType? = null

	val medications: MutableList<SCEMedication> = mutableListOf()
	val providers: MutableList<SCEProvider> = mutableListOf()

	val ageInYears: Int
		get() {

			val startDate = LocalDate(year, month + 1, day); // LocalDate is immutable
			val today = LocalDate()

			// Only whole years count, so a birthday later this year is not yet included.
			val years = Years.yearsBetween(startDate, today)

			return years.years
		}

	// Rounded down to whole years, 30-day months or weeks; at least 1 day.
	val ageInDays: Int
		get() {
			val startDate = LocalDate(year, month + 1, day); // LocalDate is immutable
			val today = LocalDate()

			val days = Days.daysBetween(startDate, today)

			var numDays = days.days
			// Because the tests are strictly greater than 1, exactly 365 days falls to the 30-day
			// branch: floor(12.17) * 30 = 360. For 400 days the result is 365, for 100 days it is
			// 90, and for 10 days it is 7. A result of 0 or less, such as a future date, becomes
			// 1.
			if (numDays / 365.0 > 1.0) {
				numDays = (Math.floor(numDays / 365.0) * 365).toInt()
			} else if (numDays / 30.0 > 1.0) {
				numDays = (Math.floor(numDays / 30.0) * 30).toInt()
			} else if (numDays / 7.0 > 1.0) {
				numDays = (Math.floor(numDays / 7.0) * 7).toInt()
			} else if (numDays / 1.0 <= 0.0) {
				numDays = 1
			}

			return numDays
		}

	//////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////

	constructor() {}

	constructor(jso: JSONObject) {
		fromJSON(jso)
	}

	//////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////
	// Stores the date parts and a zero-padded birthdate string.
	fun formatAndSetBirthdate(
			year: Int,
			monthOfYear: Int,
			dayOfMonth: Int
	) {

		var dayStr: String
		var monStr: String

		monStr = Integer.toString(monthOfYear)
		monStr = if (monStr.length == 1) "0" + monStr else monStr

		dayStr = Integer.toString(dayOfMonth)
		dayStr = if (dayStr.length == 1) "0" + dayStr else dayStr

		// The values 1990, 3, 7 give "1990--03--07". Month is stored exactly as passed, with no
		// offset.
		this.birthdate = "$year--$monStr--$dayStr"
		this.year = year
		this.month = monthOfYear
		this.day = dayOfMonth
	}

	/**
	 * Replaces, in its current position, the first provider whose type matches; if none matches,
	 * appends. Through this path the list holds at most one provider per type.
	 */
	fun addProvider(provider: SCEProvider) {
		if (providers.isNotEmpty()) {
			for (i in providers.indices) {
				if (providers[i].type == provider.type) {
					providers[i] = provider

					return
				}
			}
		}

		providers.add(provider)
	}

	/**
	 * Matches on type, not on the object itself. Returning right after removeAt avoids stepping
	 * over shifted indices.
	 */
	fun removeProvider(provider: SCEProvider) {
		for (i in providers.indices) {
			if (providers[i].type == provider.type) {
				providers.removeAt(i)

				return
			}
		}
	}

	fun getProvider(providerType: SCEProvider.ProviderType): SCEProvider? {
		for (i in providers.indices) {
			if (providers[i].type == providerType) {

				return providers[i]
			}
		}

		Log.e("SCEHealthProfile", "getProvider:: returning null for providerType $providerType")

		return null
	}

	/**
	 * Appends without checking ids, so a duplicate id is possible.
	 */
	fun addMedication(m: SCEMedication) {
		medications.add(m)
	}

	fun removeMedication(m: SCEMedication) {
		for (i in medications.indices) {
			// Kotlin's String?.equals treats two null ids as equal, so a medication with a null id
			// matches the first entry with a null id.
			if (medications[i].id.equals(m.id, ignoreCase = true)) {
				medications.removeAt(i)

				return
			}
		}
	}

	/**
	 * If no id matches, nothing happens; the medication is not added.
	 */
	fun updateMedication(m: SCEMedication) {

		for (i in medications.indices) {
			if (medications[i].id.equals(m.id, ignoreCase = true)) {
				medications[i] = m

				return
			}
		}
	}

	fun getMedication(medId: String): SCEMedication? {
		for (i in medications.indices) {
			// This comparison is case-sensitive, unlike the case-insensitive match in
			// removeMedication and updateMedication.
			if (medications[i].id == medId) {

				return medications[i]
			}
		}

		Log.e("SCEHealthProfile", "getMedication:: returning null for medication $medId")

		return null
	}

	/////////////////////////////////
	// JsonableBase methods
	/////////////////////////////////

	override fun fromJSON(jso: JSONObject) {
		// One try covers every step. An exception stops parsing partway, leaving the fields set so
		// far, and is printed rather than rethrown.
		try {
			fromJSONShallow(jso)

			if (jso.has(PROP_SELF)) {
				this.isSelf = jso.getBoolean(PROP_SELF)
			}

			if (jso.has(PROP_COMPLETE)) {
				this.isComplete = jso.getBoolean(PROP_COMPLETE)
			}

			if (jso.has(PROP_MEDICATIONS) == true) {

				val arr = jso.getJSONArray(PROP_MEDICATIONS)

				// The list is cleared first so a repeat call replaces it rather than appending. If
				// the key is absent, the existing list is kept.
				this.medications.clear()

				val count = arr.length()

				if (count > 0) {

					for (i in 0 until count) {
						this.medications.add(SCEMedication(arr.getJSONObject(i)))
					}
				}
			}

			if (jso.has(PROP_PROVIDERS)) {

				val arr = jso.getJSONArray(PROP_PROVIDERS)

				this.providers.clear()

				val count = arr.length()

				if (count > 0) {

					for (i in 0 until count) {
						this.providers.add(SCEProvider(arr.getJSONObject(i)))
					}
				}
			}

			if (jso.has(PROP_GENDER) == true) {
				val genderStr = jso.getString(PROP_GENDER)

				if (genderStr == GenderType.MALE.toString()) {
					this.gender = GenderType.MALE
				} else if (genderStr == GenderType.FEMALE.toString()) {
					this.gender = GenderType.FEMALE
				} else if (genderStr == GenderType.ANY.toString()) {
					this.gender = GenderType.ANY
				} else {
					Log.e("SCEHealthProfile", "Error setting gender fromJSON(): " + jso.getString(PROP_GENDER))
				}
			}

		} catch (ex: Exception) {
			ex.printStackTrace()
		}

	}

	override fun toJSON(): JSONObject {
		try {
			val jso = toJSONShallow()

			jso.put(PROP_SELF, isSelf)
			jso.put(PROP_COMPLETE, isComplete)

			// Both arrays are always written, even when empty, whereas gender is omitted when
			// null.
			var jsonArray = JSONArray()

			for (medication in medications) {
				jsonArray.put(medication.toJSON())
			}

			jso.put(PROP_MEDICATIONS, jsonArray)

			jsonArray = JSONArray()
			for (provider in providers) {
				jsonArray.put(provider.toJSON())
			}

			jso.put(PROP_PROVIDERS, jsonArray)

			if (gender != null) {
				jso.put(PROP_GENDER, gender!!.toString())
			}

			return jso
		} catch (ex: Exception) {
			ex.printStackTrace()
		}

		// Reached only after an exception; the empty object also drops the shallow fields.
		return JSONObject()
	}

	/**
	 * Compares name, birthdate, gender and isSelf in that order and stops at the first mismatch.
	 * Id, medications and providers are ignored. A null name or birthdate on h gives false even if
	 * this one is null too.
	 */
	fun isExactMatch(h: SCEHealthProfile): Boolean {
		var returnValue = true

		if (h.name?.equals(name, ignoreCase = true) != true) {
			returnValue = false
			Log.e("SCEHealthProfile", "h.getName:" + h.name + ", this.getName:" + name)
		} else if (h.birthdate?.equals(birthdate, ignoreCase = true) != true) {
			returnValue = false
			Log.e(
					"SCEHealthProfile",
					"h.brithdate:" + h.birthdate + ", this.birthdate:" + birthdate
			)
		} else if (!h.gender?.toString().equals(gender?.toString(), ignoreCase = true)) {
			returnValue = false
			Log.e(
					"SCEHealthProfile",
					"h.getGender().toString():" + h.gender?.toString()
							+ ", this.getGender().toString():" + gender?.toString()
			)
		} else if (h.isSelf != isSelf) {
			returnValue = false
			Log.e("SCEHealthProfile", "h.isSelf:" + h.isSelf + ", this.isSelf:" + isSelf)
		} else {
			Log.e("SCEHealthProfile", "isExactMatch():: returning $returnValue")
		}

		return returnValue
	}

	companion object {

		const val TAG = "SCEHealthProfile"

		const val PROP_SELF = "self"
		const val PROP_COMPLETE = "complete"
		const val PROP_MEDICATIONS = "medications"
		const val PROP_PROVIDERS = "providers"
		const val PROP_GENDER = "gender"

	}
}
