package com.huawei.hihealthkit.data.store;

/** Stand-in for the Huawei Health app kit's HiRealTimeListener: a call's result, then each reading (JSON). */
public interface HiRealTimeListener {
    void onResult(int resultCode);

    void onChange(int resultCode, String value);
}
