package de.meldador.app.data

import java.time.LocalDate

/** Compliance-Auswertung. */
data class ComplianceStats(
    val therapyStart: LocalDate?,
    val daysElapsed: Int,
    val daysRequired: Int,
    val progress: Float,
    val monthsElapsedLabel: String,
    val daysDocumented: Int,
    val daysWorn: Int,
    val wornPercent: Int,
    val avgHours: Double?,
    val mldCount: Int,
    val mldPerWeek: Double?,
    val activityCount: Int,
)
