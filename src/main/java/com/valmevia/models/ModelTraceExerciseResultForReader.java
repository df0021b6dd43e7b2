/*
 * Holds an exercise result with every value kept as a raw string read from a cursor. selected_avg
 * is fixed to "0" and feedback to an empty string. package_identifier is not read from the cursor;
 * it is set separately through setPackageIdentifier.
 */
package com.valmevia.models;

import android.database.Cursor;

import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

public class ModelTraceExerciseResultForReader {
    public String package_identifier;
    public String item_identifier;
    public String user_id;
    public String score;
    public String total;
    public String cmi;
    public String selected_avg;
    public String feedback;
    public String id;
    public String package_guid;
    public String guid;

    public ModelTraceExerciseResultForReader() {
    }

    /**
     * Stores the identifier after Tools.deleteSimpleCuotes removes its simple quotes.
     */
    public void setPackageIdentifier(String pckg_ident) {
        this.package_identifier = Tools.deleteSimpleCuotes(pckg_ident);
    }

    /**
     * Copies the columns as strings without parsing or date conversion. selected_avg and feedback
     * are fixed values regardless of the row's contents.
     */
    public void fillWithCursor(Cursor c) {
        try {
            this.id = Tools.getDataFromDDBB(c, "id");
            this.user_id = Tools.getDataFromDDBB(c,"user_id");
            this.item_identifier = Tools.getDataFromDDBB(c, "item_identifier");
            this.package_guid = Tools.getDataFromDDBB(c, "package_guid");
            this.score = Tools.getDataFromDDBB(c,"score");
            this.total = Tools.getDataFromDDBB(c,"total");
            this.cmi = Tools.getDataFromDDBB(c,"cmi");
            this.guid = Tools.getDataFromDDBB(c,"guid");
            this.selected_avg = "0";
            this.feedback = "";
        } catch (Exception e) {
            l.e("ModelTraceExerciseResultForReader.FillWithCursor: " + e.toString());
            e.printStackTrace();
        }
    }
}
