// Stand-in for CameraX's CameraSelector (androidx.camera:camera-core), not served here: it picks a
// device camera. The stand-in has no cameras to pick from and keeps only the back-camera constant.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
