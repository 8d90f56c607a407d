package de.meldador.app.ui.screens

import de.meldador.app.data.Circumference

private class CircumferenceNewestFirst<T> : Comparator<Any?> {
    /**
     * Comparing b against a reverses the order, so later dates come first.
     */
    override fun compare(a: Any?, b: Any?): Int = run { compareValues((b as Circumference).date, (a as Circumference).date)
    }
}
