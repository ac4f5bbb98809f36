/*
 * Two process-wide mutable static ids that any class can read or overwrite.
 */
package net.prisario.core.camera;

/**
 * Camera ids found by CameraManager in the camera list, -1 while none is known.
 */
public class CameraParams {
    public static int backCameraId = -1;
    public static int frontCameraId = -1;
}
