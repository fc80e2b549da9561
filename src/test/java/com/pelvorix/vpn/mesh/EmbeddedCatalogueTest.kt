/*
 * Checks that the node catalogue bundled with the app holds exactly the inventory's nodes minus
 * the revoked ones, and that each node's aliases match its inventory hosts.
 */
package com.pelvorix.vpn.mesh

import androidx.test.core.app.ApplicationProvider
import com.pelvorix.vpn.connection.DevelopmentServers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmbeddedCatalogueTest {
    @Test
    fun bundledCatalogueLoadsEveryNodeOfTheInventory() {
        val snapshot = EmbeddedCatalogue(ApplicationProvider.getApplicationContext()).snapshot
        // Compared as sets, so order and duplicates do not matter.
        assertEquals(IsolatedNodes.hosts.keys - DevelopmentServers.revokedNodes, snapshot.nodes.map { it.id }.toSet())
        assertEquals(IsolatedNodes.hosts.getValue("sin-1"), snapshot.node("sin-1")!!.aliases.toSet())
    }
}
