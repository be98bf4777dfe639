/*
 * Holds one history row for display; dateTime is already a formatted string, as HistoryActivity
 * builds it from a row's creation time, so no date arithmetic can be done on it.
 */
package com.garlanix.tammo;

public class TammoHistory {
    String imgLink;
    String title;
    String dateTime;
    int price;

    public TammoHistory(String imgLink, String title, String dateTime, int price) {
        this.imgLink = imgLink;
        this.title = title;
        this.dateTime = dateTime;
        this.price = price;
    }

    public String getImgLink() {
        return imgLink;
    }

    public String getTitle() {
        return title;
    }

    public String getDateTime() {
        return dateTime;
    }

    public int getPrice() {
        return price;
    }
}
