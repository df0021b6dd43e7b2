/*
 * Represents a group, filled from one database cursor row that also includes the owner's name,
 * avatar and identifiers. fillWithCursor reads each column by name through Tools.getDataFromDDBB.
 * guid and owner_guid both pass through Tools.addCuotesAtStartAndEnd, the same treatment the other
 * models give their guid keys. Any exception is logged and swallowed, so fields read before the
 * failure keep their new values and the rest keep their old ones.
 */
package com.valmevia.models;

import android.database.Cursor;

import com.valmevia.tools.Tools;
import com.valmevia.tools.l;

public class ModelGroup {
    public String id;
    public String code;
    public String name;
    public String description;
    public String avatar;
    /**
     * fillWithCursor does not fill this field, unlike owner_avatar_blob.
     */
    public String avatar_blob;
    public String owner_name;
    public String owner_surname;
    public String owner_surname_2;
    public String owner_avatar;
    public String owner_avatar_blob;
    public String owner_id;
    public String owner_guid;
    public String created_at;
    public String modified_at;
    public String deleted_at;
    public String synced_at;
    public String guid;

    public void fillWithCursor(Cursor cursorModelGroup){
        try{
            id = Tools.getDataFromDDBB(cursorModelGroup, "id");
            code = Tools.getDataFromDDBB(cursorModelGroup, "code");
            name =Tools.getDataFromDDBB(cursorModelGroup, "name");
            description = Tools.getDataFromDDBB(cursorModelGroup, "description");
            avatar = Tools.getDataFromDDBB(cursorModelGroup, "avatar");
            owner_name = Tools.getDataFromDDBB(cursorModelGroup, "owner_name");
            owner_surname = Tools.getDataFromDDBB(cursorModelGroup, "owner_surname");
            // The field name has an underscore before 2, but the column read is owner_surname2.
            owner_surname_2 = Tools.getDataFromDDBB(cursorModelGroup, "owner_surname2");
            owner_avatar = Tools.getDataFromDDBB(cursorModelGroup, "owner_avatar");
            owner_avatar_blob = Tools.getDataFromDDBB(cursorModelGroup, "owner_avatar_blob");
            owner_id = Tools.getDataFromDDBB(cursorModelGroup, "owner_id");
            owner_guid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cursorModelGroup, "owner_guid"));
            created_at = Tools.getDataFromDDBB(cursorModelGroup, "created_at");
            modified_at = Tools.getDataFromDDBB(cursorModelGroup, "modified_at");
            deleted_at = Tools.getDataFromDDBB(cursorModelGroup, "deleted_at");
            synced_at = Tools.getDataFromDDBB(cursorModelGroup, "synced_at");
            guid = Tools.addCuotesAtStartAndEnd(Tools.getDataFromDDBB(cursorModelGroup, "guid"));
        } catch (Exception e){
            l.e("ModelGroup/fillWithCursor: " + e.toString());
            e.printStackTrace();
        }
    }
}
