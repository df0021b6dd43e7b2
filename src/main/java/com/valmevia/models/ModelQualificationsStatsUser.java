/*
 * Pairs a user guid with that user's item statistics, given as a Gson JsonObject.
 */
package com.valmevia.models;

import com.google.gson.JsonObject;

public class ModelQualificationsStatsUser {
    public String guid;                                             // guid del user

    public JsonObject items;

    public ModelQualificationsStatsUser(String id, JsonObject items) {
        guid = id;
        this.items = items;
    }
}
