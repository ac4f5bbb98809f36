/*
 * Shoots through CameraActivity and checks the size, orientation, crop and pixel values of the
 * bitmap that BitmapDebug keeps. launch resets the static rate and rotation and writes the saved
 * camera choice before setup, so the activity opens the camera named there; every test starts on
 * the back camera. shoot waits past the 2 s capture throttle, presses the shutter and runs posted
 * work before it reads the photo. Pixel checks allow 12 per channel for JPEG loss.
 */
package net.prisario.camera;

import static net.prisario.camera.CameraActivityTest.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.camera.pixel.swag.R;

import net.prisario.camera.activity.CameraActivity;
import net.prisario.config.FilterSettings;
import net.prisario.config.RateHelper;
import net.prisario.core.camera.BitmapDebug;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The photo's pixels against the stand-in camera's frame: an 800x600 gradient, red growing to
 * the right and green downwards, over a blue checkerboard. The screen is 320x470.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoRulesTest {
    private CameraActivity activity;

    private void launch(boolean front) {
        RateHelper.currentRate = RateHelper.RATE_FULL;
        CameraActivity.rotation = 0;
        // isFront is read at launch; false opens camera 0, the back camera mounted at 90 degrees.
        RuntimeEnvironment.getApplication().getSharedPreferences("front_rear", Context.MODE_PRIVATE)
                .edit().putBoolean("isFront", front).commit();
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    private Bitmap shoot() {
        // Each shot needs 2 s since the previous shot, or since launch.
        later(2100);
        activity.findViewById(R.id.ivShutter).performClick();
        later(0);
        return BitmapDebug.get("bitmap");
    }

    @Before
    public void backCamera() {
        launch(false);
    }

    private static void assertNear(int expected, int actual) {
        // A margin of 12 out of 255 absorbs JPEG rounding and slight smoothing of the gradient.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= 12);
    }

    @Test
    public void unfilteredBackPhotoIsTheUprightFrameCroppedToFullScreen() {
        Bitmap photo = shoot();
        // Turned 90 degrees clockwise (600x800), then 28 px cut from each side for 320:470
        assertEquals(544, photo.getWidth());
        // Height stays 800, and width is 800 * 320 / 470 = 544.68, truncated to 544.
        assertEquals(800, photo.getHeight());
        for (int[] p : new int[][] {{102, 110}, {302, 430}, {482, 690}}) {
            // A 90 degree clockwise turn maps photo (px, py) to frame (py, 599 - px) before the
            // crop. For (102, 110) that gives frame x 110 and frame y 469, so red is about 35,
            // green about 199, and blue 0 because cells 5 and 23 add to 28, which is even.
            int frameX = p[1];
            int frameY = 599 - (p[0] + 28);
            int pixel = photo.getPixel(p[0], p[1]);
            assertNear(255 * frameX / 799, Color.red(pixel));
            assertNear(255 * frameY / 599, Color.green(pixel));
            // Blue is 255 where the 20 px cell indices add to an odd number, else 0.
            assertNear((frameX / 20 + frameY / 20) % 2 * 255, Color.blue(pixel));
        }
    }

    @Test
    public void frontPhotoIsMirroredAndRotationTurnsPhoto() {
        launch(true);
        Bitmap photo = shoot();
        // Turned 270 degrees: red grows upwards; mirrored: green grows to the left
        assertTrue(Color.red(photo.getPixel(272, 100)) > Color.red(photo.getPixel(272, 700)));
        assertTrue(Color.green(photo.getPixel(50, 400)) > Color.green(photo.getPixel(490, 400)));

        launch(false);
        // Set after launch because launch resets it to 0; it is read when the photo is built.
        CameraActivity.rotation = 90;
        photo = shoot();
        // Turned 180 degrees: red grows to the left, green upwards
        assertTrue(Color.red(photo.getPixel(50, 300)) > Color.red(photo.getPixel(350, 300)));
        assertTrue(Color.green(photo.getPixel(200, 50)) > Color.green(photo.getPixel(200, 550)));
    }

    @Test
    public void photoIsCroppedToEachAspect() {
        // From RATE_FULL, the first press selects rect and the second selects square.
        activity.findViewById(R.id.iv_show_rate).performClick();
        Bitmap rect = shoot();
        assertEquals(600, rect.getWidth());
        // The width stays 600; the height is 600 * 424 / 320 = 795 after truncation.
        assertEquals(600 * 424 / 320, rect.getHeight());
        activity.findViewById(R.id.iv_show_rate).performClick();
        Bitmap square = shoot();
        assertEquals(600, square.getWidth());
        assertEquals(600, square.getHeight());
    }

    /** Sum of the blue steps along a row near the top edge, where lens blur is strongest */
    private static int edgeContrast(Bitmap photo) {
        int sum = 0;
        for (int x = 1; x < photo.getWidth(); x++) {
            // Sharp 20 px squares give a 255 step at each border, about 27 borders on a 544 px
            // row. Blur spreads those into smaller steps and lowers the sum.
            sum += Math.abs(Color.blue(photo.getPixel(x, 15)) - Color.blue(photo.getPixel(x - 1, 15)));
        }
        return sum;
    }

    @Test
    public void filterVignetteAndLensBlurChangePixels() {
        Bitmap plain = shoot();
        int centre = plain.getPixel(272, 400);

        // Filter 2 turns the photo grey, with all three channels equal.
        FilterSettings.setFilter(2);
        int mono = shoot().getPixel(100, 100);
        assertEquals(Color.red(mono), Color.green(mono));
        assertEquals(Color.green(mono), Color.blue(mono));
        FilterSettings.setFilter(0);

        FilterSettings.setVignetteEnabled(true);
        Bitmap vignette = shoot();
        // The vignette leaves the centre untouched and darkens the corner by more than 60 in red.
        assertEquals(centre, vignette.getPixel(272, 400));
        assertTrue(Color.red(vignette.getPixel(540, 795)) < Color.red(plain.getPixel(540, 795)) - 60);
        FilterSettings.setVignetteEnabled(false);

        FilterSettings.setLensBlurEnabled(true);
        FilterSettings.setLensBlurLevel(0);
        Bitmap low = shoot();
        FilterSettings.setLensBlurLevel(1);
        Bitmap high = shoot();
        // Lens blur also leaves the centre unchanged.
        assertEquals(centre, high.getPixel(272, 400));
        // Each level must cut edge contrast by more than a fifth: low below 0.8 of plain, and high
        // below 0.8 of low.
        assertTrue(edgeContrast(low) < edgeContrast(plain) * 0.8);
        assertTrue(edgeContrast(high) < edgeContrast(low) * 0.8);
    }
}
