/*
 * Stand-in for Google Mobile Ads' AdView (no registry serves play-services-ads, and an ad service is
 * not rebuilt here). It is an empty banner: loadAd accepts the request and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
