/*
 * Tests the profile and settings screen, the full data wipe, the persistence of quick successive
 * saves and the daily compression reminder. Alarms and notifications are read through Robolectric
 * shadows of the system services. The reminder receiver is invoked directly rather than through
 * the alarm. The write-order test swaps the repository's coroutine scope for one backed by a
 * hand-run queue, so it controls when each disk write happens.
 */
package de.meldador.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import de.meldador.app.data.CompressionDay
import de.meldador.app.data.Dates
import de.meldador.app.data.LipoRepository
import de.meldador.app.data.PhotoEntry
import de.meldador.app.data.PhotoPose
import de.meldador.app.notify.CompressionReminderReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.Executor

class ProfileAndReminderTest : AppTest() {
    /**
     * Both getters fetch a fresh shadow on each access, so assertions see the current alarms and
     * notifications.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun fireAlarm() = CompressionReminderReceiver().onReceive(app, Intent(app, CompressionReminderReceiver::class.java))

    @Test
    fun profileSavesTrimmedSettingsAndWipesAllAfterConfirmation() {
        startUnlocked { it.copy(photos = listOf(PhotoEntry(date = Dates.today(), timestamp = "t", pose = PhotoPose.FRONT, fileName = "p.jpg"))) }
        File(repo.photoDir, "p.jpg").writeText("x")
        clickIcon("Profil")
        shows("MeldaDor ist dauerhaft per Fingerabdruck gesperrt", substring = true)
        type("Vollständiger Name", "  Anna Maria Schulz ")
        type("E-Mail", " Anna.Schulz@Example.DE")
        // Unparseable height text leaves the stored 168 cm unchanged, while the name and email are
        // trimmed and the email also lowercased.
        type("Größe", "abc")
        click("Profil speichern")
        with(data.profile) {
            assertEquals("Anna Maria Schulz", fullName)
            assertEquals("anna.schulz@example.de", email)
            assertEquals(168.0, heightCm, 0.0)
        }
        type("Gemini API Key", " key-1 ")
        type("Tragezeit-Ziel", "10")
        click("Einstellungen speichern")
        assertEquals("key-1", data.settings.geminiApiKey)
        assertEquals(10.0, data.settings.compressionTargetHours, 0.0)

        // Deletion needs the confirmation dialog, then clears data and photo files and returns to
        // the first onboarding step.
        click("Alle Daten löschen")
        shows("Alle Daten löschen?")
        click("Löschen")
        assertFalse(data.profile.onboardingDone)
        assertTrue(data.photos.isEmpty())
        assertFalse(File(repo.photoDir, "p.jpg").exists())
        shows("Schritt 1 von 5")
    }

    @Test
    fun twoQuickSavesLeaveTheNewerStateOnDiskWhicheverWriteRunsLast() {
        startUnlocked()
        // The IO pool may run queued writes in any order; here the later one runs first.
        val writes = ArrayDeque<Runnable>()
        // Each queued task is pushed to the front, so draining the deque runs the settings write
        // before the earlier profile write.
        ReflectionHelpers.setField(repo, "scope", CoroutineScope(Executor { writes.addFirst(it) }.asCoroutineDispatcher()))
        clickIcon("Profil")
        type("Vollständiger Name", "Anna Maria Schulz")
        click("Profil speichern")
        type("Tragezeit-Ziel", "10")
        click("Einstellungen speichern")
        while (writes.isNotEmpty()) writes.removeFirst().run()
        // A fresh repository reads the file from disk, so both edits must be in whichever write
        // ran last.
        val stored = LipoRepository(app).data.value // as read on the next start
        assertEquals("Anna Maria Schulz", stored.profile.fullName)
        assertEquals(10.0, stored.settings.compressionTargetHours, 0.0)
    }

    @Test
    fun startSchedulesTheNextOneOClockAlarm() {
        // Without seeding or unlocking, starting the app alone leaves exactly one alarm. It is due
        // at 13:00 local time within the next day and repeats daily.
        val alarm = alarms.scheduledAlarms.single()
        val at = alarm.triggerAtTime
        val time = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(at), ZoneId.systemDefault())
        assertEquals(LocalTime.of(13, 0), time.toLocalTime())
        assertTrue(time.isAfter(LocalDateTime.now()) && time.isBefore(LocalDateTime.now().plusDays(1)))
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
    }

    @Test
    fun alarmRemindsOnlyWhileTodayIsUndocumentedAndCheckInDismissesIt() {
        startUnlocked()
        fireAlarm()
        val n = notifications.allNotifications.single()
        assertEquals("Kompression dokumentieren", shadowOf(n).contentTitle)
        assertEquals(R.drawable.ic_notification, n.smallIcon.resId)
        // Documenting today removes the posted reminder at once, and a later alarm stays silent.
        repo.upsertCompressionDay(CompressionDay(Dates.today(), worn = true, hours = 9.0))
        assertTrue(notifications.allNotifications.isEmpty())
        fireAlarm()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun switchingTheReminderOffCancelsAndOnSchedulesAgain() {
        startUnlocked()
        fireAlarm()
        clickIcon("Profil")
        // The profile screen has a single toggleable node, the reminder switch; turning it off
        // cancels the alarm and clears the posted notification.
        rule.onNode(isToggleable()).scrolled().performClick()
        rule.waitForIdle()
        assertFalse(data.settings.reminderEnabled)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(notifications.allNotifications.isEmpty())
        fireAlarm()
        assertTrue(notifications.allNotifications.isEmpty())
        rule.onNode(isToggleable()).scrolled().performClick()
        rule.waitForIdle()
        assertTrue(data.settings.reminderEnabled)
        assertEquals(LocalTime.of(13, 0), LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(alarms.scheduledAlarms.single().triggerAtTime), ZoneId.systemDefault()).toLocalTime())
    }
}
