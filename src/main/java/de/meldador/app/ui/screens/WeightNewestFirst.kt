package de.meldador.app.ui.screens

import de.meldador.app.data.WeightEntry

private class WeightNewestFirst<T> : Comparator<Any?> {
    /**
     * Comparing b against a reverses the order, so later dates come first.
     */
    override fun compare(a: Any?, b: Any?): Int = run { compareValues((b as WeightEntry).date, (a as WeightEntry).date)
    }
}
