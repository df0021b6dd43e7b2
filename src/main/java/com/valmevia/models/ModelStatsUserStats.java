/*
 * Holds one user's item statistics as a Gson JsonObject.
 */
package com.valmevia.models;

import com.google.gson.JsonObject;

public class ModelStatsUserStats {

    public JsonObject items;

    public ModelStatsUserStats(JsonObject items) {
        this.items = items;
    }
}
