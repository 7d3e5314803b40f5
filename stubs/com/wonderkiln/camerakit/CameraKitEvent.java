// Stand-in for CameraKit's CameraKitEvent (com.wonderkiln:camerakit, not served): the app's listener only receives it.
package com.wonderkiln.camerakit;

public class CameraKitEvent {
}
