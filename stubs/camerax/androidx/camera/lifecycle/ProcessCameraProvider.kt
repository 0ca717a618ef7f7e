// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), not served here:
// on a device it opens a camera and runs the bound use cases while their lifecycle lives. The
// stand-in has no camera: a host or test hands it frames through deliverFrame, which go to the
// ImageAnalysis use cases bound now; bindings end when their lifecycle is destroyed, as in CameraX.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CopyOnWriteArrayList

class ProcessCameraProvider private constructor() {
    private val boundAnalyses = CopyOnWriteArrayList<ImageAnalysis>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        val analyses = useCases.filterIsInstance<ImageAnalysis>()
        boundAnalyses.addAll(analyses)
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) boundAnalyses.removeAll(analyses.toSet())
        })
    }

    companion object {
        private val instance = ProcessCameraProvider()

        suspend fun awaitInstance(context: Context): ProcessCameraProvider = instance

        /**
         * Stand-in only, in place of the camera: hands one frame to every bound ImageAnalysis and
         * returns once their analyzers have run. Call it from a thread other than the analyzers'.
         */
        fun deliverFrame(image: ImageProxy) {
            instance.boundAnalyses.forEach { it.deliver(image) }
        }
    }
}
