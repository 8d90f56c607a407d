package de.meldador.app.data

import android.content.Context
import de.meldador.app.notify.CompressionReminder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Single source of truth for all local data. Holds the in-memory [AppData] as a [StateFlow] and
 * persists it to a single JSON file in app-internal storage. Photos and documents live as files
 * under the app's `photos/` and `docs/` directories.
 *
 * Writes are mutex-guarded and run in a background coroutine so the UI never blocks.
 */
class LipoRepository(context: Context) {
    private val appContext = context.applicationContext

    // Unknown keys are ignored on read; every property is written, even when it equals its default.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    val userDir: File = File(context.filesDir, "meldador").apply { mkdirs() }
    val photoDir: File = File(userDir, "photos").apply { mkdirs() }
    val docDir: File = File(userDir, "docs").apply { mkdirs() }

    private val dataFile = File(userDir, "data.json")
    /**
     * SupervisorJob keeps one failed persist from cancelling the scope, so later writes still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    /**
     * This runs on the constructing thread, so the file is read before any update can happen.
     */
    private val _data = MutableStateFlow(load())
    val data: StateFlow<AppData> = _data

    /**
     * Any read or parse failure, like a missing file, starts from an empty AppData instead of
     * throwing. The file on disk is only replaced by the next update.
     */
    private fun load(): AppData = runCatching {
        if (dataFile.exists()) json.decodeFromString(AppData.serializer(), dataFile.readText())
        else AppData()
    }.getOrElse { AppData() }

    /** Apply a transformation to the data and persist it asynchronously. */
    fun update(transform: (AppData) -> AppData) {
        // The new state is published synchronously, so collectors see it before it reaches disk.
        val next = transform(_data.value)
        _data.value = next
        scope.launch { persist() }
    }

    /**
     * The mutex keeps two persists from writing the temp file or data file at the same time. Each
     * writes the newest state once it holds the lock, so whichever runs last never writes an older one.
     */
    private suspend fun persist() = mutex.withLock {
        val text = json.encodeToString(AppData.serializer(), _data.value)
        val tmp = File(userDir, "data.json.tmp")
        tmp.writeText(text)
        // If the rename fails, the file is written in place and the temp file is removed, so no
        // stale .tmp remains.
        if (!tmp.renameTo(dataFile)) { dataFile.writeText(text); tmp.delete() }
    }

    // ---- Profile / Settings ----
    fun saveProfile(p: Profile) = update { it.copy(profile = p) }
    fun saveSettings(s: Settings) = update { it.copy(settings = s) }

    // ---- Compression days ----
    fun upsertCompressionDay(day: CompressionDay) {
        // Keeps at most one entry per date. A new entry for an existing date replaces it, and the
        // list stays sorted ascending by the date string.
        update { d ->
            val next = (d.compressionDays.filterNot { it.date == day.date } + day).sortedBy { it.date }
            d.copy(compressionDays = next)
        }
        // Logging today's compression status clears the pending reminder notification.
        if (day.date == Dates.today()) CompressionReminder.dismiss(appContext)
    }
    fun deleteCompressionDay(date: String) = update { d ->
        d.copy(compressionDays = d.compressionDays.filterNot { it.date == date })
    }

    // ---- Orders ----
    fun upsertOrder(o: CompressionOrder) = update { d ->
        d.copy(orders = (d.orders.filterNot { it.id == o.id } + o).sortedByDescending { it.orderDate })
    }
    fun deleteOrder(id: String) = update { it.copy(orders = it.orders.filterNot { o -> o.id == id }) }

    // ---- MLD sessions ----
    fun upsertMld(s: MldSession) = update { d ->
        d.copy(mldSessions = (d.mldSessions.filterNot { it.id == s.id } + s).sortedByDescending { it.date })
    }
    fun deleteMld(id: String) = update { it.copy(mldSessions = it.mldSessions.filterNot { m -> m.id == id }) }

    // ---- Prescriptions ----
    fun upsertPrescription(p: Prescription) = update { d ->
        d.copy(prescriptions = (d.prescriptions.filterNot { it.id == p.id } + p).sortedByDescending { it.issueDate })
    }
    fun deletePrescription(id: String) = update { it.copy(prescriptions = it.prescriptions.filterNot { p -> p.id == id }) }

    // ---- Activity log ----
    fun upsertActivity(a: ActivityEntry) = update { d ->
        d.copy(activities = (d.activities.filterNot { it.id == a.id } + a).sortedByDescending { it.date })
    }
    fun deleteActivity(id: String) = update { it.copy(activities = it.activities.filterNot { e -> e.id == id }) }

    // ---- Weight / Circumference / Pain diary ----
    fun upsertWeight(w: WeightEntry) = update { d ->
        d.copy(weights = (d.weights.filterNot { it.id == w.id } + w).sortedBy { it.date })
    }
    fun deleteWeight(id: String) = update { it.copy(weights = it.weights.filterNot { e -> e.id == id }) }

    fun upsertCircumference(c: Circumference) = update { d ->
        d.copy(circumferences = (d.circumferences.filterNot { it.id == c.id } + c).sortedBy { it.date })
    }
    fun deleteCircumference(id: String) = update { it.copy(circumferences = it.circumferences.filterNot { e -> e.id == id }) }

    fun upsertPain(p: PainEntry) = update { d ->
        d.copy(pains = (d.pains.filterNot { it.id == p.id } + p).sortedBy { it.date })
    }
    fun deletePain(id: String) = update { it.copy(pains = it.pains.filterNot { e -> e.id == id }) }

    // ---- Photos (files on disk, only metadata in JSON) ----
    fun addPhoto(p: PhotoEntry) = update { d -> d.copy(photos = (d.photos + p).sortedByDescending { it.timestamp }) }
    fun deletePhoto(id: String) {
        // The file is deleted before the metadata. An unknown id deletes nothing and leaves the
        // list unchanged.
        data.value.photos.firstOrNull { it.id == id }?.let { File(photoDir, it.fileName).delete() }
        update { d -> d.copy(photos = d.photos.filterNot { it.id == id }) }
    }
    /**
     * Returns null when the file is gone even though its metadata entry remains.
     */
    suspend fun ensurePhotoFile(p: PhotoEntry): File? = File(photoDir, p.fileName).takeIf { it.exists() }

    // ---- Documents — only metadata in JSON, actual bytes in docDir ----
    fun addDocument(doc: DocumentEntry) = update { d ->
        d.copy(documents = (d.documents + doc).sortedByDescending { it.date })
    }
    fun deleteDocument(id: String) {
        data.value.documents.firstOrNull { it.id == id }?.let { File(docDir, it.fileName).delete() }
        update { d -> d.copy(documents = d.documents.filterNot { it.id == id }) }
    }
    suspend fun ensureDocumentFile(doc: DocumentEntry): File? = File(docDir, doc.fileName).takeIf { it.exists() }

    /** Wipe everything (photos, documents and JSON data). */
    fun wipeAll() {
        // listFiles() returns null if the directory is unreadable, and then nothing is deleted.
        // Only plain files or empty subdirectories can be removed.
        photoDir.listFiles()?.forEach { it.delete() }
        docDir.listFiles()?.forEach { it.delete() }
        // Persists a default AppData, so the data file is overwritten too.
        update { AppData() }
    }
}
