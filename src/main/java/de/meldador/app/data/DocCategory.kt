/*
 * Lists the kinds of document, each with a German display label and a flag marking whether that
 * document is required.
 */
package de.meldador.app.data

import kotlinx.serialization.Serializable

/** Document categories, each marked as required or optional. */
@Serializable
enum class DocCategory(val label: String, val required: Boolean) {
    FACHARZT("Facharztbericht (Erstbefund)", true),
    ZWEITMEINUNG("Zweitmeinungs-Befund", true),
    VERORDNUNG("Heilmittelverordnung (Kompression / MLD)", true),
    SANITAETSHAUS("Maßblatt / Rechnung Sanitätshaus", true),
    KONSIL("Chirurgischer Konsilbericht", true),
    /**
     * ERNAEHRUNG and SONSTIGES are the only optional categories.
     */
    ERNAEHRUNG("Nachweis Ernährungsberatung", false),
    SONSTIGES("Sonstiges", false),
}
