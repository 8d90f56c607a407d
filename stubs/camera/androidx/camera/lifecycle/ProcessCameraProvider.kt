/*
 * Stand-in for CameraX's ProcessCameraProvider (the device camera): binding records the lens on
 * the use cases, unbinding clears it. See androidx/camera/core/CameraX.kt.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    /**
     * Ignores owner and returns nothing, unlike CameraX, which follows the owner's lifecycle and
     * returns a Camera.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        useCases.forEach { it.boundLens = selector.lensFacing; bound += it }
    }

    fun unbindAll() {
        bound.forEach { it.boundLens = null }
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
