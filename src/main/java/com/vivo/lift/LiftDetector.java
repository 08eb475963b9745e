package com.vivo.lift;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the accelerometer while it has listeners and reports each lift of the phone.
 * <p>
 * Rule: the first reading is the rest reading. A reading more than LIFT_DELTA m/s2 away from it
 * (as a vector, so a tilt that turns gravity counts as well as a jolt that changes its size) starts
 * a lift at that event's time. The lift ends when the readings have stayed within SETTLE_DELTA of
 * one reading for SETTLE_NS; its end is the time of that reading, which becomes the new rest.
 */
public class LiftDetector {
    private static final float LIFT_DELTA = 2.0f;
    private static final float SETTLE_DELTA = 0.5f;
    private static final long SETTLE_NS = 500_000_000L;

    private final SensorManager sensorManager;
    private final List<LiftListener> listeners = new ArrayList<>();
    private float[] rest;
    private boolean lifting;
    private long liftStart;
    private float[] steady;
    private long steadySince;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values.clone();
            long time = event.timestamp;
            if (rest == null) {
                rest = values;
            } else if (!lifting) {
                if (distance(values, rest) > LIFT_DELTA) {
                    lifting = true;
                    liftStart = time;
                    steady = values;
                    steadySince = time;
                }
            } else if (distance(values, steady) > SETTLE_DELTA) {
                steady = values;
                steadySince = time;
            } else if (time - steadySince >= SETTLE_NS) {
                lifting = false;
                rest = steady;
                TimeRange range = new TimeRange(toWallMillis(liftStart), toWallMillis(steadySince));
                for (LiftListener listener : new ArrayList<>(listeners)) {
                    listener.onLiftDetected(range);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public LiftDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void addListener(LiftListener listener) {
        listeners.add(listener);
        if (listeners.size() == 1) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // A phone without an accelerometer has no lifts to report.
            if (sensor != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    public void removeListener(LiftListener listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            sensorManager.unregisterListener(sensorListener);
            rest = null;
            lifting = false;
        }
    }

    private static float distance(float[] a, float[] b) {
        float dx = a[0] - b[0];
        float dy = a[1] - b[1];
        float dz = a[2] - b[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Sensor event times count nanoseconds since boot.
     */
    private static long toWallMillis(long eventNanos) {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime() + eventNanos / 1000000L;
    }
}
