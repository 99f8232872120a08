package com.belvonor.cg.android.core.message.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Gson-mapped vibration payload. The JSON keys are capitalized, as the SerializedName values show.
 * Any key missing from the JSON leaves its field at 0 or null.
 */
public class VibratorMsgObj {

    @SerializedName("VibrationEffect")
    private int vibrationEffect;
    @SerializedName("Duration")
    private int duration;
    @SerializedName("Amplitude")
    private int amplitude;
    @SerializedName("Timings")
    private long[] timings;
    @SerializedName("Amplitudes")
    private int[] amplitudes;
    @SerializedName("Repeat")
    private int repeat;

    public int getVibrationEffect() {
        return vibrationEffect;
    }

    public void setVibrationEffect(int vibrationEffect) {
        this.vibrationEffect = vibrationEffect;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getAmplitude() {
        return amplitude;
    }

    public void setAmplitude(int amplitude) {
        this.amplitude = amplitude;
    }

    public long[] getTimings() {
        return timings;
    }

    /**
     * Stores the caller's array reference as is, so later changes to that array show through this
     * object.
     */
    public void setTimings(long[] timings) {
        this.timings = timings;
    }

    public int[] getAmplitudes() {
        return amplitudes;
    }

    public void setAmplitudes(int[] amplitudes) {
        this.amplitudes = amplitudes;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    @Override
    public String toString() {
        return "VibratorMsgObj{" +
                "vibrationEffect=" + vibrationEffect +
                ", duration=" + duration +
                ", amplitude=" + amplitude +
                ", timings=" + Arrays.toString(timings) +
                ", amplitudes=" + Arrays.toString(amplitudes) +
                ", repeat=" + repeat +
                '}';
    }
}
