package com.dorberio.knowhow.sdk.api;

// when an API may next be called, and for which request key that holds
class ApiState {
    private volatile long nextRequestTime;
    private volatile String requestKey;

    ApiState(long nextRequestTime, String requestKey) {
        update(nextRequestTime, requestKey);
    }

    synchronized void update(long nextRequestTime, String requestKey) {
        this.nextRequestTime = nextRequestTime;
        this.requestKey = requestKey;
    }

    long getNextRequestTime() {
        return nextRequestTime;
    }

    String getRequestKey() {
        return requestKey;
    }
}
