/*
 * Wraps one boolean with a getter and setter. The JSON key comes from the SerializedName string,
 * not the field name, so renaming the field leaves the wire key unchanged.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.google.gson.annotations.SerializedName;

public class HasAmplitudeControlObj {

    @SerializedName("hasAmplitudeControl ")
    private boolean hasAmplitudeControl;

    public HasAmplitudeControlObj(boolean hasAmplitudeControl) {
        this.hasAmplitudeControl = hasAmplitudeControl;
    }

    public boolean isHasAmplitudeControl() {
        return hasAmplitudeControl;
    }

    public void setHasAmplitudeControl(boolean hasAmplitudeControl) {
        this.hasAmplitudeControl = hasAmplitudeControl;
    }

    @Override
    public String toString() {
        return "HasAmplitudeControlObj{" +
                "hasAmplitudeControl=" + hasAmplitudeControl +
                '}';
    }
}
