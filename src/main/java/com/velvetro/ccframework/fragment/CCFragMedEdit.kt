/*
 * Lets the user create or edit one medication inside a stored health profile. onCreateView binds
 * the input fields and buttons and sets up the icons and the host-level button handlers. Each
 * onResume reloads the profile list from the host, finds the profile by healthProfileId, and then
 * either starts a blank SCEMedication or fills the fields from the stored one. Text watchers mark
 * the screen dirty through setNewChanges, which also dims or enables the save button. trySave and
 * executeSave copy the field text into med, add it to or update it in the profile, and write the
 * whole list back. setHealthProfileId, and setMedId for an existing medication, must be called
 * before the fragment resumes, or nothing is loaded.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.nav.ACNavBarAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEMedication
import com.velvetro.ccframework.util.CCNumberUtil

class CCFragMedEdit : CCBaseFragment() {
	private var editMedName: EditText? = null
	private var editDosage: EditText? = null
	private var editStrength: EditText? = null
	private var editFrequencyRoute: EditText? = null
	private var editRxNumber: EditText? = null
	private var editNotes: EditText? = null
	/**
	 * Identifies the profile to look up on each resume; while it is null, onResume loads the list
	 * but wires no listeners and leaves healthProfile unset.
	 */
	internal var healthProfileId: String? = null
	internal var healthProfileList: SCEHealthProfileList? = null
	internal var healthProfile: SCEHealthProfile? = null
	/**
	 * Null means a new medication; executeSave fills it with the generated id, so a second save on
	 * the same screen updates instead of adding again.
	 */
	internal var medId: String? = null
	/**
	 * Working object that executeSave writes the field text into; it stays null until onResume
	 * assigns it.
	 */
	internal var med: SCEMedication? = null
	/**
	 * Dirty flag: it becomes true on any text change and is read by the back and main-menu
	 * handlers to decide whether to ask before leaving.
	 */
	private var newChanges: Boolean = false
	private var btnCallPharmacy: LinearLayout? = null
	private var btnRemoveMed: LinearLayout? = null
	private var btnMainMenu: LinearLayout? = null
	private var iconBtnCallPharmacy: TextView? = null
	private var iconBtnRemoveMed: TextView? = null
	private var iconBtnMainMenu: TextView? = null
	private var parent: LinearLayout? = null
	protected var btnSave: LinearLayout? = null
	internal var btnCancel: TextView? = null
	internal var btnDiscard: TextView? = null

	protected var btnSaveIcon: TextView? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		val v: View = inflater.inflate(R.layout.ac_frag_med_edit, container, false)

		editMedName = v.findViewById<View>(R.id.edittext_meds_name) as EditText?
		editDosage = v.findViewById<View>(R.id.edittext_dosage) as EditText?
		editStrength = v.findViewById<View>(R.id.edittext_strength) as EditText?
		editFrequencyRoute = v.findViewById<View>(R.id.edittext_frequency_route) as EditText?
		editRxNumber = v.findViewById<View>(R.id.edittext_rx_number) as EditText?
		editNotes = v.findViewById<View>(R.id.edittext_notes) as EditText?

		btnCallPharmacy = v.findViewById<View>(R.id.btn_call_pharmacy) as LinearLayout?
		btnRemoveMed = v.findViewById<View>(R.id.btn_remove_med) as LinearLayout?
		btnMainMenu = v.findViewById<View>(R.id.btn_main_menu) as LinearLayout?

		iconBtnCallPharmacy = v.findViewById<View>(R.id.btn_call_pharmacy_icon) as TextView?
		iconBtnRemoveMed = v.findViewById<View>(R.id.btn_remove_med_icon) as TextView?
		iconBtnMainMenu = v.findViewById<View>(R.id.btn_main_menu_icon) as TextView?

		btnSave = v.findViewById<View>(R.id.btn_save) as LinearLayout?
		btnSaveIcon = v.findViewById<View>(R.id.btn_save_icon) as TextView?

		parent = v.findViewById<View>(R.id.section_input) as LinearLayout?

		val ca = this.ccHost
		// Without a host, no title, icons or button handlers are set, so the buttons do nothing.
		if (ca != null) {
			val title = ca.getString(R.string.title_medication)
			this.title = title

			iconBtnCallPharmacy?.typeface = ca.typefaceManager?.getTypefaceSafe("fontawesome")
			iconBtnCallPharmacy?.text = ca.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-phone")

			iconBtnRemoveMed?.typeface = ca.typefaceManager?.getTypefaceSafe("fontawesome")
			iconBtnRemoveMed?.text = ca.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-trash-o")

			iconBtnMainMenu?.typeface = ca.typefaceManager?.getTypefaceSafe("fontawesome")
			iconBtnMainMenu?.text = ca.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")

			btnSaveIcon?.typeface = ca.typefaceManager?.getTypefaceSafe("fontawesome")
			btnSaveIcon?.text = ca.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-chevron-circle-right")

			btnSave?.setOnClickListener { trySave() }

			// Leaves straight to the root screen when nothing changed; otherwise the discard
			// dialog runs popToRoot only if the user confirms.
			btnMainMenu?.setOnClickListener {
				if(!areNewChanges()) {
					ca.popToRoot()
				} else {
					warnInsteadOfLeaving(object: ACNavBarAction{
						override fun onAction() {
							ca.popToRoot()
						}
					})
				}
			}

			btnCallPharmacy?.setOnClickListener {

				// With no stored pharmacy, the user only gets a toast asking them to store one.
				if (ca.getPharmacy() != null) {
					val dialAction = ACDialAction(ca)
					dialAction.phone = ca.getPharmacy()?.phone
					dialAction.execute()
				} else {
					Toast.makeText(ca, ca.getString(R.string.toast_store_a_pharmacy), Toast.LENGTH_LONG).show()
				}
			}
		}

		// This comes after setOnClickListener on btnSave, which makes a view clickable on Android,
		// so the save button ends up dimmed and unclickable until the first edit.
		setNewChanges(false)
		return v
	}

	fun setHealthProfileId(healthProfileId: String) {
		this.healthProfileId = healthProfileId
	}

	fun setMedId(medId: String) {
		this.medId = medId
	}

	override fun onResume() {
		super.onResume()

		val ca = this.ccHost
		if (ca != null) {
			// A fresh list is built and loaded from the host's storage on every resume, so
			// healthProfile is always re-fetched from what was last saved.
			healthProfileList = SCEHealthProfileList()
			healthProfileList?.load(ca)

			if (this.healthProfileId == null) {
				Log.i(TAG, "onResume():: healthProfileId == null")
			} else {
				Log.e(TAG, "onResume():: healthProfileId != null")
				// If no profile matches, healthProfile is null and trySave refuses to save.
				healthProfile = healthProfileList?.getHealthProfile(this.healthProfileId)

				if(this.medId == null) {
					Log.i(TAG, "onResume():: medId == null")

					// A new medication keeps whatever text the fields hold and only gets hints
					// shown in them.
					med = SCEMedication()

					editMedName?.hint = ca.getString(R.string.hint_med_name)
					editDosage?.hint = ca.getString(R.string.hint_med_dosage)
					editStrength?.hint = ca.getString(R.string.hint_med_strength)
					editFrequencyRoute?.hint = ca.getString(R.string.hint_med_frequency)
					editNotes?.hint = ca.getString(R.string.hint_med_notes)

				} else {
					Log.i(TAG, "onResume():: medId != null")
					// isEdited is true only when the current med exactly matches the stored one.
					// For example, on the first resume med is null, the safe call yields null, "==
					// true" is false, and the fields get filled. When med matches the stored copy,
					// the fields keep their current text.
					var isEdited = false

					//we need to determine if we're merely redrawing the screen or if we've actually edited
					val testMed = healthProfile?.getMedication(this.medId ?: "")
					isEdited = if (testMed != null) {
						(med?.isExactMatch(testMed) == true)
					} else {
						false
					}

					if(!isEdited) {
						med = this.medId?.let { healthProfile?.getMedication(it) }

						// Null stored values leave the field's current text as it is instead of
						// clearing it.
						if (med?.name != null) {
							editMedName?.setText(med?.name)
						}
						if (med?.dosage != null) {
							editDosage?.setText(med?.dosage)
						}
						if (med?.strength != null) {
							editStrength?.setText(med?.strength)
						}
						if (med?.frequency != null) {
							editFrequencyRoute?.setText(med?.frequency)
						}
						if (med?.rx_number != null) {
							editRxNumber?.setText(med?.rx_number)
						}
						if (med?.notes != null) {
							editNotes?.setText(med?.notes)
						}
						// Watchers added on an earlier resume are still attached and fire during
						// the setText calls above, so the dirty flag is reset after filling.
						setNewChanges(false)
					}
				}

				btnRemoveMed?.setOnClickListener {
					val dialog: MaterialDialog = MaterialDialog(ca)
					dialog.title(R.string.alert_remove_confirm_med_title)
					dialog.message(R.string.alert_remove_confirm_med_message)
					dialog.positiveButton(R.string.alert_btn_remove, null, {
						this.firebaseEvent("update_meds", "type" to ca.getString(R.string.analytics_event_value_remove), "field" to ca.getString(R.string.analytics_event_value_medication))

						// If med is null, nothing is removed, but the profile is still saved and
						// the screen still closes.
						if (healthProfile != null && healthProfileList != null) {
							med?.let { healthProfile?.removeMedication(it) }
							healthProfile?.let { healthProfileList?.updateHealthProfile(it) }
							healthProfileList?.save(ca)
							med = null

							ca.onBackPressed()
						}
					})
					dialog.negativeButton(R.string.alert_btn_cancel, null, {})
					dialog.show()
				}

				// The local copy allows a smart cast; watchers and focus listeners are attached
				// only when the notes field exists.
				val editNotes = this.editNotes
				if (editNotes != null) {
					editMedName?.addTextChangedListener(MWatcher())
					editMedName?.onFocusChangeListener = MyFocusChangeListener()
					editDosage?.addTextChangedListener(MWatcher())
					editDosage?.onFocusChangeListener = MyFocusChangeListener()
					editStrength?.addTextChangedListener(MWatcher())
					editStrength?.onFocusChangeListener = MyFocusChangeListener()
					editFrequencyRoute?.addTextChangedListener(MWatcher())
					editFrequencyRoute?.onFocusChangeListener = MyFocusChangeListener()
					editNotes.addTextChangedListener(MWatcher())
					editNotes.onFocusChangeListener = MyFocusChangeListener()
					editRxNumber?.addTextChangedListener(MWatcher())
					editRxNumber?.onFocusChangeListener = MyFocusChangeListener()

					// Raw text input with IME_ACTION_DONE gives the notes keyboard a Done key;
					// returning false leaves the action to default handling after the keyboard is
					// hidden.
					editNotes.imeOptions = EditorInfo.IME_ACTION_DONE
					editNotes.setRawInputType(InputType.TYPE_CLASS_TEXT)
					editNotes.setOnEditorActionListener { v, actionId, event ->
						hideKeyboard(editNotes)
						false
					}
				}

				// The host's left nav button asks before discarding while the screen is dirty;
				// onPause replaces this handler again.
				ca.setLeftNavAction(object:ACNavBarAction {
					override fun onAction(){
						if (this@CCFragMedEdit.areNewChanges()) {
							warnInsteadOfLeaving(object: ACNavBarAction {
								override fun onAction() {
									ca.onBackPressed()
								}
							})
						} else {
							ca.onBackPressed()
						}
					}
				})
			}
		}
	}

	/**
	 * Hides the keyboard before showing the dialog. The action runs only on Discard; Cancel just
	 * closes the dialog.
	 */
	private fun warnInsteadOfLeaving(action: ACNavBarAction) {
		hideKeyboard()
		val ca = this.ccHost
		if (ca != null) {

			val dialog: MaterialDialog = MaterialDialog(ca)
			dialog.title(R.string.alert_discard_title)
			dialog.positiveButton(R.string.alert_btn_discard, null, {
				action.onAction()
			})
			dialog.negativeButton(R.string.alert_btn_cancel, null, {})
			dialog.show()
		}
	}

	private fun hideKeyboard() {
		if (editDosage != null) {
			hideKeyboard(editDosage!!)
		}
		if (editStrength != null) {
			hideKeyboard(editStrength!!)
		}
		if (editFrequencyRoute != null) {
			hideKeyboard(editFrequencyRoute!!)
		}
		if (editNotes != null) {
			hideKeyboard(editNotes!!)
		}
		if (editRxNumber != null) {
			hideKeyboard(editRxNumber!!)
		}
	}

	private fun hideKeyboard(v: View) {
		val hostActivity: ACHostActivity? = this.acHost
		if (hostActivity != null) {
			hostActivity.hideKeyboard(hostActivity, v)
		}
	}

	/**
	 * The trim drops every character up to and including a space, so "  " or a lone tab counts as
	 * nothing entered.
	 */
	private fun didEnterSomething(txt: EditText): Boolean {
		return if (txt.text.toString().trim { it <= ' ' }.length > 0) {
			true
		} else {
			false
		}
	}

	/**
	 * A save needs a loaded profile, a non-null med and a non-blank name; otherwise a warning
	 * toast appears, using the built-in text when there is no host.
	 */
	private fun trySave() {
		var warningStr: String = "Please enter med name"

		if (editMedName != null) {
			if(healthProfile != null && med != null && didEnterSomething(editMedName!!)) {
				executeSave()
			} else {

				val ca = this.ccHost
				if (ca != null) {
					warningStr = ca.getString(R.string.toast_please_enter_med_name)
				}
				toast(warningStr)
			}
		}
	}

	/**
	 * Copies every field's text into med, even when blank, then either updates the existing
	 * medication or adds it with a new id. The whole profile is then written back into the list,
	 * the list is saved, and the dirty flag is cleared, which dims the save button.
	 */
	private fun executeSave() {
		val hostActivity = this.ccHost
		if (hostActivity != null) {
			if(editMedName?.text != null) {
				med?.name = editMedName?.text.toString()
			}
			if(editDosage?.text != null) {
				med?.dosage = editDosage?.text.toString()
			}
			if(editStrength?.text != null) {
				med?.strength = editStrength?.text.toString()
			}
			if(editFrequencyRoute?.text != null) {
				med?.frequency = editFrequencyRoute?.text.toString()
			}
			if(editRxNumber?.text != null) {
				med?.rx_number = editRxNumber?.text.toString()
			}
			if(editNotes?.text != null) {
				med?.notes = editNotes?.text.toString()
			}

			if(this.medId != null) {
				Log.i(TAG, "executeSave():: medId != null. Updating medication")
				med?.let { healthProfile?.updateMedication(it) }

				toast(hostActivity.getString(R.string.toast_med_updated))

			} else {
				Log.i(TAG, "executeSave():: medId == null. Adding medication")

				// A new medication gets its id only at save time; a later save here updates it.
				med?.id = CCNumberUtil.generateId()
				medId = med?.id

				med?.let { healthProfile?.addMedication(it) }

				Toast.makeText(hostActivity, hostActivity.getString(R.string.toast_med_saved), Toast.LENGTH_SHORT).show()
			}
			// Profile edits reach storage only through updateHealthProfile followed by save on the
			// list.
			healthProfile?.let { healthProfileList?.updateHealthProfile(it) }
			healthProfileList?.save(hostActivity)

			this.firebaseEvent("update_meds", "type" to hostActivity.getString(R.string.analytics_event_value_save), "field" to hostActivity.getString(R.string.analytics_event_value_medication))
			setNewChanges(false)
		}
	}

	/**
	 * Puts back a plain back action so that the discard warning set in onResume no longer applies
	 * once the screen is paused; the host is looked up again when the button is tapped.
	 */
	override fun onPause() {
		super.onPause()

		val ca = this.ccHost
		if (ca != null) {
			ca.setLeftNavAction(object:ACNavBarAction {
				override fun onAction(){
					val ca = ccHost
					if (ca != null) {
						ca.onBackPressed()
					}
				}
			})
		}
	}

	private fun disableSaveBtn() {
		// 128 of the 255 alpha range shows the button at about half opacity while it cannot be
		// clicked.
		btnSave?.background?.alpha = 128
		btnSave?.isClickable = false
	}

	private fun enableSaveBtn() {
		btnSave?.background?.alpha = 255
		btnSave?.isClickable = true
	}

	fun areNewChanges():Boolean {
		Log.i(TAG, "areNewChanges(): " + newChanges)
		return newChanges
	}

	/**
	 * This is the only place that changes newChanges, so the save button's look and clickability
	 * always follow the flag.
	 */
	fun setNewChanges(isNew: Boolean) {
		Log.i(TAG, "setNewChanges: " + isNew)
		if(isNew) {
			enableSaveBtn()
		} else {
			disableSaveBtn()
		}

		this.newChanges = isNew
	}

	/**
	 * Shows the cursor only in the field that has focus.
	 */
	private inner class MyFocusChangeListener : View.OnFocusChangeListener {
		override fun onFocusChange(v: View, hasFocus: Boolean) {
			if (v is EditText) {
				v.isCursorVisible = hasFocus
			}
		}
	}

	/**
	 * beforeTextChanged fires for user typing and for programmatic setText alike, so any change
	 * marks the screen dirty. Typing the original text back in still leaves it dirty.
	 */
	protected inner class MWatcher : TextWatcher {
		override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
			setNewChanges(true)
		}

		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
		}

		override fun afterTextChanged(editable: Editable) {
		}
	}

	override fun onStart() {
		super.onStart()
		// Logs a screen view on every start, including when the user returns to this screen.
		this.firebaseScreenView(this.ccHost?.getString(R.string.analytics_screen_medication_edit))
	}

	companion object {
		private const val TAG = "CCFragMedEdit"
	}
}
