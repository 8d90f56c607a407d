package de.meldador.app.ai

/**
 * A place found by the place search, with its contact details.
 */
data class PlaceResult(
    val name: String,
    val address: String,
    val phone: String = "",
    val website: String = "",
    val category: String = "",
    val source: String = "",
) {
    /** "Address · Phone" with blank parts dropped. */
    val contactLine: String
        get() = listOf(address, phone).filter { it.isNotBlank() }.joinToString(" · ")
}
