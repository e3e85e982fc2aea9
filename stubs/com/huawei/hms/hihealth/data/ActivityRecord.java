/*
 * Unlike Health Kit's ActivityRecord, which also gives back name, description, type and times,
 * this stub reads back only the id and summary.
 */
package com.huawei.hms.hihealth.data;

import java.util.concurrent.TimeUnit;

/** Stand-in for HMS Health Kit's ActivityRecord: one workout record, holding what its Builder set. */
public class ActivityRecord {
    private final Builder fields;

    private ActivityRecord(Builder fields) {
        this.fields = fields;
    }

    public String getId() { return fields.id; }

    public ActivitySummary getActivitySummary() { return fields.activitySummary; }

    public static class Builder {
        private String id, name, desc, activityTypeId, timeZone;
        private long startTimeMillis;
        private ActivitySummary activitySummary;

        public Builder setId(String id) { this.id = id; return this; }

        public Builder setName(String name) { this.name = name; return this; }

        public Builder setDesc(String desc) { this.desc = desc; return this; }

        public Builder setActivityTypeId(String typeId) { this.activityTypeId = typeId; return this; }

        public Builder setStartTime(long time, TimeUnit unit) { startTimeMillis = unit.toMillis(time); return this; }

        public Builder setActivitySummary(ActivitySummary s) { this.activitySummary = s; return this; }

        public Builder setTimeZone(String timeZone) { this.timeZone = timeZone; return this; }

        public ActivityRecord build() { return new ActivityRecord(this); }
    }
}
