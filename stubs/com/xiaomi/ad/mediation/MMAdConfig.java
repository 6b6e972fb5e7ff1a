// Stand-in for the Xiaomi mediation SDK's MMAdConfig: no registry serves that SDK, and an ad
// service is not rebuilt. Only the members that MiNativeMAgent uses.
package com.xiaomi.ad.mediation;

import android.view.ViewGroup;

public class MMAdConfig {
    public int imageWidth;
    public int imageHeight;
    private ViewGroup mTemplateContainer;

    public void setTemplateContainer(ViewGroup container) {
        mTemplateContainer = container;
    }

    public ViewGroup getTemplateContainer() {
        return mTemplateContainer;
    }
}
