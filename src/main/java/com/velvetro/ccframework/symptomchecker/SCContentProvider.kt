/*
 * Serves symptom-checker content for one locale by reading JSON files through getFileString under
 * the sc directory for workingLocale.ccapi_locale and turning them into SC model objects or
 * CCRowData list rows. Table files (topic titles, dosages, first aid, parent advice) are parsed
 * into in-memory lists by the private fill methods, and most row getters call their fill method
 * first, so each such call reloads its table before building rows. Construction builds a signed
 * index request and launches it on the IO dispatcher. When the request reports a newer timestamp,
 * the locale is saved through the host and the cached lists are cleared. Drawable helpers look in
 * app storage before bundled assets, and fall back from the working locale to en-US.
 */
package com.velvetro.ccframework.symptomchecker

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import android.widget.ImageView

import androidx.collection.LruCache
import androidx.lifecycle.lifecycleScope

import com.velvetro.acframework.asset.buildBasePath
import com.velvetro.acframework.asset.buildFilePath
import com.velvetro.acframework.asset.getFileString
import com.velvetro.acframework.asset.setDrawable
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.ccapi.model.data.AppLocale
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIIconDef
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.ccapi.model.view.CCAPISection
import com.velvetro.ccframework.ccapi.model.view.CCAPIValue
import com.velvetro.ccframework.symptomchecker.data.content.SCBodyAreaList
import com.velvetro.ccframework.symptomchecker.data.content.SCCategoryIndex
import com.velvetro.ccframework.symptomchecker.data.content.SCDosage
import com.velvetro.ccframework.symptomchecker.data.content.SCFirstAid
import com.velvetro.ccframework.symptomchecker.data.content.SCImage
import com.velvetro.ccframework.symptomchecker.data.content.SCPAMTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCPAMTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCSupplemental
import com.velvetro.ccframework.symptomchecker.data.content.SCTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.scapi.SCIndexAsyncTask

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * workingLocale supplies the content locale for file lookups and every field of the index request
 * (base_url, keys, version, timestamp); host supplies storage, assets, strings, colors and the
 * lifecycle scope the request runs in.
 */
class SCContentProvider(internal var workingLocale: AppLocale, private val host: CCHostActivity) {
    /**
     * Kept in a field so the launched coroutine executes the same task that received the allDone
     * callback.
     */
    private var indexAsyncTask: SCIndexAsyncTask? = null
    /**
     * Topic tables sorted by title; getBodyAreaTopicList filters these without reloading, so it
     * finds topics only after getAdultTitles or getPedTitles has filled them.
     */
    private val adultTitles = ArrayList<SCTitle>()
    private val pedTitles = ArrayList<SCTitle>()
    /**
     * Returned by reference from getAdultTitles and getPedTitles and rebuilt in place on each
     * call, so a caller holding the list sees its contents replaced.
     */
    private val adultTitleRows = ArrayList<CCRowData>()
    private val pedTitleRows = ArrayList<CCRowData>()
    /**
     * Pediatric dosages from dosagetablepeds.json; adultDosages holds dosagetableadult.json.
     */
    private val dosages = ArrayList<SCDosage>()
    private val adultDosages = ArrayList<SCDosage>()
    private val firstAids = ArrayList<SCFirstAid>()
    private val pamTitles = ArrayList<SCPAMTitle>()
    /**
     * Returned by reference from getPAMTitleRows and rebuilt in place on each call.
     */
    private val pamRows = ArrayList<CCRowData>()
    /**
     * Content version held locally, seeded from workingLocale.timestamp; it goes into the request
     * path and only moves forward when the index task reports a larger value.
     */
    private var currTimeStamp: Long = 0
    private val memCache: LruCache<String, Bitmap>

    /**
     * Parses category1.json afresh on every read; a JSONException gives null, and a file that
     * can't be read passes null to the SCCategoryIndex constructor.
     */
    val categoryIndex: SCCategoryIndex?
        get() {
            var ci: SCCategoryIndex? = null
            try {
                ci = SCCategoryIndex(getJSONArray("category1.json"))
            } catch (jsonE: JSONException) {
                Log.e(TAG, "getCategoryIndex(): " + jsonE.message)
            }

            return ci
        }

