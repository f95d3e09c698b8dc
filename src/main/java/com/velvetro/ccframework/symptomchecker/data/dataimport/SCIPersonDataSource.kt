/*
 * Keeps each person's name, allergy text and notes in the "person" table, keyed by an
 * autoincrement perid that medication rows refer to. Like the medication source, each public
 * member opens the database through SCISelfCareDBHelper, runs one statement and closes the helper
 * before returning. Reads copy cursor columns by position, so the column arrays and the index
 * reads must agree. Deleting a person first deletes that person's medication rows through
 * SCIMedDataSource and then deletes the person row.
 */
package com.velvetro.ccframework.symptomchecker.data.dataimport

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.util.ArrayList

/**
 * The context is kept because delete builds an SCIMedDataSource from it.
 */
class SCIPersonDataSource(internal val context: Context) {

    private var db: SQLiteDatabase? = null

    private val helper: SCISelfCareDBHelper

    private val baseCols = arrayOf(SCIPersonDataSource.FIELD_PER_ID, SCIPersonDataSource.FIELD_PER_NAME)

    private val allCols = arrayOf(
            SCIPersonDataSource.FIELD_PER_ID,
            SCIPersonDataSource.FIELD_PER_NAME,
            SCIPersonDataSource.FIELD_PER_ALLERGY,
            SCIPersonDataSource.FIELD_PER_NOTES)

    /**
     * Single-column arrays, read at index 0 by getNotes and getAllergy.
     */
    private val notesCols = arrayOf(SCIPersonDataSource.FIELD_PER_NOTES)

    private val allergyCols = arrayOf(SCIPersonDataSource.FIELD_PER_ALLERGY)

    // In case we need just Name and ID
    val personNames: List<SCIPerson>
        get() {
            open()
            val persons = ArrayList<SCIPerson>()
            val cursor = db?.query(SCIPersonDataSource.TABLE_NAME, baseCols, null, null, null, null, null)
            cursor?.let {
                it.moveToFirst()
                while (!it.isAfterLast) {
                    val person = SCIPerson()
                    person.id = it.getLong(0)
                    person.name = it.getString(1)
                    persons.add(person)
                    it.moveToNext()
                }
            }
            cursor?.close()
            close()
            return persons
        }

    init {
        helper = SCISelfCareDBHelper(context)
    }

    private fun open() {
        db = helper.readableDatabase
    }

    private fun openWrite() {
        db = helper.writableDatabase
    }

    private fun close() {
        helper.close()
    }

    /**
     * Inserts only the name, so allergy and notes start as null; the returned SCIPerson has just
     * its id and name set.
     */
    fun createRow(name: String): SCIPerson {
        openWrite()

        // Insert new name
        val values = ContentValues()
        values.put(SCIPersonDataSource.FIELD_PER_NAME, name)
        val newRowId = db?.insert(SCIPersonDataSource.TABLE_NAME, null, values)

        // Read the new person back by its row id
        val cursor = db?.query(SCIPersonDataSource.TABLE_NAME, baseCols,
                SCIPersonDataSource.FIELD_PER_ID + '=' + newRowId, null, null, null, null)
        val person = SCIPerson()
        cursor?.let {
            it.moveToFirst()
            person.id = it.getLong(0)
            person.name = it.getString(1)
        }
        cursor?.close()
        close()

        return person
    }

    /**
     * An id with no row returns a blank SCIPerson.
     */
    fun getPerson(personId: Long): SCIPerson {
        open()
        val cursor = db?.query(SCIPersonDataSource.TABLE_NAME, allCols,
                SCIPersonDataSource.FIELD_PER_ID + '=' + personId, null, null, null, null)
        val person = SCIPerson()
        cursor?.takeIf { it.count > 0 }?.let {
            it.moveToFirst()
            person.id = it.getLong(0)
            person.name = it.getString(1)
            person.allergy = it.getString(2)
            person.notes = it.getString(3)
        }

        cursor?.close()
        close()
        return person
    }

    /**
     * moveToFirst runs before the row count is checked; the column is read only when the query
     * found a row.
     */
    fun getAllergy(personId: Long): String {
        open()
        val cursor = db?.query(SCIPersonDataSource.TABLE_NAME, allergyCols,
                SCIPersonDataSource.FIELD_PER_ID + '=' + personId, null, null, null, null)
        cursor?.moveToFirst()
        var allergyText = ""
        cursor?.takeIf { it.count > 0 }?.let {
            // A null column, or no row, is returned as "".
            allergyText = it.getString(0) ?: ""
        }

        cursor?.close()
        close()
        return allergyText
    }

