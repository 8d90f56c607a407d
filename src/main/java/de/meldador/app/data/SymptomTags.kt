/*
 * Fixed, single shared set of German symptom label strings.
 */
package de.meldador.app.data

object SymptomTags {
    /**
     * Read-only list whose labels keep the order written here.
     */
    val all = listOf(
        "Spontane Hämatome (ohne Anpralltrauma)",
        "Erhöhte Kälte-/Wärmeempfindlichkeit",
        "Wundscheuern Oberschenkelinnenseiten",
        "Gangbildveränderung / orthopädische Fehlbelastung",
        "Ödemneigung abends",
        "Spannungsgefühl",
        "Hautveränderungen",
    )
}
