/*
 * Hands out the first free "Мелисса <code>" label in code-list order, compared trimmed and
 * lowercased against used names; once every code is taken, it tries them all again with suffix 2,
 * then 3, so it always ends.
 */
package com.pelvorix.vpn.data.model

object ServerNames {
    private val codes = listOf(
        "VVO", "SVO", "LED", "DME", "VKO", "AER", "KZN", "OVB", "SVX", "KHV", "IKT", "UFA", "KUF", "KGD", "MRV", "CEK", "PEE", "OMS", "TOF", "YKS",
        "UUS", "PKC", "MMK", "ARH", "MSQ", "TAS", "ALA", "EVN", "TBS", "GYD", "IST", "DXB", "DOH", "SIN", "HND", "NRT", "ICN", "BKK", "DEL", "JFK", "LAX", "SFO",
        "LHR", "CDG", "FRA", "AMS", "MAD", "FCO"
    )

    fun allocate(usedNames: Collection<String>): String {
        val used = usedNames.map { it.trim().lowercase() }.toSet()
        var suffix = 1
        while (true) {
            for (code in codes) {
                val candidate = if (suffix == 1) "Мелисса $code" else "Мелисса $code $suffix"
                if (candidate.lowercase() !in used) return candidate
            }
            suffix++
        }
    }
}
