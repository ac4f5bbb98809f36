/*
 * Drives CameraActivity under Robolectric through clicks, touches, a broadcast and accelerometer
 * events. It checks the views, the intents the activity starts, the static state in
 * FilterSettings, RateHelper and CameraActivity.rotation, and the camera id that ShadowCamera last
 * opened. Every test starts from launch, which adds an accelerometer, resets the static rate and
 * rotation, builds the activity through setup and moves the clock 2100 ms forward. Time moves only
 * when later is called: it runs main-looper tasks as the clock advances, so delayed countdowns,
 * fades and hides fire at exact points. The zoom checks depend on ShadowCameraDevice.MAX_ZOOM.
 */
package net.prisario.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.camera.pixel.swag.R;
import com.prisario.appwall.AdvNumObserver;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.prisario.camera.activity.CameraActivity;
import net.prisario.camera.activity.ShowImgActivity;
import net.prisario.config.FilterSettings;
import net.prisario.config.RateHelper;
import net.prisario.core.camera.BitmapDebug;
import net.prisario.core.storage.PhotoFileHelper;
import net.prisario.stubs.ShadowCameraDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

/** The camera screen's features, through the activity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Kept so a test can walk the same activity through pause, stop and destroy.
     */
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void launch() {
        // Adds the accelerometer that the activity listens to, and that the rotation test later
        // sends events through.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Rate and rotation are static and outlive a test, so they are reset here. The aspect test
        // expects the cycle to start at RATE_FULL.
        RateHelper.currentRate = RateHelper.RATE_FULL;
        CameraActivity.rotation = 0;
        // setup takes the activity through create, start, resume and visible, so the camera is
        // already open when a test begins.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        // Past the 2 s capture throttle, whose clock starts near 0 here
        later(2100);
    }

    /**
     * Static so that PhotoRulesTest can share it. It advances the main looper's clock by millis
     * and runs every task due by then; 0 runs only what is already due.
     */
    static void later(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * performClick calls the listener at once, and later(0) then runs whatever that listener
     * posted, without moving the clock.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        later(0);
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    /**
     * Gives the resource id the shown drawable was loaded from, so icons can be compared with
     * R.drawable ids.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Removes the next started intent from Robolectric's queue and returns it, or null when none
     * is left, so each call consumes one.
     */
    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Dispatches a single event to the GL preview at (x, y) in its pixels, with down time and
     * event time both 0. The swipe and zoom tests build their gestures from these.
     */
    private void touch(int action, float x, float y) {
        View preview = activity.findViewById(R.id.glsurfaceview_camera);
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Converts the bottom bar's pixel height to dp, so the layout checks read the dp values that
     * the layouts use.
     */
    private float bottomBarDp() {
        View bottom = activity.findViewById(R.id.rl_bottom);
        return bottom.getHeight() / activity.getResources().getDisplayMetrics().density;
    }

    @Test
    public void launchOpensFrontCameraWithFilterTabsAndStandIns() {
        assertEquals(96f, bottomBarDp(), 0.5f);
        // Id 1 is the front camera in ShadowCameraDevice, so a first launch with no saved choice
        // opens the front one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        TabLayout tabs = activity.findViewById(R.id.tab_filter_list);
        // Twenty-five filter tabs, indexed 0 to 24; the last one is Film.
        assertEquals(25, tabs.getTabCount());
        View tab = tabs.getTabAt(24).getCustomView();
        assertEquals("Film", ((TextView) tab.findViewById(android.R.id.text1)).getText().toString());
        assertNotNull(((ImageView) tab.findViewById(android.R.id.icon)).getDrawable());
        // The app-wall count before any broadcast has arrived.
        assertEquals("0", text(R.id.adv_num).getText().toString());
        // AdManager and StatsAgent here only log, so a line under each tag shows that the activity
        // called them.
        assertFalse(ShadowLog.getLogsForTag("AdManager").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("StatsAgent").isEmpty());
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp-mdpi")
    public void largeScreenGetsXlLayout() {
        // The w600dp qualifier selects the larger layout, whose bottom bar is 128 dp instead of
        // 96.
        assertEquals(128f, bottomBarDp(), 0.5f);
    }

    @Test
    public void shutterSavesPhotoThatPhotoScreenShows() {
        click(R.id.ivShutter);
        Intent shown = nextActivity();
        // The shot starts the photo screen with the saved file's path in filePath; a nonempty file
        // shows the JPEG was written.
        assertTrue(new File(shown.getStringExtra("filePath")).length() > 0);
        ShowImgActivity screen = Robolectric.buildActivity(ShowImgActivity.class, shown).setup().get();
        ImageView image = (ImageView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // BitmapDebug keeps the last photo under "bitmap", and the photo screen must display that
        // very object.
        assertSame(BitmapDebug.get("bitmap"), ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void secondPressWithinTwoSecondsIsIgnored() {
        click(R.id.ivShutter);
        nextActivity();
        // The first shot happened at clock T, so this press at T + 1900 falls inside the 2 s
        // throttle and starts nothing.
        later(1900);
        click(R.id.ivShutter);
        assertNull(nextActivity());
        // This press comes at exactly T + 2000 and is accepted, so an interval of exactly 2 s is
        // already allowed.
        later(100);
        click(R.id.ivShutter);
        assertNotNull(nextActivity());
    }

    @Test
    public void photoIsShownWithoutFileWhenFolderCannotBeMade() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file takes the folder's name, so mkdirs cannot create the folder.
        assertTrue(new File(pictures, "PixelSwag").createNewFile());
        assertNull(PhotoFileHelper.getOutputFile());
        click(R.id.ivShutter);
        // The photo screen still opens, only without a file path.
        assertNull(nextActivity().getStringExtra("filePath"));
    }

    @Test
    public void timerCountsDownThenShoots() {
        click(R.id.iv_delay);
        click(R.id.ivShutter);
        // The first timer step is 2 s, so the countdown shows 2 right away.
        assertEquals("2", text(R.id.tv_counting_down).getText().toString());
        // A press while counting only shows the count_down toast; it neither restarts the count
        // nor shoots.
        click(R.id.ivShutter);
        assertEquals(activity.getString(R.string.count_down), ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());
        // 2100 ms covers the 2 s count, after which the shot is taken and the counter hidden.
        later(2100);
        assertEquals(View.GONE, text(R.id.tv_counting_down).getVisibility());
        assertNotNull(nextActivity());
    }

    @Test
    public void timerCyclesThroughDelaysThenOff() {
        // Four presses go through 2, 5 and 10 s and then back to off.
        int[] icons = {R.drawable.icon_timer2, R.drawable.icon_timer5, R.drawable.icon_timer10, R.drawable.icon_timer};
        for (int icon : icons) {
            click(R.id.iv_delay);
            assertEquals(icon, icon(R.id.iv_delay));
        }
        // With the timer off again, the shutter shoots at once.
        click(R.id.ivShutter);
        assertNotNull(nextActivity());
    }

    @Test
    public void stopAbandonsCountdown() {
        click(R.id.iv_delay);
        click(R.id.ivShutter);
        // Stopping part way through the count must drop the posted steps; the 5000 ms that follow
        // would have let any surviving step fire.
        controller.pause().stop();
        later(5000);
        assertNull(nextActivity());
        assertEquals(View.GONE, text(R.id.tv_counting_down).getVisibility());
    }

    @Test
    public void switchCameraIsSavedForNextLaunch() {
        // Switching goes from the front camera (1) to the back camera (0).
        click(R.id.switch_camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The zoom bar's maximum follows the reopened camera's max-zoom.
        assertEquals(ShadowCameraDevice.MAX_ZOOM, ((SeekBar) activity.findViewById(R.id.vsb)).getMax());
        controller.pause().stop().destroy();
        // A new activity built after destroy opens camera 0 again, so the choice is stored outside
        // the instance.
        Robolectric.buildActivity(CameraActivity.class).setup();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void verticalDragStepsZoomAndBarHides() {
        SeekBar bar = activity.findViewById(R.id.vsb);
        // Zoom starts at half the maximum, 15 of 30.
        assertEquals(ShadowCameraDevice.MAX_ZOOM / 2, bar.getProgress());
        // An upward drag of 140 px in three moves (70, 30 and 40 px) raises zoom by two steps.
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_MOVE, 100, 230);
        touch(MotionEvent.ACTION_MOVE, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 160);
        assertEquals(ShadowCameraDevice.MAX_ZOOM / 2 + 2, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar hides 2 s after the last zoom change.
        later(2000);
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void filterBarRaisesAppliesTabAndClosesOnBack() {
        TabLayout tabs = activity.findViewById(R.id.tab_filter_list);
        click(R.id.btn_camera_filter);
        // 200 ms lets the raise animation finish.
        later(200);
        assertTrue(tabs.getHeight() > 0);
        int bottomBarTop = activity.findViewById(R.id.rl_bottom).getTop();
        // Once raised, the tab bar's bottom, translation included, sits 10 px above the bottom
        // bar's top, with a 1 px tolerance.
        assertEquals(bottomBarTop - 10, tabs.getBottom() + tabs.getTranslationY(), 1f);
        // The tab index is the filter number: tab 5 sets filter 5.
        tabs.getTabAt(5).select();
        assertEquals(5, FilterSettings.getFilter());
        // Back closes the open filter bar first and does not finish the activity.
        activity.onBackPressed();
        later(200);
        assertEquals(0f, tabs.getTranslationY(), 0f);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void randomFilterHandsOutAllBeforeRepeating() {
        Set<Integer> seen = new HashSet<Integer>();
        // Twenty-five presses give 25 different filters, so the random pick repeats none until
        // every tab has been used.
        for (int i = 0; i < 25; i++) {
            click(R.id.iv_random_filter_btn);
            seen.add(FilterSettings.getFilter());
        }
        assertEquals(25, seen.size());
        // Each pick shows the filter's name, which hides 2 s later.
        assertEquals(View.VISIBLE, text(R.id.filter_text).getVisibility());
        later(2000);
        assertEquals(View.GONE, text(R.id.filter_text).getVisibility());
    }

    @Test
    public void swipeStepsFilterBothWaysAndWraps() {
        // A rightward swipe of 280 px starting at filter 0 steps back one and wraps to the last
        // filter, 24.
        touch(MotionEvent.ACTION_DOWN, 20, 300);
        touch(MotionEvent.ACTION_UP, 300, 310);
        assertEquals(24, FilterSettings.getFilter());
        // Two leftward swipes step forward: 24 wraps to 0, then 0 goes to 1.
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, 300, 300);
            touch(MotionEvent.ACTION_UP, 20, 300);
        }
        assertEquals(1, FilterSettings.getFilter());
    }

    @Test
    public void vignetteToggles() {
        click(R.id.iv_vignette);
        assertTrue(FilterSettings.isVignetteEnabled());
        assertEquals(R.drawable.icon_vignette_on, icon(R.id.iv_vignette));
        // Turning the vignette on flashes its name in filter_text.
        assertEquals("Vignette", text(R.id.filter_text).getText().toString());
        click(R.id.iv_vignette);
        assertFalse(FilterSettings.isVignetteEnabled());
    }

    @Test
    public void lensBlurControlsSetLevelAndFade() {
        click(R.id.iv_lens_blur);
        // The first tap shows the level controls at full opacity.
        assertEquals(1f, activity.findViewById(R.id.lens_blur_layout).getAlpha(), 0f);
        later(2000);
        assertFalse(text(R.id.high).isEnabled());
        click(R.id.high);
        assertTrue(FilterSettings.isLensBlurEnabled());
        assertEquals(1, FilterSettings.getLensBlurLevel());
        // The chosen level's label takes the accent colour.
        assertEquals(0xfffa9c14, text(R.id.high).getCurrentTextColor());
        click(R.id.low);
        assertEquals(0, FilterSettings.getLensBlurLevel());
        // A second tap on the lens-blur button turns blur off again.
        click(R.id.iv_lens_blur);
        assertFalse(FilterSettings.isLensBlurEnabled());
    }

    @Test
    public void aspectCyclesWithIcons() {
        int[] icons = {R.drawable.icon_rate_rect, R.drawable.icon_rate_squre, R.drawable.icon_rate_full};
        for (int i = 0; i < 3; i++) {
            click(R.id.iv_show_rate);
            assertEquals(icons[i], icon(R.id.iv_show_rate));
            // Each press moves currentRate up by one modulo 3: from RATE_FULL (0) to rect (1),
            // square (2) and back to 0, with the matching icon.
            assertEquals((i + 1) % 3, RateHelper.currentRate);
        }
    }

    @Test
    public void albumStartsGallery() {
        click(R.id.btn_camera_album);
        // The gallery is started by category, so whichever gallery app is installed can handle it.
        assertTrue(nextActivity().hasCategory("android.intent.category.APP_GALLERY"));
    }

    @Test
    public void appWallOpensAndCountFollowsObserver() {
        click(R.id.btn_appwall);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("App wall"));
        // The broadcast reaches the activity's AdvNumObserver only once later(0) runs the looper;
        // the observer then passes "7" to the badge.
        activity.sendBroadcast(new Intent(AdvNumObserver.ACTION).putExtra(AdvNumObserver.EXTRA_NUM, "7"));
        later(0);
        assertEquals("7", text(R.id.adv_num).getText().toString());
    }

    @Test
    public void backFinishesThroughAdManager() {
        // With no bar open, back goes through AdManager.exit, which here runs the finishing step
        // at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accelerometerRotationSnapsToQuarterTurns() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Device angle, then the rotation it gives; 45 is a boundary and keeps the one before
        int[][] cases = {{100, 90}, {200, 180}, {300, 270}, {10, 0}, {45, 0}, {340, 0}, {135, 0}};
        for (int[] c : cases) {
            // Builds gravity for a device turned c[0] degrees: 0 gives (0, 9.8) and 90 gives
            // (-9.8, 0). For 100, a is -10 degrees, which gives about (-9.65, -1.70) and snaps to
            // 90.
            double a = Math.toRadians(90 - c[0]);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {(float) (-9.8 * Math.cos(a)), (float) (9.8 * Math.sin(a)), 0f})
                    .setTimestamp(1).build());
            // Runs anything the listener posted before rotation is read.
            later(0);
            // 135 sits on the 90/180 boundary and keeps the 0 that 340 left behind.
            assertEquals("angle " + c[0], c[1], CameraActivity.rotation);
        }
        // Destroy must unregister the activity's sensor listener.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void beautyIsSelectedAgainAfterRelaunch() {
        ((TabLayout) activity.findViewById(R.id.tab_filter_list)).getTabAt(1).select();
        controller.pause().stop().destroy();
        // Destroy resets the current filter to 0, yet the beauty choice survives for the next
        // launch.
        assertEquals(0, FilterSettings.getFilter());
        CameraActivity next = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Past the launch delays, the restored filter 1 is both the current filter and the
        // selected tab.
        later(2100);
        assertEquals(1, FilterSettings.getFilter());
        assertEquals(1, ((TabLayout) next.findViewById(R.id.tab_filter_list)).getSelectedTabPosition());
    }
}
