/*
 * Wraps the statistics of one group, created from the group guid.
 */
package com.valmevia.models;

public class ModelQualificationsStatsData {
    public ModelQualificationsStatsGroup group_stats;

    public ModelQualificationsStatsData(String groupId) {
        group_stats = new ModelQualificationsStatsGroup(groupId);
    }
}
