/*
 * Pairs a sensor's type with an accuracy int, which is stored widened into a float field.
 */
package com.belvonor.cg.android.core.message.pojo;

import android.hardware.Sensor;

public class SensorAccuracy {
    int Type;
    float Accuracy;

    public SensorAccuracy(Sensor sensor, int accuracy) {
        this.Type = sensor.getType();
        Accuracy = accuracy;
    }
}
