// Stand-in for the app-wall SDK's count observer: a receiver of the ACTION broadcast, whose
// EXTRA_NUM becomes the count that the listener is told.
package com.prisario.appwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class AdvNumObserver {
    public static final String ACTION = "com.prisario.appwall.ADV_NUM";
    public static final String EXTRA_NUM = "advNum";

    public interface Listener {
        void onAdvNumChanged(String advNum);
    }

    private final BroadcastReceiver receiver;

    public AdvNumObserver(final Listener listener) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppWallManager.advNum = intent.getStringExtra(EXTRA_NUM);
                listener.onAdvNumChanged(AppWallManager.advNum);
            }
        };
    }

    public void register(Context context) {
        context.registerReceiver(receiver, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(receiver);
    }
}
