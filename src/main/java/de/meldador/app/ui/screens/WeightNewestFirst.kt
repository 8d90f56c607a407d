/*
 * Orders weight entries by date, newest first, by swapping the compared arguments.
 */
package de.meldador.app.ui.screens

import de.meldador.app.data.WeightEntry

private class WeightNewestFirst : Comparator<WeightEntry> {
    override fun compare(a: WeightEntry, b: WeightEntry): Int = compareValues(b.date, a.date)
}
