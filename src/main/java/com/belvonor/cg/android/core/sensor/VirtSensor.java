package com.belvonor.cg.android.core.sensor;

/**
 * The instance of virtual sensor in origin sensors.
 */
public class VirtSensor {

}
