/*
 * Launches the Compose UI: turns on edge-to-edge drawing, then renders AppRoot inside
 * MeldaDorTheme.
 */
package de.meldador.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so drawing behind the system bars applies from the first composed
        // frame.
        enableEdgeToEdge()
        setContent {
            MeldaDorTheme {
                AppRoot()
            }
        }
    }
}
