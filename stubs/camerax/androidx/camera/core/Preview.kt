// Stand-in for CameraX's Preview (androidx.camera:camera-core), not served here: on a device it
// streams the camera's picture to a PreviewView. The stand-in has no picture, so it streams nothing.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    /** Accepted and not used: there is no camera picture to draw. */
    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) = Unit

    class Builder {
        fun build(): Preview = Preview()
    }
}
