package com.talvatra.lab_mate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

/**
 * The phone's own sensors, as a list of connected sensors (channel -1, internal type). Built once
 * per createInstance from what the device offers; a sensor is listed only when the sensors
 * catalogue (CSensorsInfo) has an entry for it.
 */
class InternalDeviceStatus {

    private static InternalDeviceStatus m_instance = null;

    private final ArrayList<ConnectedSensorParameters> mInternalSensorList = new ArrayList<ConnectedSensorParameters>();

    private InternalDeviceStatus(Context context) {
        PackageManager packageManager = context.getPackageManager();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        boolean hasMicrophone = packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        // The video view asks the handler (isCameraDeviceExists) before it opens.
        LabmatesHandler.getInstance().setHasCamera(hasCamera);

        if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            addInternalSensor(EnumSensors.DEVICE_INTERNAL_ACCELEROMETER);
        }
        if (hasMicrophone) {
            addInternalSensor(EnumSensors.DEVICE_INTERNAL_MICROPHONE);
        }
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            addInternalSensor(EnumSensors.DEVICE_INTERNAL_LOCATION);
        }
        if (hasCamera) {
            addInternalSensor(EnumSensors.DEVICE_INTERNAL_CAMERA);
        }
        if (hasMicrophone) {
            addInternalSensor(EnumSensors.DEVICE_INTERNAL_SOUND);
        }
        // The heart rate is read from the camera preview with the flash lit as the light source.
        if (hasCamera && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            addInternalSensor(EnumSensors.DEVICE_INTERNAL_HEART_RATE);
        }
        // The same file LabmatesHandler reads the CPU temperature from.
        File cpuTemperatureFile = (Build.VERSION.SDK_INT >= 24) ?
                new File("/sys/class/thermal/thermal_zone0/", "temp") :
                new File("/sys/devices/ff280000.tsadc/", "temp1_input");
        if (cpuTemperatureFile.canRead()) {
            addInternalSensor(EnumSensors.DEVICE_INTERNAL_CPU_TEMPERATURE);
        }
    }

    private void addInternalSensor(EnumSensors sensorId) {
        SensorParameters sensorInfo = CSensorsInfo.getSensorInfo(sensorId);
        if (sensorInfo == null) {
            return;
        }

        ConnectedSensorParameters sensor = LabmatesHandler.createInternalConnectedSensorParameters(sensorId,
                (short) EnumSensorType.internal.getVal());
        sensor.setSensorInfo(sensorInfo);
        mInternalSensorList.add(sensor);
    }

    /**
     * Replaces any earlier instance, so the list reflects the device at this call.
     */
    static synchronized void createInstance(Context context) {
        m_instance = new InternalDeviceStatus(context);
    }

    /**
     * Null until createInstance is called.
     */
    static synchronized InternalDeviceStatus getInstance() {
        return m_instance;
    }

    ArrayList<ConnectedSensorParameters> getInternalSensorList() {
        return mInternalSensorList;
    }
}
