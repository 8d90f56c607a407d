package de.meldador.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Schieberegler in ganzen Schritten mit Beschriftung und aktuellem Wert. */
@Composable
fun LipoSliderField(label: String, value: Float, onValueChange: (Float) -> Unit, range: ClosedFloatingPointRange<Float>) {
    Column {
        Row {
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text("${value.roundToInt()}", style = MaterialTheme.typography.titleSmall)
        }
        Slider(value, onValueChange, valueRange = range, steps = (range.endInclusive - range.start).roundToInt() - 1)
    }
}

/** Mehrfachauswahl als Chips; liefert die ganze neue Auswahl. */
@Composable
fun ChipPicker(options: List<String>, selected: List<String>, onChange: (List<String>) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { o ->
            val sel = o in selected
            FilterChip(selected = sel, onClick = { onChange(if (sel) selected - o else selected + o) }, label = { Text(o) })
        }
    }
}
