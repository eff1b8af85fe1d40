/*
 * Watches the accelerometer and, on a shake, asks ViralityManager to register the device for
 * debugging. All state is static and shared by the one listener instance, which start registers at
 * game rate. onSensorChanged accepts a sample at most every 100 ms and counts fast movements. Five
 * fast movements, each within 500 ms of the last, make a shake, at most one per second. If the
 * manager or the network is unavailable at that moment, the listener unregisters itself.
 */
package com.cyveria;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class ShakeDetector implements SensorEventListener {
    protected static ShakeDetector instance;
    private static boolean registered;
    private static SensorManager sensorManager;
    private static long lastSampleTime, lastMotionTime, lastShakeTime;
    /**
     * Because of these -1 values, the first accepted sample measures its change against a sum of
     * -3.
     */
    private static float lastX = -1.0f, lastY = -1.0f, lastZ = -1.0f;
    private static int shakeCount = 0;
    private static Context context;

    static {
        instance = new ShakeDetector();
        registered = false;
    }

    protected static void start(Context context) {
        try {
            ShakeDetector.context = context;
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // registered records a successful registration, and isRunning reports it.
                boolean success = sensorManager.registerListener(instance, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                if (success || sensorManager == null) {
                    registered = true;
                } else {
                    // Registration failed, so release the listener.
                    sensorManager.unregisterListener(instance);
                }
            }
        } catch (Exception ignored) {
        }
    }

    static boolean isRunning() {
        return registered;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

            long now = System.currentTimeMillis();
            // More than 500 ms since the last fast movement restarts the count. This runs before
            // the rate check, so even a dropped sample can reset it.
            if (now - lastMotionTime > 500) {
                shakeCount = 0;
            }

            // A sample within 100 ms of the last accepted one is dropped without updating
            // lastSampleTime or the stored axes, so diff below is always above 100.
            if ((now - lastSampleTime) <= 100) return;

            long diff = now - lastSampleTime;
            // Calculate speed of movement
            float speed = Math.abs(event.values[0] + event.values[1] + event.values[2] - lastX - lastY - lastZ) / diff * 10000;
            if (speed > 800) {
                shakeCount++;
                if (shakeCount >= 5) {
                    // The fifth fast sample fires only if the last shake was over a second ago;
                    // otherwise the count keeps rising and is checked on the next fast sample.
                    if (now - lastShakeTime > 1000) {
                        // Device is shaken.
                        lastShakeTime = now;
                        shakeCount = 0;

                        ViralityManager shareMgr = ViralityManager.getInstance(context);
                        if (shareMgr != null && AppUtils.getInstance(context).isNetworkAvailable()) {
                            shareMgr.registerDebugDevice();
                        } else {
                            try {
                                if (sensorManager != null) {
                                    sensorManager.unregisterListener(instance);
                                    sensorManager = null;
                                    registered = false;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                lastMotionTime = now;
            }
            lastSampleTime = now;
            lastX = event.values[0];
            lastY = event.values[1];
            lastZ = event.values[2];
        } catch (Exception ex) {
        }
    }
}
