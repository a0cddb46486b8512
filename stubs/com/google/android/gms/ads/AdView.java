/*
 * This view extends View, where the SDK's AdView is a ViewGroup; loadAd only records the request.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Google Mobile Ads SDK's banner view (not had here): a plain view as wide as
 * its container and as high as its size; loads get no fill, so it stays empty.
 */
public class AdView extends View {
    public String adUnitId;
    public AdSize adSize;
    public AdRequest loaded;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdSize(AdSize size) {
        adSize = size;
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(size.height * density)));
    }

    public void loadAd(AdRequest request) {
        loaded = request;
    }
}