    /**
     * Changes only the allergy column; an id with no row changes nothing.
     */
    fun setAllergy(personId: Long, allergyText: String) {
        openWrite()
        val values = ContentValues()
        values.put(SCIPersonDataSource.FIELD_PER_ALLERGY, allergyText)
        db?.update(SCIPersonDataSource.TABLE_NAME, values, SCIPersonDataSource.FIELD_PER_ID + '='.toString() + personId, null)
        close()
    }

    /**
     * Returns the notes column of the person's row, with a null value returned as "".
     */
    fun getNotes(personId: Long): String {
        open()
        var notesText = ""
        val cursor = db?.query(SCIPersonDataSource.TABLE_NAME, notesCols,
                SCIPersonDataSource.FIELD_PER_ID + '=' + personId, null, null, null, null)
        cursor?.moveToFirst()
        cursor?.let {
            notesText = it.getString(0) ?: ""
        }
        cursor?.close()
        close()
        return notesText
    }

    /**
     * Changes only the notes column, in the same way setAllergy changes allergy.
     */
    fun setNotes(personId: Long, notesText: String) {
        openWrite()
        val values = ContentValues()
        values.put(SCIPersonDataSource.FIELD_PER_NOTES, notesText)
        db?.update(SCIPersonDataSource.TABLE_NAME, values, SCIPersonDataSource.FIELD_PER_ID + '='.toString() + personId, null)
        close()
    }

    /**
     * Writes name, allergy and notes for the row matching per.id; the id itself is never changed.
     */
    fun updateRow(per: SCIPerson) {
        openWrite()
        val values = ContentValues()
        values.put(SCIPersonDataSource.FIELD_PER_NAME, per.name)
        values.put(SCIPersonDataSource.FIELD_PER_ALLERGY, per.allergy)
        values.put(SCIPersonDataSource.FIELD_PER_NOTES, per.notes)
        db?.update(SCIPersonDataSource.TABLE_NAME, values, SCIPersonDataSource.FIELD_PER_ID + '='.toString() + per.id, null)
        close()
    }

    /**
     * Medication rows go first, then the person row; each deletion opens and closes the database
     * on its own, so a person with 3 medications takes one query and 4 deletes.
     */
    fun delete(personId: Long) {
        // Delete Meds
        val dsMed = SCIMedDataSource(context)
        val meds = dsMed.getMedNames(personId)
        // With no medications this is the range 0..-1, which is empty, so the loop doesn't run.
        for (i in 0..meds.size - 1) {
            dsMed.delete(meds[i].id)
        }

        openWrite()
        db?.delete(SCIPersonDataSource.TABLE_NAME, SCIPersonDataSource.FIELD_PER_ID + '='.toString() + personId, null)
        close()
    }

    companion object {

        // Table Name
        const val TABLE_NAME = "person"

        // Table fields
        const val FIELD_ID = "perid"
        /**
         * Aliases FIELD_ID, so both names refer to the same "perid" column.
         */
        const val FIELD_PER_ID = SCIPersonDataSource.FIELD_ID
        const val FIELD_PER_NAME = "pername"
        const val FIELD_PER_ALLERGY = "perallergy"
        const val FIELD_PER_NOTES = "pernotes"

        // Table creation
        private val DATABASE_CREATE = "create table " + SCIPersonDataSource.TABLE_NAME + " (" +
                SCIPersonDataSource.FIELD_ID + " integer primary key autoincrement, " +
                SCIPersonDataSource.FIELD_PER_NAME + " text not null, " +
                SCIPersonDataSource.FIELD_PER_ALLERGY + " text, " +
                SCIPersonDataSource.FIELD_PER_NOTES + " text)"

        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(SCIPersonDataSource.DATABASE_CREATE)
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

            // Any other version pair drops every person row; the medication table's onUpgrade
            // applies the same rule to its own rows.
            db.execSQL("DROP TABLE IF EXISTS " + SCIPersonDataSource.TABLE_NAME)
            onCreate(db)
        }
    }
}
