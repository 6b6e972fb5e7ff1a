// Stand-in for the Xiaomi mediation SDK's MMAdTemplate: no registry serves that SDK, and an ad
// service is not rebuilt. It fetches nothing: a load answers from the tag id, on the main thread.
package com.xiaomi.ad.mediation.template;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

import java.util.Collections;
import java.util.List;

public class MMAdTemplate {
    private final Context mContext;
    private final String mTagId;
    private Handler mHandler;

    public MMAdTemplate(Context context, String tagId) {
        mContext = context;
        mTagId = tagId;
    }

    public void onCreate() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /** An empty tag id answers a load error; any other one ad bound to the config's container. */
    public void load(final MMAdConfig config, final TemplateAdListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mTagId == null || mTagId.isEmpty()) {
                    listener.onTemplateAdLoadError(new MMAdError(-1, "empty tag id"));
                } else {
                    listener.onTemplateAdLoaded(Collections.singletonList(new MMTemplateAd(mContext, config, mHandler)));
                }
            }
        });
    }

    public interface TemplateAdListener {
        void onTemplateAdLoaded(List<MMTemplateAd> list);

        void onTemplateAdLoadError(MMAdError error);
    }
}
