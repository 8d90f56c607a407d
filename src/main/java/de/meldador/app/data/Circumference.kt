package de.meldador.app.data

import kotlinx.serialization.Serializable

/** Eine Umfangsmessung (cm) an den 14 Messstellen; nicht gemessene Stellen bleiben `null`. */
@Serializable
data class Circumference(
    val id: String = newId(),
    val date: String,
    val waist: Double? = null,
    val hip: Double? = null,
    val thighUpperL: Double? = null,
    val thighUpperR: Double? = null,
    val thighMidL: Double? = null,
    val thighMidR: Double? = null,
    val kneeL: Double? = null,
    val kneeR: Double? = null,
    val calfL: Double? = null,
    val calfR: Double? = null,
    val ankleL: Double? = null,
    val ankleR: Double? = null,
    val upperArmL: Double? = null,
    val upperArmR: Double? = null,
    val note: String = "",
)
