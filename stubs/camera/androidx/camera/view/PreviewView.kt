/*
 * Stand-in for CameraX's PreviewView: a plain dark surface where the device shows the live
 * camera picture. See androidx/camera/core/CameraX.kt.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ScaleType { FILL_START, FILL_CENTER, FIT_CENTER }

    interface SurfaceProvider

    var scaleType: ScaleType = ScaleType.FILL_CENTER

    val surfaceProvider: SurfaceProvider = object : SurfaceProvider {}

    init { setBackgroundColor(Color.DKGRAY) }
}
