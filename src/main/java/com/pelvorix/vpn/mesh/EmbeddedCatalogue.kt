/*
 * Reads the bundled public catalogue asset as UTF-8 and parses it lazily, on the first access to
 * snapshot.
 */
package com.pelvorix.vpn.mesh

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class EmbeddedCatalogue @Inject constructor(@ApplicationContext private val context: Context) {
    val snapshot: PublicCatalogueSnapshot by lazy {
        context.assets.open("public-catalogue-v1.json").use { stream ->
            PublicCatalogue.parse(stream.readBytes().toString(Charsets.UTF_8))
        }
    }
}
