package com.huawei.hmf.tasks;

/** Stand-in for the HMS tasks API's listener told a task's result when it succeeds. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