    /**
     * currTimeStamp must be set before requestUpdate, because both the request path and the
     * newer-timestamp check in its callback read it.
     */
    init {
        currTimeStamp = workingLocale.timestamp
        requestUpdate()
        val am = this.host.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // With LruCache's default sizeOf of one per entry, the limit counts bitmaps rather than
        // bytes: a memoryClass of 256 allows 128 entries.
        val memClass = am.memoryClass / 2
        memCache = LruCache<String, Bitmap>(memClass)
    }

    /**
     * Returns null when the file can't be read and when its top-level value is not an object, such
     * as an array; malformed text makes nextValue throw JSONException, which the callers catch.
     */
    private fun getJSONObject(fileName: String): JSONObject? {
        val str = getFileContents(fileName)
        var jo: JSONObject? = null
        if (str == null) {
            Log.e(TAG, "getJSONObject($fileName): getFileContents returned a null value")
        } else {
            val obj = JSONTokener(str).nextValue()
            if (obj is JSONObject) {
                jo = obj
            }
        }
        return jo
    }

    private fun getJSONArray(fileName: String): JSONArray? {
        // Like getJSONObject, a file that can't be read gives null.
        val str = getFileContents(fileName) ?: return null
        val json = JSONTokener(str)
        val obj = json.nextValue()
        var ja: JSONArray? = null
        // A top-level object or any other non-array value also gives null.
        if (obj is JSONArray)
            ja = obj
        return ja
    }

    /**
     * A null ccapi_locale is passed on as an empty locale string.
     */
    private fun getFileContents(fileName: String): String? {
        val locale = workingLocale.ccapi_locale
        return getFileString(this.host, SC_BASE_DIR, fileName, locale ?: "")
    }

    /**
     * Builds a signed URL for the locale's data repository and runs SCIndexAsyncTask with it; the
     * signature covers the public key, the path and the current time in seconds.
     */
    private fun requestUpdate() {
        Log.i(TAG, "requestUpdate():: currTimestamp=$currTimeStamp")
        // Stays empty if signing throws; the URL is then still built and sent with an empty token.
        var token = ""
        indexAsyncTask = SCIndexAsyncTask(this.host, workingLocale.ccapi_locale ?: "")
        indexAsyncTask!!.setFinishedItem(object : SCIndexAsyncTask.IIdxTaskFinished {
            // Only a strictly newer timestamp is stored, saved with the locale and followed by
            // clear(), so an equal or older value changes nothing. Example: currTimeStamp 100 and
            // a reply of "120" sets 120, saves and clears; "100" does nothing.
            override fun allDone(strTimeStamp: String) {
                val newTimestamp = java.lang.Long.parseLong(strTimeStamp)
                if (currTimeStamp < newTimestamp) {
                    currTimeStamp = newTimestamp
                    workingLocale.timestamp = currTimeStamp
                    this@SCContentProvider.host.saveWorkingLocale(workingLocale)
                    clear()
                }
            }
        })
        val now = Date()
        val nowSeconds = "" + now.time / 1000

        // Example: scapi_locale en-US gives datarepo/2.0/en-US/.
        val endPoint = "datarepo/2.0/" + workingLocale.scapi_locale + "/"
        // hmacStr is used twice, inside the signed string and as the tail of the URL path, so the
        // two must be built from the same values.
        val hmacStr = "android/" + this.host.getString(R.string.app_code) + "/" +
                workingLocale.scapi_ver + "/" + currTimeStamp
        // The signed string is pub_key, "|", the full request path, "|", and the seconds value, so
        // the server can rebuild it from the URL below. Example: now.time of 12,345,678 ms gives
        // nowSeconds "12345".
        val unhashedStr = workingLocale.pub_key + "|" + endPoint + hmacStr + "|" + nowSeconds

        val sha256_HMAC: Mac
        try {
            sha256_HMAC = Mac.getInstance("HmacSHA256")

            // The key is mac_key encoded as UTF-8; a null mac_key hands a null array to
            // SecretKeySpec, which throws, and the catch below leaves token empty.
            val secret_key = SecretKeySpec(workingLocale.mac_key?.toByteArray(Charset.forName("UTF-8")), "HmacSHA256")
            sha256_HMAC.init(secret_key)

            // NO_WRAP keeps the Base64 text on one line; the URL encoding that follows escapes
            // characters such as +, / and = so the token survives as a query value.
            token = String(
                Base64.encode(sha256_HMAC.doFinal(unhashedStr.toByteArray(Charset.forName("UTF-8"))), Base64.NO_WRAP),
                Charsets.UTF_8
            )
            token = URLEncoder.encode(token, StandardCharsets.UTF_8.toString())
        } catch (e: Exception) {
            Log.e(TAG, "requestUpdate(): error='" + e.message + "'")
        }

        // Shape: base_url +
        // datarepo/2.0/<locale>/android/<app_code>/<ver>/<timestamp>?token=...&key=<pub_key>&timestamp=<seconds>.
        val url = workingLocale.base_url + endPoint + hmacStr +
                "?token=" + token + "&key=" + workingLocale.pub_key +
                "&timestamp=" + nowSeconds
        Log.i(TAG, "requestUpdate(): url=$url")

        // Runs on the IO dispatcher within the host's lifecycle scope; nowSeconds is passed beside
        // the URL as the second argument.
        this.host.lifecycleScope.launch(Dispatchers.IO) {
            indexAsyncTask?.execute(arrayOf(url, nowSeconds))
        }
    }

