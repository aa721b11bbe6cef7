/*
 * Keeps CAP alerts, and only those that pass signature checking and parsing, as raw XML keyed by
 * download URL in a serializable State that is written to storeFile. The parsed alerts list is
 * always rebuilt from that XML. meldungenToLoad records the overview's URLs and picks the ones to
 * download. updateCapFiles verifies and stores the downloads, then sync drops replaced, cancelled,
 * expired and off-overview alerts and saves. Queries filter alerts through visible() and render
 * details or overviews in the current language. Every method that touches state, alerts,
 * overviewUrls or language is @Synchronized on the instance. Pruning against the overview only
 * happens once meldungenToLoad has run.
 */
package ch.admin.babs.alertswiss.shared.cap

import ch.admin.babs.alertswiss.shared.models.MeldungRequestModel
import ch.admin.babs.alertswiss.shared.signing.ShaChecksum
import ch.admin.babs.alertswiss.shared.signing.XmlVerifierInterface
import ch.admin.babs.alertswiss.shared.user.UserDatabase

import org.w3c.dom.Element
import org.xml.sax.InputSource

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.io.StringReader
import java.util.ArrayList
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.cos
import kotlin.math.hypot

/**
 * The alert engine of the former native library, in Kotlin. It keeps the CAP 1.2 alerts whose
 * signature the verifier accepts, in memory and in [storeFile] (when given) so a restart keeps
 * them, and answers the app's queries. How CAP maps onto the records: stubs/backend/data/cap/README.md.
 */
