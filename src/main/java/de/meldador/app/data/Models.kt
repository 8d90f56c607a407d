package de.meldador.app.data

/** Erzeugt eine zufällige UUID als ID. */
fun newId(): String = java.util.UUID.randomUUID().toString()
