/*
 * Holds the camera state that a kind 17 DispatchTask passes on to its receiver.
 */
package owner

class CameraOwner(val cameraState: Any?)
