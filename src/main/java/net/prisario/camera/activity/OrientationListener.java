/*
 * Posts the device angle to the handler given at construction, one message per accelerometer event
 * while the device is tilted far enough from lying flat.
 */
package net.prisario.camera.activity;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;

/**
 * Turns accelerometer readings into the device's angle, 0 to 359 as OrientationEventListener
 * reckons it, and sends it to the handler as what 888, arg1 the angle. A device lying flat has no
 * angle, and nothing is sent.
 */
public class OrientationListener implements SensorEventListener {
    private final Handler handler;

    public OrientationListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = -event.values[0];
        float y = -event.values[1];
        float z = -event.values[2];
        // Flat means the sideways pull is under half the vertical one, that is 4(x² + y²) < z².
        if ((x * x + y * y) * 4 < z * z) {
            return;
        }
        int orientation = 90 - Math.round((float) Math.toDegrees(Math.atan2(-y, x)));
        // Brings negative results into 0..359 as well: 90 - 120 = -30 becomes (-30 % 360 + 360) %
        // 360 = 330.
        orientation = (orientation % 360 + 360) % 360;
        handler.obtainMessage(888, orientation, 0).sendToTarget();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
