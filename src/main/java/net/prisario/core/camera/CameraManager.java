/*
 * Opens a camera and renders its preview on a GLSurfaceView through a fragment shader that applies
 * the FilterSettings look, lens blur and vignette; applyLook repeats the same math on the CPU so a
 * photo matches the preview. The constructor picks and opens a camera, then installs
 * PreviewRenderer, whose onSurfaceCreated makes the SurfaceTexture and connects it to the camera;
 * each new camera frame requests a redraw. lookMatrix feeds both paths, so editing LOOKS changes
 * preview and photo alike. takePicture reads CameraActivity.rotation and RateHelper.currentRate at
 * capture time.
 */
package net.prisario.core.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.prisario.camera.activity.CameraActivity;
import net.prisario.config.FilterSettings;
import net.prisario.config.RateHelper;

/**
 * Opens the camera, draws its preview through the current filter, vignette and lens blur, and
 * takes photos that get the same look on the CPU.
 */
public class CameraManager {
    private static final String TAG = "CameraManager";

    /**
     * Receives the finished photo on the main thread, after any save to the output path.
     */
    public interface PhotoCallback {
        void onPictureTaken(Bitmap bmp);
    }

    /**
     * The 25 looks, one row each: saturation, contrast, brightness, then red, green and blue
     * gains. 0 is the unchanged original and 1 the beauty look.
     */
    private static final float[][] LOOKS = {
            {1f, 1f, 0f, 1f, 1f, 1f},
            {0.9f, 0.9f, 0.08f, 1.05f, 1f, 0.98f},
            {0f, 1.1f, 0f, 1f, 1f, 1f},
            {0f, 1f, 0.02f, 1.12f, 0.98f, 0.78f},
            {1.6f, 1.15f, 0f, 1f, 1f, 1f},
            {0.6f, 0.8f, 0.06f, 1f, 1f, 1f},
            {1.1f, 1f, 0f, 1.12f, 1.02f, 0.88f},
            {1f, 1f, 0f, 0.9f, 1f, 1.15f},
            {1f, 1f, 0.02f, 1.15f, 0.92f, 1f},
            {1f, 1f, 0f, 0.95f, 1.15f, 0.85f},
            {1f, 1f, 0.03f, 0.92f, 1f, 1.1f},
            {1.2f, 1.05f, 0f, 1.15f, 1.05f, 0.8f},
            {0f, 1.4f, -0.05f, 1f, 1f, 1f},
            {1.8f, 1.3f, 0f, 1f, 1f, 1f},
            {0.7f, 0.9f, 0.04f, 1.1f, 1f, 0.85f},
            {0.9f, 1f, 0.02f, 0.9f, 1.1f, 1.05f},
            {0.9f, 1.1f, -0.06f, 1.05f, 0.9f, 1.1f},
            {1f, 0.9f, 0.06f, 1.1f, 1f, 0.95f},
            {0.5f, 1.05f, 0.05f, 0.92f, 1.02f, 1.15f},
            {1.3f, 1.2f, -0.02f, 1.2f, 0.9f, 0.8f},
            {0.9f, 1f, 0.03f, 1.05f, 0.92f, 1.15f},
            {1.1f, 1.05f, 0f, 0.85f, 1.05f, 1.05f},
            {1.2f, 1f, 0f, 1.15f, 1f, 0.75f},
            {1.2f, 1.05f, -0.03f, 0.8f, 0.95f, 1.2f},
            {0.8f, 1.2f, -0.02f, 1.02f, 1f, 0.95f}
    };
    /**
     * Luma weights for red, green and blue. lookMatrix blends each channel towards this grey, so
     * saturation 0 makes r = g = b = 0.299r + 0.587g + 0.114b.
     */
    private static final float[] LUMA = {0.299f, 0.587f, 0.114f};
    /** How much the vignette darkens the corners */
    private static final float VIGNETTE = 0.6f;
    /** Lens blur radius at level 0 and 1, as a share of the shorter side */
    private static final float[] BLUR_RADIUS = {0.01f, 0.025f};

