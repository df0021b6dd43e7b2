/*
 * Response wrapper whose status defaults to "success" and whose data is built from the given JSON.
 */
package com.valmevia.models;

import com.google.gson.JsonObject;

public class ModelActivityStatsResponse {
    public String status = "success";
    public ModelActivityStatsData data;

    public ModelActivityStatsResponse(JsonObject jsonObject){
        data = new ModelActivityStatsData(jsonObject);
    }


}
