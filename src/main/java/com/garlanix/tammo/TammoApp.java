/*
 * Holds one app record of id, image link, title, link, description, package, publisher and int
 * price, set by the constructor and read through getters. The fields are package-private and not
 * final, so code in this package can still change them. Seven String parameters sit side by side,
 * so swapping two at a call site still compiles.
 */
package com.garlanix.tammo;

public class TammoApp {
    String appId;
    String imgLink;
    String title;
    String appsLink;
    String description;
    String appPackage;
    String publisher;
    int price;

    public TammoApp(String appId, String imgLink, String title, String appsLink, String description, String appPackage, String publisher, int price) {
        this.appId = appId;
        this.imgLink = imgLink;
        this.title = title;
        this.appsLink = appsLink;
        this.description = description;
        this.appPackage = appPackage;
        this.publisher = publisher;
        this.price = price;
    }

    public String getAppId() {
        return appId;
    }

    public String getImgLink() {
        return imgLink;
    }

    public String getTitle() {
        return title;
    }

    public String getAppsLink() {
        return appsLink;
    }

    public String getDescription() {
        return description;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getPublisher() {
        return publisher;
    }

    public int getPrice() {
        return price;
    }
}
