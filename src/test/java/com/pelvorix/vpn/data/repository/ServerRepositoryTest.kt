/*
 * Tests the server repository against a real Room database under Robolectric. Some repositories
 * come from the app's Dagger component through its services, and fresh repositories built from
 * AppModule read the same database file, so every check covers both in-memory state and what was
 * persisted. The tests cover saving and reading back servers with filled-in names and encrypted
 * secrets, migrating a hand-built version-1 table, and a mesh sync that replaces only mesh rows.
 */
package com.pelvorix.vpn.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.MelissaApp
import com.pelvorix.vpn.core.MelissaVpnService
import com.pelvorix.vpn.di.AppModule
import com.pelvorix.vpn.storage.KeystoreProfileCipher
import com.pelvorix.vpn.testing.TestHost
import com.pelvorix.vpn.tile.MelissaTileService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric

@RunWith(RobolectricTestRunner::class)
class ServerRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun host() = TestHost.install()

    /**
     * Each call builds a new database and DAO from AppModule instead of taking the component's
     * instance, so reads here go to disk.
     */
    private fun dao() = AppModule.provideServerDao(AppModule.provideDatabase(context))

    /** The repository that the app's component hands to its services. */
    private fun appRepository() = Robolectric.buildService(MelissaVpnService::class.java).create().get().repository

    /** A repository of a new process, reading the same database. */
    private fun repository() = ServerRepository(dao(), AppModule.provideGson(), AppModule.provideCipher(KeystoreProfileCipher(context)))

    @Test
    fun savedServersComeBackDecryptedAndNamed() = runBlocking {
        // The app starts with its Dagger component, which keeps one repository for all its parts.
        assertTrue(context is MelissaApp)
        // The service and the tile service must hand back the same instance, which shows the
        // component shares one repository.
        val repository = appRepository()
        assertSame(repository, Robolectric.buildService(MelissaTileService::class.java).create().get().repository)
        // The direct profile has an empty name and carries the node ID "fr-1". The repository is
        // expected to fill in the profile's name and the protocol's node name from it.
        val direct = ServerConfig("", "", "198.51.100.7", 1, listOf(ProtocolConfig(ProtocolType.VLESS_XHTTP, 443, true, configJson = "{\"id\":\"secret\"}", directNodeId = "fr-1")))
        val manual = ServerConfig("", "", "198.51.100.8", 2, emptyList(), "[Interface]\nPrivateKey = secret", 2222)
        // saveServer returns row IDs as Long, while ServerConfig keeps its ID as a String.
        val ids = listOf(repository.saveServer(direct), repository.saveServer(manual)).map(Long::toString)

        val expected = listOf(
            direct.copy(id = ids[0], name = "Лион", protocols = listOf(direct.protocols.single().copy(directNodeName = "Лион"))),
            manual.copy(id = ids[1], name = "Мелисса VVO"),
        )
        // The flow and the one-shot read must both return the filled-in names and the decrypted
        // secrets.
        assertEquals(expected, repository.observeServers().first())
        assertEquals(expected, repository.getServers())
        // A fresh repository reads the rows back; on disk no secret is in plain text.
        assertEquals(expected, repository().getServers())
        // Reads the raw rows, bypassing decryption. Neither stored column may contain the plain
        // secret.
        assertFalse(dao().findIds(ids.map(String::toLong)).any { "secret" in it.protocolsJson + it.configText })
    }

    @Test
    fun versionOneDatabaseKeepsItsRowsThroughTheAppsMigration() = runBlocking {
        // Version 1 had no catalogue scope, and its secrets were stored in plain text.
        context.openOrCreateDatabase("melissa.db", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("CREATE TABLE servers (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, host TEXT NOT NULL, port INTEGER NOT NULL, priority INTEGER NOT NULL, protocolsJson TEXT NOT NULL, configText TEXT NOT NULL)")
            // The row is written with the raw SQLite API under the database name the app opens, so
            // the app's Room setup meets a version-1 schema.
            db.execSQL("INSERT INTO servers VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf(7, "Дом", "198.51.100.9", 22, 3, "[]", "[Interface]"))
            db.version = 1
        }

        // Opening the app's repository runs the migration. The old row comes back under its
        // original ID 7 with its values, and the config text reads back decrypted.
        assertEquals(listOf(ServerConfig("7", "Дом", "198.51.100.9", 3, emptyList(), "[Interface]")), appRepository().getServers())
        val row = dao().find(7)!!
        // The column added by the migration defaults to an empty string for old rows.
        assertEquals("", row.catalogueScope)
        // The raw config text no longer equals the plain text that was inserted, so the migration
        // rewrote it.
        assertFalse(row.configText == "[Interface]")
    }

    @Test
    fun meshSyncReplacesOnlyMeshRows() = runBlocking {
        val repository = appRepository()
        val manualId = repository.saveServer(ServerConfig("", "Свой", "198.51.100.10", 1, emptyList(), "[Interface]"))
        // Every mesh profile shares one entry node, "ihc-2", and differs only in its exit.
        fun mesh(exit: String) = ServerConfig("", "", "198.51.100.11", 1, listOf(ProtocolConfig(ProtocolType.VLESS_XHTTP, 443, true, meshEntryId = "ihc-2", meshExitId = exit)))

        repository.syncIsolatedMesh(listOf(mesh("fr-1"), mesh("de-2")))
        val first = repository.getServers()
        // The second sync offers only the "de-2" exit, so the "fr-1" profile is no longer present.
        repository.syncIsolatedMesh(listOf(mesh("de-2")))

        // The manual row stays; the mesh profile offered again keeps its row, the other is deleted.
        val kept = first.single { it.name == "Гаага → Берлин" }
        // The surviving mesh row keeps the ID it received in the first sync, and comes after the
        // manual row.
        assertEquals(listOf(manualId.toString(), kept.id), repository.getServers().map { it.id })
        // A fresh repository sees the same rows, so the deletion reached disk.
        assertEquals(listOf(manualId.toString(), kept.id), repository().getServers().map { it.id })
    }
}