    /**
     * vCoord is the camera texture coordinate after the SurfaceTexture transform and is used for
     * sampling. vPos keeps the untransformed 0..1 quad position, so blur and vignette distance is
     * measured on the screen.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTexCoord;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "varying vec2 vCoord;\n"
                    + "varying vec2 vPos;\n"
                    + "void main() {\n"
                    + "    gl_Position = aPosition;\n"
                    + "    vCoord = (uTexMatrix * aTexCoord).xy;\n"
                    + "    vPos = aTexCoord.xy;\n"
                    + "}\n";
    // The same steps as applyLook: lens blur towards the edges, the look, then the vignette
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "uniform samplerExternalOES uTexture;\n"
                    + "uniform mat3 uLook;\n"
                    + "uniform vec3 uOffset;\n"
                    + "uniform float uVignette;\n"
                    + "uniform float uBlur;\n"
                    + "varying vec2 vCoord;\n"
                    + "varying vec2 vPos;\n"
                    + "void main() {\n"
                    + "    float d = length(vPos * 2.0 - 1.0) / 1.41421;\n"
                    + "    vec3 c = texture2D(uTexture, vCoord).rgb;\n"
                    + "    if (uBlur > 0.0) {\n"
                    + "        vec3 sum = vec3(0.0);\n"
                    + "        for (int i = -2; i <= 2; i++) {\n"
                    + "            for (int j = -2; j <= 2; j++) {\n"
                    + "                sum += texture2D(uTexture, vCoord + vec2(float(i), float(j)) * uBlur / 2.0).rgb;\n"
                    + "            }\n"
                    + "        }\n"
                    + "        c = mix(c, sum / 25.0, smoothstep(0.15, 0.6, d));\n"
                    + "    }\n"
                    + "    c = uLook * c + uOffset;\n"
                    + "    c *= 1.0 - uVignette * smoothstep(0.3, 1.0, d);\n"
                    + "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n"
                    + "}\n";
    /**
     * A triangle strip covering clip space, with corners in the order bottom-left, bottom-right,
     * top-left, top-right; QUAD_TEX gives the matching 0..1 corners.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] QUAD_TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final GLSurfaceView glSurfaceView;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * Pixels taken off screenHeight to get the shown height at the square rate; rectOffset does
     * the same for 4:3.
     */
    private final int squareOffset;
    private final int rectOffset;
    /**
     * takePicture posts the finished photo through this, so PhotoCallback always runs on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null after release until openCamera runs again; most public methods use it without a null
     * check, so they must not be called in between.
     */
    private Camera camera;
    private int cameraId;
    /**
     * Reused by every getCameraInfo call. After openCamera it holds the open camera's facing and
     * sensor orientation, which makePhoto reads.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Created by the renderer on the GL thread and null until the first onSurfaceCreated, so a
     * camera opened earlier gets its preview attached from there.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Null means photos are not written to a file.
     */
    private String outputPath;

