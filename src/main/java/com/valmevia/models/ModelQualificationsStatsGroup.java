/*
 * Holds one group's guid and its list of per-user statistics; the list starts empty for callers to
 * fill.
 */
package com.valmevia.models;

import java.util.ArrayList;

public class ModelQualificationsStatsGroup {
    public String guid;                                             // guid del grupo

    public ArrayList<ModelQualificationsStatsUser> users;

    public ModelQualificationsStatsGroup(String id) {
        guid = id;
        users = new ArrayList<ModelQualificationsStatsUser>();
    }
}
