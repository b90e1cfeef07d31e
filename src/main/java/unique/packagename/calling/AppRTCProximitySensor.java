package unique.packagename.calling;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the proximity sensor while started and runs the given task on each reading; a device
 * without the sensor is never "near".
 */
public class AppRTCProximitySensor implements SensorEventListener {

    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private final Runnable mOnChange;
    private boolean mNear;

    public static AppRTCProximitySensor create(Context context, Runnable onChange) {
        return new AppRTCProximitySensor(context, onChange);
    }

    private AppRTCProximitySensor(Context context, Runnable onChange) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mOnChange = onChange;
    }

    public void start() {
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        mSensorManager.unregisterListener(this);
    }

    public boolean sensorReportsNearState() {
        return mNear;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // the sensor reports a distance in cm; many report only 0 (near) or their maximum range (far)
        mNear = event.values[0] < mSensor.getMaximumRange();
        mOnChange.run();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
