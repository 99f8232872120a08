/*
 * Snapshots a SensorEvent's type, accuracy, values and timestamp; ValueArray shares the event's
 * array reference rather than holding a copy.
 */
package com.belvonor.cg.android.core.message.pojo;

import android.hardware.SensorEvent;

public class SensorData {
    int Type;
    int Accuracy;
    float[] ValueArray;
    long Timestamp;

    public SensorData(SensorEvent sensorEvent) {
        this.Type = sensorEvent.sensor.getType();
        this.Accuracy = sensorEvent.accuracy;
        this.ValueArray = sensorEvent.values;
        this.Timestamp = sensorEvent.timestamp;
    }
}
