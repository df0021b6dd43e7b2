/*
 * Builds a user info record from the CurrentUser static fields when constructed. The avatar URL
 * points at the local server's port and customAvatarWeb path. The id comes from the guid-to-id map
 * in ActivityReader when it has an entry, and otherwise falls back to CurrentUser.id.
 */
package com.valmevia.models;

import com.valmevia.activities.ActivityReader;
import com.valmevia.server.ServerManager;
import com.valmevia.tools.l;

public class ModelStatsUserInfo {
    public String id;
    public String code = null;
    public String name;
    public String username;
    public String surname;
    public String surname2 = null;
    public String avatar;
    public String guid;
    public String avatar_href;

    public ModelStatsUserInfo() {
        this.code = null;
        this.username = CurrentUser.username;
        this.name = CurrentUser.name;
        this.surname = CurrentUser.surname;
        this.surname2 = null;

        this.avatar = CurrentUser.avatar;
        this.guid = CurrentUser.guid;

        this.avatar_href = "http://localhost:" + ServerManager.getInstance().getPort() + "/customAvatarWeb/" + CurrentUser.avatar;
        // The map lookup takes priority over CurrentUser.id; a null result means there is no entry
        // for this guid.
        String auxId = ActivityReader.hmUsersGuidUsersId.get(guid);
        if (auxId != null) {
            this.id = auxId;
            l.i("no era null guid " + this.guid + " id " + this.id);
        } else {
            this.id = CurrentUser.id;
            l.i("era null guid " + this.guid + " id " + this.id);
        }
        ActivityReader.showHmUserGuidUserId();

    }
}
