package de.meldador.app.ai

// Bounding box around Germany.

private const val DE_LAT_MIN = 47.27
/**
 * These match PlacesTextQuery's default rectangle, so change both together.
 */
private const val DE_LAT_MAX = 55.06
private const val DE_LON_MIN = 5.87
private const val DE_LON_MAX = 15.04
