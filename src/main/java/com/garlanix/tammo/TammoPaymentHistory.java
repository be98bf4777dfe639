/*
 * Holds one card payment record: card type, serial, code, creation time text and price, with plain
 * getters and setters. CustomListViewPaymentHistory reads the type, creation time and price to
 * build each row.
 */
package com.garlanix.tammo;

public class TammoPaymentHistory {
    /**
     * Fields are package-private, so classes in com.garlanix.tammo can also set them directly
     * without the setters.
     */
    String typeCard;
    String seriCard;
    String codeCard;
    String createdAt;
    /**
     * The payment history list shows this with a "k" suffix, so 50 appears as "50k".
     */
    int priceCard;

    public TammoPaymentHistory(String typeCard, String seriCard, String codeCard, String createdAt, int priceCard) {
        this.typeCard = typeCard;
        this.seriCard = seriCard;
        this.codeCard = codeCard;
        this.createdAt = createdAt;
        this.priceCard = priceCard;
    }

    public String getTypeCard() {
        return typeCard;
    }

    public void setTypeCard(String typeCard) {
        this.typeCard = typeCard;
    }

    public String getSeriCard() {
        return seriCard;
    }

    public void setSeriCard(String seriCard) {
        this.seriCard = seriCard;
    }

    public String getCodeCard() {
        return codeCard;
    }

    public void setCodeCard(String codeCard) {
        this.codeCard = codeCard;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getPriceCard() {
        return priceCard;
    }

    public void setPriceCard(int priceCard) {
        this.priceCard = priceCard;
    }
}
