package com.huawei.hihealthkit.data.store;

import android.os.Bundle;

/** Stand-in for the Huawei Health app kit's HiSportDataCallback: a call's result, then each sport-data sample. */
public interface HiSportDataCallback {
    void onResult(int resultCode);

    void onDataChanged(int state, Bundle bundle);
}
