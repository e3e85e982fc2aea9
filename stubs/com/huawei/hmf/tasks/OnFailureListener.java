package com.huawei.hmf.tasks;

/** Stand-in for the HMS tasks API's listener told a task's exception when it fails. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
