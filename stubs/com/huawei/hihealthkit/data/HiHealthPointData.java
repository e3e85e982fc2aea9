package com.huawei.hihealthkit.data;

/** Stand-in for the Huawei Health app kit's HiHealthPointData: one data point's value. */
public class HiHealthPointData {
    private final int value;

    public HiHealthPointData(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
