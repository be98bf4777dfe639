/*
 * Holds a user's id, username, permistion level and banned flag, the same four values AccountTest
 * expects LoginActivity to keep in the tammo_login preferences.
 */
package com.garlanix.tammo;

public class TammoLogin {
    String id;
    String username;
    int permistion;
    boolean banned;

    public TammoLogin(String id, String username, int permistion, boolean banned) {
        this.id = id;
        this.username = username;
        this.permistion = permistion;
        this.banned = banned;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public int getPermistion() {
        return permistion;
    }

    public boolean isBanned() {
        return banned;
    }
}
