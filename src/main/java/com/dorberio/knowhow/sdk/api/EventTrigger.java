/*
 * Holds one trigger's event code as read from a campaign event's JSON.
 */
package com.dorberio.knowhow.sdk.api;

class EventTrigger {
    private final String eventCode;

    EventTrigger(String eventCode) {
        this.eventCode = eventCode;
    }

    String getEventCode() {
        return eventCode;
    }
}
