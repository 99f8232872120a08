/*
 * Carries a single boolean with a getter and setter; SerializedName pins the JSON key to
 * hasVibrator, so a field rename won't change the wire key.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.google.gson.annotations.SerializedName;

public class HasVibratorObj {

    @SerializedName("hasVibrator")
    private boolean hasVibrator;

    public HasVibratorObj(boolean hasVibrator) {
        this.hasVibrator = hasVibrator;
    }

    public boolean isHasVibrator() {
        return hasVibrator;
    }

    public void setHasVibrator(boolean hasVibrator) {
        this.hasVibrator = hasVibrator;
    }

    @Override
    public String toString() {
        return "HasVibratorObj{" +
                "hasVibratorObj=" + hasVibrator +
                '}';
    }
}
