/*
 * Runs the main camera screen: it builds a GL preview through CameraManager, wires the shutter,
 * filter, timer, vignette, lens blur, aspect-ratio and camera-switch controls, and sends each
 * captured bitmap on to ShowImgActivity. Filter, vignette and lens blur choices go into the shared
 * FilterSettings state and reach the preview only when mCameraManager.updateFilter() is called
 * afterwards. onCreate must set prefs, smallLayout and FilterSettings before initCamera creates
 * the manager, which onResume, onPause and onDestroy then start, stop and release. Several
 * Handlers and view posts drive delayed work (hiding labels, fading lens blur controls, the
 * countdown, restoring a saved filter), and lifecycle methods cancel some of it. An accelerometer
 * listener feeds a handler that keeps the static rotation value snapped to quarter turns.
 */
package net.prisario.camera.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TabLayout.OnTabSelectedListener;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.camera.pixel.swag.R;
import com.prisario.ad.AdManager;
import com.prisario.appwall.AdvNumObserver;
import com.prisario.appwall.AppWallConfig;
import com.prisario.appwall.AppWallManager;
import com.stats.agent.StatsAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.prisario.config.FilterSettings;
import net.prisario.config.RateCallback;
import net.prisario.config.RateHelper;
import net.prisario.core.camera.BitmapDebug;
import net.prisario.core.camera.CameraManager;
import net.prisario.core.camera.CameraManager.PhotoCallback;
import net.prisario.core.camera.CameraParams;
import net.prisario.core.storage.PhotoFileHelper;
import net.prisario.camera.App;
import net.prisario.camera.model.filter.FilterResources;
import net.prisario.camera.widget.SwitchGLSurfaceView;
import net.prisario.camera.widget.VerticalSeekBar;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener {
    private CameraManager mCameraManager;
    private int mScreenWidth;
    /**
     * Height of the band left when the preview is square; half of it goes to each of the top and
     * bottom cover views.
     */
    private int mSquareOffset;
    private int mRectOffset;
    private int mScreenHeight;

    private ImageButton advWallBtn;

    private View mTopCoverView;
    private View mBottomCoverView;
    private RelativeLayout advWallLayout;
    private SensorManager sensorManager;
    private Sensor sensor;
    private OrientationListener orientationListener;

    private ProgressBar mProgressBar;
    private ImageButton mBtnDelay;
    private ImageButton mBtnVignette;
    private ImageButton mBtnLensBlur;
    private ImageButton mRateButton;

    private TabLayout filterTabs;
    private VerticalSeekBar zoomSeekBar;

    /**
     * Copied from zoomLevel in onStop; static, so the value outlives this activity instance.
     */
    public static int savedZoom;
    /**
     * Zoom position used to seed the seek bar in setupZoomSeekBar; onResume resets it to the
     * middle of the range.
     */
    private int zoomLevel = 0;
    private int maxZoom;
    private int minZoom;

    /**
     * Counts taps on the timer button; its value modulo 4 picks the delay in onClick.
     */
    private int timerClicks;
    /**
     * Seconds left in the running countdown; countDownSeconds keeps the chosen delay so countDown
     * can be refilled after each capture or when the activity stops.
     */
    private int countDown;
    private int countDownSeconds;
    /**
     * True while countDownTask is ticking, so the shutter shows a toast instead of starting a
     * second countdown.
     */
    private boolean countingDown;

    private boolean timerEnabled;
    private boolean vignetteOn;
    private boolean lensBlurOn;
    private boolean filterBarShown;
    /**
     * Which camera is active; read from the isFront preference in onCreate (default true), flipped
     * on each switch and passed to the capture call.
     */
    private boolean frontCamera;

    private TextView countDownText;
    private TextView filterText;

    /**
     * -1 means not yet looked up; the switch handler fills these from CameraParams on first use.
     */
    private int rearCameraId = -1;
    private int frontCameraId = -1;

    /**
     * Raw screen position of the last ACTION_DOWN or the last zoom step; only lastTouchY is
     * compared during moves.
     */
    float lastTouchX = 0;
    float lastTouchY = 0;

    /**
     * Time of the last accepted capture in milliseconds, read and written by isCaptureThrottled.
     */
    private long lastCaptureTime;
    /**
     * Device rotation snapped to 0, 90, 180 or 270 by orientationHandler; static, so it is kept
     * outside this instance.
     */
    public static int rotation;

    /**
     * Bottom bar height plus 10 px, measured after layout; the filter bar slides up by its own
     * height plus this amount. Stays 0 until the posted measurement runs.
     */
    private int filterBarOffset;

    private LinearLayout lensBlurLayout;
    private TextView highText;
    private TextView lowText;

    private SharedPreferences prefs;

    /**
     * Shuffled filter ids still to be handed out by the random filter button; consumed from the
     * front.
     */
    private List<Integer> randomFilterQueue;

    /**
     * Registered in onCreate and unregistered in onDestroy; writes each new count into advNumText.
     */
    private AdvNumObserver advNumObserver = null;

    private TextView advNumText;

    /**
     * Creates the camera manager and binds every control of the layout chosen in onCreate. It
     * needs prefs, smallLayout and FilterSettings set first: prefs is handed to CameraManager,
     * smallLayout picks the tab view, and updateFilter reads the current filter before the preview
     * starts. zoomLevel starts at |minZoom|, the seek bar position that maps to camera zoom 0.
     */
    private void initCamera() {
        SwitchGLSurfaceView glSurfaceView = findViewById(R.id.glsurfaceview_camera);
        mScreenWidth = App.getScreenWidth();
        mScreenHeight = App.getScreenHeight();
        mSquareOffset = mScreenHeight - mScreenWidth;
        // Space left over by a 4:3 preview
        mRectOffset = mScreenHeight - mScreenWidth / 3 * 4;
        // With a 1080 x 1920 screen, mSquareOffset is 840 and mRectOffset is 1920 - 1080 / 3 * 4 =
        // 1920 - 1440 = 480; the division runs first, so a width of 1081 still gives 1440.
        mCameraManager = new CameraManager(this, glSurfaceView, mScreenWidth, mScreenHeight, mSquareOffset, mRectOffset, prefs);
        mCameraManager.updateFilter();
        mCameraManager.startPreview();
        maxZoom = mCameraManager.getMaxZoom();
        minZoom = mCameraManager.getMinZoom();
        zoomLevel = Math.abs(minZoom);

        // A filter-switch gesture reported by the surface view closes the filter bar and zoom bar
        // and, when lens blur is on, briefly shows the high/low controls again.
        glSurfaceView.setSwitchFilter(new SwitchGLSurfaceView.SwitchFilterListener() {

            @Override
            public void onSwitchFilter() {
                hideFilterBar();
                hideZoomSeekBar();
                if (FilterSettings.isLensBlurEnabled()) {
                    showLensBlurControls();
                }
            }
        });
        glSurfaceView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener always returns true, so it consumes every event on the preview and
                // keeps receiving the move events that follow ACTION_DOWN.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        hideFilterBar();
                        hideZoomSeekBar();
                        if (FilterSettings.isLensBlurEnabled()) {
                            showLensBlurControls();
                        }
                        // Records the start point that the move branch measures drags against.
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        hideZoomSeekBar();
                        if (FilterSettings.isLensBlurEnabled()) {
                            showLensBlurControls();
                        }
                        // Vertical drags of more than 60px step the zoom level
                        int level = zoomSeekBar.getProgress();
                        // A drag down past 60 px lowers the progress by one, clamped at 0.
                        // Example: progress 5 and a finger moved from y=400 to y=470 gives
                        // progress 4 and setZoom(4 - |minZoom|); lastTouchY becomes 470, so the
                        // next step needs another 60 px.
                        if (event.getRawY() > 60 + lastTouchY) {
                            Log.i("changle-actionMove", "----");
                            level = level - 1;
                            if (level < 0)
                                level = 0;
                            zoomSeekBar.setProgress(level);
                            mCameraManager.setZoom(level - Math.abs(minZoom));
                            zoomLevel = level - Math.abs(minZoom);
                            lastTouchY = event.getRawY();
                        }

                        // A drag up past 60 px raises the progress by one, clamped at the seek bar
                        // maximum.
                        if (event.getRawY() + 60 < lastTouchY) {
                            Log.i("changle-actionMove", "++++");
                            level = level + 1;
                            if (level > zoomSeekBar.getMax())
                                level = zoomSeekBar.getMax();
                            zoomSeekBar.setProgress(level);
                            mCameraManager.setZoom(level - Math.abs(minZoom));
                            zoomLevel = level - Math.abs(minZoom);
                            lastTouchY = event.getRawY();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return true;
            }
        });
        ImageButton btnSwitchCamera = findViewById(R.id.switch_camera);
        // Hides the switch button when the device reports a single camera.
        if (mCameraManager.getCameraCount() > 1) {
            btnSwitchCamera.setOnClickListener(this);
        } else {
            btnSwitchCamera.setVisibility(View.GONE);
        }
        ImageButton btnFilter = findViewById(R.id.btn_camera_filter);
        btnFilter.setOnClickListener(this);

        ImageButton btnAlbum = findViewById(R.id.btn_camera_album);
        btnAlbum.setOnClickListener(this);

        advWallBtn = findViewById(R.id.btn_appwall);
        advWallBtn.setOnClickListener(this);

        ImageButton btnShutter = findViewById(R.id.ivShutter);
        btnShutter.setOnClickListener(this);

        mProgressBar = findViewById(R.id.pb_taking_pic);
        zoomSeekBar = findViewById(R.id.vsb);
        // The bar is neither clickable nor focusable; the zoom follows vertical drags on the
        // preview instead.
        zoomSeekBar.setClickable(false);
        zoomSeekBar.setFocusable(false);

        mBtnDelay = findViewById(R.id.iv_delay);
        mBtnDelay.setOnClickListener(this);

        mBtnVignette = findViewById(R.id.iv_vignette);
        mBtnVignette.setOnClickListener(this);

        mBtnLensBlur = findViewById(R.id.iv_lens_blur);
        mBtnLensBlur.setOnClickListener(this);

        filterText = findViewById(R.id.filter_text);
        filterText.setVisibility(View.GONE);

        filterTabs = findViewById(R.id.tab_filter_list);

        // Adds one tab per filter index 0 to 24, so a tab's position equals the filter index
        // passed to applyFilter; createShuffledFilterList uses the same 25 ids.
        for (int i = 0; i < 25; i++) {
            TabLayout.Tab tab = filterTabs.newTab();
            if (smallLayout) {
                tab.setCustomView(R.layout.item_tab);
            } else {
                tab.setCustomView(R.layout.item_tab_xl);
            }
            tab.setText(FilterResources.getNameRes(i));
            tab.setIcon(FilterResources.getIconRes(i));
            filterTabs.addTab(tab);
        }
        filterTabs.addOnTabSelectedListener(tabListener);


        ImageButton btnRandomFilter = findViewById(R.id.iv_random_filter_btn);
        btnRandomFilter.setOnClickListener(this);

        countDownText = findViewById(R.id.tv_counting_down);

        mRateButton = findViewById(R.id.iv_show_rate);
        mRateButton.setOnClickListener(this);
        mBottomCoverView = findViewById(R.id.bottom_view_cover);
        mTopCoverView = findViewById(R.id.top_view_cover);

        final RelativeLayout bottomLayout = findViewById(R.id.rl_bottom);
        // The bottom bar has no height until it is laid out, so the offset is read in a posted
        // runnable.
        bottomLayout.post(new Runnable() {
            @Override
            public void run() {
                filterBarOffset = bottomLayout.getHeight() + 10;
            }
        });

        lensBlurLayout = findViewById(R.id.lens_blur_layout);
        // Lens blur controls start invisible; setLensBlurVisible raises the alpha to 1.
        lensBlurLayout.setAlpha(0f);
        highText = findViewById(R.id.high);
        lowText = findViewById(R.id.low);
        highText.setOnClickListener(this);
        lowText.setOnClickListener(this);

        advWallLayout = findViewById(R.id.appwall_layout);

        AdManager.getInstance().show(this, 0, 3000);
    }

    /**
     * Taps on a tab go through applyFilter without showing the name label.
     */
    private OnTabSelectedListener tabListener = new OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            applyFilter(tab.getPosition(), false);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

    };

    /**
     * Shows the filter name for 2 s when asked, selects the matching tab and stores the filter in
     * FilterSettings before rebuilding the filter chain. Selecting a tab that was not already
     * selected fires tabListener, which re-enters this method with showName false; there the tab
     * is already selected, so the nested call only stores and applies the filter. An index with no
     * tab skips selection but is still stored.
     */
    private void applyFilter(int filter, boolean showName) {
        if (showName) {
            // Cancelling the pending hide first restarts the 2 s timer when names are shown in
            // quick succession.
            filterHandler.removeCallbacks(hideFilterTask);
            String filterName = getString(FilterResources.getNameRes(filter));
            filterText.setVisibility(View.VISIBLE);
            filterText.setText(filterName);
            filterHandler.postDelayed(hideFilterTask, 2000);
        }

        if (filterTabs.getTabAt(filter) != null) {
            filterTabs.getTabAt(filter).select();
        }

        // Without a camera manager nothing is stored, so FilterSettings and the preview stay in
        // step.
        if (mCameraManager != null) {
            FilterSettings.setFilter(filter);
            mCameraManager.updateFilter();
        }
    }

    /**
     * Builds an output path, asks the manager to capture, and in the photo callback stores the
     * bitmap under the key bitmap in BitmapDebug and opens ShowImgActivity with the path in the
     * filePath extra. A null file from PhotoFileHelper gives a null path, which is passed on as
     * is. Returns at once when there is no manager or the throttle rejects the tap.
     */
    private void takePicture() {
        if (mCameraManager == null || isCaptureThrottled()) {
            return;
        }
        lastCaptureTime = System.currentTimeMillis();
        Log.e("!", "点击 开始计时:" + lastCaptureTime);
        String path = null;
        File photoFile = PhotoFileHelper.getOutputFile();
        if (photoFile != null) {
            path = photoFile.getAbsolutePath();
        }
        mCameraManager.setOutputPath(path);
        final String savedPath = path;
        mCameraManager.takePicture(new PhotoCallback() {
            @Override
            public void onPictureTaken(Bitmap bmp) {
                BitmapDebug.put("bitmap", bmp);
                Intent i = new Intent(CameraActivity.this, ShowImgActivity.class);
                i.putExtra("filePath", savedPath);
                startActivity(i);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                // The progress bar shown by the shutter handler is set back to GONE only here and
                // in onResume.
                mProgressBar.setVisibility(View.GONE);
            }
        }, frontCamera);
    }

    // Ignores captures less than two seconds apart
    private synchronized boolean isCaptureThrottled() {
        // Example: a capture accepted at 10000 ms blocks taps until 12000 ms; a tap at 11500
        // returns true, one at 12000 records the new time and returns false.
        long millis = System.currentTimeMillis();
        if (millis - lastCaptureTime < 2000) {
            return true;
        } else {
            lastCaptureTime = millis;
            return false;
        }
    }

    /**
     * Slides the filter bar from its raised position back to translationY 0 over 100 ms; does
     * nothing when the bar is already down. filterBarShown clears only when the animation ends or
     * is cancelled.
     */
    private void hideFilterBar() {
        if (filterBarShown) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(filterTabs, "translationY",
                    -filterTabs.getHeight() - filterBarOffset, 0);
            animator.setDuration(100);
            animator.addListener(new AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animator) {
                    filterBarShown = false;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    filterBarShown = false;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

                @Override
                public void onAnimationStart(Animator animator) {
                }
            });
            animator.start();
        }
    }

    /**
     * Raises the filter bar by its own height plus filterBarOffset; a 200 px bar over a 300 px
     * bottom bar ends at -200 - 310 = -510. Unlike hideFilterBar it has no guard, so callers check
     * filterBarShown first.
     */
    private void showFilterBar() {

        Log.i("changle", -filterTabs.getHeight() - filterBarOffset + "");
        ObjectAnimator animator = ObjectAnimator.ofFloat(filterTabs, "translationY", 0, -filterTabs.getHeight()
                - filterBarOffset);
        animator.setDuration(100);
        animator.addListener(new AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                filterBarShown = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                filterBarShown = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationStart(Animator animator) {
            }
        });
        animator.start();

    }

    /**
     * Grows the top and bottom cover views from 0 to mRectOffset / 2 each over 300 ms, masking the
     * area outside a 4:3 frame. With mRectOffset 480 each cover ends 240 px tall, and the bottom
     * one sits at a top margin of mScreenHeight - 240.
     */
    private void expandRectPreview() {
        ValueAnimator va = ValueAnimator.ofInt(0, mRectOffset / 2);
        va.setDuration(300);
        va.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is an Integer; it is parsed from its string form and used as
                // the cover height.
                int num = Integer.parseInt(animation.getAnimatedValue().toString());
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, num);
                params.setMargins(0, mScreenHeight - num, 0, 0);
                mBottomCoverView.setLayoutParams(params);
            }
        });

        ValueAnimator va2 = ValueAnimator.ofInt(0, mRectOffset / 2);
        va2.setDuration(300);
        va2.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int num = Integer.parseInt(animation.getAnimatedValue().toString());
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, num);
                mTopCoverView.setLayoutParams(params);
            }
        });
        va.start();
        va2.start();
    }

    /**
     * Animates both covers from the rect height to mSquareOffset / 2, e.g. 240 to 420 px on a 1080
     * x 1920 screen, leaving a square window as wide as the screen. The start value is always the
     * rect height, whatever the covers show at that moment.
     */
    private void expandSquarePreview() {
        ValueAnimator va = ValueAnimator.ofInt(mRectOffset / 2, mSquareOffset / 2);
        va.setDuration(300);
        va.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int num = Integer.parseInt(animation.getAnimatedValue().toString());
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, num);
                params.setMargins(0, mScreenHeight - num, 0, 0);
                mBottomCoverView.setLayoutParams(params);
            }
        });

        ValueAnimator va2 = ValueAnimator.ofInt(mRectOffset / 2, mSquareOffset / 2);
        va2.setDuration(300);
        va2.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int num = Integer.parseInt(animation.getAnimatedValue().toString());
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, num);
                mTopCoverView.setLayoutParams(params);
            }
        });
        va.start();
        va2.start();
    }

    /**
     * Shrinks both covers from mRectOffset / 2 to 0, uncovering the full preview.
     */
    private void expandFullPreview() {
        ValueAnimator va = ValueAnimator.ofInt(mRectOffset / 2, 0);
        va.setDuration(300);
        va.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int num = Integer.parseInt(animation.getAnimatedValue().toString());
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, num);
                params.setMargins(0, mScreenHeight - num, 0, 0);
                mBottomCoverView.setLayoutParams(params);
            }
        });

        ValueAnimator va2 = ValueAnimator.ofInt(mRectOffset / 2, 0);
        va2.setDuration(300);
        va2.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int num = Integer.parseInt(animation.getAnimatedValue().toString());
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, num);
                params.setMargins(0, 0, 0, 0);
                mTopCoverView.setLayoutParams(params);
            }
        });
        va.start();
        va2.start();
    }

    /**
     * Created while the activity is constructed on the main thread, so hideFilterTask runs on the
     * UI thread.
     */
    private Handler filterHandler = new Handler();

    /**
     * Hides the filter name label; scheduled 2 s after each name or effect label is shown.
     */
    private Runnable hideFilterTask = new Runnable() {
        @Override
        public void run() {
            if (filterText != null) {
                filterText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Acts only while the bar is not GONE; setupZoomSeekBar sets GONE when the camera reports a
     * maxZoom of 0.
     */
    private void hideZoomSeekBar() {
        if (zoomSeekBar.getVisibility() != View.GONE) {
            zoomSeekBar.setShowing(true);
        }
    }

    /**
     * Sizes the bar to maxZoom - minZoom steps and applies zoomLevel, where progress p means
     * camera zoom p - |minZoom|. Example: minZoom -2 and maxZoom 4 give a maximum of 6, and
     * progress 2 is zoom 0. setZoom is skipped when zoomLevel already sits at that neutral point.
     */
    private void setupZoomSeekBar() {
        if (maxZoom != 0) {
            zoomSeekBar.setMax(maxZoom - minZoom);
            if (zoomLevel != Math.abs(minZoom))
                mCameraManager.setZoom(zoomLevel - Math.abs(minZoom));
            zoomSeekBar.setProgress(zoomLevel);
            // The listener bodies are empty; the bar only changes through the preview drag
            // handler.
            zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

            });
        } else {
            zoomSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Re-enables the high and low labels and shows the panel for 2 s, unless the panel is GONE.
     */
    private void showLensBlurControls() {
        highText.setEnabled(true);
        lowText.setEnabled(true);
        if (lensBlurLayout.getVisibility() != View.GONE) {
            setLensBlurVisible(true);
        }
    }

    /**
     * Cancels any pending fade, drops a running animation and sets full alpha; with hideLater true
     * it schedules the fade 2 s later, so every call restarts that delay.
     */
    public void setLensBlurVisible(boolean hideLater) {
        lensBlurLayout.removeCallbacks(hideLensBlurTask);
        lensBlurLayout.clearAnimation();
        lensBlurLayout.setAlpha(1f);

        if (hideLater) {
            lensBlurLayout.postDelayed(hideLensBlurTask, 2000);
        }
    }

    /**
     * Plays the reverse of the slide-in transition used in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Fades the lens blur panel out over 1 s and keeps it transparent afterwards through
     * fillAfter, then disables both labels so taps on the faded panel fire no clicks.
     */
    private Runnable hideLensBlurTask = new Runnable() {

        @Override
        public void run() {
            lensBlurLayout.clearAnimation();
            AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
            a.setDuration(1000);
            a.setFillAfter(true);
            lensBlurLayout.setAnimation(a);
            a.start();
            highText.setEnabled(false);
            lowText.setEnabled(false);
        }
    };

    /**
     * Same reset as setLensBlurVisible, but posts the fade with no delay so it starts on the next
     * pass of the message loop; called after a strength is picked.
     */
    public void hideLensBlurNow() {
        lensBlurLayout.removeCallbacks(hideLensBlurTask);
        lensBlurLayout.clearAnimation();
        lensBlurLayout.setAlpha(1f);
        lensBlurLayout.postDelayed(hideLensBlurTask, 0);
    }

    /**
     * Runs beautyResetTask; the pending task is removed in onDestroy.
     */
    Handler uiHandler = new Handler();

    /**
     * Restores filter 1 when the previous session ended with it: onDestroy sets isBeauty before
     * resetting the filter to 0, and this task, posted 2 s after each onResume, selects tab 1,
     * applies it and clears the flag so it acts once.
     */
    Runnable beautyResetTask = new Runnable() {
        @Override
        public void run() {
            if (prefs.getBoolean("isBeauty", false)) {
                filterTabs.getTabAt(1).select();
                FilterSettings.selectFilter(CameraActivity.this, 1, false, false);
                mCameraManager.updateFilter();

                Editor editor = prefs.edit();
                editor.putBoolean("isBeauty", false);
                editor.apply();
            }
        }
    };

    /**
     * Returns the ids 0 to 24 in random order; the random button hands them out one at a time, so
     * no filter repeats within one list of 25.
     */
    public List<Integer> createShuffledFilterList() {
        List<Integer> filters = new ArrayList<Integer>();
        for (int i = 0; i < 25; ++i)
            filters.add(i);
        Collections.shuffle(filters);

        return filters;
    }

    /**
     * The first back press only closes an open filter bar; otherwise AdManager.exit is given a
     * runnable that finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (filterBarShown) {
            hideFilterBar();
        } else {
            AdManager.getInstance().exit(this, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // RateHelper picks the next aspect ratio and calls back one of these; each sets the
            // matching icon and animates the covers to that ratio.
            case R.id.iv_show_rate:
                RateHelper.switchRate(new RateCallback() {
                    @Override
                    public void onSquare() {
                        mRateButton.setImageResource(R.drawable.icon_rate_squre);
                        expandSquarePreview();
                    }

                    @Override
                    public void onRect() {
                        mRateButton.setImageResource(R.drawable.icon_rate_rect);
                        expandRectPreview();
                    }

                    @Override
                    public void onFull() {
                        mRateButton.setImageResource(R.drawable.icon_rate_full);
                        expandFullPreview();
                    }
                });

                break;

            case R.id.switch_camera:
                // The new facing is saved to the isFront preference, which onCreate reads so the
                // next launch opens the same camera.
                if (mCameraManager != null) {
                    // Leaving the front camera targets the id cached in rearCameraId, which is
                    // seeded from CameraParams.backCameraId on first use. Id 0 is used when the
                    // manager lacks that camera.
                    if (frontCamera) {
                        if (rearCameraId == -1) {
                            rearCameraId = CameraParams.backCameraId;
                        }
                        int targetCameraId =
                                mCameraManager.hasCamera(rearCameraId) ? rearCameraId
                                        : 0;
                        mCameraManager.switchCamera(targetCameraId);
                        frontCamera = false;
                    } else {
                        // Leaving the rear camera targets frontCameraId, seeded from
                        // CameraParams.frontCameraId, and falls back to id 1.
                        if (frontCameraId == -1) {
                            frontCameraId = CameraParams.frontCameraId;
                        }
                        int targetCameraId =
                                mCameraManager.hasCamera(frontCameraId) ? frontCameraId
                                        : 1;
                        mCameraManager.switchCamera(targetCameraId);
                        frontCamera = true;
                    }
                    Editor editor = prefs.edit();
                    editor.putBoolean("isFront", frontCamera);
                    editor.apply();
                }

                // The new camera may have a different zoom range, so the bounds are read again and
                // the bar is rebuilt at the neutral point before the filter chain is refreshed.
                maxZoom = mCameraManager.getMaxZoom();
                minZoom = mCameraManager.getMinZoom();
                zoomLevel = Math.abs(minZoom);
                setupZoomSeekBar();
                mCameraManager.updateFilter();
                break;
            case R.id.iv_vignette:
                // The toggle reads the state kept in FilterSettings; turning the vignette on also
                // shows its name for 2 s.
                if (FilterSettings.isVignetteEnabled()) {
                    mBtnVignette.setImageResource(R.drawable.icon_vignette);
                    vignetteOn = false;
                    if (mCameraManager != null) {
                        FilterSettings.setVignetteEnabled(false);
                        mCameraManager.updateFilter();
                    }

                } else {
                    mBtnVignette.setImageResource(R.drawable.icon_vignette_on);
                    vignetteOn = true;
                    if (mCameraManager != null) {
                        filterText.setVisibility(View.VISIBLE);
                        filterText.setText(getResources().getText(R.string.filter_vignette));
                        filterHandler.removeCallbacks(hideFilterTask);
                        filterHandler.postDelayed(hideFilterTask, 2000);
                        FilterSettings.setVignetteEnabled(true);
                        mCameraManager.updateFilter();
                    }

                }
                break;
            case R.id.iv_lens_blur:
                // When lens blur is on, a tap turns it off and resets both strength labels to
                // white; when off, a tap only shows the high/low panel, and picking a strength
                // there turns the effect on.
                if (FilterSettings.isLensBlurEnabled()) {
                    mBtnLensBlur.setImageResource(R.drawable.icon_lensblur);
                    lensBlurOn = false;
                    if (mCameraManager != null) {
                        FilterSettings.setLensBlurEnabled(false);
                        mCameraManager.updateFilter();
                    }
                    highText.setTextColor(Color.parseColor("#ffffff"));
                    lowText.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    showLensBlurControls();
                }
                break;
            case R.id.iv_delay:
                // Created lazily; the shutter posts to it only when timerEnabled, which can only
                // become true after a tap here.
                if (countDownHandler == null) {
                    countDownHandler = new Handler();
                }
                timerClicks++;
                // Taps cycle the delay 2, 5, 10 s, then off: the first tap gives timerClicks 1 and
                // 2 s, the fourth gives a remainder of 0 and turns the timer off.
                switch (timerClicks % 4) {
                    case 0:
                        mBtnDelay.setImageResource(R.drawable.icon_timer);
                        countDown = 0;
                        break;
                    case 1:
                        mBtnDelay.setImageResource(R.drawable.icon_timer2);
                        countDown = 2;
                        break;
                    case 2:
                        mBtnDelay.setImageResource(R.drawable.icon_timer5);
                        countDown = 5;
                        break;
                    case 3:
                        mBtnDelay.setImageResource(R.drawable.icon_timer10);
                        countDown = 10;
                        break;
                    default:
                        countDown = 0;
                        break;
                }
                // countDownSeconds keeps the choice so the countdown can be refilled after it
                // reaches 0.
                countDownSeconds = countDown;
                timerEnabled = countDown > 0;
                break;
            // low and high differ only in the level stored (0 or 1) and which label gets the
            // highlight colour; both enable lens blur, show its name for 2 s and fade the panel at
            // once.
            case R.id.low:
                filterText.setVisibility(View.VISIBLE);
                filterText.setText(getResources().getText(R.string.filter_lens));
                filterHandler.removeCallbacks(hideFilterTask);
                filterHandler.postDelayed(hideFilterTask, 2000);
                highText.setTextColor(Color.parseColor("#ffffff"));
                lowText.setTextColor(Color.parseColor("#fa9c14"));
                hideLensBlurNow();
                mBtnLensBlur.setImageResource(R.drawable.icon_lensblur_on);
                lensBlurOn = true;
                if (mCameraManager != null) {
                    FilterSettings.setLensBlurEnabled(true);
                    FilterSettings.setLensBlurLevel(0);
                    mCameraManager.updateFilter();
                }
                break;
            case R.id.high:
                filterText.setVisibility(View.VISIBLE);
                filterText.setText(getResources().getText(R.string.filter_lens));
                filterHandler.removeCallbacks(hideFilterTask);
                filterHandler.postDelayed(hideFilterTask, 2000);

                highText.setTextColor(Color.parseColor("#fa9c14"));
                lowText.setTextColor(Color.parseColor("#ffffff"));
                hideLensBlurNow();
                mBtnLensBlur.setImageResource(R.drawable.icon_lensblur_on);
                lensBlurOn = true;
                if (mCameraManager != null) {
                    FilterSettings.setLensBlurEnabled(true);
                    FilterSettings.setLensBlurLevel(1);
                    mCameraManager.updateFilter();
                }
                break;
            case R.id.btn_camera_album:
                // Closes the filter bar and opens the gallery app through an ACTION_MAIN intent
                // with the APP_GALLERY category.
                hideFilterBar();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory("android.intent.category.APP_GALLERY");
                startActivity(intent);
                break;
            case R.id.btn_appwall:
                AppWallManager.open(this);
                break;
            case R.id.ivShutter:
                // With a timer the countdown starts and the capture happens when it ends; without
                // one the progress bar is shown and the capture starts at once. Taps during a
                // countdown only show a toast.
                hideFilterBar();
                if (!countingDown) {
                    if (timerEnabled) {
                        countDownText.setVisibility(View.VISIBLE);
                        countDownHandler.post(countDownTask);
                    } else {
                        mProgressBar.setVisibility(View.VISIBLE);
                        takePicture();
                    }
                } else {
                    Toast.makeText(this, getResources().getText(R.string.count_down), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_camera_filter:
                if (!filterBarShown) {
                    showFilterBar();
                } else {
                    hideFilterBar();
                }
                break;
            case R.id.iv_random_filter_btn:
                hideFilterBar();
                // Refills the queue when it has run out, then applies its head with the name label
                // and removes it.
                if (randomFilterQueue == null || randomFilterQueue.size() <= 0) {
                    randomFilterQueue = createShuffledFilterList();
                }
                int filterId = randomFilterQueue.get(0);
                Log.i("changle-random", "" + filterId);
                applyFilter(filterId, true);
                randomFilterQueue.remove(0);
                break;
            default:
                break;
        }
    }

    /**
     * Created on the first timer tap.
     */
    private Handler countDownHandler;
    /**
     * Ticks once a second: shows the remaining count, decrements it and reposts itself; at 0 it
     * hides the label, refills countDown from countDownSeconds and captures. Example: a 2 s delay
     * shows 2, then 1, and captures about 2 s after the tap.
     */
    private Runnable countDownTask = new Runnable() {
        @Override
        public void run() {
            if (countDown > 0) {
                countingDown = true;
                countDownText.setText(String.valueOf(countDown));
                countDown--;
                countDownHandler.postDelayed(countDownTask, 1000);
            } else {
                countDownText.setVisibility(View.GONE);
                countDown = countDownSeconds;

                takePicture();
                countingDown = false;
            }
        }
    };

    /**
     * Set in onCreate from the screen diagonal; picks between the normal and xl layouts and tab
     * views.
     */
    private boolean smallLayout = false;
    /**
     * Receives messages from the OrientationListener built in onCreate; messages whose what is 888
     * carry an angle in degrees in arg1.
     */
    private Handler orientationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 888:
                    // Snap the reported angle to the nearest quarter turn
                    int orientation = msg.arg1;
                    // An angle of exactly 0, 45, 135, 225 or 315, or any value below 0 or from 360
                    // up, matches no branch and leaves rotation unchanged.
                    if (orientation > 45 && orientation < 135) {
                        rotation = 90;
                    } else if (orientation > 135 && orientation < 225) {
                        rotation = 180;
                    } else if (orientation > 225 && orientation < 315) {
                        rotation = 270;
                    } else if ((orientation > 315 && orientation < 360) || (orientation > 0 && orientation < 45)) {
                        rotation = 0;
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Screens with a diagonal under 6.5 inches use the compact layout
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        // Pixels divided by dpi give inches; e.g. 1080 / 400 = 2.7 and 1920 / 400 = 4.8 give a
        // diagonal of sqrt(7.29 + 23.04), about 5.5, so the compact layout is used.
        smallLayout = Math.sqrt(x + y) < 6.5;

        if (smallLayout) {
            setContentView(R.layout.activity_camera);
        } else {
            setContentView(R.layout.activity_camera_xl);
        }

        // The app wall is configured before its count is read into advNumText.
        AppWallManager.init(getApplicationContext(), new AppWallConfig().setEnabled(false).setMode(0).setAutoShow(false));

        advNumText = findViewById(R.id.adv_num);
        advNumText.setText(AppWallManager.getAdvNum(this));
        advNumObserver = new AdvNumObserver(new AdvNumObserver.Listener() {

            @Override
            public void onAdvNumChanged(String advNum) {
                advNumText.setText(advNum + "");
            }
        });
        advNumObserver.register(this);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        // prefs and FilterSettings must be ready before initCamera, which hands prefs to
        // CameraManager and applies the current filter.
        prefs = getSharedPreferences("front_rear", MODE_PRIVATE);
        frontCamera = prefs.getBoolean("isFront", true);

        FilterSettings.init(this);
        initCamera();
        // Accelerometer readings go to OrientationListener at UI rate; the listener is removed in
        // onDestroy.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        orientationListener = new OrientationListener(orientationHandler);
        sensorManager.registerListener(orientationListener, sensor, SensorManager.SENSOR_DELAY_UI);

        randomFilterQueue = createShuffledFilterList();
    }

    /**
     * Releases the camera manager and listeners, then resets the shared FilterSettings and
     * RateHelper state so the next session starts with no effects, filter 0 and the full aspect
     * ratio. Filter 1 is checked before the reset and remembered in isBeauty for beautyResetTask.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        advNumObserver.unregister(this);
        sensorManager.unregisterListener(orientationListener);
        uiHandler.removeCallbacks(beautyResetTask);
        if (mCameraManager != null) {
            mCameraManager.release();
            mCameraManager.destroy();
        }
        if (filterTabs != null) {
            filterTabs.removeOnTabSelectedListener(tabListener);
        }

        if (FilterSettings.getFilter() == 1) {
            Editor editor = prefs.edit();
            editor.putBoolean("isBeauty", true);
            editor.apply();
        }

        FilterSettings.setLensBlurEnabled(false);
        FilterSettings.setVignetteEnabled(false);
        FilterSettings.setFilter(0);
        RateHelper.currentRate = RateHelper.RATE_FULL;

        mBtnDelay.setImageResource(R.drawable.icon_timer);
        countDown = 0;
        timerEnabled = false;
    }

    /**
     * Stopping the preview here pairs with startPreview in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        StatsAgent.onPause(this);
        if (mCameraManager != null) {
            mCameraManager.stopPreview();
        }
    }

    /**
     * Restarts the preview with zoom set to the middle of the range: minZoom 0 and maxZoom 10 give
     * zoomLevel 5 and camera zoom 5. The beauty restore is scheduled 2 s later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.cl);
        advWallLayout.setAnimation(animation);
        animation.start();
        StatsAgent.onResume(this);
        if (mCameraManager != null) {
            zoomLevel = (maxZoom - minZoom) / 2;
            mCameraManager.startPreview();
            setupZoomSeekBar();
        }
        mProgressBar.setVisibility(View.GONE);
        uiHandler.postDelayed(beautyResetTask, 2000);
    }

    /**
     * Cancels a running countdown so it cannot capture while stopped, restores countDown to the
     * chosen delay and saves the zoom into savedZoom.
     */
    @Override
    protected void onStop() {
        super.onStop();
        countDownText.setVisibility(View.GONE);
        countingDown = false;
        countDown = countDownSeconds;
        if (countDownHandler != null && countDownTask != null) {
            countDownHandler.removeCallbacks(countDownTask);
        }
        savedZoom = zoomLevel;
    }
}
