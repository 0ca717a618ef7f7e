// Stand-in for CameraX's ImageAnalysis (androidx.camera:camera-core), not served here: on a device
// it hands each camera frame to its analyzer. The stand-in hands over the frames given to
// ProcessCameraProvider.deliverFrame and looks at none of them itself.
package androidx.camera.core

import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    private var analyzer: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    /**
     * Runs the analyzer on its executor and returns once it has run. Without an analyzer the frame
     * is dropped (closed), as CameraX does.
     */
    internal fun deliver(image: ImageProxy) {
        val (executor, analyzer) = analyzer ?: return image.close()
        FutureTask(Callable { analyzer.analyze(image) }).also(executor::execute).get()
    }

    class Builder {
        fun build(): ImageAnalysis = ImageAnalysis()
    }
}