    /**
     * Reads <homType>.mustache from the homunculus template directory without passing a locale.
     */
    fun getHomunculus(homType: String): String? {
        val fileName = "$homType.mustache"
        return getFileString(this.host, HOMUNC_DIR, fileName)
    }

    /**
     * Returns a directory path, not a file path: first for the working locale, then for en-US. If
     * both throw, the key itself comes back unchanged, so a missing "a.png" returns "a.png".
     */
    fun getLocalDrawableURL(key: String): String {
        var path = key
        val defLang = "en-US"
        val lang = workingLocale.ccapi_locale ?: defLang

        try {
            path = getLocalDrawableURL(key, lang)
        } catch (ee: Exception) {
            try {
                Log.i(TAG, "Drawable not found $key for $lang trying default...")
                path = getLocalDrawableURL(key, defLang)
            } catch (eee: Exception) {
                Log.e(TAG, "Drawable not found $key for lang $lang OR default")
            }

        }

        return path
    }

    /**
     * Prefers a copy under filesDir and returns filesDir/<basePath>/; otherwise opens the bundled
     * asset and returns the android_asset base. If neither opens, the exception from assets.open
     * reaches the caller, which the two-argument overload relies on to try its fallback.
     */
    @Throws(IOException::class)
    fun getLocalDrawableURL(key: String, lang: String): String {
        val assetSubPath = buildFilePath(SC_BASE_DIR, key, lang)
        val basePath = buildBasePath(SC_BASE_DIR, lang) + "/"
        var path: String
        try {
            path = this.host.filesDir.toString() + "/" + basePath
            val shouldBeFile = File(this.host.filesDir.toString() + "/" + basePath, key)
            // only checks that the file can be opened
            FileInputStream(shouldBeFile).close()
            Log.d(TAG, "getLocalDrawableURL(): <<< FILES >>> $key = $path")
        } catch (noFileEe: Exception) {
            this.host.assets.open(assetSubPath).close()
            path = "File:///android_asset/$basePath"
            Log.d(TAG, "getLocalDrawableURL(): <<< ASSETS >>> $key = $path")
        }

        return path
    }

    /**
     * || short-circuits, so en-US is tried only when the locale attempt returns false.
     */
    fun setRoundedApiDrawable(fileWithoutPath: String, iv: ImageView): Boolean {
        val defLang = "en-US"
        val lang = workingLocale.ccapi_locale ?: defLang
        return setRoundedApiDrawable(fileWithoutPath, iv, lang) || setRoundedApiDrawable(fileWithoutPath, iv, defLang)
    }

    fun setRoundedApiDrawable(fileWithoutPath: String, iv: ImageView, lang: String): Boolean {
        val assetSubPath = buildFilePath(SC_BASE_DIR, fileWithoutPath, lang)
        return setDrawable(this.host, assetSubPath, iv, false)
    }

