/*
 * Holds a full user row, from password and money to currentIp and emeiPhone, but only getUsername
 * and getPhone read it out. The other seven fields can be reached only by direct access from this
 * package.
 */
package com.garlanix.tammo;

public class TammoUser {
    String id;
    String username;
    String password;
    String phone;
    int money;
    int permistion;
    boolean banned;
    String currentIp;
    String emeiPhone;

    public TammoUser(String id, String username, String password, String phone, int money, int permistion, boolean banned, String currentIp, String emeiPhone) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.phone = phone;
        this.money = money;
        this.permistion = permistion;
        this.banned = banned;
        this.currentIp = currentIp;
        this.emeiPhone = emeiPhone;
    }

    public String getUsername() {
        return username;
    }

    public String getPhone() {
        return phone;
    }
}
