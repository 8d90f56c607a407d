package de.meldador.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.meldador.app.BuildConfig
import de.meldador.app.MeldaDorApp
import de.meldador.app.ai.ChatMessage
import de.meldador.app.ai.GeminiClient
import de.meldador.app.ai.apiKeyOf
import de.meldador.app.ui.theme.Violet
import kotlinx.coroutines.launch

/** Chat mit der KI-Assistentin; der Verlauf liegt in [MeldaDorApp.chatHistory]. */
@Composable
fun AiScreen(app: MeldaDorApp) {
    val data by app.repository.data.collectAsState()
    val key = apiKeyOf(data.settings.geminiApiKey, BuildConfig.GEMINI_API_KEY)
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf(*app.chatHistory.toTypedArray()) }
    var input by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun add(m: ChatMessage) { app.chatHistory += m; messages += m }
    fun send() {
        val text = input.trim()
        if (text.isEmpty() || busy || key.isBlank()) return
        add(ChatMessage(true, text))
        input = ""
        error = null
        busy = true
        scope.launch {
            GeminiClient.generate(key, app.chatHistory.toList())
                .onSuccess { add(ChatMessage(false, it)) }
                .onFailure { error = it.message }
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (key.isBlank()) {
                Text("Bitte im Profil einen Gemini API Key eintragen, um die KI-Assistentin zu nutzen.",
                    color = MaterialTheme.colorScheme.error)
            } else if (messages.isEmpty()) {
                Text("Fragen Sie zu Lipödem, Therapie, Liposuktion oder dem Antrag bei der Krankenkasse.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            messages.forEach { m ->
                Box(Modifier.fillMaxWidth(), contentAlignment = if (m.fromUser) Alignment.CenterEnd else Alignment.CenterStart) {
                    Text(
                        m.text,
                        Modifier.widthIn(max = 320.dp)
                            .background(if (m.fromUser) Violet else MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                            .padding(12.dp),
                        color = if (m.fromUser) Color.White else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
            if (busy) CircularProgressIndicator(Modifier.size(24.dp))
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input, { input = it }, Modifier.weight(1f), placeholder = { Text("Ihre Frage …") })
            IconButton(onClick = { send() }, enabled = !busy && key.isNotBlank()) {
                Icon(Icons.AutoMirrored.Filled.Send, "Senden")
            }
        }
    }
}
