/*
 * Holds whether the SDK is enabled, why it was disabled and when it may be enabled again, in
 * volatile fields so each thread sees the latest write; a new state starts enabled with no reason
 * and time zero.
 */
package com.dorberio.knowhow.sdk.api;

class EnableState {
    private volatile boolean enabled = true;
    private volatile String disabledReason;
    private volatile long nextEnabledTime;

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    String getDisabledReason() {
        return disabledReason;
    }

    void setDisabledReason(String disabledReason) {
        this.disabledReason = disabledReason;
    }

    long getNextEnabledTime() {
        return nextEnabledTime;
    }

    void setNextEnabledTime(long nextEnabledTime) {
        this.nextEnabledTime = nextEnabledTime;
    }
}
