package com.huawei.hmf.tasks;

/** Stand-in for the HMS tasks API's listener told when a task completes, either way. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
