/*
 * Lists the compression garments, each with a full label, a short label and the body region it
 * belongs to. The companion picks a default garment set for a chosen localization and filters all
 * garments by region; only the region field decides grouping.
 */
package de.meldador.app.data

import kotlinx.serialization.Serializable

/** Kompressionsartikel, jeweils einer Körperregion zugeordnet. */
@Serializable
enum class GarmentType(val label: String, val short: String, val region: BodyRegion) {
    // Beine
    STRUMPFHOSE("Kompressionsstrumpfhose", "Strumpfhose", BodyRegion.BEINE),
    LEGGINGS("Kompressionsleggings / -hose", "Leggings", BodyRegion.BEINE),
    CAPRI("Capri- / Radlerhose", "Capri", BodyRegion.BEINE),
    OBERSCHENKELSTRUMPF("Oberschenkelstrümpfe", "OS-Strümpfe", BodyRegion.BEINE),
    KNIESTRUMPF("Kniestrümpfe", "Kniestrümpfe", BodyRegion.BEINE),
    // Arme
    ARMSTRUMPF("Armstrümpfe", "Armstrümpfe", BodyRegion.ARME),
    HANDSCHUH("Kompressionshandschuhe", "Handschuhe", BodyRegion.ARME),
    BOLERO("Bolero / Armbandage", "Bolero", BodyRegion.ARME);

    /**
     * forRegion keeps declaration order, so ARME yields ARMSTRUMPF, HANDSCHUH, BOLERO.
     */
    companion object {
        /** Standard-Set für die gewählte Lokalisation. */
        fun forLocalization(l: Localization): List<GarmentType> = when (l) {
            Localization.BEINE -> listOf(STRUMPFHOSE)
            Localization.ARME -> listOf(ARMSTRUMPF)
            // Combines both single-region defaults, legs first.
            Localization.BEINE_UND_ARME -> listOf(STRUMPFHOSE, ARMSTRUMPF)
        }

        /** Alle Artikel einer Region. */
        fun forRegion(r: BodyRegion): List<GarmentType> =
            entries.filter { it.region == r }
    }
}
