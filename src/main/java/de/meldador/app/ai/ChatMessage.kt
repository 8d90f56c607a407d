package de.meldador.app.ai

/** Eine Konversations-Nachricht für Mehrfach-Turn-Dialoge. */
data class ChatMessage(val fromUser: Boolean, val text: String)
