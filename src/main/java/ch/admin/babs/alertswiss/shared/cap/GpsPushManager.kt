/*
 * Stores location-based alert pushes and decides which of them are still active for a given
 * location. GpsPushManager defines the operations. Its factory returns the SQLite-backed
 * GpsPushManagerImpl, while CppProxy forwards each call to a native object through a handle.
 * Pushes come in through addReceivedPushMessage, which reads them with readMeldungPush, or through
 * addReceivedMeldungenFromQuadrantRequest. Each identifier is written once, and
 * deleteOrClickedPushMessage later marks it done. activeUnreadQuadrantMeldungen reads every row
 * back through the serializer and filters the rows, using PushArea to test the location against
 * each push's polygons and circles.
 */
package ch.admin.babs.alertswiss.shared.cap

import ch.admin.babs.alertswiss.shared.signing.XmlVerifierInterface
import ch.admin.babs.alertswiss.shared.user.UserDatabase

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.snapchat.djinni.NativeObjectManager

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

abstract class GpsPushManager {
    /**
     * Returns GpsPushManagerImpl; when databasePath is left null, the database lives in memory, so
     * stored pushes last only as long as that instance.
     */
    companion object {
        /**
         * The verifier and the serializer callbacks go to the Kotlin implementation; the user
         * database is not used.
         */
        @JvmStatic
        @JvmOverloads
        fun gpsPushManager(userDatabase: UserDatabase,
                           xmlVerifier: XmlVerifierInterface,
                           serializer: MeldungPushModelSerializerCallbacks,
                           databasePath: String? = null
        ): GpsPushManager = GpsPushManagerImpl(xmlVerifier, serializer, databasePath)
    }

    abstract fun addReceivedPushMessage(payload: String): CapUpdateResult

    abstract fun activeUnreadQuadrantMeldungen(activeLocationQuadrant: Location?): ArrayList<MeldungPushModel>

    abstract fun addReceivedMeldungenFromQuadrantRequest(meldungen: QuadrantMeldungen): CapUpdateResult

    abstract fun deleteOrClickedPushMessage(meldungIdentifier: String): CapUpdateResult

    /**
     * Same forwarding proxy as CapManager.CppProxy: nonzero handle, NativeObjectManager
     * registration, and an assertion on the destroyed flag before each native call.
     */
    class CppProxy private constructor(private val nativeRef: Long) : GpsPushManager() {
        private val destroyed = AtomicBoolean(false)

        init {
            if (nativeRef == 0L) throw IllegalStateException("nativeRef is zero")
            NativeObjectManager.register(this, nativeRef)
        }

        companion object {
            @JvmStatic
            external fun nativeDestroy(nativeRef: Long)
        }

        override fun addReceivedPushMessage(payload: String): CapUpdateResult {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_addReceivedPushMessage(this.nativeRef, payload)
        }

        private external fun native_addReceivedPushMessage(_nativeRef: Long, payload: String): CapUpdateResult

        override fun activeUnreadQuadrantMeldungen(activeLocationQuadrant: Location?): ArrayList<MeldungPushModel> {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_activeUnreadQuadrantMeldungen(this.nativeRef, activeLocationQuadrant)
        }

        private external fun native_activeUnreadQuadrantMeldungen(_nativeRef: Long, activeLocationQuadrant: Location?): ArrayList<MeldungPushModel>

        override fun addReceivedMeldungenFromQuadrantRequest(meldungen: QuadrantMeldungen): CapUpdateResult {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_addReceivedMeldungenFromQuadrantRequest(this.nativeRef, meldungen)
        }

        private external fun native_addReceivedMeldungenFromQuadrantRequest(_nativeRef: Long, meldungen: QuadrantMeldungen): CapUpdateResult

        override fun deleteOrClickedPushMessage(meldungIdentifier: String): CapUpdateResult {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_deleteOrClickedPushMessage(this.nativeRef, meldungIdentifier)
        }

        private external fun native_deleteOrClickedPushMessage(_nativeRef: Long, meldungIdentifier: String): CapUpdateResult
    }
}

/**
 * Location (quadrant) pushes, kept in a small SQLite table at databasePath (in memory when null):
 * the model as the serializer's JSON and whether it was clicked or dismissed.
 */
