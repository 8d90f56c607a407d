/*
 * Covers the photo dossier: a gallery pick that is stamped, blurred in its face area and stored
 * with the chosen pose, and camera shots with both lenses and the self-timer. It also covers the
 * fallback to the system camera when permission is denied, and deletion. Native graphics mode
 * makes bitmaps hold real pixels, so stored files can be decoded and sampled.
 */
package de.meldador.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import de.meldador.app.data.Analysis
import de.meldador.app.data.Ampel
import de.meldador.app.data.PhotoEntry
import de.meldador.app.data.PhotoPose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTest : AppTest() {
    private fun openDossier() {
        startUnlocked()
        click("Foto")
    }

    /**
     * Saving runs asynchronously, so the tests poll the repository for up to ten seconds until n
     * photos are listed.
     */
    private fun awaitPhotos(n: Int) = rule.waitUntil(10_000) { data.photos.size == n }

    private fun stored(p: PhotoEntry) = BitmapFactory.decodeFile(File(repo.photoDir, p.fileName).path)

    /** Count of neighbouring pixel pairs that differ strongly along a row. */
    private fun edges(b: Bitmap, y: Int, x0: Int, x1: Int) =
        (x0 until x1).count { Color.red(b.getPixel(it, y)) - Color.red(b.getPixel(it + 1, y)) !in -60..60 }

    @Test
    fun galleryPickIsStampedBlurredAndStoredWithItsPose() {
        openDossier()
        // A checkerboard picture: sharp edges everywhere until the face area is blurred.
        val src = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
        // Squares are 10 px wide, so a 200 px span of one row crosses about 20 black-white
        // borders.
        for (x in 0 until 600) for (y in 0 until 800) src.setPixel(x, y, if ((x / 10 + y / 10) % 2 == 0) Color.WHITE else Color.BLACK)
        val file = File(app.cacheDir, "pick.png").apply { outputStream().use { src.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        click("Rückansicht")
        click("Galerie")
        val shadow = shadowOf(rule.activity)
        // The gallery intent is answered directly with the file's URI, as a picker would return
        // it.
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        awaitPhotos(1)
        val p = data.photos.single()
        assertEquals(PhotoPose.BACK, p.pose)
        val img = stored(p)
        // Row 60 lies in the blurred top area and row 400 in the untouched body; fewer than 5
        // versus more than 15 strong steps tells them apart.
        assertTrue("face area blurred", edges(img, 60, 200, 400) < 5)
        assertTrue("body untouched", edges(img, 400, 200, 400) > 15)
        // At (590, 795) the checkerboard is white, since 59 + 79 is even, so a red value under 140
        // there shows the dark bar drawn over it.
        assertTrue("stamp bar", Color.red(img.getPixel(590, 795)) < 140)
    }

    @Test
    fun templateCameraStoresTheShotAndCountsDownWithTimer() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        openDossier()
        click("Profil rechts")
        click("Kamera")
        // Setting the timer to aus makes the shot immediate, so one photo exists right after the
        // release.
        click("aus")
        clickIcon("Aufnehmen")
        awaitPhotos(1)
        assertEquals(PhotoPose.RIGHT, data.photos.single().pose)
        assertEquals(96.0, Color.red(stored(data.photos.single()).getPixel(240, 100)).toDouble(), 12.0) // back lens

        click("Kamera")
        clickIcon("Kamera wechseln")
        click("5 s")
        clickIcon("Aufnehmen")
        shows("5")
        // Six one-second steps of the compose clock run out the five-second countdown with one to
        // spare.
        repeat(6) { rule.mainClock.advanceTimeBy(1_000); rule.waitForIdle() } // the self-timer ticks
        awaitPhotos(2)
        // The newest timestamp picks the front-lens shot from the two stored photos.
        val front = data.photos.maxBy { it.timestamp }
        assertEquals(128.0, Color.red(stored(front).getPixel(240, 100)).toDouble(), 12.0) // front lens
    }

    @Test
    fun deniedCameraOffersTheSystemCamera() {
        openDossier()
        click("Kamera")
        val req = shadowOf(rule.activity).lastRequestedPermission
        // The permission request is answered by hand with a denial, which makes the screen offer
        // the system camera instead.
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        rule.waitForIdle()
        shows("Ohne Kameraberechtigung", substring = true)
        click("Systemkamera nutzen")
        val started = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.action)
        // The capture writes into a content URI from the app's FileProvider, whose roots AppTest
        // clears before each test.
        assertTrue(started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString().startsWith("content://de.meldador.app.fileprovider/"))
    }

    @Test
    fun deleteRemovesEntryAndFileAndFourPosesOnTwoDatesTurnTheChecklistGreen() {
        val photos = PhotoPose.entries.mapIndexed { i, pose ->
            PhotoEntry(date = if (i < 2) "2026-01-05" else "2026-03-05", timestamp = "2026-01-05T10:0$i", pose = pose, fileName = "f$i.jpg")
        }
        startUnlocked { it.copy(photos = photos) }
        photos.forEach { File(repo.photoDir, it.fileName).writeText("x") }
        assertEquals(Ampel.GRUEN, Analysis.checklist(data).single { it.title == "Fotodokumentation" }.ampel)
        click("Foto")
        rule.onAllNodesWithContentDescription("Löschen")[0].scrolled().performClick()
        rule.waitForIdle()
        assertEquals(3, data.photos.size)
        assertEquals(data.photos.map { it.fileName }.toSet(), repo.photoDir.list()!!.toSet())
        assertFalse(Analysis.checklist(data).single { it.title == "Fotodokumentation" }.ampel == Ampel.GRUEN)
    }
}
