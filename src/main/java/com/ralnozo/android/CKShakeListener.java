/*
 * Detects a shake from accelerometer readings. It listens only while the ENABLE_SHAKE preference
 * is 1, which the constructor and resume both check. Each reading is filtered to remove gravity.
 * When eight readings of at least 10 fall within 500 ms of the first, the count resets, onShake
 * runs and the sensor is unregistered, so resume must be called to detect again.
 */
package com.ralnozo.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ralnozo.android.lite.Prefs;

public class CKShakeListener implements SensorEventListener {
    private static final int MOV_THRESHOLD = 10;
    private static final int MOV_COUNTS = 8;
    private static final int SHAKE_WINDOW_TIME_INTERVAL= 500;

    private SensorManager sensorManager;
    private float gravity[] = new float[3];
    private static final float ALPHA = 0.8f; // constant for our filter below

    /**
     * counter counts strong readings in the current window, and firstMovTime is when that window
     * began.
     */
    private int counter;
    private long firstMovTime;

    private boolean enabled = false;

    public interface OnShakeListener {
        public void onShake();
    }
    private Context mContext;
    public CKShakeListener(Context context) {
        mContext = context;

        int shake = Prefs.get(mContext).getInt("ENABLE_SHAKE", 0);

        if (shake == 1) {
            enabled = true;
            resume();
        } else {
            enabled = false;
        }
    }

    private OnShakeListener listener;

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (!enabled) return;

        try {
            float acceleration = calcMaxAcceleration(event);

            if (acceleration >= MOV_THRESHOLD) {
                // Example: strong readings at 0, 60, ..., 420 ms reach 8 and fire. A strong
                // reading at 600 ms after only three starts a new window with counter 1.
                if (counter == 0) {

                    counter++;

                    firstMovTime = System.currentTimeMillis();
                } else {
                    long now = System.currentTimeMillis();

                    if ((now - firstMovTime) < SHAKE_WINDOW_TIME_INTERVAL) {
                        counter++;

                        if (counter >= MOV_COUNTS) {
                            resetAllData();
                            // Without a listener the count still resets, but the sensor stays
                            // registered.
                            if (listener != null) {
                                listener.onShake();
                                pause();
                            }
                        }
                    } else {
                        resetAllData();

                        counter++;
                    }
                }
            }
        } catch (Exception e){}
    }

    private float calcMaxAcceleration(SensorEvent event) {

        gravity[0] = calcGravityForce(event.values[0], 0);
        gravity[1] = calcGravityForce(event.values[1], 1);
        gravity[2] = calcGravityForce(event.values[2], 2);

        // Subtracting the filtered gravity leaves the quick movement. The max is taken over signed
        // values, so only a push in the positive direction of an axis can pass the threshold.
        // Example: from zero gravity, a first z reading of 9.8 gives gravity 1.96 and accZ 7.84.
        float accX = event.values[0] - gravity[0];
        float accY = event.values[1] - gravity[1];
        float accZ = event.values[2] - gravity[2];

        float maxXY = Math.max(accX, accY);

        return Math.max(maxXY, accZ);
    }

    private float calcGravityForce(float currentVal, int index) {
        // Low-pass step that keeps 80% of the previous estimate and adds 20% of the new reading.
        return ALPHA * gravity[index] + (1 - ALPHA) * currentVal;
    }

    private void resetAllData() {
        counter = 0;
        firstMovTime = System.currentTimeMillis();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    public void resume() {
        int shake = Prefs.get(mContext).getInt("ENABLE_SHAKE", 0);

        if (shake == 1) {
            enabled = true;

            resetAllData();

            try {
                sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

                Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            } catch (Exception e) {
            }
        } else {
            enabled = false;
        }
    }

    public void pause() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }
}
