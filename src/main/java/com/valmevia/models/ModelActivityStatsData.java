/*
 * Holds activity stats: user starts as an empty ModelStatsUserInfo, and user_stats is built from
 * the given JSON.
 */
package com.valmevia.models;

import com.google.gson.JsonObject;

public class ModelActivityStatsData {
    public ModelStatsUserInfo user = new ModelStatsUserInfo();
    public ModelStatsUserStats user_stats;

    public ModelActivityStatsData(JsonObject jsonObject){
        user_stats = new ModelStatsUserStats(jsonObject);
    }

}
