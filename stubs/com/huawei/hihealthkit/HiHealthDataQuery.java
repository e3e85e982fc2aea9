package com.huawei.hihealthkit;

/** Stand-in for the Huawei Health app kit's HiHealthDataQuery: a data type and a time window. */
public class HiHealthDataQuery {
    private final int sampleType;
    private final long startTime, endTime;

    public HiHealthDataQuery(int sampleType, long startTime, long endTime, HiHealthDataQueryOption option) {
        this.sampleType = sampleType;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
