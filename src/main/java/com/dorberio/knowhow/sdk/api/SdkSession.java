/*
 * In-memory state for one SDK setup: the identity set by initializeSDK, the access token and
 * customer, the campaign list with an index from code to id, and the enable state checked before
 * init. Only the token and customer setters and the customer getter synchronize on the session
 * instance.
 */
package com.dorberio.knowhow.sdk.api;

import com.dorberio.knowhow.sdk.model.Customer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SdkSession {
    private String appId;
    private String clientId;
    private String pkgName;
    private String accessToken;
    private volatile Customer customer;
    //获取全部
    private List<Campaign> campaigns = new ArrayList<>();
    private String campaignsUpdatedAt;
    private Map<String, String> campaignIdsByCode = new HashMap<>();
    private boolean debugMode = false;
    private String sdkVersion;

    private final EnableState enableState = new EnableState();

    synchronized void setAccessToken(String token) {
        this.accessToken = token;
    }

    boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Replaces the list and rebuilds the code index from it; when two campaigns share a code, the
     * id of the later one wins.
     */
    void setCampaigns(List<Campaign> campaigns) {
        this.campaigns = campaigns;
        this.campaignIdsByCode = new HashMap<>(campaigns.size());
        for (Campaign campaign : campaigns) {
            campaignIdsByCode.put(campaign.getCode(), campaign.getId());
        }
    }

    List<Campaign> getCampaigns() {
        return campaigns;
    }

    String getCampaignIdByCode(String code) {
        return campaignIdsByCode.get(code);
    }

    String getPkgName() {
        return pkgName;
    }

    void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    String getAccessToken() {
        return accessToken;
    }

    void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Linear scan by id; an unknown id gives the default color #FFF.
     */
    String getCampaignColor(String campaignId) {
        for (Campaign campaign : campaigns) {
            if (campaignId.equals(campaign.getId())) {
                return campaign.getColor();
            }
        }
        return "#FFF";
    }

    void setSdkVersion(String version) {
        this.sdkVersion = version;
    }

    String getSdkVersion() {
        return sdkVersion;
    }

    EnableState getEnableState() {
        return enableState;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    void setCampaignsUpdatedAt(String campaignsUpdatedAt) {
        this.campaignsUpdatedAt = campaignsUpdatedAt;
    }

    /**
     * Empty rather than null, so the init URL carries an empty cua value before any update stamp
     * is stored.
     */
    String getCampaignsUpdatedAt() {
        return (campaignsUpdatedAt == null) ? "" : campaignsUpdatedAt;
    }

    synchronized void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * Re-enables the SDK and clears the wait time and reason, so scheduleInit's disabled branch no
     * longer applies.
     */
    void reset() {
        enableState.setEnabled(true);
        enableState.setNextEnabledTime(0);
        enableState.setDisabledReason(null);
    }

    void setEnabled(boolean status) {
        enableState.setEnabled(status);
    }

    void setDisabledReason(String disabledReason) {
        enableState.setDisabledReason(disabledReason);
    }

    void setNextEnabledTime(long nextEnabledTimeInMIn) {
        enableState.setNextEnabledTime(nextEnabledTimeInMIn);
    }

    synchronized Customer getCustomer() {
        return customer;
    }

    String getClientId() {
        return clientId;
    }

    String getAppId() {
        return appId;
    }

    void enableDebug() {
        debugMode = true;
    }
}
