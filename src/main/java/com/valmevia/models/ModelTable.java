/*
 * Pairs a table name with the ContentValues of a row; the values stay null until assigned.
 */
package com.valmevia.models;

import android.content.ContentValues;

public class ModelTable {
    public String name;
    public ContentValues contentValues;

    public ModelTable(String name) {
        this.name = name;
    }
}
