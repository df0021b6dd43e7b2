/*
 * Represents a lighter group record for a book, filled from one cursor row. Exceptions are logged
 * and swallowed, so the fields read before a failure keep their new values.
 */
package com.valmevia.models;

import android.database.Cursor;

import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

public class ModelGroupForBook {
    public String id;
    public String code;
    public String name;
    public String description;
    public String avatar;
    public String owner_id;
    public String created_at;
    public String modified_at;
    public String deleted_at;
    public String guid;

    public void fillWithCursor(Cursor cursorModelGroup){
        try{
            // id takes the s_id column, not the id column that ModelGroup reads.
            id = Tools.getDataFromDDBB(cursorModelGroup, "s_id");
            code = Tools.getDataFromDDBB(cursorModelGroup, "code");
            name =Tools.getDataFromDDBB(cursorModelGroup, "name");
            description = Tools.getDataFromDDBB(cursorModelGroup, "description");
            avatar = Tools.getDataFromDDBB(cursorModelGroup, "avatar");
            owner_id = Tools.getDataFromDDBB(cursorModelGroup, "owner_id");
            created_at = Tools.getDataFromDDBB(cursorModelGroup, "created_at");
            modified_at = Tools.getDataFromDDBB(cursorModelGroup, "modified_at");
            deleted_at = Tools.getDataFromDDBB(cursorModelGroup, "deleted_at");
            // guid is stored in the Tools.addCuotesAtStartAndEnd form used for guid keys
            // elsewhere.
            guid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cursorModelGroup, "guid"));
        } catch (Exception e){
            l.e("ModelGroup/fillWithCursor: " + e.toString());
            e.printStackTrace();
        }
    }
}
