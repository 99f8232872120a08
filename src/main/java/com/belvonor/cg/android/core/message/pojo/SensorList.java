/*
 * Converts a list of Android Sensor objects into InnerSensor records held in Sensors, copying each
 * sensor's name, vendor, ranges, delays, FIFO counts, string type and id. The stream keeps input
 * order with one record per sensor, and an empty list gives an empty Sensors list. Field names are
 * used as they stand, so a field-name-based serializer sees the capitalized names.
 */
package com.belvonor.cg.android.core.message.pojo;

import android.hardware.Sensor;

import java.util.List;
import java.util.stream.Collectors;

public class SensorList {

    public SensorList(List<Sensor> sensorList) {

        this.Sensors = sensorList.stream().map(sensor -> {
            InnerSensor innerSensor = new InnerSensor();
            innerSensor.Name = sensor.getName();
            innerSensor.Vendor = sensor.getVendor();
            innerSensor.Version = sensor.getVersion();

            innerSensor.Type = sensor.getType();
            innerSensor.MaxRange = sensor.getMaximumRange();
            innerSensor.Resolution = sensor.getResolution();
            innerSensor.Power = sensor.getPower();

            innerSensor.MinDelay = sensor.getMinDelay();
            innerSensor.FifoReservedEventCount = sensor.getFifoReservedEventCount();
            innerSensor.FifoMaxEventCount = sensor.getFifoMaxEventCount();
            innerSensor.StringType = sensor.getStringType();

            innerSensor.MaxDelay = sensor.getMaxDelay();
            innerSensor.Id = sensor.getId();
            // These two values are not read from the sensor: every record gets the same string and
            // the same flags value, 1 | 2 = 3.
            innerSensor.RequiredPermission = "test";
            innerSensor.mFlags = 0x00000001 | 0x00000002;

            return innerSensor;
        }).collect(Collectors.toList());

    }

    /**
     * A non-static inner class, so each record keeps a hidden reference to the SensorList that
     * built it.
     */
    class InnerSensor {
        String Name;
        String Vendor;
        int Version;

        int Type;
        float MaxRange;
        float Resolution;
        float Power;

        int MinDelay;
        int FifoReservedEventCount;
        int FifoMaxEventCount;
        String StringType;

        String RequiredPermission;
        int MaxDelay;
        int Id;
        private int mFlags;
    }

    /**
     * Declared after the inner class but assigned in the constructor; a null list argument throws
     * NullPointerException at stream().
     */
    List<InnerSensor> Sensors;
}
