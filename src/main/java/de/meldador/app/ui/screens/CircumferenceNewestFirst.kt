/*
 * Orders circumference entries by date, newest first, by swapping the compared arguments.
 */
package de.meldador.app.ui.screens

import de.meldador.app.data.Circumference

private class CircumferenceNewestFirst : Comparator<Circumference> {
    override fun compare(a: Circumference, b: Circumference): Int = compareValues(b.date, a.date)
}
