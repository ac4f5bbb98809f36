// Stand-in for the app-wall SDK's settings: the stand-in wall has nothing to set, so they are
// taken and dropped.
package com.prisario.appwall;

public class AppWallConfig {
    public AppWallConfig setEnabled(boolean enabled) {
        return this;
    }

    public AppWallConfig setMode(int mode) {
        return this;
    }

    public AppWallConfig setAutoShow(boolean autoShow) {
        return this;
    }
}