    /**
     * Called from the index callback after a newer timestamp. Getters that call a fill method
     * reload anyway, so this mainly matters to getBodyAreaTopicList, which reads adultTitles and
     * pedTitles without reloading.
     */
    fun clear() {
        adultTitles.clear()
        pedTitles.clear()
        adultTitleRows.clear()
        pedTitleRows.clear()
        dosages.clear()
        firstAids.clear()
        pamTitles.clear()
        pamRows.clear()
    }

    /**
     * Both dosage tables are refilled before the SCTopic is built with this provider; a missing
     * file or malformed JSON returns null.
     */
    fun getTopic(id: String): SCTopic? {
        val topicFileName = "topic$id.json"
        var topic: SCTopic? = null
        try {
            fillDosages(true) // fill Pediatric
            fillDosages(false)

            val jo = getJSONObject(topicFileName)
            if (jo != null) {
                topic = SCTopic(jo, this)
            } else {
                Log.e(TAG, "getTopic(" + id + ") : getJSONObject(" + topicFileName +
                        ") returned a null object.")
            }
        } catch (je: JSONException) {
            je.printStackTrace()
            Log.e(TAG, "getTopic(): " + je.message)
        }

        return topic
    }

    /**
     * The number becomes a string, so 7 reads specialtopic7.json.
     */
    fun getSpecialTopic(id: Int): SCSpecialTopic? {
        return getSpecialTopic("" + id)
    }

    fun getSpecialTopic(idStr: String): SCSpecialTopic? {
        val topicFileName = "specialtopic$idStr.json"
        var sTopic: SCSpecialTopic? = null
        try {
            val jo = getJSONObject(topicFileName)
            if (jo != null) {
                sTopic = SCSpecialTopic(jo, this)
            } else {
                Log.e(TAG, "getSpecialTopic($idStr): getJSONObject($topicFileName) returned a null object")
            }
        } catch (je: JSONException) {
            Log.e(TAG, "getSpecialTopic(): " + je.message)
        }

        return sTopic
    }

    fun getImage(imgId: String): SCImage? {
        val imgName = "image$imgId.json"
        var imgObj: SCImage? = null
        try {
            val jo = getJSONObject(imgName)
            if (jo != null) {
                imgObj = SCImage(jo, imgName)
            } else {
                Log.e(TAG, "getImage($imgId) : getJSONObject($imgName) returned null")
            }
        } catch (je: JSONException) {
            Log.e(TAG, "getImage($imgId): " + je.message)
        }

        return imgObj
    }

    /**
     * Null when bodyarea1.json is missing or malformed; otherwise the same parsed list is wrapped
     * as a pediatric or adult index.
     */
    fun getBodyAreaIndex(isPediatric: Boolean): SCCategoryIndex? {
        val fileName = "bodyarea1.json"
        var bal: SCBodyAreaList? = null
        try {
            val jo = getJSONObject(fileName)
            bal = if (jo != null) SCBodyAreaList(jo) else null
        } catch (je: JSONException) {
            je.printStackTrace()
        }

        return if (bal != null) SCCategoryIndex(isPediatric, bal) else null
    }

    /**
     * Returns the raw bodyarea1.json text, or null when it can't be read; no parsing happens here.
     */
    fun getBodyAreaText(): String? {
        val fileName = "bodyarea1.json"
        try {
            return getFileContents(fileName)
        } catch (je: JSONException) {
            je.printStackTrace()
        }

        return null
    }

    /**
     * Any exception, including one from the SCPAMTopic constructor, is logged and gives null.
     */
    fun getPAMTopic(id: Int): SCPAMTopic? {
        val fileName = "parentadvice$id.json"
        var pamTopic: SCPAMTopic? = null
        try {
            val tempObj = getJSONObject(fileName)
            if (tempObj != null) {
                pamTopic = SCPAMTopic(tempObj, fileName)
            } else {
                Log.e(TAG, "getPAMTopic($id) : getJSONObject($fileName) returned null")
            }
        } catch (e: Exception) {
            Log.e(TAG, "getPAMTopic($id): " + e.message)
        }

        return pamTopic
    }

