/*
 * Decodes a Message's JSON payload into a SensorType int; a missing key leaves it 0.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

public class DefaultSensorType {
    public int SensorType;

    public static DefaultSensorType fromMsg(Message msg){
        return new Gson().fromJson(msg.getLoadString(), DefaultSensorType.class);
    }
}
