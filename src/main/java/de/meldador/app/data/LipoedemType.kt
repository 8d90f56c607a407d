/*
 * Lists five lipoedema types by where the fat is distributed, each with a display label and a
 * description of the affected regions, serialized by constant name.
 */
package de.meldador.app.data

import kotlinx.serialization.Serializable

/**
 * Typen des Lipödems nach anatomischer Verteilung.
 */
@Serializable
enum class LipoedemType(val label: String, val description: String) {
    TYP_I("Typ I",   "Gesäß und Hüften (Reiterhosen)"),
    TYP_II("Typ II", "Gesäß, Hüften und Oberschenkel bis zu den Knien"),
    TYP_III("Typ III","Von den Hüften bis zu den Knöcheln"),
    TYP_IV("Typ IV", "Arme betroffen"),
    TYP_V("Typ V",   "Nur Unterschenkel betroffen")
}
