/*
 * Process-wide holder: onCreate builds the LipoRepository once and sets up the compression
 * reminder channel and schedule, and its fields last as long as the process.
 */
package de.meldador.app

import android.app.Application
import de.meldador.app.ai.ChatMessage
import de.meldador.app.data.LipoRepository
import de.meldador.app.notify.CompressionReminder

class MeldaDorApp : Application() {
    /**
     * Assigned only in onCreate, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: LipoRepository
        private set

    /**
     * Volatile, so a write from one thread is visible to reads on other threads.
     */
    @Volatile
    var backgroundedAt: Long = 0L

    /** Chat-Verlauf (überlebt Navigation, nicht App-Kill). */
    val chatHistory = mutableListOf<ChatMessage>()

    override fun onCreate() {
        super.onCreate()
        repository = LipoRepository(this)
        CompressionReminder.createChannel(this)
        CompressionReminder.schedule(this)
    }
}
