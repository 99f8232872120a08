/*
 * Reads a Message's JSON payload into its public int field, matched by the key DefaultSensorId;
 * Gson fills the field directly.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

public class DefaultSensorId {

    public int DefaultSensorId;

    public DefaultSensorId(int defaultSensorId) {
        DefaultSensorId = defaultSensorId;
    }

    public static DefaultSensorId fromMsg(Message msg){
        return new Gson().fromJson(msg.getLoadString(), DefaultSensorId.class);
    }

}
