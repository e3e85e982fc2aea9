package com.huawei.hms.hihealth;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.hihealth.data.ActivityRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for HMS Health Kit's ActivityRecordsController. The records begun are kept in memory
 * until they are ended; ending an id gives the records begun with it.
 */
public class ActivityRecordsController {
    private static final List<ActivityRecord> begun = new ArrayList<>();

    public Task<Void> beginActivityRecord(ActivityRecord record) {
        begun.add(record);
        return Task.fromResult(null);
    }

    public Task<List<ActivityRecord>> endActivityRecord(String id) {
        List<ActivityRecord> ended = new ArrayList<>();
        for (ActivityRecord record : begun) {
            if (id.equals(record.getId())) ended.add(record);
        }
        begun.removeAll(ended);
        return Task.fromResult(ended);
    }
}
