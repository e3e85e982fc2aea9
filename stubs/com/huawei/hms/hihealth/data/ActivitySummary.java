package com.huawei.hms.hihealth.data;

/** Stand-in for HMS Health Kit's ActivitySummary: a record's summary, holding its pace summary. */
public class ActivitySummary {
    private PaceSummary paceSummary;

    public void setPaceSummary(PaceSummary paceSummary) {
        this.paceSummary = paceSummary;
    }
}
