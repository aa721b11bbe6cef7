/*
 * Tests that settings, favourites, canton lists and quadrant ids read back as written. A read that
 * follows FreshProviders.reset is served by newly opened providers, not by the instance that did
 * the writing.
 */
package ch.admin.babs.alertswiss.shared.user

import app.data.FreshProviders
import app.data.MetadataDatabaseProvider
import app.data.UserDatabaseProvider
import ch.admin.babs.alertswiss.shared.cap.Canton
import ch.admin.babs.alertswiss.shared.cap.CapType
import ch.admin.babs.alertswiss.shared.cap.MetadataDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The databases as app.data's providers open them: the shipped metadata.db copied out of the
 * assets, the user database in filesDir/db. Each test starts as the app does, with fresh providers.
 */
@RunWith(RobolectricTestRunner::class)
class UserDatabaseTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Kotlin runs initializers in declaration order, so this reset runs before metadata below is
     * opened.
     */
    init {
        FreshProviders.reset()
    }

    private val metadata: MetadataDatabase = MetadataDatabaseProvider.getMetadataDatabase(context)

    private fun open() = UserDatabaseProvider.getUserDatabase(context)

    @Test
    fun settingsAndFavouritesSurviveReopen() {
        open().apply {
            updateUserSettings(UserSettings(CapType.WARNING, wantsGpsPush = true))
            updateFavorites(arrayListOf(Favorite(Canton("ZH", "Zürich"), CapType.ALARM), Favorite(Canton("BE", "Bern"), CapType.WARNING)))
        }
        // Reopening after the reset means the values read next must come from storage.
        FreshProviders.reset()
        val reopened = open()
        assertEquals(UserSettings(CapType.WARNING, wantsGpsPush = true), reopened.userSettings())
        // Favourites come back in the order they were stored: ZH, then BE.
        assertEquals(listOf("ZH", "BE"), reopened.settingsCantonList().favorites.map { it.canton.identifier })
    }

    @Test
    fun cantonListSplitsFavouritesFromTheRest() {
        val db = open()
        db.updateFavorites(arrayListOf(Favorite(Canton("BE", "Bern"), CapType.INFORMATION)))
        val list = db.settingsCantonList()
        // Clearing the returned list must not change what is stored; the next call still lists
        // Bern.
        list.favorites.clear()
        assertEquals(listOf("Bern"), db.settingsCantonList().favorites.map { it.canton.name })
        // With Bern a favourite, 26 entries remain, starting with Aargau and ending with FL.
        assertEquals(26, list.notFavorites.size)
        assertEquals("Aargau", list.notFavorites.first().canton.name)
        assertEquals("FL", list.notFavorites.last().canton.identifier)
    }

    @Test
    fun quadrantIdChangesAcrossAQuadrantEdge() {
        val db = open()
        // Points 0.02 and 0.01 apart fall in one quadrant here; the next pair, 0.05 apart, crosses
        // an edge.
        assertEquals(db.quadrantId(46.94, 7.44), db.quadrantId(46.96, 7.45))
        assertNotEquals(db.quadrantId(46.96, 7.44), db.quadrantId(47.01, 7.44))
    }

    @Test
    fun unknownCantonIdHasNoCanton() {
        // An unknown identifier gives null rather than an exception.
        assertNull(metadata.cantonFromIdentifier("XX"))
        assertEquals(Canton("GE", "Genf"), metadata.cantonFromIdentifier("GE"))
    }
}
