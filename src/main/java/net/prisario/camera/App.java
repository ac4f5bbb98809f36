/*
 * Records the screen size once at process start in portrait terms, width the shorter side and
 * height the longer, and serves it statically; both getters return 0 until onCreate has run.
 */
package net.prisario.camera;

import android.app.Application;
import android.util.DisplayMetrics;

public class App extends Application {
    private static int screenWidth;
    private static int screenHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Portrait: the shorter side is the width
        screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
        screenHeight = Math.max(dm.widthPixels, dm.heightPixels);
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }
}
