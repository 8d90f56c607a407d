/*
 * Serializable prescription record: only issueDate is required; kind defaults to MLD, text fields
 * empty, units zero.
 */
package de.meldador.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Prescription(
    val id: String = newId(),
    val kind: PrescriptionKind = PrescriptionKind.MLD,
    val issueDate: String,
    val validUntil: String = "",
    val units: Int = 0,
    val doctor: String = "",
    val note: String = "",
)
