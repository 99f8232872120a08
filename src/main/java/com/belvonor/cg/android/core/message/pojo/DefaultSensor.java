/*
 * Holds a single int sensor id field with no methods.
 */
package com.belvonor.cg.android.core.message.pojo;

public class DefaultSensor {
    int DefalutSensorId;
}
