package com.velvetro.ccframework.symptomchecker.data.dataimport

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the old self-care database that holds the person and medication tables. The tables are
 * created and upgraded by their data sources; version 16 keeps the rows of a version 15 database.
 */
class SCISelfCareDBHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        SCIPersonDataSource.onCreate(db)
        SCIMedDataSource.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        SCIPersonDataSource.onUpgrade(db, oldVersion, newVersion)
        SCIMedDataSource.onUpgrade(db, oldVersion, newVersion)
    }

    companion object {
        const val DATABASE_NAME = "selfcare.db"
        const val DATABASE_VERSION = 16
    }
}
