/*
 * Holds one completed exercise row loaded from a cursor. Numeric columns are parsed into ints and
 * floats, and flag columns into booleans through Tools. The creation and modification dates are
 * then converted from the device format to the server format.
 */
package com.valmevia.models;

import android.database.Cursor;

import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

public class ModelTraceExerciseCompleted {
    public int id, user_id;
    public String item_identifier;
    public int package_id;
    public float score, total;
    public String cmi;
    public boolean is_public; //true: público
    public String date_created;
    public String feedback; //html que se muestra al completar el ejercicio
    public String modified_at;
    public String deleted_at;
    public String guid;
    public boolean selected_avg;

    /**
     * Reads the current row; the caller must position the cursor. The date column is created_at,
     * but it is stored in date_created. An exception in the outer block stops the fill, leaving
     * the later fields at their old values, and is only logged.
     */
    public void fillWithCursor(Cursor c) {
        try {
            this.id = Tools.parseInt(Tools.getDataFromDDBB(c, "id"));
            this.user_id = Tools.parseInt(Tools.getDataFromDDBB(c, "user_id"));
            this.item_identifier = Tools.getDataFromDDBB(c, "item_identifier");
            this.package_id = Tools.parseInt(Tools.getDataFromDDBB(c, "package_id"));
            this.score = Tools.parseFloat(Tools.getDataFromDDBB(c, "score"));
            this.total = Tools.parseFloat(Tools.getDataFromDDBB(c, "total"));
            this.cmi = Tools.getDataFromDDBB(c, "cmi");
            this.is_public = Tools.GetBooleanValue(Tools.getDataFromDDBB(c, "is_public"));
            this.date_created = Tools.getDataFromDDBB(c, "created_at");
            this.feedback = Tools.getDataFromDDBB(c, "feedback");

            this.modified_at = Tools.getDataFromDDBB(c, "modified_at");
            this.deleted_at = Tools.getDataFromDDBB(c, "deleted_at");
            this.guid = Tools.getDataFromDDBB(c, "guid");
            this.selected_avg = Tools.GetBooleanValue(Tools.getDataFromDDBB(c, "selected_avg"));

            // Each date is converted only when defined. The conversion has its own catch, so a
            // failure keeps the device-format date and does not undo the fields already read.
            try {
                if (Tools.isDefined(modified_at))
                    this.modified_at = Tools.convertDateFromDeviceToServer(this.modified_at);
                if (Tools.isDefined(date_created))
                    this.date_created = Tools.convertDateFromDeviceToServer(this.date_created);
            } catch (Exception e) {
                l.e("Error al modificar los tiempos ejercicios." + e.toString());
                e.printStackTrace();
            }

        } catch (Exception e) {
            l.e("ModelTraceExerciseCompleted.FillWithCursor: " + e.toString());
            e.printStackTrace();
        }
    }
}
