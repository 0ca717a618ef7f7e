// Stand-in for CameraX's ImageProxy (androidx.camera:camera-core), not served here: one camera
// frame handed to an ImageAnalysis analyzer. Only the members QrScannerActivity reads; whoever
// hands a frame to ProcessCameraProvider.deliverFrame implements it.
package androidx.camera.core

import java.nio.ByteBuffer

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int

    /** YUV_420_888 planes, the luminance (Y) plane first. */
    val planes: Array<PlaneProxy>

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
    }
}
