/*
 * Stores medication rows in the "medication" table, each tied to a person through the medperid
 * column and keyed by an autoincrement medid. Each public method opens the database through the
 * helper, runs one insert, query, update or delete, and closes the helper before returning, so no
 * connection is held between calls. Reads copy cursor columns onto SCIMed by position, so the
 * column arrays and the getLong/getString indexes must stay in the same order. The companion holds
 * the table name, column names, create statement and upgrade rule.
 */
package com.velvetro.ccframework.symptomchecker.data.dataimport

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.util.ArrayList

class SCIMedDataSource(context: Context) {

    /**
     * Reassigned by every open or openWrite; each use goes through ?., so while it is null the
     * database calls are skipped and empty results are returned.
     */
    private var db: SQLiteDatabase? = null

    private val helper: SCISelfCareDBHelper

    /**
     * Order id, name matches the indexes 0 and 1 read in getMedNames.
     */
    private val baseCols = arrayOf(SCIMedDataSource.FIELD_MED_ID, SCIMedDataSource.FIELD_MED_NAME)

    /**
     * Order matches indexes 0 to 8 read in getAll and getAllMeds; inserting a column here shifts
     * every later index.
     */
    private val allCols = arrayOf(
            SCIMedDataSource.FIELD_MED_ID,
            SCIMedDataSource.FIELD_MED_PERID,
            SCIMedDataSource.FIELD_MED_NAME,
            SCIMedDataSource.FIELD_MED_DOSAGE,
            SCIMedDataSource.FIELD_MED_STRENGTH,
            SCIMedDataSource.FIELD_MED_FREQUENCY,
            SCIMedDataSource.FIELD_MED_RX_NUMBER,
            SCIMedDataSource.FIELD_MED_PHARMACY_PH,
            SCIMedDataSource.FIELD_MED_NOTES)

    init {
        helper = SCISelfCareDBHelper(context)
    }

    private fun open() {
        db = helper.readableDatabase
    }

    private fun openWrite() {
        db = helper.writableDatabase
    }

    /**
     * Closes the helper, not db, and leaves db holding its last value.
     */
    private fun close() {
        helper.close()
    }

    /**
     * Writes every field except the id, which the autoincrement column assigns, then returns the
     * stored row so the result carries the new id; the helper is closed before getAll reopens it
     * for reading.
     */
    fun createRow(newMed: SCIMed): SCIMed {
        openWrite()

        // Insert new med
        val values = ContentValues()
        values.put(SCIMedDataSource.FIELD_MED_PERID, newMed.perId)
        values.put(SCIMedDataSource.FIELD_MED_NAME, newMed.name)
        values.put(SCIMedDataSource.FIELD_MED_DOSAGE, newMed.dosage)
        values.put(SCIMedDataSource.FIELD_MED_STRENGTH, newMed.strength)
        values.put(SCIMedDataSource.FIELD_MED_FREQUENCY, newMed.frequency)
        values.put(SCIMedDataSource.FIELD_MED_RX_NUMBER, newMed.rxNumber)
        values.put(SCIMedDataSource.FIELD_MED_PHARMACY_PH, newMed.pharmcyPh)
        values.put(SCIMedDataSource.FIELD_MED_NOTES, newMed.notes)

        // Read the new med back by its row id
        val newMedId = db?.insert(SCIMedDataSource.TABLE_NAME, null, values)
        close()

        return getAll(newMedId)
    }

    // In case we need just Name and ID
    fun getMedNames(perId: Long): List<SCIMed> {
        open()
        val meds = ArrayList<SCIMed>()
        val cursor = db?.query(SCIMedDataSource.TABLE_NAME, baseCols,
                SCIMedDataSource.FIELD_MED_PERID + '=' + perId, null, null, null, null)
        cursor?.let {
            it.moveToFirst()
            while (!it.isAfterLast) {
                val med = SCIMed()
                med.id = it.getLong(0)
                // A null name column becomes "" here, while getAllMeds copies it as it is.
                med.name = it.getString(1) ?: ""
                meds.add(med)
                it.moveToNext()
            }
        }
        cursor?.close()
        close()
        return meds
    }

    /**
     * An id of -1 (ADD_MED_ID) returns a blank SCIMed without querying; a null id is queried as
     * "medid=null", which in SQL matches no row, so it also returns a blank SCIMed.
     */
    fun getAll(medId: Long?): SCIMed {
        open()
        var med = SCIMed()
        if((medId == null) || (medId != SCIMedDataSource.ADD_MED_ID.toLong())) {
            val cursor = db?.query(SCIMedDataSource.TABLE_NAME, allCols,
                    SCIMedDataSource.FIELD_MED_ID + '=' + medId, null, null, null, null)
            // An id with no row leaves the fresh SCIMed as it is.
            cursor?.takeIf { it.count > 0 }?.let {
                it.moveToFirst()
                med.id = it.getLong(0)
                med.perId = it.getLong(1)
                med.name = it.getString(2) ?: ""
                med.dosage = it.getString(3)
                med.strength = it.getString(4)
                med.frequency = it.getString(5)
                med.rxNumber = it.getString(6)
                med.pharmcyPh = it.getString(7)
                med.notes = it.getString(8)
            }
            cursor?.close()
        }
        close()
        return med
    }

