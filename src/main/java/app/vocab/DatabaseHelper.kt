/*
 * Opens the word database through SQLiteOpenHelper. onCreate and onUpgrade do nothing, so an
 * opened file that lacks the tables stays without them, and raising the version changes no schema.
 */
package app.vocab

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The word database. It ships ready-made as assets/files/<DB_NAME> and the start screen copies it
 * into filesDir, so there is nothing to create or upgrade here.
 */
class DatabaseHelper(
    context: Context,
    name: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version) {

    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        const val DB_NAME = "words.db"
    }
}
