package com.huawei.hms.hihealth;

import com.huawei.hmf.tasks.Task;

/**
 * Stand-in for HMS Health Kit's DataController. The user's Health Kit cloud data isn't rebuilt:
 * clearing it completes.
 */
public class DataController {
    public Task<Void> clearAll() {
        return Task.fromResult(null);
    }
}
