/*
 * Pairs a campaign id with its delay and a page URL that is set later and kept volatile for reads
 * from other threads; toString prints, for id c1 and delay 2, "c1(2s)".
 */
package com.dorberio.knowhow.sdk.api;

class EventCampaign {
    private final String campaignId;
    private final long delay;
    private volatile String url;

    EventCampaign(String campaignId, long delay) {
        this.campaignId = campaignId;
        this.delay = delay;
    }

    String getCampaignId() {
        return campaignId;
    }

    long getDelay() {
        return delay;
    }

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return campaignId + "(" + delay + "s)";
    }
}
