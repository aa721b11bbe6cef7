/*
 * Reads cantons and cities from a read-only SQLite file and filters cantons by the current
 * language. The queries and the file swap in reloadDatabase are all synchronized on the instance,
 * so no query runs on a handle that is being closed and reopened.
 */
package ch.admin.babs.alertswiss.shared.cap

import android.database.sqlite.SQLiteDatabase

/**
 * MetadataDatabase over the shipped metadata.db: table canton(identifier, language, name) with one
 * row per language (de, fr, it, en), table city(name, latitude, longitude).
 */
internal class SqliteMetadataDatabase(path: String, private var language: String) : MetadataDatabase() {

    private var db = open(path)

    private fun open(path: String): SQLiteDatabase =
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)

    override fun getLanguage(): String = language

    override fun setLanguage(language: String) {
        this.language = language
    }

    @Synchronized
    override fun reloadDatabase(path: String) {
        db.close()
        db = open(path)
    }

    override fun cantons(): ArrayList<Canton> = queryCantons("", emptyArray())

    /**
     * Null when no canton row matches in the current language.
     */
    override fun cantonFromIdentifier(identifier: String): Canton? =
        queryCantons(" AND identifier = ?", arrayOf(identifier)).firstOrNull()

    @Synchronized
    override fun cities(): ArrayList<City> {
        val cities = ArrayList<City>()
        db.rawQuery("SELECT name, latitude, longitude FROM city", null).use { c ->
            while (c.moveToNext()) {
                cities.add(City(c.getString(0), c.getDouble(1), c.getDouble(2)))
            }
        }
        return cities
    }

    @Synchronized
    private fun queryCantons(where: String, args: Array<String>): ArrayList<Canton> {
        val cantons = ArrayList<Canton>()
        // The lowercased language is bound first and the filter's arguments after it; for example,
        // cantonFromIdentifier("BE") with language "DE" binds ["de", "BE"].
        db.rawQuery("SELECT identifier, name FROM canton WHERE language = ?$where", arrayOf(language.lowercase(), *args)).use { c ->
            while (c.moveToNext()) {
                cantons.add(Canton(c.getString(0), c.getString(1)))
            }
        }
        return cantons
    }
}
