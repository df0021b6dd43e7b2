/*
 * Holds a student's name, avatar and e-mail, read from a cursor row.
 */
package com.valmevia.models;

import android.database.Cursor;

import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

public class ModelStudent {
    public String name;
    public String avatar;
    public String mail;

    /**
     * Reads the user_name, user_avatar and user_username columns of the current row; the username
     * column fills mail. Errors are logged and leave later fields unset.
     */
    public void fillWithCursor(Cursor c) {
        try {
            this.name = Tools.getDataFromDDBB(c, "user_name");
            this.avatar = Tools.getDataFromDDBB(c, "user_avatar");
            this.mail = Tools.getDataFromDDBB(c, "user_username");

        } catch (Exception e) {
            l.e("ModelStudent.fillWithCursor: " + e.toString());
            e.printStackTrace();
        }
    }
}
