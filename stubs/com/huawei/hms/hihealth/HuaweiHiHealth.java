/*
 * Each getter ignores its activity and returns a fresh controller.
 */
package com.huawei.hms.hihealth;

import android.app.Activity;

/** Stand-in for HMS Health Kit's HuaweiHiHealth: gives its controllers. */
public class HuaweiHiHealth {
    public static SettingController getSettingController(Activity activity) {
        return new SettingController();
    }

    public static DataController getDataController(Activity activity) {
        return new DataController();
    }

    public static ActivityRecordsController getActivityRecordsController(Activity activity) {
        return new ActivityRecordsController();
    }
}
