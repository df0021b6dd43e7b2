/*
 * Holds one exercise result, either built field by field or read from a cursor row. Only the
 * creation date is converted from the device format to the server format. modified_at is never set
 * here, and deleted_at starts as null.
 */
package com.valmevia.models;

import android.database.Cursor;

import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

public class ModelTraceExerciseResult {
    public String user_guid; //identificador del usuario que ha realizado el ejercicio
    public String item_identifier; //identificador del recurso ejercicio
    public String package_guid;
    public float score, total;
    public String cmi;
    public boolean is_public; //true: público
    public boolean selected_avg;
    public String feedback; //html que se muestra al completar el ejercicio
    public String date_created;
    public String guid;

    public String modified_at;
    public String deleted_at = null;



    /**
     * Empty constructor for filling the object later through fillWithCursor or direct field
     * access.
     */
    public ModelTraceExerciseResult() { }

    /**
     * Sets every field except modified_at and deleted_at. date_created is stored as given, without
     * the conversion that fillWithCursor applies.
     */
    public ModelTraceExerciseResult(String user_guid, String item_identifier, String package_guid, float score, float total, String cmi, boolean is_public, boolean selected_avg, String feedback, String date_created, String guid) {
        this.user_guid = user_guid;
        this.item_identifier = item_identifier;
        this.package_guid = package_guid;
        this.score = score;
        this.total = total;
        this.cmi = cmi;
        this.is_public = is_public;
        this.selected_avg = selected_avg;
        this.feedback = feedback;
        this.date_created = date_created;
        this.guid = guid;
    }

    /**
     * Reads the current row of the cursor. The score and total columns are parsed to floats and
     * the flag columns to booleans. An exception stops the fill, leaving the later fields at their
     * old values, and is only logged.
     */
    public void fillWithCursor(Cursor c) {
        try {
            this.user_guid = Tools.getDataFromDDBB(c,"user_guid");
            this.item_identifier = Tools.getDataFromDDBB(c, "item_identifier");
            this.package_guid = Tools.getDataFromDDBB(c, "package_guid");
            this.score = Tools.parseFloat(Tools.getDataFromDDBB(c,"score"));
            this.total = Tools.parseFloat(Tools.getDataFromDDBB(c,"total"));
            this.cmi = Tools.getDataFromDDBB(c,"cmi");
            this.is_public = Tools.GetBooleanValue(Tools.getDataFromDDBB(c,"is_public"));
            this.selected_avg = Tools.GetBooleanValue(Tools.getDataFromDDBB(c,"selected_avg"));
            this.feedback = Tools.getDataFromDDBB(c,"feedback");
            this.date_created = Tools.getDataFromDDBB(c,"created_at");
            this.guid = Tools.getDataFromDDBB(c,"guid");


            // Only date_created is converted; a failed conversion keeps the device-format value.
            try {
                if (Tools.isDefined(this.date_created))
                    this.date_created = Tools.convertDateFromDeviceToServer(this.date_created);
            } catch (Exception e) {
                l.e("Error al modificar los tiempos ejercicios." + e.toString());
                e.printStackTrace();
            }

        } catch (Exception e) {
            l.e("ModelTrace.FillWithCursor: " + e.toString());
            e.printStackTrace();
        }
    }
}
