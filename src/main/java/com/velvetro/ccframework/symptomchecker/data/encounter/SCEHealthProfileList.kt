package com.velvetro.ccframework.symptomchecker.data.encounter

import android.content.Context
import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Represents a list of ~SCEHealthProfile's.
 */
class SCEHealthProfileList : JsonableBase {

	//////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////

	var profiles: MutableList<SCEHealthProfile> = mutableListOf()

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

	/**
	 * Searches for a profile of the given id.
	 *
	 * @param id the id of the profile to search for in the list; the id of a ~SCEHealthProfile.
	 *
	 * @return the profile, or null if none found.
	 */
	fun getHealthProfile(id: String?): SCEHealthProfile? {

		if (id == null) {
			Log.e(TAG, "getHealthProfile:: returning null with cause id == null")

			return null
		}

		// Ids compare ignoring case, and the first hit is returned.
		for (profile in profiles) {
			if (profile.id.equals(id, ignoreCase = true)) {
				return profile
			}
		}

		Log.e(TAG, "getHealthProfile:: returning null for id $id with cause id not found in list")

		return null
	}

	/**
	 * Adds a profile to the list of profiles.
	 *
	 * @param profile the ~SCEHealthProfile to add to the list.
	 */
	fun addHealthProfile(profile: SCEHealthProfile) {
		// Appends even when a profile with this id is already listed.
		profiles.add(profile)

		// Keeps at most one self profile by clearing the flag on the others. This id test is
		// case-sensitive, unlike the lookups in this class.
		if (profile.isSelf) {

			// Now, look through the list and make sure NOT more than one is set to self

			for (p in profiles) {

				// If not 'this' profile, set them to not self...

				if (p.id != profile.id) {
					p.isSelf = false
				}
			}
		}
	}

	/**
	 * Removes a profile from the list of profiles.
	 *
	 * @param profile the ~SCEHealthProfile to remove from the list.
	 */
	fun removeHealthProfile(profile: SCEHealthProfile) {
		for (i in profiles.indices) {
			if (profiles[i].id.equals(profile.id, ignoreCase = true)) {
				profiles.removeAt(i)

				break
			}
		}
	}

	/**
	 * Updates a profile in the list of profiles.
	 *
	 * @param profile the ~SCEHealthProfile to update in the list.
	 */
	fun updateHealthProfile(profile: SCEHealthProfile) {
		// An unknown id adds nothing, yet the self-clearing below still runs.
		for (i in profiles.indices) {
			if (profiles[i].id.equals(profile.id, ignoreCase = true)) {
				profiles[i] = profile

				break
			}
		}

		if (profile.isSelf) {

			// Now, look through the list and make sure NOT more than one is set to self

			for (i in profiles.indices) {

				// If not 'this' profile, set them to not self...

				if (profiles[i].id != profile.id) {
					profiles[i].isSelf = false
				}
			}
		}
	}

	/**
	 * Get the number of profiles in the list.
	 */
	fun size(): Int {
		return profiles.size
	}

	/////////////////////////////////
	// JsonableBase methods
	/////////////////////////////////

	override fun fromJSON(jso: JSONObject) {
		try {
			fromJSONShallow(jso)

			// A missing key keeps the current list. A present key swaps in a new list, so earlier
			// references to profiles still hold the old entries.
			if (jso.has(PROP_PROFILES)) {

				val arr = jso.getJSONArray(PROP_PROFILES)

				// Always clean out profile list first
				this.profiles = ArrayList(arr.length())

				val count = arr.length()

				if (count > 0) {
					for (i in 0 until count) {
						this.profiles.add(SCEHealthProfile(arr.getJSONObject(i)))
					}
				}
			}
		} catch (ex: Exception) {
			ex.printStackTrace()
		}

	}

	override fun toJSON(): JSONObject {
		try {
			val jso = toJSONShallow()

			val jsonArray = JSONArray()

			for (profile in profiles) {
				jsonArray.put(profile.toJSON())
			}

			jso.put(PROP_PROFILES, jsonArray)

			return jso
		} catch (ex: Exception) {
			ex.printStackTrace()
		}

		return JSONObject()
	}

	////////////////////
	// Caching
	////////////////////

	fun load(ctx: Context) {
		// Uses directory "userdata" and file "profiles.json"; save writes the same pair.
		super.load(ctx, CACHE_DIR_NAME, CACHE_FILE_NAME + ".json")
	}

	fun save(ctx: Context) {
		super.save(ctx, CACHE_DIR_NAME, CACHE_FILE_NAME + ".json")
	}

	companion object {

		private const val TAG = "SCEHealthProfileList"

		// JSON property names

		const val PROP_PROFILES = "profiles"

		// Caching names

		const val CACHE_DIR_NAME = "userdata"
		const val CACHE_FILE_NAME = "profiles"
	}
}
