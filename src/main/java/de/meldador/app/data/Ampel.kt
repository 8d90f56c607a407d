/*
 * Four status values; each ChecklistItem carries one as its ampel.
 */
package de.meldador.app.data

enum class Ampel { GRUEN, GELB, ROT, GRAU }
