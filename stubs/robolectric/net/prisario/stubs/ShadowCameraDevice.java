// Stand-in for the camera device under Robolectric: a shadow of android.hardware.Camera that lists
// a back camera (id 0, mounted at 90 degrees) and a front one (id 1, at 270), supports zoom up to
// MAX_ZOOM, and whose takePicture delivers a real JPEG of a frame it makes at the picture size: a
// gradient in the sensor's own orientation, red growing to the right and green downwards, over a
// blue checkerboard of 20 px squares that shows blur.
package net.prisario.stubs;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    public static final int MAX_ZOOM = 30;

    @RealObject
    private Camera realCamera;

    @Implementation
    protected static int getNumberOfCameras() {
        // Always two cameras, whatever the host; the real Camera reports the device's count.
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        boolean front = cameraId == 1;
        info.facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // Fixed mounts, and any id other than 1 is described as the back camera; the real call
        // reads the actual hardware.
        info.orientation = front ? 270 : 90;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters params = super.getParameters();
        if (params.get("max-zoom") == null) {
            params.set("zoom-supported", "true");
            params.set("max-zoom", MAX_ZOOM);
            params.set("zoom", 0);
        }
        return params;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        int[] pixels = new int[size.width * size.height];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                pixels[y * size.width + x] = 0xff000000 | 255 * x / (size.width - 1) << 16
                        | 255 * y / (size.height - 1) << 8 | (x / 20 + y / 20) % 2 * 255;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 95, out);
        // Callbacks run at once on the caller's thread and raw is never called; the real Camera
        // delivers them later and also calls raw.
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(out.toByteArray(), realCamera);
        }
    }
}
