/*
 * Holds the fonts, image path and color strings that the Mustache templates are styled with. The
 * no-argument constructor keeps the default font family and size and leaves every other field
 * null. The host constructor fills the font URLs from the host's typeface manager and each color
 * from host.getHTMLColor. A null host only logs an error, so callers still get an object whose
 * nullable fields stay unset.
 */
package com.velvetro.acframework.mustache

import android.util.Log
import com.velvetro.acframework.ACHostActivity

open class ACMustacheStyle() {
	companion object {
		private val TAG = "ACMustacheStyle"
	}

	var fontFamilyWeb: String = "Helvetica Neue"
	var fontSize: String = "15pt"
	var fontAwesomeURL: String? = null
	var acMedicalFontURL: String? = null
	var ioniconsURL: String? = null
	var imgPath: String? = null

	var assertiveColor: String? = null
	var backgroundColor: String? = null
	var primaryText: String? = null
	var dividerColor: String? = null
	var headerColor: String? = null
	var primaryColor: String? = null
	var primaryContrast: String? = null

	var darkPrimary: String? = null
	var lightPrimary: String? = null
	var accentColor: String? = null
	var secondaryText: String? = null
	var successiveColor: String? = null

	/**
	 * Each color is read with a key equal to its field name, so adding a color means adding a
	 * field and one getHTMLColor call with the same key.
	 */
	constructor(host: ACHostActivity?) : this() {
		if(host == null) {
			Log.e(TAG, "ctor - host was null")
			return
		}

		// With the ?. call, a host without a typeface manager leaves all three font URLs null,
		// while the colors below are still read.
		this.fontAwesomeURL = host.typefaceManager?.getFontPath( "fontawesome" )
		this.acMedicalFontURL = host.typefaceManager?.getFontPath( "ac-medical-font" )
		this.ioniconsURL = host.typefaceManager?.getFontPath( "ionicons" )
		this.imgPath = "config/img/"

		this.assertiveColor = host.getHTMLColor( "assertiveColor" )
		this.backgroundColor = host.getHTMLColor( "backgroundColor" )
		this.primaryText = host.getHTMLColor( "primaryText" )
		this.dividerColor = host.getHTMLColor( "dividerColor" )
		this.headerColor = host.getHTMLColor( "headerColor" )

		this.primaryColor = host.getHTMLColor( "primaryColor" )
		this.primaryContrast = host.getHTMLColor( "primaryContrast" )
		this.darkPrimary = host.getHTMLColor( "darkPrimary" )
		this.lightPrimary = host.getHTMLColor( "lightPrimary" )
		this.accentColor = host.getHTMLColor( "accentColor" )
		this.secondaryText = host.getHTMLColor("secondaryText")
		this.successiveColor = host.getHTMLColor("successiveColor")
	}
}
