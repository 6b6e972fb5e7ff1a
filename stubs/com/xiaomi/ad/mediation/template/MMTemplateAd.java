// Stand-in for the Xiaomi mediation SDK's MMTemplateAd: no registry serves that SDK, and an ad
// service is not rebuilt. Its ad is a plain placeholder: a solid view with the word "Ad".
package com.xiaomi.ad.mediation.template;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

public class MMTemplateAd {
    private final Context mContext;
    private final MMAdConfig mConfig;
    private final Handler mHandler;

    MMTemplateAd(Context context, MMAdConfig config, Handler handler) {
        mContext = context;
        mConfig = config;
        mHandler = handler;
    }

    /** Renders the placeholder into the config's container, sized by imageWidth and imageHeight. */
    public void showAd(final TemplateAdInteractionListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup container = mConfig.getTemplateContainer();
                if (container == null) {
                    listener.onAdRenderFailed();
                    return;
                }
                TextView ad = new TextView(mContext);
                ad.setText("Ad");
                ad.setGravity(Gravity.CENTER);
                ad.setTextColor(Color.WHITE);
                ad.setBackgroundColor(Color.rgb(0x15, 0x65, 0xc0));
                ad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAdClicked();
                    }
                });
                container.addView(ad, new ViewGroup.LayoutParams(mConfig.imageWidth, mConfig.imageHeight));
                listener.onAdLoaded();
                listener.onAdShow();
            }
        });
    }

    public interface TemplateAdInteractionListener {
        void onAdLoaded();

        void onAdRenderFailed();

        void onError(MMAdError error);

        void onAdShow();

        void onAdClicked();

        void onAdDismissed();
    }
}
