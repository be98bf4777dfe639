/*
 * Holds one event of image link, title, description and int price, set by the constructor; the
 * fields stay package-private and writable within this package.
 */
package com.garlanix.tammo;

public class TammoEvent {
    String imgLink;
    String title;
    String description;
    int price;

    public TammoEvent(String imgLink, String title, String description, int price) {
        this.imgLink = imgLink;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getImgLink() {
        return imgLink;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getPrice() {
        return price;
    }
}
