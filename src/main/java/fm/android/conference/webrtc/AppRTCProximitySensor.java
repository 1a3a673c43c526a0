/*
 * Wraps the system proximity sensor so a caller can ask whether something is near the screen.
 * create builds the instance with a listener. start looks up and registers the default proximity
 * sensor, and stop unregisters it. Each reading updates the near flag before the listener runs,
 * and the listener gets no arguments, so it reads the new state through sensorReportsNearState.
 */
package fm.android.conference.webrtc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The proximity sensor (after the AppRTC demo's class): reports near/far changes to a listener.
 */
public class AppRTCProximitySensor implements SensorEventListener {

    private final Runnable onSensorStateListener;
    private final SensorManager sensorManager;
    private Sensor proximitySensor;
    private boolean lastStateReportIsNear;

    private AppRTCProximitySensor(Context context, Runnable sensorStateListener) {
        onSensorStateListener = sensorStateListener;
        // This may be null; start and stop both check it, so with no sensor service start returns
        // false.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static AppRTCProximitySensor create(Context context, Runnable sensorStateListener) {
        return new AppRTCProximitySensor(context, sensorStateListener);
    }

    /** False when the device has no proximity sensor. */
    public boolean start() {
        if (sensorManager == null) return false;
        // The sensor is looked up once and kept, so a later start reuses the same one.
        if (proximitySensor == null) proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor == null) return false;
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        return true;
    }

    public void stop() {
        if (sensorManager != null && proximitySensor != null) sensorManager.unregisterListener(this, proximitySensor);
    }

    public boolean sensorReportsNearState() {
        return lastStateReportIsNear;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading below the sensor's maximum range counts as near: with a maximum of 5, a value
        // of 0 gives near and 5 gives far. Until the first event the flag stays false (far).
        lastStateReportIsNear = event.values[0] < proximitySensor.getMaximumRange();
        // Runs on every event, even when the near state has not changed.
        if (onSensorStateListener != null) onSensorStateListener.run();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
