package de.meldador.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import de.meldador.app.ui.theme.Brand
import de.meldador.app.ui.theme.Coral
import de.meldador.app.ui.theme.Teal
import de.meldador.app.ui.theme.Violet

/** Material-3-Theme in den Markenfarben der App. */
@Composable
fun MeldaDorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Brand,
            secondary = Teal,
            tertiary = Violet,
            error = Color(0xFFD32F2F),
            errorContainer = Coral.copy(alpha = 0.2f),
            background = Color(0xFFF5F8FC),
            surface = Color.White,
        ),
        content = content,
    )
}
