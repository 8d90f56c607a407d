/*
 * Shows a live CameraX preview with a body template drawn over it and saves one photo to a file
 * for the given pose. A permission gate runs first: until camera access is granted it shows a
 * fallback panel and returns early, so none of the camera state or effects below it exist yet.
 * Once access is granted, an effect keyed on the lens binds a fresh Preview and the shared
 * ImageCapture to the lifecycle. The shutter either captures at once or starts a countdown that a
 * second effect steps down each second, and the photo ends in onCaptured or in errorMessage.
 * drawSilhouette builds the template from fractions of the canvas size, so it scales to any
 * screen.
 */
package de.meldador.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.concurrent.futures.await
import androidx.core.content.ContextCompat
import de.meldador.app.data.PhotoPose
import de.meldador.app.util.PhotoUtils
import java.io.File
import kotlinx.coroutines.delay

/**
 * onCaptured receives the file only after CameraX reports it saved, and it runs on the main
 * executor; onUseSystemCamera and onClose are only invoked from buttons and are never called
 * automatically.
 */
@Composable
fun CameraCaptureScreen(
    pose: PhotoPose,
    onCaptured: (File) -> Unit,
    onUseSystemCamera: () -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Read once at first composition; after that only the launcher callback below changes it, and
    // that callback is what lets the screen move past the early return.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Starts false so the first prompt shows the neutral request text; only a refused request
    // switches it to the hint about the system camera.
    var permissionDenied by remember { mutableStateOf(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasPermission = granted
        permissionDenied = !granted
    }

    // Keyed on Unit, so it asks automatically only once each time the screen enters composition,
    // and only when access was missing at the start.
    LaunchedEffect(Unit) {
        if (!hasPermission) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Because of the return below, the camera state, ImageCapture, PreviewView and effects further
    // down are first created on the recomposition after hasPermission turns true.
    if (!hasPermission) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Kamerazugriff erforderlich", style = MaterialTheme.typography.titleLarge)
            Text(
                text = if (permissionDenied) {
                    "Ohne Kameraberechtigung kann die Schablonen-Kamera nicht genutzt werden. " +
                        "Sie können stattdessen die Systemkamera verwenden."
                } else {
                    "Bitte den Kamerazugriff erlauben."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp)
            )
            Spacer(Modifier.height(16.dp))
            // Reuses the same launcher, so its result goes through the callback above again.
            Button(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                Text("Berechtigung erteilen")
            }
            OutlinedButton(
                onClick = onUseSystemCamera,
                modifier = Modifier.padding(top = 8.dp)
            ) { Text("Systemkamera nutzen") }
            OutlinedButton(onClick = onClose, modifier = Modifier.padding(top = 8.dp)) {
                Text("Zurück")
            }
        }
        return
    }

    // Changing this value re-keys the bind effect below, which rebinds the camera with the other
    // lens.
    var lensFacing by remember { mutableIntStateOf(CameraSelector.LENS_FACING_BACK) }
    // Preselected self-timer of 5 seconds; the chips below can only set it to 0, 5 or 10.
    var timerSeconds by remember { mutableIntStateOf(5) }
    // -1 means idle, a positive value is the number of seconds left, and 0 fires the capture.
    // Example: a 5 s timer goes 5, 4, 3, 2, 1 (one second each), then 0, so the photo is taken
    // about 5 s after the tap.
    var countdown by remember { mutableIntStateOf(-1) }
    // True from the start of takePicture until either callback runs; together with countdown it
    // disables the shutter.
    var isCapturing by remember { mutableStateOf(false) }
    // null hides the red message. It is set by a failed bind or a failed capture and cleared only
    // by a successful bind.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Remembered so the instance that takePhoto uses is the same one bound to whichever lens is
    // active. Minimize-latency mode favours shutter speed over image quality.
    val imageCapture = remember {
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
    }
    // Created once and reused by AndroidView; each rebind hands its surfaceProvider to the new
    // Preview.
    val previewView = remember {
        PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    }

    // (Re)bind the camera whenever the lens changes.
    LaunchedEffect(lensFacing) {
        // await() suspends until the provider future completes, without blocking the main thread.
        val provider = ProcessCameraProvider.getInstance(context).await()
        // A new Preview use case is built on every bind, while imageCapture is carried over.
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        // A failed bind, for example when the device has no lens facing the requested way, is
        // shown as errorMessage instead of crashing the screen; a working bind clears it.
        runCatching {
            // Clears whatever was bound on the provider, including the previous lens's use cases,
            // so only the selector below stays active.
            provider.unbindAll()
            // Tied to the composition's lifecycle owner, so CameraX starts and stops the camera
            // along with it.
            provider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture)
        }.onSuccess { errorMessage = null }
            .onFailure { errorMessage = "Kamera konnte nicht gestartet werden: ${it.message}" }
    }

    // Registered only after access is granted; on leaving the screen it unbinds every use case.
    // The blocking get() and any exception it throws are wrapped by runCatching.
    DisposableEffect(Unit) {
        onDispose {
            runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
        }
    }

    // Local function that closes over the state above; the file comes from PhotoUtils and is
    // handed on only if saving succeeds.
    fun takePhoto() {
        isCapturing = true
        val file = PhotoUtils.createCaptureFile(context)
        val options = ImageCapture.OutputFileOptions.Builder(file).build()
        // Callbacks run on the main executor, so they can set Compose state and call onCaptured
        // directly.
        imageCapture.takePicture(
            options,
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    isCapturing = false
                    onCaptured(file)
                }

                // Clears isCapturing so the shutter becomes usable again; onCaptured is not called
                // on this path.
                override fun onError(exception: ImageCaptureException) {
                    isCapturing = false
                    errorMessage = "Aufnahme fehlgeschlagen: ${exception.message}"
                }
            }
        )
    }

    // Countdown ticker for the self-timer.
    LaunchedEffect(countdown) {
        // Each change of countdown restarts this effect: a positive value waits one second and
        // decrements, which re-keys the effect for the next step. Leaving the screen cancels the
        // pending delay.
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        } else if (countdown == 0) {
            // Reset to idle before capturing so the effect that runs for -1 does nothing;
            // takePhoto then sets isCapturing, which keeps the shutter disabled.
            countdown = -1
            takePhoto()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The factory returns the remembered view rather than building a new one.
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())

        // Body silhouette overlay to line up the person.
        Canvas(modifier = Modifier.fillMaxSize()) { drawSilhouette(pose) }

        // Top bar: close + camera switch.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, contentDescription = "Schließen", tint = Color.White)
            }
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = pose.label,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "Kamera auf Hüfthöhe · Abstand ca. 2 m",
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Flips between back and front; any value other than back becomes back. The new value
            // re-keys the bind effect.
            IconButton(onClick = {
                lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                    CameraSelector.LENS_FACING_FRONT
                } else {
                    CameraSelector.LENS_FACING_BACK
                }
            }) {
                Icon(
                    Icons.Default.FlipCameraAndroid,
                    contentDescription = "Kamera wechseln",
                    tint = Color.White
                )
            }
        }

        // Countdown overlay.
        if (countdown > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(110.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = countdown.toString(),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineMedium
                )
            }
        }

        // Bottom controls: timer chips + shutter button.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Shows only the most recent failure, from either binding or capture.
            errorMessage?.let {
                Text(
                    it,
                    color = Color(0xFFFF8A80),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Selbstauslöser", color = Color.White, style = MaterialTheme.typography.labelLarge)
                // A value of 0 shows as "aus" and makes the shutter capture immediately.
                listOf(0, 5, 10).forEach { secs ->
                    FilterChip(
                        selected = timerSeconds == secs,
                        onClick = { timerSeconds = secs },
                        label = { Text(if (secs == 0) "aus" else "$secs s") }
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // False during a countdown or a pending capture, which dims the white ring and
            // disables the button, so no second countdown or capture can start.
            val canShoot = !isCapturing && countdown < 0
            // A 76 dp white disc with 6 dp padding leaves a ring around the 64 dp button inside
            // it.
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .background(Color.White.copy(alpha = if (canShoot) 1f else 0.4f), CircleShape)
                    .padding(6.dp)
                    .background(Color.Transparent, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // A timer of 0 captures at once; any other value only starts the countdown effect.
                IconButton(
                    onClick = {
                        if (timerSeconds == 0) takePhoto() else countdown = timerSeconds
                    },
                    enabled = canShoot,
                    modifier = Modifier
                        .size(64.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape)
                ) {
                    Icon(
                        Icons.Default.PhotoCamera,
                        contentDescription = "Aufnehmen",
                        tint = Color.White
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "Person passend in die Schablone stellen",
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/** Draws a simple front/side body silhouette + alignment guides on a transparent overlay. */
private fun DrawScope.drawSilhouette(pose: PhotoPose) {
    // Every coordinate is a fraction of the canvas size, so the template keeps its proportions on
    // any screen.
    val w = size.width
    val h = size.height
    // The body spans 10 % to 90 % of the height. Example: h = 2000 gives top 200, bottom 1800,
    // bodyH 1600 and a head radius of 88.
    val top = h * 0.10f
    val bottom = h * 0.90f
    val bodyH = bottom - top
    val cx = w / 2f

    val fill = Color.White.copy(alpha = 0.12f)
    val stroke = Color.White.copy(alpha = 0.85f)
    val strokeWidth = 3.dp.toPx()

    // Used as the head radius and as the vertical unit for the neck, shoulders and arms.
    val head = bodyH * 0.055f
    val path = Path()

    // Dashed horizontal guide across the frame; the label is not drawn.
    fun guide(y: Float, label: String) {
        drawLine(
            color = stroke.copy(alpha = 0.5f),
            start = Offset(w * 0.08f, y),
            end = Offset(w * 0.92f, y),
            strokeWidth = 1.5.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 10f))
        )
    }

    when (pose) {
        PhotoPose.FRONT, PhotoPose.BACK -> {
            // With the numbers above, shoulderY = 200 + 228.8 = 428.8; the outline starts 0.6 head
            // higher, at 376, which is exactly the bottom of the head circle (top + 2 × head).
            val shoulderY = top + head * 2.6f
            // Half-widths measured from cx. Example: w = 1000 puts the shoulders at 300 and 700
            // and the waist at 365 and 635.
            val shoulderHalf = w * 0.20f
            val waistY = top + bodyH * 0.40f
            val waistHalf = w * 0.135f
            val hipY = top + bodyH * 0.50f
            val crotchY = top + bodyH * 0.56f
            val kneeY = top + bodyH * 0.76f
            // At the bottom each leg runs from cx ± 100 (outer) to cx ± 35 (inner) for w = 1000,
            // which leaves a 70 px gap between the feet.
            val legOuter = w * 0.100f
            val legInner = w * 0.035f

            // Full outline, starting at the neck and going round the left side first.
            path.moveTo(cx - head * 0.6f, shoulderY - head * 0.6f)
            // left side
            path.quadraticBezierTo(cx - shoulderHalf * 0.9f, shoulderY - head * 0.4f, cx - shoulderHalf, shoulderY + head * 0.4f)
            path.quadraticBezierTo(cx - shoulderHalf * 1.05f, waistY * 0.9f, cx - waistHalf, waistY)
            path.quadraticBezierTo(cx - shoulderHalf * 1.05f, hipY, cx - shoulderHalf, hipY + head * 0.8f)
            path.quadraticBezierTo(cx - shoulderHalf * 0.95f, kneeY, cx - legOuter, bottom)
            // feet gap between the legs
            path.lineTo(cx - legInner, bottom)
            // Rises from the left inner foot up to the crotch and back down to the right inner
            // foot, forming the gap between the legs.
            path.quadraticBezierTo(cx - shoulderHalf * 0.3f, kneeY, cx, crotchY)
            path.quadraticBezierTo(cx + shoulderHalf * 0.3f, kneeY, cx + legInner, bottom)
            path.lineTo(cx + legOuter, bottom)
            // right side (mirrored)
            path.quadraticBezierTo(cx + shoulderHalf * 0.95f, kneeY, cx + shoulderHalf, hipY + head * 0.8f)
            path.quadraticBezierTo(cx + shoulderHalf * 1.05f, hipY, cx + waistHalf, waistY)
            path.quadraticBezierTo(cx + shoulderHalf * 1.05f, waistY * 0.9f, cx + shoulderHalf, shoulderY + head * 0.4f)
            path.quadraticBezierTo(cx + shoulderHalf * 0.9f, shoulderY - head * 0.4f, cx + head * 0.6f, shoulderY - head * 0.6f)
            path.close()

            // arms
            listOf(-1f, 1f).forEach { side ->
                val arm = Path().apply {
                    moveTo(cx + side * shoulderHalf, shoulderY + head * 0.4f)
                    quadraticBezierTo(cx + side * (shoulderHalf + w * 0.06f), waistY, cx + side * (shoulderHalf + w * 0.07f), hipY + head * 1.6f)
                }
                drawPath(arm, stroke, style = Stroke(strokeWidth))
            }

            // guide lines
            guide(hipY, "Hüfte")
            guide(kneeY, "Knie")
        }
        PhotoPose.LEFT, PhotoPose.RIGHT -> {
            // Side profile facing to the left or right (mirrored right pose).
            val dir = if (pose == PhotoPose.LEFT) 1f else -1f
            val shoulderY = top + head * 2.6f
            val scaledW = w * dir
            val halfDepth = scaledW * 0.09f
            // Example: w = 1000 gives LEFT frontX 410 and backX 590; for RIGHT the two swap to 590
            // and 410.
            val frontX = cx - halfDepth
            val backX = cx + halfDepth
            val waistY = top + bodyH * 0.40f
            val hipY = top + bodyH * 0.50f
            val kneeY = top + bodyH * 0.76f

            // The neck opening is uneven, 0.4 head toward one side and 0.5 head toward the other,
            // mirrored with dir.
            path.moveTo(cx - dir * 0.4f * head, shoulderY - head * 0.6f)
            path.quadraticBezierTo(frontX - scaledW * 0.03f, shoulderY + head, frontX, waistY)
            path.quadraticBezierTo(frontX - scaledW * 0.04f, hipY, frontX - scaledW * 0.02f, hipY + head)
            path.quadraticBezierTo(frontX + scaledW * 0.01f, kneeY, cx - scaledW * 0.045f, bottom)
            // The feet form a flat base 0.09 w wide centred on cx.
            path.lineTo(cx + scaledW * 0.045f, bottom)
            path.quadraticBezierTo(backX - scaledW * 0.01f, kneeY, backX - scaledW * 0.02f, hipY + head)
            path.quadraticBezierTo(backX + scaledW * 0.03f, waistY, backX - scaledW * 0.01f, shoulderY + head)
            path.quadraticBezierTo(backX - scaledW * 0.02f, shoulderY, cx + dir * 0.5f * head, shoulderY - head * 0.6f)
            path.close()

            guide(hipY, "Hüfte")
            guide(kneeY, "Knie")
        }
    }
    // Fill + outline last so guides stay behind.
    drawPath(path, fill)
    drawPath(path, stroke, style = Stroke(strokeWidth))
    // Head circle.
    val headY = top + head
    drawCircle(fill, radius = head, center = Offset(cx, headY))
    drawCircle(stroke, radius = head, center = Offset(cx, headY), style = Stroke(strokeWidth))
}
