// Stand-in for the ad SDK's AdManager: it shows no ad and reaches no network; it only logs the
// calls, and exit runs its continuation at once.
package com.prisario.ad;

import android.app.Activity;
import android.util.Log;

public class AdManager {
    private static final String TAG = "AdManager";
    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public void show(Activity activity, int slot, int delayMillis) {
        Log.i(TAG, "show " + slot + " after " + delayMillis + " ms: no ad in the stand-in");
    }

    public void exit(Activity activity, Runnable then) {
        Log.i(TAG, "exit");
        then.run();
    }
}