class CapManagerImpl(
    private var language: String,
    private val userDatabase: UserDatabase,
    private val xmlVerifier: XmlVerifierInterface,
    private val dateParser: DateParser,
    private val cacheRemover: CacheRemover,
    private val storeFile: File?,
) : CapManager() {

    /** What survives a restart: kept CAP files by URL, URLs already handled, checked alarms, banner. */
    private class State : Serializable {
        /**
         * A LinkedHashMap, so alerts rebuilt from it keep first-arrival order, and replacing a
         * URL's XML keeps that URL's position.
         */
        val kept = LinkedHashMap<String, String>()
        /**
         * URLs in this set are never offered for download again by meldungenToLoad; sync trims the
         * set to the current overview.
         */
        val seenUrls = HashSet<String>()
        /**
         * Identifiers of alarms the user has acknowledged; sync prunes those whose alert is gone.
         */
        val checkedAlarms = HashSet<String>()
        var bannerXml: String? = null
        /**
         * Set by every updateCapFiles call, and false again only in a fresh State, which comes
         * from invalidateAllData or an unreadable store file.
         */
        var valid = false
    }

    /**
     * Must be initialised before alerts below, which reads it; a missing or unreadable store file
     * gives an empty State.
     */
    private var state = load()
    /**
     * Stored XML passed the verifier when it was kept, so here it is only re-parsed; entries that
     * no longer parse are left out of alerts.
     */
    private var alerts: List<Alert> = state.kept.mapNotNull { (url, xml) -> parse(url, xml) }
    /** URLs of the last overview; kept alerts missing from it are dropped. */
    private var overviewUrls: Set<String>? = null

    /** One parsed CAP alert. Type, cantons and area come from its original (untranslated) info. */
    private inner class Alert(val url: String, root: Element) {
        /**
         * A missing identifier or sent time throws, and parse() turns that into null, so the whole
         * alert is rejected.
         */
        val identifier = root.text("identifier")!!
        val sender = root.text("sender") ?: ""
        val sent = dateParser.parseDate(root.text("sent")!!)
        val msgType = root.text("msgType") ?: "Alert"
        /** CAP references are "sender,identifier,sent" triples; only the identifiers are kept. */
        val references = (root.text("references") ?: "").split(Regex("\\s+")).mapNotNull { it.split(",").getOrNull(1) }
        /**
         * require rejects an alert with no info element in the same way.
         */
        val infos = root.children("info").also { require(it.isNotEmpty()) }
        /**
         * The first info not flagged machine-translated; if every info is flagged, the first one
         * is used.
         */
        val original = infos.firstOrNull { it.param("machineTranslated") != "true" } ?: infos[0]
        val expires = original.text("expires")?.let { dateParser.parseDate(it) }
        val isEntwarnung = original.children("responseType").any { it.textContent.trim() == "AllClear" }
        /**
         * Test status overrides severity; severity "Severe" gives WARNING, while a missing or
         * unknown severity gives INFORMATION.
         */
        val type = if (root.text("status") == "Test") CapType.SYSTEM_TEST else when (original.text("severity")) {
            "Extreme" -> CapType.ALARM
            "Severe" -> CapType.WARNING
            else -> CapType.INFORMATION
        }
        val areas = original.children("area")
        /**
         * Uppercasing and deduplicating makes "zh" and "ZH" count once; a "CH" code marks the
         * alert national below.
         */
        val cantonIds = areas.flatMap { it.values("geocode", "canton") }.map { it.uppercase() }.distinct()
        val polygons = areas.flatMap { it.children("polygon") }.map { points(it.textContent) }
        /**
         * A CAP circle is "lat,lon radius" with the radius in km; text without a radius fails the
         * destructuring and rejects the alert.
         */
        val circles = areas.flatMap { it.children("circle") }.map {
            it.textContent.trim().split(Regex("\\s+")).let { (center, radius) -> Pair(points(center)[0], radius.toDouble()) }
        }
        val isNational = "CH" in cantonIds
        val isSilentAlarm = original.param("silentAlarm") == "true"
        /**
         * An all-clear uses the "en" prefix whatever its type. For example, a WARNING whose icon
         * eventCode is "flood" gets "wa_flood", and without that code it gets "wa_generic"; the
         * generic name is always passed as the fallback.
         */
        val icon = (if (isEntwarnung) "en" else ICON_CODES.getValue(type)).let { code ->
            MeldungIcon(original.values("eventCode", "icon").firstOrNull()?.let { "${code}_$it" } ?: "${code}_generic", "${code}_generic")
        }

        /**
         * An alert without expires never expires.
         */
        fun expired(now: Long) = expires != null && expires < now

        /**
         * Matches by language prefix, ignoring case, so "de" selects a "de-CH" info. It reads the
         * current language on each call and falls back to original.
         */
        fun info(): Element = infos.firstOrNull { it.text("language")?.lowercase()?.startsWith(language.lowercase()) == true } ?: original

        /**
         * Codes missing from the canton table are dropped.
         */
        fun cantons() = ArrayList(cantonIds.mapNotNull { cantonFromIdentifier(it) })

        /**
         * True inside or within NEAR_KM of any polygon, or within radius plus NEAR_KM of any
         * circle's centre.
         */
        fun near(location: Location): Boolean = polygons.any { polygonNear(it, location) } ||
            circles.any { (center, radius) -> distanceKm(center, location) <= radius + NEAR_KM }

        /**
         * Headline falls back to event and then to "". Start falls back from onset to effective to
         * sent, and end is 0 without expires. An instruction line "[Title] text" becomes a titled
         * instruction, and any other non-blank line becomes an untitled one.
         */
        fun detail(info: Element) = MeldungDetail(
            identifier = identifier,
            type = type,
            isEntwarnung = isEntwarnung,
            icon = icon,
            headline = info.text("headline") ?: info.text("event") ?: "",
            area = info.children("area").mapNotNull { it.text("areaDesc") }.joinToString(", "),
            body = info.text("description") ?: "",
            sender = info.text("senderName") ?: sender,
            contact = info.text("contact"),
            start = (info.text("onset") ?: info.text("effective"))?.let { dateParser.parseDate(it) } ?: sent,
            end = expires ?: 0L,
            publicationDate = sent,
            instruction = ArrayList((info.text("instruction") ?: "").lines().filter { it.isNotBlank() }.map { line ->
                INSTRUCTION.matchEntire(line)?.let { MeldungInstruction(it.groupValues[1], it.groupValues[2]) }
                    ?: MeldungInstruction(null, line)
            }),
            webUrls = ArrayList(listOfNotNull(info.text("web")?.let { MeldungContactWeb(it, null) }) +
                info.values("parameter", "link").map { it.split(Regex("\\s+"), 2).let { p -> MeldungContactWeb(p[0], p.getOrNull(1)) } }),
            cantons = cantons(),
            isSilentAlarm = isSilentAlarm,
            isNational = isNational,
            images = ArrayList(info.children("resource").filter { it.text("mimeType")?.startsWith("image/") == true }.map {
                val digest = it.text("digest") ?: ""
                // The mimeType is non-null after the filter above, and its subtype becomes the
                // format, so "image/png" gives "png"; a missing uri becomes "".
                MeldungImage(it.text("uri") ?: "", it.text("mimeType")!!.substringAfter('/'), it.text("resourceDesc"), null,
                    ShaChecksum(digest, digest.length == 128))
            }),
            usesGoogleTranslationService = info.param("machineTranslated") == "true",
        )

        /**
         * The headline comes from the localised info, but type, icon and cantons come from
         * original. The last referenced identifier is passed on, so references "s,A,t1 s,B,t2"
         * give B.
         */
        fun overview() = MeldungOverview(identifier, info().let { it.text("headline") ?: it.text("event") ?: "" }, type,
            isEntwarnung, icon, original.param("minorUpdate") == "true", references.lastOrNull(), sent, cantons())
    }

    @Synchronized
    override fun meldungenToLoad(allMeldungen: ArrayList<MeldungRequestModel>): ArrayList<MeldungRequestModel>? {
        // Recorded before filtering, so the next sync prunes kept alerts against this full list.
        overviewUrls = allMeldungen.map { it.url }.toSet()
        val wantsTests = wantsSystemTests()
        // Skips every URL already handled, and skips system tests unless the user setting asks for
        // them.
        return ArrayList(allMeldungen.filter { it.url !in state.seenUrls && (!it.isSystemTest || wantsTests) })
    }

    @Synchronized
    override fun updateCapFiles(capXmls: ArrayList<CapXml>, previousIdentifiers: String?): CapUpdateResult {
        var verifyFailed = false
        var parseFailed = false
        val statistics = ArrayList<StatisticModel>()
        for (cap in capXmls) {
            // An exception thrown by the verifier counts as a failed check.
            val verified = runCatching { xmlVerifier.verify(cap.xml).isOk }.getOrDefault(false)
            val alert = parse(cap.url, cap.xml)
            verifyFailed = verifyFailed || !verified
            parseFailed = parseFailed || alert == null
            // A rejected URL is not added to seenUrls, so meldungenToLoad offers it again on the
            // next refresh.
            if (!verified || alert == null) {
                // Dropped, and out of the download cache so the next refresh fetches it anew.
                cacheRemover.removeUrlFromCache(cap.url)
                statistics.add(StatisticModel(StatisticType.ERROR.name, cap.url))
                continue
            }
            // The same URL sent again replaces its stored XML.
            state.kept[cap.url] = cap.xml
            state.seenUrls.add(cap.url)
            statistics.add(StatisticModel(StatisticType.RECEIVED.name, alert.identifier))
        }
        // The second argument is the overview's banner XML (StatusMessageLoader passes bannerXml).
        state.bannerXml = previousIdentifiers
        // Set even when every file failed, and sync then prunes and saves.
        state.valid = true
        sync()
        // The flags collect over all files, so one file failing verification and another failing
        // parsing also gives PARSE_AND_VERIFY_ERROR.
        val result = when {
            verifyFailed && parseFailed -> CapUpdateResultType.PARSE_AND_VERIFY_ERROR
            verifyFailed -> CapUpdateResultType.VERIFY_ERROR
            parseFailed -> CapUpdateResultType.PARSE_ERROR
            else -> CapUpdateResultType.OKAY
        }
        return CapUpdateResult(result, StatisticsRequest(statistics), null)
    }

    /**
     * Heartbeat: a signed `<heartbeat><timestamp>epoch-ms</timestamp></heartbeat>`. The timestamp is
     * returned whenever it can be read (0 otherwise), also when the signature fails.
     */
    override fun verifyHeartbeatXmlAndReturnTimestamp(heartbeatXml: String): HeartbeatResult {
        // Verification and parsing run independently, and exceptions in either count as failure;
        // the root must be heartbeat and the timestamp numeric.
        val verified = runCatching { xmlVerifier.verify(heartbeatXml).isOk }.getOrDefault(false)
        val timestamp = runCatching { xml(heartbeatXml).takeIf { it.localName == "heartbeat" }?.text("timestamp")?.toLong() }.getOrNull()
        val result = when {
            !verified && timestamp == null -> CapUpdateResultType.PARSE_AND_VERIFY_ERROR
            !verified -> CapUpdateResultType.VERIFY_ERROR
            timestamp == null -> CapUpdateResultType.PARSE_ERROR
            else -> CapUpdateResultType.OKAY
        }
        // For example, a bad signature with a readable timestamp returns VERIFY_ERROR together
        // with that timestamp.
        return HeartbeatResult(result, timestamp ?: 0L)
    }

    /**
     * Newest sent first; the banner is null when there is none or it cannot be read.
     */
    @Synchronized
    override fun homescreenContent(): HomescreenMeldungen =
        HomescreenMeldungen(ArrayList(visible().sortedByDescending { it.sent }.map { it.overview() }), banner())

    /**
     * Searches all alerts, so expired and system-test alerts hidden by visible() can still be
     * opened.
     */
    @Synchronized
    override fun meldungDetail(identifier: String): MeldungDetail? =
        alerts.find { it.identifier == identifier }?.let { it.detail(it.info()) }

    /** A push may name an alert that an update has since replaced: then its successor is shown. */
    @Synchronized
    override fun meldungDetailFromPush(pushIdentifier: String): MeldungDetail? =
        (alerts.find { it.identifier == pushIdentifier } ?: alerts.find { pushIdentifier in it.references })
            ?.let { it.detail(it.info()) }

    /**
     * Renders original, so the untranslated text is shown whatever the app language.
     */
    @Synchronized
    override fun meldungDetailOriginal(identifier: String): MeldungDetail? =
        alerts.find { it.identifier == identifier }?.let { it.detail(it.original) }

    @Synchronized
    override fun hasValidData(): Boolean = state.valid

    @Synchronized
    override fun invalidateAllData(): Boolean {
        // Cached downloads are removed while the kept URLs are still known, before the state is
        // replaced.
        state.kept.keys.forEach { cacheRemover.removeUrlFromCache(it) }
        // A fresh State makes hasValidData false until the next updateCapFiles; overviewUrls is
        // kept.
        state = State()
        alerts = emptyList()
        storeFile?.delete()
        return true
    }

    /** Unchecked, active alarms that are national or whose area is near the location. */
    @Synchronized
    override fun alarms(location: Location?): ArrayList<MeldungDetail> = ArrayList(visible()
        .filter { it.type == CapType.ALARM && !it.isEntwarnung && it.identifier !in state.checkedAlarms }
        .filter { it.isNational || (location != null && it.near(location)) }
        .map { it.detail(it.info()) })

    /** Badges of the national alerts: red alarm, orange warning, blue information, green all-clear, gray test. */
    @Synchronized
    override fun currentNationalMapContent(): NationalMapContent {
        // All-clears are left out of the per-type counts and counted once on their own whatever
        // their type; the last value reports whether any national alert is visible.
        val national = visible().filter { it.isNational }
        fun count(type: CapType) = national.count { !it.isEntwarnung && it.type == type }
        return NationalMapContent(count(CapType.ALARM), count(CapType.WARNING), count(CapType.INFORMATION),
            national.count { it.isEntwarnung }, count(CapType.SYSTEM_TEST), national.isNotEmpty())
    }

    @Synchronized
    override fun setLanguage(language: String) {
        // Takes effect at the next query, since info() and banner() read language on each call.
        this.language = language
    }

    /**
     * Case-insensitive: "zh" gives Canton("ZH", "Zürich"), and an unknown code gives null.
     */
    override fun cantonFromIdentifier(identifier: String): Canton? =
        CANTON_NAMES[identifier.uppercase()]?.let { Canton(identifier.uppercase(), it) }

    /** Seconds until the next refresh: the regular interval, or sooner when a kept alert expires. */
    @Synchronized
    override fun nextAutomaticRefreshDuration(): Int {
        val now = System.currentTimeMillis()
        // The +1 moves the refresh just past the expiry. For example, an expiry 42.3 s ahead gives
        // 42 + 1 = 43, so 43 is returned; one 10 s ahead gives 11, raised to 30 by the floor.
        val untilExpiry = alerts.mapNotNull { it.expires }.filter { it > now }.minOrNull()?.let { ((it - now) / 1000).toInt() + 1 }
        return minOf(REFRESH_SECONDS, untilExpiry ?: REFRESH_SECONDS).coerceAtLeast(MIN_REFRESH_SECONDS)
    }

    @Synchronized
    override fun userCheckedAlarm(identifier: String) {
        // Saved at once; sync later removes the identifier when its alert disappears.
        state.checkedAlarms.add(identifier)
        save()
    }

    /**
     * Read on every call, so a change to the setting applies at the next query without a reload.
     */
    private fun wantsSystemTests() = userDatabase.userSettings().wantsSystemTestMeldungen

    private fun visible(): List<Alert> {
        val now = System.currentTimeMillis()
        val wantsTests = wantsSystemTests()
        return alerts.filter { !it.expired(now) && (it.type != CapType.SYSTEM_TEST || wantsTests) }
    }

    /**
     * Drops what is replaced (referenced by a kept update or all-clear), cancelled, expired or no
     * longer in the overview, and asks the app to remove those files from its download cache.
     */
    private fun sync() {
        val now = System.currentTimeMillis()
        val parsed = state.kept.mapNotNull { (url, xml) -> parse(url, xml) }
        // If kept alert B lists A among its references, A is dropped below as replaced.
        val referenced = parsed.flatMap { it.references }.toSet()
        val overview = overviewUrls
        val dropped = parsed.filter {
            // overviewUrls is null until meldungenToLoad first runs, and until then no alert is
            // dropped for missing from the overview.
            it.identifier in referenced || it.msgType == "Cancel" || it.expired(now) || (overview != null && it.url !in overview)
        }
        dropped.forEach {
            state.kept.remove(it.url)
            cacheRemover.removeUrlFromCache(it.url)
        }
        // A URL that leaves the overview is forgotten, so if it appears again it is downloaded
        // anew.
        overview?.let { state.seenUrls.retainAll(it) }
        // alerts is replaced as a whole with the fresh parses, not updated in place.
        alerts = parsed - dropped.toSet()
        state.checkedAlarms.retainAll(alerts.map { it.identifier }.toSet())
        save()
    }

    /** Banner XML: one or more `<banner lang="..."><title/><text/><url/></banner>`; the app language wins. */
    private fun banner(): AlertswissBannerMeldung? = runCatching {
        // A null bannerXml throws on !!, and runCatching turns that, like any malformed banner,
        // into null.
        val root = xml(state.bannerXml!!)
        val banners = if (root.localName == "banner") listOf(root) else root.children("banner")
        // Matches the lang attribute exactly, ignoring case, unlike info()'s prefix match; with no
        // banner element at all, first() throws and the result is null.
        val banner = banners.firstOrNull { it.getAttribute("lang").equals(language, true) } ?: banners.first()
        AlertswissBannerMeldung(banner.text("title")!!, banner.text("text") ?: "", banner.text("url"))
    }.getOrNull()

    private fun parse(url: String, xml: String): Alert? =
        runCatching { xml(xml).takeIf { it.localName == "alert" }?.let { Alert(url, it) } }.getOrNull()

    private fun load(): State = runCatching {
        // A null storeFile, a read error or a stored object of another class all fall back to an
        // empty State.
        ObjectInputStream(storeFile!!.inputStream()).use { it.readObject() as State }
    }.getOrElse { State() }

    private fun save() {
        val file = storeFile ?: return
        file.parentFile?.mkdirs()
        // The object is written to a sibling .tmp file first, so the store file is replaced only
        // after the whole object has been written.
        val tmp = File(file.path + ".tmp")
        ObjectOutputStream(tmp.outputStream()).use { it.writeObject(state) }
        tmp.renameTo(file)
    }

    companion object {
        /**
         * Regular refresh interval in seconds, and the floor nextAutomaticRefreshDuration applies.
         */
        private const val REFRESH_SECONDS = 300
        private const val MIN_REFRESH_SECONDS = 30
        private const val NEAR_KM = 5.0
        /**
         * Splits "[Title] text" into "Title" and "text"; lines without brackets do not match.
         */
        private val INSTRUCTION = Regex("\\s*\\[([^\\]]+)\\]\\s*(.*)")
        internal val ICON_CODES = mapOf(CapType.ALARM to "al", CapType.WARNING to "wa", CapType.INFORMATION to "in",
            CapType.SYSTEM_TEST to "te")
        /**
         * Keys are uppercase codes, matched after uppercasing the input; "CH" and "FL" are listed
         * alongside the cantons.
         */
        private val CANTON_NAMES = mapOf("AG" to "Aargau", "AI" to "Appenzell Innerrhoden", "AR" to "Appenzell Ausserrhoden",
            "BE" to "Bern", "BL" to "Basel-Landschaft", "BS" to "Basel-Stadt", "FR" to "Freiburg", "GE" to "Genf",
            "GL" to "Glarus", "GR" to "Graubünden", "JU" to "Jura", "LU" to "Luzern", "NE" to "Neuenburg",
            "NW" to "Nidwalden", "OW" to "Obwalden", "SG" to "St. Gallen", "SH" to "Schaffhausen", "SO" to "Solothurn",
            "SZ" to "Schwyz", "TG" to "Thurgau", "TI" to "Tessin", "UR" to "Uri", "VD" to "Waadt", "VS" to "Wallis",
            "ZG" to "Zug", "ZH" to "Zürich", "FL" to "Liechtenstein", "CH" to "Schweiz")

        /**
         * Namespace awareness is needed so localName is set for the name checks throughout; a new
         * factory is created on each call.
         */
        private fun xml(text: String): Element = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(InputSource(StringReader(text))).documentElement

        /**
         * Only direct children are scanned, never deeper descendants.
         */
        private fun Element.children(name: String): List<Element> {
            val out = ArrayList<Element>()
            var node = firstChild
            while (node != null) {
                // localName is null for nodes created without namespace support, so nodeName is
                // used then.
                if (node is Element && (node.localName ?: node.nodeName) == name) out.add(node)
                node = node.nextSibling
            }
            return out
        }

        /** Text of the first child with that name, each line trimmed; null when missing or empty. */
        private fun Element.text(name: String): String? = children(name).firstOrNull()?.textContent
            ?.lines()?.joinToString("\n") { it.trim() }?.trim()?.takeIf { it.isNotEmpty() }

        /** Values of CAP's `<parameter>`, `<eventCode>` or `<geocode>` pairs with this valueName. */
        private fun Element.values(pair: String, name: String) = children(pair).filter { it.text("valueName") == name }.mapNotNull { it.text("value") }

        /**
         * First parameter value with that valueName, or null.
         */
        private fun Element.param(name: String) = values("parameter", name).firstOrNull()

        /** CAP coordinates: "lat,lon lat,lon ...". */
        private fun points(text: String) = text.trim().split(Regex("\\s+")).map { p ->
            p.split(",").let { Location(it[0].toDouble(), it[1].toDouble()) }
        }

        /** Kilometres east and north of [origin], flat projection (good enough at these distances). */
        private fun project(point: Location, origin: Location) = Pair(
            (point.longitude - origin.longitude) * KM_PER_DEGREE * cos(Math.toRadians(origin.latitude)),
            (point.latitude - origin.latitude) * KM_PER_DEGREE)

        /**
         * Km per degree of latitude; project scales longitude by the cosine of the origin's
         * latitude.
         */
        private const val KM_PER_DEGREE = 111.2

        /**
         * Projects a around b, so b sits at the origin and the length of a's offset is the
         * distance.
         */
        private fun distanceKm(a: Location, b: Location) = project(a, b).let { hypot(it.first, it.second) }

        /** Inside the polygon, or within [NEAR_KM] of one of its edges. */
        private fun polygonNear(polygon: List<Location>, location: Location): Boolean {
            // Projecting around the location puts it at (0, 0), so the tests below measure from
            // the origin.
            val p = polygon.map { project(it, location) }
            var inside = false
            for (i in p.indices) {
                val (ax, ay) = p[i]
                val (bx, by) = p[(i + 1) % p.size]
                // Ray cast along the positive x axis: an edge whose ends lie on opposite sides of
                // y = 0 and crosses it at x > 0 flips inside. An odd count of such crossings means
                // the origin is inside.
                if ((ay > 0) != (by > 0) && 0 < ax + (0 - ay) * (bx - ax) / (by - ay)) inside = !inside
                val len2 = (bx - ax) * (bx - ax) + (by - ay) * (by - ay)
                // t locates the point of the edge closest to the origin, clamped to the segment; a
                // zero-length edge uses its start point.
                val t = if (len2 == 0.0) 0.0 else (-(ax * (bx - ax) + ay * (by - ay)) / len2).coerceIn(0.0, 1.0)
                if (hypot(ax + t * (bx - ax), ay + t * (by - ay)) <= NEAR_KM) return true
            }
            // Reached only when no edge is within NEAR_KM, so the crossing parity alone decides.
            return inside
        }
    }
}
