package com.belvonor.cg.android.core.message.pojo;

public class MonitorSensor {
    public int Type;
    public int SamplingPeriodUs;
    public int MaxBatchReportLatencyUs;

    @Override
    public String toString() {
        return "MonitorSensor{" +
                "Type=" + Type +
                ", SamplingPeriodUs=" + SamplingPeriodUs +
                ", MaxBatchReportLatencyUs=" + MaxBatchReportLatencyUs +
                '}';
    }
}