    public CameraManager(Context context, GLSurfaceView glSurfaceView, int screenWidth, int screenHeight,
                         int squareOffset, int rectOffset, SharedPreferences prefs) {
        this.glSurfaceView = glSurfaceView;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.squareOffset = squareOffset;
        this.rectOffset = rectOffset;

        // Reset before the scan, so a facing with no camera stays -1; with several cameras of one
        // facing, the last index wins.
        CameraParams.backCameraId = -1;
        CameraParams.frontCameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                CameraParams.frontCameraId = i;
            } else {
                CameraParams.backCameraId = i;
            }
        }
        // The front camera unless isFront is saved as false; the other one when that is missing
        boolean front = prefs.getBoolean("isFront", true);
        int id = front ? CameraParams.frontCameraId : CameraParams.backCameraId;
        // For example, if the prefs ask for the front camera but the only camera is a back one at
        // index 0, id becomes 0.
        if (id == -1) {
            id = front ? CameraParams.backCameraId : CameraParams.frontCameraId;
        }
        // The camera opens before the renderer exists, so attachPreview does nothing yet; the
        // texture is attached later in onSurfaceCreated.
        openCamera(id);

        // The shaders need OpenGL ES 2.0, and the client version has to be set before setRenderer.
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(new PreviewRenderer());
        // Draws only on requestRender, which comes from each new camera frame, from updateFilter
        // and from other callers of the view.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Opens camera id, sets its display orientation and its largest picture size, then attaches
     * the preview if the GL surface already exists.
     */
    private void openCamera(int id) {
        cameraId = id;
        camera = Camera.open(id);
        Camera.getCameraInfo(id, cameraInfo);
        boolean front = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Front cameras count the sensor orientation the other way round: a front sensor at 270
        // gives (360 - 270) % 360 = 90, while a back sensor at 90 stays 90.
        camera.setDisplayOrientation(front ? (360 - cameraInfo.orientation) % 360 : cameraInfo.orientation);
        Camera.Parameters params = camera.getParameters();
        Camera.Size largest = null;
        // Picks the largest size by pixel count, and a tie keeps the earlier one; for example
        // 4000x3000 (12,000,000) beats 4608x2592 (11,943,936).
        for (Camera.Size size : params.getSupportedPictureSizes()) {
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        params.setPictureSize(largest.width, largest.height);
        camera.setParameters(params);
        attachPreview();
    }

    /**
     * Both openCamera and onSurfaceCreated call this, so whichever of camera and texture comes
     * second connects them.
     */
    private void attachPreview() {
        if (surfaceTexture != null) {
            try {
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
            } catch (IOException e) {
                // The failure is logged and the camera stays open without a preview target.
                Log.e(TAG, "preview texture", e);
            }
        }
    }

    /**
     * The preview follows FilterSettings at every frame; this draws the current frame again.
     */
    public void updateFilter() {
        glSurfaceView.requestRender();
    }

    /**
     * Restarts the camera and resumes the GL thread; this is the counterpart of stopPreview.
     */
    public void startPreview() {
        camera.startPreview();
        glSurfaceView.onResume();
    }

    /**
     * glSurfaceView.onPause may let the EGL context go, in which case onSurfaceCreated runs again
     * on resume and makes a new SurfaceTexture.
     */
    public void stopPreview() {
        camera.stopPreview();
        glSurfaceView.onPause();
    }

    /**
     * Returns 0 when zoom is unsupported, so a range from getMinZoom to this has a single
     * position.
     */
    public int getMaxZoom() {
        Camera.Parameters params = camera.getParameters();
        return params.isZoomSupported() ? params.getMaxZoom() : 0;
    }

    /**
     * Zoom levels of android.hardware.Camera start at 0.
     */
    public int getMinZoom() {
        return 0;
    }

    /**
     * Reads and writes back the whole parameter set, so the picture size chosen in openCamera is
     * kept.
     */
    public void setZoom(int level) {
        Camera.Parameters params = camera.getParameters();
        if (params.isZoomSupported()) {
            params.setZoom(level);
            camera.setParameters(params);
        }
    }

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Ids are the indexes 0 to getCameraCount() - 1, the same ones scanned in the constructor.
     */
    public boolean hasCamera(int id) {
        return id >= 0 && id < Camera.getNumberOfCameras();
    }

    /**
     * The old camera is stopped and released before the other one opens; openCamera reattaches the
     * existing SurfaceTexture, so the preview goes on without a new GL surface.
     */
    public void switchCamera(int id) {
        release();
        openCamera(id);
        camera.startPreview();
    }

    /**
     * A second call does nothing, since camera is then null.
     */
    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Pauses the GL thread and frees the texture; the camera itself is freed only by release.
     */
    public void destroy() {
        glSurfaceView.onPause();
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    /**
     * The photo is turned upright, mirrored for the front camera, cropped to the aspect on screen
     * and given the current look, saved to the output path when there is one, and handed to the
     * callback on the main thread. The preview goes on afterwards.
     */
    public void takePicture(final PhotoCallback callback, final boolean front) {
        // No shutter or raw callback is given, so only the JPEG data arrives.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                // Decoding, turning, cropping and filtering all finish before the save and before
                // the preview restarts.
                final Bitmap photo = makePhoto(data, front);
                if (outputPath != null) {
                    try {
                        FileOutputStream out = new FileOutputStream(outputPath);
                        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
                        // A failed write is logged, and the photo is still delivered.
                        out.close();
                    } catch (IOException e) {
                        Log.e(TAG, "saving " + outputPath, e);
                    }
                }
                // The camera stops its preview when it takes a picture, so it is restarted here.
                cam.startPreview();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPictureTaken(photo);
                    }
                });
            }
        });
    }

    /**
     * Decodes the JPEG, turns it upright, mirrors front shots, crops it about the centre to the
     * aspect shown and runs applyLook on the pixels.
     */
    private Bitmap makePhoto(byte[] data, boolean front) {
        Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length);
        Matrix matrix = new Matrix();
        if (front) {
            // Front cameras subtract CameraActivity.rotation from the sensor orientation and back
            // cameras add it. For example, front 270 with rotation 90 turns by (270 - 90 + 360) %
            // 360 = 180 before the horizontal flip, and back 90 with rotation 90 turns by 180.
            matrix.postRotate((cameraInfo.orientation - CameraActivity.rotation + 360) % 360);
            matrix.postScale(-1, 1);
        } else {
            matrix.postRotate((cameraInfo.orientation + CameraActivity.rotation) % 360);
        }
        Bitmap upright = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        // Cropped about its centre to screenWidth by the height shown for the current rate
        int shownHeight = screenHeight;
        if (RateHelper.currentRate == RateHelper.RATE_RECT) {
            shownHeight = screenHeight - rectOffset;
        } else if (RateHelper.currentRate == RateHelper.RATE_SQUARE) {
            shownHeight = screenHeight - squareOffset;
        }
        int width = upright.getWidth();
        int height = upright.getHeight();
        // Compares width/height with screenWidth/shownHeight by cross-multiplying in long, and
        // trims whichever side is too long. For example, an upright 3000x4000 photo on a full
        // 1080x1920 screen gives 3000*1920 = 5,760,000 > 4000*1080 = 4,320,000, so the width
        // becomes 4000*1080/1920 = 2250.
        if ((long) width * shownHeight > (long) height * screenWidth) {
            width = (int) ((long) height * screenWidth / shownHeight);
        } else {
            height = (int) ((long) width * shownHeight / screenWidth);
        }
        // The window starts half the trimmed amount from the edge: (3000 - 2250) / 2 = 375 pixels
        // from the left in that example.
        int[] pixels = new int[width * height];
        upright.getPixels(pixels, 0, width, (upright.getWidth() - width) / 2, (upright.getHeight() - height) / 2,
                width, height);
        applyLook(pixels, width, height);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The current look as a 3x4 matrix, row by row: red, green and blue from r, g, b and an
     * offset, all on a 0..1 scale.
     */
    private static float[] lookMatrix() {
        // Throws ArrayIndexOutOfBoundsException unless the filter is 0..24.
        float[] look = LOOKS[FilterSettings.getFilter()];
        float saturation = look[0];
        float contrast = look[1];
        float[] m = new float[12];
        for (int row = 0; row < 3; row++) {
            float gain = look[3 + row];
            for (int col = 0; col < 3; col++) {
                // Saturation blends towards luma: each entry is LUMA[col] times (1 - saturation),
                // plus saturation on the diagonal, so 1 gives the identity and 0 gives every row
                // the luma weights.
                float sat = (1 - saturation) * LUMA[col] + (row == col ? saturation : 0);
                m[row * 4 + col] = gain * contrast * sat;
            }
            // Contrast scales about mid-grey, since c*(x - 0.5) + 0.5 = c*x + 0.5*(1 - c); the
            // second part joins brightness in the offset, and the channel gain scales both. For
            // example, contrast 1.1, brightness 0 and gain 1 give an offset of -0.05.
            m[row * 4 + 3] = gain * (0.5f * (1 - contrast) + look[2]);
        }
        return m;
    }

    /** The shader's smoothstep */
    private static float smoothstep(float edge0, float edge1, float x) {
        // For example, edges 0.3 and 1.0 at x = 0.65 give t = 0.5 and a result of 0.5*0.5*(3 - 1)
        // = 0.5.
        float t = Math.min(1f, Math.max(0f, (x - edge0) / (edge1 - edge0)));
        return t * t * (3 - 2 * t);
    }

    /**
     * The shader's steps on the CPU: lens blur growing towards the edges, the look, then the
     * vignette.
     */
    private static void applyLook(int[] pixels, int width, int height) {
        float[] m = lookMatrix();
        boolean vignette = FilterSettings.isVignetteEnabled();
        int[] blurred = null;
        if (FilterSettings.isLensBlurEnabled()) {
            // The radius is in pixels from the shorter side and is at least 1: level 1 on a
            // 2250x4000 crop gives round(0.025 * 2250) = 56.
            int radius = Math.round(BLUR_RADIUS[FilterSettings.getLensBlurLevel()] * Math.min(width, height));
            blurred = boxBlur(boxBlur(pixels, width, height, Math.max(1, radius), 1, width), height, width,
                    Math.max(1, radius), width, 1);
        }
        float[] c = new float[3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                // Distance of the pixel centre from the image centre in -1..1 coordinates, divided
                // by sqrt(2), so it is 0 at the centre and 1 in the corners, as in the shader.
                float d = (float) (Math.hypot((x + 0.5) / width * 2 - 1, (y + 0.5) / height * 2 - 1) / Math.sqrt(2));
                // Blur weight is 0 inside d = 0.15, rises smoothly, and is full beyond 0.6.
                float t = blurred == null ? 0 : smoothstep(0.15f, 0.6f, d);
                for (int k = 0; k < 3; k++) {
                    // Shifts of 16, 8 and 0 pick red, green and blue from an ARGB int.
                    int shift = 16 - 8 * k;
                    float sharp = (pixels[i] >> shift & 0xff) / 255f;
                    c[k] = blurred == null ? sharp : sharp + ((blurred[i] >> shift & 0xff) / 255f - sharp) * t;
                }
                // Brightness scale is 1 inside d = 0.3 and falls to 1 - 0.6 = 0.4 in the corners.
                float dark = vignette ? 1 - VIGNETTE * smoothstep(0.3f, 1f, d) : 1;
                int out = 0xff000000;
                for (int row = 0; row < 3; row++) {
                    // Same order as the shader: the matrix and offset first, then the vignette
                    // scale over the whole result.
                    float v = (m[row * 4] * c[0] + m[row * 4 + 1] * c[1] + m[row * 4 + 2] * c[2] + m[row * 4 + 3]) * dark;
                    // Each channel is clamped to 0..255 like the shader's clamp, and alpha is
                    // always opaque.
                    out |= Math.min(255, Math.max(0, Math.round(v * 255))) << (16 - 8 * row);
                }
                pixels[i] = out;
            }
        }
    }

    /**
     * A box blur along one direction: lines lines of length pixels, step apart along a line and
     * lineStep apart from line to line. Edges repeat the outermost pixel.
     */
    private static int[] boxBlur(int[] src, int length, int lines, int radius, int step, int lineStep) {
        // Sums are ints: a 113-pixel window (radius 56) of 255s adds up to 28,815, well within
        // range.
        int[] dst = new int[src.length];
        int count = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int[] sum = new int[3];
            // Fills the window for position 0; indexes below 0 clamp to the first pixel, so that
            // pixel counts radius + 1 times.
            for (int j = -radius; j <= radius; j++) {
                add(sum, src[base + Math.min(length - 1, Math.max(0, j)) * step], 1);
            }
            for (int j = 0; j < length; j++) {
                // Writes the window mean, then slides the window one place by adding the pixel at
                // j + radius + 1 and removing the one at j - radius, both clamped to the line.
                dst[base + j * step] = 0xff000000 | sum[0] / count << 16 | sum[1] / count << 8 | sum[2] / count;
                add(sum, src[base + Math.min(length - 1, j + radius + 1) * step], 1);
                add(sum, src[base + Math.max(0, j - radius) * step], -1);
            }
        }
        return dst;
    }

    /**
     * A sign of +1 adds a colour's channels to the running sums and -1 removes them.
     */
    private static void add(int[] sum, int color, int sign) {
        sum[0] += sign * (color >> 16 & 0xff);
        sum[1] += sign * (color >> 8 & 0xff);
        sum[2] += sign * (color & 0xff);
    }

    /**
     * Draws the camera's SurfaceTexture through the shader with the current look.
     */
    private class PreviewRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        /**
         * Refilled from the SurfaceTexture every frame; it maps the quad's 0..1 coordinates onto
         * the camera image.
         */
        private final float[] texMatrix = new float[16];
        /**
         * Direct buffers in native order, as glVertexAttribPointer needs, built once and reused
         * for every frame.
         */
        private final FloatBuffer quad = asBuffer(QUAD);
        private final FloatBuffer quadTex = asBuffer(QUAD_TEX);
        /**
         * Both program and texture are made in onSurfaceCreated, so a new GL context gets new
         * ones.
         */
        private int program;
        private int texture;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture = textures[0];
            // Camera frames need the external OES target, with linear filtering for scaling either
            // way.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Frees the texture left from an earlier GL context before replacing it.
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            surfaceTexture = new SurfaceTexture(texture);
            // Each new camera frame calls onFrameAvailable, which asks for a render.
            surfaceTexture.setOnFrameAvailableListener(this);
            // If the camera opened first, it is connected now; otherwise openCamera does it later.
            if (camera != null) {
                attachPreview();
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // updateTexImage latches the newest frame and must run on the GL thread, before that
            // frame's transform is read.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
            GLES20.glUseProgram(program);

            // FilterSettings is read on every frame, so swipes and toggles show on the next draw.
            float[] m = lookMatrix();
            // GLSL matrices are column by column
            float[] look = {m[0], m[4], m[8], m[1], m[5], m[9], m[2], m[6], m[10]};
            GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(program, "uLook"), 1, false, look, 0);
            // The matrix's fourth column becomes the offset added after the multiplication.
            GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uOffset"), m[3], m[7], m[11]);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uVignette"),
                    FilterSettings.isVignetteEnabled() ? VIGNETTE : 0f);
            // uBlur is the radius as a share of texture coordinates; the shader samples a 5x5 grid
            // spaced uBlur/2 apart, which reaches ±uBlur.
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBlur"),
                    FilterSettings.isLensBlurEnabled() ? BLUR_RADIUS[FilterSettings.getLensBlurLevel()] : 0f);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
            bindAttribute("aPosition", quad);
            bindAttribute("aTexCoord", quadTex);
            // Four vertices as a strip make the full-screen quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        @Override
        public void onFrameAvailable(SurfaceTexture texture) {
            // May arrive on any thread; requestRender may be called from any thread.
            glSurfaceView.requestRender();
        }

        /**
         * Two floats per vertex, tightly packed.
         */
        private void bindAttribute(String name, FloatBuffer buffer) {
            int location = GLES20.glGetAttribLocation(program, name);
            GLES20.glEnableVertexAttribArray(location);
            GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
        }

        private int compile(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }

        /**
         * Four bytes per float; the position goes back to 0 so GL reads from the start.
         */
        private FloatBuffer asBuffer(float[] values) {
            FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(values).position(0);
            return buffer;
        }
    }
}
