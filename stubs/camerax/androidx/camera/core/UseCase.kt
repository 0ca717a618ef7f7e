// Stand-in for CameraX's UseCase (androidx.camera:camera-core), not served here: the camera use
// cases a ProcessCameraProvider binds. The stand-in keeps only the common type.
package androidx.camera.core

abstract class UseCase