    /**
     * Builds one help section of showView elements from the adult or pediatric supplemental table.
     * Each element pushes CCFragSpecialTopic with template specialtopic-st and the entry's id as
     * resource. A missing file still adds the section, with null elements. getJSONArray throws
     * when titles is absent, and an error before the section is attached returns a menu with no
     * title or sections set.
     */
    fun getSupplementalCCAPIMenu(title: String, isPeds: Boolean): CCAPIMenu {
        val menu = CCAPIMenu()
        val sections = ArrayList<CCAPISection>()
        val elements = ArrayList<CCAPIElement>()
        val section = CCAPISection()

        try {
            var array: JSONArray? = if (isPeds) getJSONObject("supplementaltablepeds.json")?.getJSONArray("titles")
            else getJSONObject("supplementaltable.json")?.getJSONArray("titles")
            if (array != null) {
                val len = array.length()
                if (len > 0) {
                    for (i in 0 until len) {
                        val supp = SCSupplemental(array.getJSONObject(i))
                        val disclIcon = CCAPIIconDef()
                        disclIcon.font_name = "fontawesome"
                        disclIcon.name = "fa-angle-right"
                        // Capacity 5 matches the five values added below.
                        val values = ArrayList<CCAPIValue>(5)
                        values.add(CCAPIValue().also { item ->
                            item.name = "mode"
                            item.type = "string"
                            item.value = "push"
                        })
                        values.add(CCAPIValue().also { item ->
                            item.name = "view"
                            item.type = "string"
                            item.value = "CCFragSpecialTopic"
                        })
                        values.add(CCAPIValue().also { item ->
                            item.name = "resource"
                            item.type = "string"
                            item.value = supp.id
                        })
                        values.add(CCAPIValue().also { item ->
                            item.name = "template"
                            item.type = "string"
                            item.value = "specialtopic-st"
                        })
                        values.add(CCAPIValue().also { item ->
                            item.name = "title"
                            item.type = "string"
                            item.value = supp.title
                        })

                        val e = CCAPIElement()
                        e.title = supp.title
                        e.disclosure = disclIcon
                        e.type = "showView"
                        e.values = values

                        elements.add(e)
                    }
                }
            }

            section.elements = if (elements.isNotEmpty()) elements else null
            section.hdr_title = host.getString(R.string.label_help)
            section.hdr_align = "left"

            menu.title = title
            sections.add(section)
            menu.sections = sections
        } catch (e: Exception) {
            Log.e(TAG, "getSupplementalList(): " + e.message)
        }

        return menu
    }

    /**
     * Matches by case-insensitive substring, so a bodyArea of "arm" matches "Forearm", and a title
     * gets one row for each of its body areas that match. With gender A every match is kept.
     * Otherwise a topic is skipped when its gender is set, isn't B and differs from the request:
     * asking for F skips M topics but keeps F, B and null ones.
     */
    fun getBodyAreaTopicList(bodyArea: String, isPediatric: Boolean, gender: String): List<CCRowData> {
        val titles = if (isPediatric) pedTitles else adultTitles
        // Initial capacity only; the list grows past it as needed.
        val rows = ArrayList<CCRowData>(titles.size / 2)
        for (i in titles.indices) {
            for (str in titles[i].bodyAreas) {
                if (str.lowercase(Locale.getDefault()).contains(bodyArea.lowercase(Locale.getDefault()))) {
                    if (!"A".equals(gender, ignoreCase = true)) {
                        //skip if topic doesn't match gender
                        if (titles[i].gender != null && !titles[i].gender!!.equals("B", ignoreCase = true) &&
                                (titles[i].gender == null || !titles[i].gender!!.equals(gender, ignoreCase = true)))
                            continue
                    }
                    // A null id becomes 0; parseInt throws on a non-numeric id.
                    val newRow = CCRowData(titles[i].title ?: "", Integer.parseInt(titles[i].id ?: "0"))
                    newRow.setObject(titles[i])
                    rows.add(newRow)
                }
            }
        }

        return rows
    }

