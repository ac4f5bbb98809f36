// Stand-in for the app-wall SDK: a wall with no apps, reaching no network. Opening it shows a
// toast; the count of new apps is a plain value that AdvNumObserver's broadcast changes.
package com.prisario.appwall;

import android.content.Context;
import android.widget.Toast;

public class AppWallManager {
    static String advNum = "0";

    public static void init(Context context, AppWallConfig appWallConfig) {
    }

    public static String getAdvNum(Context context) {
        return advNum;
    }

    public static void open(Context context) {
        Toast.makeText(context, "App wall (stand-in): no apps", Toast.LENGTH_SHORT).show();
    }
}