internal class GpsPushManagerImpl(
    private val verifier: XmlVerifierInterface,
    private val serializer: MeldungPushModelSerializerCallbacks,
    databasePath: String?
) : GpsPushManager() {

    private val db: SQLiteDatabase =
        if (databasePath == null) SQLiteDatabase.create(null) else SQLiteDatabase.openOrCreateDatabase(databasePath, null)

    init {
        // IF NOT EXISTS keeps the rows of an earlier run when databasePath names an existing file;
        // done starts at 0 for new rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS gps_push (identifier TEXT PRIMARY KEY, json TEXT NOT NULL, done INTEGER NOT NULL DEFAULT 0)")
    }

    /**
     * All four public methods synchronize on the instance, so database reads and writes from
     * different threads do not interleave.
     */
    @Synchronized
    override fun addReceivedPushMessage(payload: String): CapUpdateResult {
        val result = readMeldungPush(verifier, serializer, payload)
        // A row is added only when the result carries a push model; the caller gets the result
        // back unchanged either way.
        result.pushMeldung?.let { store(it) }
        return result
    }

    /**
     * Active: not expired, not clicked or dismissed, not replaced by a push that references it,
     * no cancel itself, and the location lies in one of its polygons or circles (a push without
     * any area, or an unknown location, counts as near).
     */
    @Synchronized
    override fun activeUnreadQuadrantMeldungen(activeLocationQuadrant: Location?): ArrayList<MeldungPushModel> {
        val all = ArrayList<Pair<MeldungPushModel, Boolean>>()
        // Rows are never deleted or replaced in this class, so ordering by rowid returns pushes in
        // the order they were first received.
        db.rawQuery("SELECT json, done FROM gps_push ORDER BY rowid", null).use { c ->
            while (c.moveToNext()) {
                // A row for which parseOrNull yields null is skipped instead of failing the whole
                // query.
                parseOrNull { serializer.deserialize(c.getString(0)) }?.let { all.add(it to (c.getInt(1) != 0)) }
            }
        }
        // Built from every row, including done and expired ones, so a push stays hidden once any
        // stored push references it, even after that newer push is clicked.
        val replaced = all.flatMap { it.first.references }.toSet()
        val now = System.currentTimeMillis()
        val active = ArrayList<MeldungPushModel>()
        for ((meldung, done) in all) {
            // expires is compared with epoch milliseconds. Null means the push never expires, and
            // an expires value equal to now already counts as expired.
            val expired = meldung.expires?.let { it <= now } ?: false
            if (!done && !expired && !meldung.isCancel && meldung.identifier !in replaced &&
                (activeLocationQuadrant == null || PushArea.contains(meldung, activeLocationQuadrant))) {
                active.add(meldung)
            }
        }
        return active
    }

    @Synchronized
    override fun addReceivedMeldungenFromQuadrantRequest(meldungen: QuadrantMeldungen): CapUpdateResult {
        // Each entry goes through store, so identifiers that are already known keep their old JSON
        // and done flag; the result carries no push model.
        meldungen.meldungen.forEach { store(it) }
        return CapUpdateResult(CapUpdateResultType.OKAY, statistics(), null)
    }

    @Synchronized
    override fun deleteOrClickedPushMessage(meldungIdentifier: String): CapUpdateResult {
        val values = ContentValues()
        values.put("done", 1)
        // Rows are matched by identifier; an unknown identifier updates no row but still reports
        // OKAY. Nothing in this class sets done back to 0.
        db.update("gps_push", values, "identifier = ?", arrayOf(meldungIdentifier))
        return CapUpdateResult(CapUpdateResultType.OKAY, statistics(), null)
    }

    /** A push received again keeps its clicked state. */
    private fun store(meldung: MeldungPushModel) {
        val values = ContentValues()
        values.put("identifier", meldung.identifier)
        values.put("json", serializer.serialize(meldung))
        // CONFLICT_IGNORE keeps the first stored JSON along with the done flag, so a changed
        // payload under the same identifier is not saved.
        db.insertWithOnConflict("gps_push", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }
}

/** CAP 1.2 areas: a polygon is "lat,lon lat,lon ...", a circle is "lat,lon radius" in km. */
internal object PushArea {
    fun contains(meldung: MeldungPushModel, location: Location): Boolean {
        if (meldung.polygons.isEmpty() && meldung.circles.isEmpty()) return true
        return meldung.polygons.any { inPolygon(points(it), location) } ||
                meldung.circles.any { inCircle(it, location) }
    }

    /**
     * Splits on whitespace and then on commas, dropping any pair that is not two numbers. Example:
     * "46.9,7.4 x,7.5 47.0,7.6" gives two points, and an empty string gives none.
     */
    private fun points(text: String): List<Location> = text.trim().split(Regex("\\s+")).mapNotNull { pair ->
        val latLon = pair.split(",")
        val lat = latLon.getOrNull(0)?.toDoubleOrNull()
        val lon = latLon.getOrNull(1)?.toDoubleOrNull()
        if (lat == null || lon == null) null else Location(lat, lon)
    }

    /** Ray casting along the latitude. */
    private fun inPolygon(polygon: List<Location>, p: Location): Boolean {
        // The polygon need not repeat its first point: j starts at the last index, so the closing
        // edge is tested too. An empty list returns false.
        var inside = false
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[j]
            // The edge must straddle the point's latitude, which also rules out a zero divisor;
            // the point's longitude is then compared with the edge's longitude at that latitude.
            // Example: for the unit square and the point (0.5, 0.5), only the lon 0 and lon 1
            // edges straddle. The test 0.5 < 1 toggles and 0.5 < 0 does not, so the point is
            // inside.
            if ((a.latitude > p.latitude) != (b.latitude > p.latitude) &&
                p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    private fun inCircle(text: String, p: Location): Boolean {
        val parts = text.trim().split(Regex("\\s+"))
        // split always yields at least one part, so parts[0] exists. A missing center or radius
        // makes the circle not match, and extra tokens are ignored.
        val center = points(parts[0]).firstOrNull() ?: return false
        val radiusKm = parts.getOrNull(1)?.toDoubleOrNull() ?: return false
        // A point exactly on the radius counts as inside.
        return distanceKm(center, p) <= radiusKm
    }

    private fun distanceKm(a: Location, b: Location): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = Math.sin(dLat / 2).let { it * it } +
                Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2).let { it * it }
        // Haversine distance on a sphere of radius 6371 km. Example: one degree of latitude gives
        // 2 × 6371 × asin(sin 0.5°) ≈ 111.2 km.
        return 2 * 6371.0 * Math.asin(Math.sqrt(h))
    }
}