    /**
     * Reloads the parent advice table, then keeps titles whose category equals the argument
     * ignoring case, in the order fillPamTitles sorted them.
     */
    fun getCategoryTopicList(category: String): List<CCRowData> {
        fillPamTitles()
        val rows = ArrayList<CCRowData>(pamTitles.size / 2)
        for (i in pamTitles.indices) {
            val title = pamTitles[i]
            if (title.category != null && title.category.equals(category, ignoreCase = true)) {
                val newRow = CCRowData(title.title ?: "", Integer.parseInt(title.id ?: "0"))
                newRow.setObject(title)
                rows.add(newRow)
            }
        }
        return rows
    }

    fun getDosageRows(pediatric: Boolean): List<CCRowData> {
        val dosageArray: ArrayList<SCDosage> = if (pediatric) {
            fillDosages(true)
            dosages
        } else {
            fillDosages(false)
            adultDosages
        }
        val rows = ArrayList<CCRowData>()
        for (dosage in dosageArray) {
            // Titles equal to pseudoephedrine in any case get no row, though getDosages still
            // returns those entries.
            if (dosage.title != null && dosage.title.equals("pseudoephedrine", ignoreCase = true))
                continue

            val newRow = CCRowData(dosage.title ?: "", Integer.parseInt(dosage.id ?: "0"))
            newRow.setObject(dosage)
            // Entries with order 0 or 1 are inserted at that index (or at the end when fewer rows
            // are in yet), ahead of rows added before them. All other entries are appended in
            // table order.
            if (dosage.order < 2)
                // Example: with rows [X, Y], a dosage with order 1 gives [X, D, Y]; order -3 is
                // coerced to 0 and goes first; with no rows yet, order 1 is coerced to 0.
                rows.add(dosage.order.coerceIn(0, rows.size), newRow)
            else
                rows.add(newRow)
        }
        return rows
    }

    /**
     * Reads a single dosage file; any exception, including one from the SCDosage constructor,
     * gives null.
     */
    fun getDosage(id: String): SCDosage? {
        try {
            val d = getJSONObject("dosage$id.json")
            return if (d != null) SCDosage(d) else null
        } catch (e: Exception) {
            Log.e(TAG, "getDosage(): " + e.message)
        }

        return null
    }

    /**
     * Reloads and re-sorts the adult table, then refills adultTitleRows in place and returns that
     * same list.
     */
    fun getAdultTitles(): List<CCRowData> {
        fillTitles("topictableadult.json", false)
        adultTitleRows.clear()
        adultTitleRows.addAll(fillTitleRows(adultTitles))
        return adultTitleRows
    }

    fun getPedTitles(): List<CCRowData> {
        fillTitles("topictablepeds.json", true)
        pedTitleRows.clear()
        pedTitleRows.addAll(fillTitleRows(pedTitles))
        return pedTitleRows
    }

    /**
     * Each row also carries its title's keywords through addKey.
     */
    fun getPAMTitleRows(): List<CCRowData> {
        fillPamTitles()
        pamRows.clear()
        for (sPAMTitle in pamTitles) {
            val newRow = CCRowData(sPAMTitle.title ?: "", Integer.parseInt(sPAMTitle.id ?: "0"))
            for (key in sPAMTitle.keywords)
                newRow.addKey(key)
            newRow.setObject(sPAMTitle)
            pamRows.add(newRow)
        }

        return pamRows
    }

    /**
     * With isEmergency true only life-threatening entries are kept; with false the condition
     * always holds, so every entry is listed.
     */
    fun getFirstAidList(isEmergency: Boolean): List<CCRowData> {
        fillFirstAid()
        val rows = ArrayList<CCRowData>()
        for (fa in firstAids) {
            if (isEmergency == fa.isLifethreatening || !isEmergency) {
                val newRow = CCRowData(fa.title ?: "", Integer.parseInt(fa.id ?: "0"))
                newRow.setObject(fa)
                for (kw in fa.keywords)
                    newRow.addKey(kw)
                rows.add(newRow)
            }
        }

        return rows
    }

    /**
     * Returns the cached list itself after refilling it, so a later fill changes what the caller
     * holds.
     */
    fun getDosages(pediatric: Boolean): List<SCDosage> {
        fillDosages(pediatric)
        return if (pediatric) dosages else adultDosages
    }

