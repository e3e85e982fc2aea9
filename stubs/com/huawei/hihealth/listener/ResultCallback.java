package com.huawei.hihealth.listener;

/** Stand-in for the Huawei Health app kit's ResultCallback: a call's result code (0: done) and data. */
public interface ResultCallback {
    void onResult(int resultCode, Object data);
}
