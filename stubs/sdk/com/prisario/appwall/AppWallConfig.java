// Stand-in for the app-wall SDK's settings: it only holds them.
package com.prisario.appwall;

public class AppWallConfig {
    boolean enabled;
    int mode;
    boolean autoShow;

    public AppWallConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public AppWallConfig setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public AppWallConfig setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
        return this;
    }
}
