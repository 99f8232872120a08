/*
 * Carries a camera request made of an int type, edit and savelocal ints, and an rtmpSvr string. It
 * is either built directly or decoded from a Message's JSON payload by Gson, which uses the exact
 * field names as keys. toString prints all four and quotes rtmpSvr.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

public class SdkUseCameraMsg {
    public int type;

    public int edit;

    public int savelocal;

    public String rtmpSvr;

    public SdkUseCameraMsg(int type, int edit, int savelocal, String rtmpSvr) {
        this.type = type;
        this.edit = edit;
        this.savelocal = savelocal;
        this.rtmpSvr = rtmpSvr;
    }

    public static SdkUseCameraMsg fromMsg(Message msg){
        return new Gson().fromJson(msg.getLoadString(), SdkUseCameraMsg.class);
    }

    @Override
    public String toString() {
        return "SdkUseCameraMsg{" +
                "type=" + type +
                ", edit=" + edit +
                ", savelocal=" + savelocal +
                ", rtmpSvr='" + rtmpSvr + '\'' +
                '}';
    }

}