    /**
     * A perId of -1 returns an empty list without querying.
     */
    fun getAllMeds(perId: Long): List<SCIMed> {
        val meds = ArrayList<SCIMed>()
        open()
        if (perId != -1L) {
            val cursor = db?.query(SCIMedDataSource.TABLE_NAME, allCols,
                    SCIMedDataSource.FIELD_MED_PERID + '=' + perId, null, null, null, null)
            cursor?.let {
                it.moveToFirst()
                while (!it.isAfterLast) {
                    val med = SCIMed()
                    med.id = it.getLong(0)
                    med.perId = it.getLong(1)
                    med.name = it.getString(2)
                    med.dosage = it.getString(3)
                    med.strength = it.getString(4)
                    med.frequency = it.getString(5)
                    med.rxNumber = it.getString(6)
                    med.pharmcyPh = it.getString(7)
                    med.notes = it.getString(8)
                    meds.add(med)
                    it.moveToNext()
                }
            }
            cursor?.close()
        }
        close()
        return meds
    }

    /**
     * Writes every column except medid and medperid, so the row keeps its owner; an id with no row
     * changes nothing.
     */
    fun updateRow(med: SCIMed) {
        openWrite()
        val values = ContentValues()
        values.put(SCIMedDataSource.FIELD_MED_NAME, med.name)
        values.put(SCIMedDataSource.FIELD_MED_DOSAGE, med.dosage)
        values.put(SCIMedDataSource.FIELD_MED_STRENGTH, med.strength)
        values.put(SCIMedDataSource.FIELD_MED_FREQUENCY, med.frequency)
        values.put(SCIMedDataSource.FIELD_MED_RX_NUMBER, med.rxNumber)
        values.put(SCIMedDataSource.FIELD_MED_PHARMACY_PH, med.pharmcyPh)
        values.put(SCIMedDataSource.FIELD_MED_NOTES, med.notes)
        db?.update(SCIMedDataSource.TABLE_NAME, values, SCIMedDataSource.FIELD_MED_ID + '='.toString() + med.id.toString(), null)
        close()
    }

    fun delete(medId: Long) {
        openWrite()
        // Deleting an id that has no row removes nothing.
        db?.delete(SCIMedDataSource.TABLE_NAME, SCIMedDataSource.FIELD_MED_ID + '='.toString() + medId, null)
        close()
    }

    companion object {

        /**
         * Sentinel id that getAll treats as having no stored row.
         */
        const val ADD_MED_ID = -1

        // Table Name
        const val TABLE_NAME = "medication"

        // Table fields
        const val FIELD_ID = "medid"
        /**
         * Aliases FIELD_ID, so both names refer to the same "medid" column.
         */
        const val FIELD_MED_ID = SCIMedDataSource.FIELD_ID
        const val FIELD_MED_PERID = "medperid"
        const val FIELD_MED_NAME = "medname"
        const val FIELD_MED_DOSAGE = "meddosage"
        const val FIELD_MED_STRENGTH = "medstrength"
        const val FIELD_MED_FREQUENCY = "medfrequency"
        const val FIELD_MED_RX_NUMBER = "medrxnumber"
        const val FIELD_MED_PHARMACY_PH = "medpharmaph"
        const val FIELD_MED_NOTES = "mednotes"

        // Table creation
        private val DATABASE_CREATE = "create table " + SCIMedDataSource.TABLE_NAME + " ( " +
                SCIMedDataSource.FIELD_ID + " integer primary key autoincrement, " +
                SCIMedDataSource.FIELD_MED_PERID + " integer not null, " +
                SCIMedDataSource.FIELD_MED_NAME + " text not null, " +
                SCIMedDataSource.FIELD_MED_DOSAGE + " text, " +
                SCIMedDataSource.FIELD_MED_STRENGTH + " text, " +
                SCIMedDataSource.FIELD_MED_FREQUENCY + " text, " +
                SCIMedDataSource.FIELD_MED_RX_NUMBER + " text, " +
                SCIMedDataSource.FIELD_MED_PHARMACY_PH + " text, " +
                SCIMedDataSource.FIELD_MED_NOTES + " text )"

        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(SCIMedDataSource.DATABASE_CREATE)
        }

        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // 15 -> 16 keeps the table; any other upgrade recreates it
            when (oldVersion) {
                15 -> when (newVersion) {
                    16 -> return
                }
                else -> {
                }
            }

            // Reached for any other version pair, for example 14 -> 16 or 15 -> 17; every stored
            // medication row is discarded and an empty table is created.
            db.execSQL("DROP TABLE IF EXISTS " + SCIMedDataSource.TABLE_NAME)
            onCreate(db)
        }
    }
}
