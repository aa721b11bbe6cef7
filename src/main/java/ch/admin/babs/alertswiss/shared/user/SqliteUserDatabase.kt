package ch.admin.babs.alertswiss.shared.user

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import ch.admin.babs.alertswiss.shared.cap.Canton
import ch.admin.babs.alertswiss.shared.cap.CapType
import ch.admin.babs.alertswiss.shared.cap.MetadataDatabase
import ch.admin.babs.alertswiss.shared.cap.StatisticModel
import ch.admin.babs.alertswiss.shared.cap.StatisticType
import ch.admin.babs.alertswiss.shared.cap.StatisticsRequest
import kotlin.math.floor

/**
 * UserDatabase on SQLite at [path]: one settings row and the favourites in their order. Canton
 * names come from the metadata database in its current language.
 */
internal class SqliteUserDatabase(
    path: String,
    private var language: String,
    private val metadataDatabase: MetadataDatabase,
) : UserDatabase() {

    private val db = SQLiteDatabase.openOrCreateDatabase(path, null).apply {
        execSQL("CREATE TABLE IF NOT EXISTS settings (id INTEGER PRIMARY KEY, meldung_min_type TEXT NOT NULL, wants_gps_push INTEGER NOT NULL, wants_system_test_meldungen INTEGER NOT NULL)")
        execSQL("CREATE TABLE IF NOT EXISTS favorite (position INTEGER NOT NULL, canton TEXT NOT NULL, name TEXT NOT NULL, level TEXT NOT NULL)")
    }

    /** iOS only. */
    override fun setIosDebugMode() {
    }

    override fun setLanguage(language: String) {
        this.language = language
    }

    override fun getLanguage(): String = language

    override fun updateUserSettings(userSettings: UserSettings) {
        val values = ContentValues().apply {
            put("id", 0)
            put("meldung_min_type", userSettings.meldungMinType.name)
            put("wants_gps_push", userSettings.wantsGpsPush)
            put("wants_system_test_meldungen", userSettings.wantsSystemTestMeldungen)
        }
        db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Before anything is saved: all message types, no location push, no system tests. */
    override fun userSettings(): UserSettings {
        db.rawQuery("SELECT meldung_min_type, wants_gps_push, wants_system_test_meldungen FROM settings WHERE id = ?", arrayOf("0")).use { c ->
            if (c.moveToFirst()) {
                return UserSettings(CapType.valueOf(c.getString(0)), c.getInt(1) != 0, c.getInt(2) != 0)
            }
        }
        return UserSettings(CapType.INFORMATION)
    }

    /** Squares of [QUADRANT_SIZE] degrees, named "latitudeIndex_longitudeIndex". */
    override fun quadrantId(latitude: Double, longitude: Double): String =
        "${floor(latitude / QUADRANT_SIZE).toLong()}_${floor(longitude / QUADRANT_SIZE).toLong()}"

    override fun updateFavorites(favorites: ArrayList<Favorite>) {
        db.beginTransaction()
        try {
            db.delete("favorite", null, null)
            favorites.forEachIndexed { position, favorite ->
                db.insert("favorite", null, ContentValues().apply {
                    put("position", position)
                    put("canton", favorite.canton.identifier)
                    put("name", favorite.canton.name)
                    put("level", favorite.level.name)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Favourites in their saved order; the rest of the cantons by name, Liechtenstein last. Both
     * lists are new on every call: callers insert into them and use them as adapter lists.
     */
    override fun settingsCantonList(): SettingsCantonList {
        val favorites = favorites()
        val favoriteIds = favorites.map { it.canton.identifier }.toSet()
        val notFavorites = metadataDatabase.cantons()
            .filter { it.identifier !in favoriteIds }
            .sortedWith(compareBy<Canton> { it.identifier == LIECHTENSTEIN }.thenBy { it.name })
            .mapTo(ArrayList()) { Favorite(it, CapType.INFORMATION) }
        return SettingsCantonList(favorites, notFavorites)
    }

    /** [fav] is true when the detail was opened from a push (the push path passes it), false when opened in the app. */
    override fun openMeldungDetail(identifier: String, fav: Boolean): StatisticsRequest {
        val type = if (fav) StatisticType.OPEN_DETAIL_FROM_PUSH else StatisticType.OPEN_DETAIL_FROM_APP
        return StatisticsRequest(arrayListOf(StatisticModel(type.name, identifier)))
    }

    /**
     * Registration body: the favourite cantons, and with location push on and a position known,
     * the position's quadrant; minType is the ordinal of the lowest type wanted.
     */
    override fun pushConfiguration(pushToken: String, deviceId: String, position: GpsPosition?): PushConfiguration {
        val settings = userSettings()
        val subscription = favorites().mapTo(ArrayList()) { CantonConfiguration(it.canton.identifier, it.canton.name) }
        val standortSubscription = ArrayList<CantonConfiguration>()
        if (settings.wantsGpsPush && position != null) {
            val quadrant = quadrantId(position.latitude.toDouble(), position.longitude.toDouble())
            standortSubscription.add(CantonConfiguration(quadrant, quadrant))
        }
        return PushConfiguration(pushToken, deviceId, DEVICE_TYPE, language, subscription, standortSubscription,
            settings.meldungMinType.ordinal.toLong())
    }

    private fun favorites(): ArrayList<Favorite> {
        val favorites = ArrayList<Favorite>()
        db.rawQuery("SELECT canton, name, level FROM favorite ORDER BY position", null).use { c ->
            while (c.moveToNext()) {
                val canton = metadataDatabase.cantonFromIdentifier(c.getString(0)) ?: Canton(c.getString(0), c.getString(1))
                favorites.add(Favorite(canton, CapType.valueOf(c.getString(2))))
            }
        }
        return favorites
    }

    private companion object {
        const val QUADRANT_SIZE = 0.1
        const val LIECHTENSTEIN = "FL"
        /** The platform code PushTestRequest also sends. */
        const val DEVICE_TYPE = "AND"
    }
}
