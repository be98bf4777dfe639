/*
 * Stand-in for Google Mobile Ads' AdRequest and its Builder (no registry serves play-services-ads,
 * and an ad service is not rebuilt here). A request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
