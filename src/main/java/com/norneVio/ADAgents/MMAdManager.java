package com.norneVio.ADAgents;

import android.view.View;

import com.norneVio.ADManager;

/** Shows or hides the banner, the view that ADManager keeps under "banner". */
public class MMAdManager {
    private static final MMAdManager sInstance = new MMAdManager();

    public static MMAdManager getInstance() {
        return sInstance;
    }

    public void setBannerVisibility(boolean visible) {
        View banner = ADManager.getInstance().getView("banner");
        // With no view kept under "banner", there is nothing to show or hide and the call does
        // nothing.
        if (banner != null) {
            // GONE rather than INVISIBLE, so a hidden banner also gives up its layout space.
            banner.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
