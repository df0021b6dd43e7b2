/*
 * Top-level statistics response; its status defaults to "success", and its data wraps one group.
 */
package com.valmevia.models;

public class ModelQualificationsStatsResponse {
    public String status = "success";
    public ModelQualificationsStatsData data;

    public ModelQualificationsStatsResponse(String groupId) {
        data = new ModelQualificationsStatsData(groupId);
    }
}
