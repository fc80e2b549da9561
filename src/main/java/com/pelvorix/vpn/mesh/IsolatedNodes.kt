package com.pelvorix.vpn.mesh

/**
 * Isolated-node inventory: node labels and the public IPs behind each label.
 */
object IsolatedNodes {
    /** Legacy node labels. */
    val legacy: Set<String> = setOf("fra-1", "tyo-1", "sin-1", "lax-1", "ihc-1", "ihc-2")

    /**
     * FirstVDS nodes with a single IP each; every entry is also added to [hosts].
     */
    val firstVdsV8: Map<String, String> = mapOf(
        "firstvds-ams-1" to "203.0.113.1",
        "firstvds-ams-2" to "203.0.113.2"
    )

    /** Nodes that require v8: all [firstVdsV8] labels plus `mchost-nl-3`. */
    val requiresV8: Set<String> = firstVdsV8.keys + "mchost-nl-3"

    /** All isolated nodes: label → public IP strings. */
    val hosts: Map<String, Set<String>> = mapOf(
        "fra-1" to setOf("203.0.113.3", "203.0.113.4"),
        "tyo-1" to setOf("203.0.113.5", "203.0.113.6", "203.0.113.7"),
        "sin-1" to setOf("203.0.113.8", "203.0.113.9", "203.0.113.10"),
        "lax-1" to setOf("203.0.113.11", "203.0.113.12", "203.0.113.13"),
        "ihc-1" to setOf("203.0.113.14", "203.0.113.15", "203.0.113.16"),
        "ihc-2" to setOf("203.0.113.17", "203.0.113.18", "203.0.113.19"),
        "firstvds-1" to setOf("203.0.113.20", "203.0.113.21", "203.0.113.22", "203.0.113.23"),
        "ch-1" to setOf("203.0.113.24"),
        "mchost-ams-1" to setOf(
            "203.0.113.25", "203.0.113.26", "203.0.113.27",
            "203.0.113.28", "203.0.113.29"
        ),
        "fr-1" to setOf("203.0.113.30"),
        "us-2" to setOf("203.0.113.31"),
        "ihc-3" to setOf("203.0.113.32"),
        "pl-1" to setOf("203.0.113.33"),
        "uk-1" to setOf("203.0.113.34"),
        "es-1" to setOf("203.0.113.35"),
        "it-1" to setOf("203.0.113.36"),
        "ch-2" to setOf("203.0.113.37"),
        "fr-2" to setOf("203.0.113.38"),
        "de-2" to setOf("203.0.113.39"),
        "ihc-4" to setOf("203.0.113.40", "203.0.113.41", "203.0.113.42", "203.0.113.43", "203.0.113.44", "203.0.113.45"),
        "mchost-ams-2" to setOf("203.0.113.46", "203.0.113.47", "203.0.113.48", "203.0.113.49", "203.0.113.50"),
        "hel-1" to setOf("203.0.113.51"),
        "mchost-nl-3" to setOf("203.0.113.52"),
    ) + firstVdsV8.mapValues { (_, ip) -> setOf(ip) }
}