    /**
     * A missing file empties the list; a file without titles throws before the clear and keeps the
     * previous entries; an error partway through leaves the entries parsed so far.
     */
    private fun fillFirstAid() {
        try {
            val array = getJSONObject("firstaidtable.json")?.getJSONArray("titles")
            firstAids.clear()
            if (array != null) {
                val len = array.length()
                if (len > 0) {
                    for (i in 0 until len) {
                        firstAids.add(SCFirstAid(array.getJSONObject(i)))
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "fillFirstAid(): " + e.message)
            e.printStackTrace()
        }

    }

    private fun fillPamTitles() {
        try {
            val array = getJSONObject("parentadvicetable.json")?.getJSONArray("titles")
            pamTitles.clear()
            if (array != null) {
                val len = array.length()
                if (len > 0) {
                    for (i in 0 until len) {
                        pamTitles.add(SCPAMTitle(array.getJSONObject(i)))
                    }
                }
                // Relies on SCPAMTitle's natural ordering.
                pamTitles.sort()
            }
        } catch (e: Exception) {
            Log.e(TAG, "fillPamTitles(): " + e.message)
        }

    }

    /**
     * The pediatric list is cleared even when its file can't be read, leaving it empty; the adult
     * list is cleared only once titles were found, so an unreadable adult file keeps the previous
     * entries. Only JSONException is caught here.
     */
    private fun fillDosages(fillPeds: Boolean) {
        try {
            var array: JSONArray? = null
            if (fillPeds) {
                array = getJSONObject("dosagetablepeds.json")?.getJSONArray("titles")
                dosages.clear()
                if (array != null) {
                    val len = array.length()
                    if (len > 0) {
                        for (i in 0 until len) {
                            dosages.add(SCDosage(array.getJSONObject(i)))
                        }
                    }
                }
            } else {
                array = getJSONObject("dosagetableadult.json")?.getJSONArray("titles")
                if (array != null) {
                    adultDosages.clear()
                    val len = array.length()
                    if (len > 0) {
                        for (i in 0 until len) {
                            adultDosages.add(SCDosage(array.getJSONObject(i)))
                        }
                    }
                }
            }
        } catch (je: JSONException) {
            Log.e(TAG, "fillDosages(): " + je.message)
        }

    }

    /**
     * The chosen list is cleared only after titles were found, so a missing file keeps the
     * previous entries.
     */
    private fun fillTitles(fileName: String, pediatric: Boolean) {
        try {
            val array = getJSONObject(fileName)?.getJSONArray("titles")
            if (array != null) {
                val titles: MutableList<SCTitle>
                if (pediatric) {
                    pedTitles.clear()
                    titles = pedTitles
                } else {
                    adultTitles.clear()
                    titles = adultTitles
                }
                val len = array.length()
                if (len > 0) {
                    for (i in 0 until len) {
                        titles.add(SCTitle(array.getJSONObject(i)))
                    }
                }

                if (titles.size > 1) {
                    // sortBy on a nullable key puts titles with a null title first.
                    titles.sortBy { title -> title.title }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "fillTitles()-" + e.message)
        }

    }

    /**
     * Null input gives an empty list; each row keeps the SCTitle as its object along with its
     * keywords.
     */
    private fun fillTitleRows(titleArray: List<SCTitle>?): List<CCRowData> {
        if (titleArray == null) return emptyList()
        val rows = ArrayList<CCRowData>()
        for (title in titleArray) {
            val newRow = CCRowData(title.title ?: "", Integer.parseInt(title.id ?: "0"))
            for (key in title.keywords) {
                newRow.addKey(key)
            }

            newRow.setObject(title)
            rows.add(newRow)
        }

        return rows
    }

    /**
     * Delegates to the host's HTML color lookup by name.
     */
    fun getColorHex(colorName: String): String {
        return host.getHTMLColor(colorName)
    }

    companion object {
        private const val TAG = "SCContentProvider"
        /**
         * Directory passed with a locale to every content and drawable lookup here; HOMUNC_DIR is
         * read without one.
         */
        const val SC_BASE_DIR = "sc"

        const val HOMUNC_DIR = "config/mustache/homunculus/2"
    }
}
