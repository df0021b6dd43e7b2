/*
 * Holds one exercise result: its score, its total and its unit for a user.
 */
package com.valmevia.models;

public class ModelStatsExercise {
    public String exercise; //item identifier
    public String user_id;
    public float score;
    public float total;
    public String unit;
}
