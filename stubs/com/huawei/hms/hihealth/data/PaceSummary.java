/*
 * Setters only: unlike Health Kit's PaceSummary, which has getters, nothing set here can be read
 * back.
 */
package com.huawei.hms.hihealth.data;

import java.util.Map;

/** Stand-in for HMS Health Kit's PaceSummary: the pace figures of a record, as set on it. */
public class PaceSummary {
    private Double avgPace, bestPace;
    private Map<String, Double> britishPaceMap, partTimeMap, paceMap, britishPartTimeMap, sportHealthPaceMap;

    public void setAvgPace(Double avgPace) { this.avgPace = avgPace; }

    public void setBestPace(Double bestPace) { this.bestPace = bestPace; }

    public void setBritishPaceMap(Map<String, Double> map) { britishPaceMap = map; }

    public void setPartTimeMap(Map<String, Double> map) { partTimeMap = map; }

    public void setPaceMap(Map<String, Double> map) { paceMap = map; }

    public void setBritishPartTimeMap(Map<String, Double> map) { britishPartTimeMap = map; }

    public void setSportHealthPaceMap(Map<String, Double> map) { sportHealthPaceMap = map; }
}
