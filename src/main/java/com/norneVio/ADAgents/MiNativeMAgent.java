/*
 * Loads and shows two kinds of Xiaomi mediation template ads for the host Activity: interstitial
 * ("plaque") ads and embedded message ("msg") ads. Each load creates an MMAdTemplate and hands it
 * a fresh FrameLayout as the template container. On success it stores the first returned
 * MMTemplateAd and that container in SparseArrays keyed by ADParam id. The matching open method
 * later takes both out of those arrays, attaches the container through ADManager and calls showAd.
 * init must run first because every path builds views and resources from mActivity, and the close
 * methods clear the stored entries and notify ADManager.
 */
package com.norneVio.ADAgents;

import android.app.Activity;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.mediation_mimonew.R;
import com.norneVio.ADManager;
import com.norneVio.ADParam;
import com.libVigame.VigameLog;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.List;

public class MiNativeMAgent {
    private static final String TAG = "MiNativeMAgent";
    private Activity mActivity;
    /**
     * Loaded interstitial ads keyed by ADParam id: filled by loadIntersitial, read by
     * openIntersitial and cleared by closeIntersitial. A later load with the same id replaces the
     * earlier entry.
     */
    private SparseArray<MMTemplateAd> plaqueArray = new SparseArray<>();
    /**
     * The FrameLayout each interstitial was loaded into, stored under the same id as its ad so
     * that open attaches exactly that view.
     */
    private SparseArray<FrameLayout> plaqueViewArray = new SparseArray<>();
    private SparseArray<MMTemplateAd> msgDataArray = new SparseArray<>();
    /**
     * Message containers under the same ids as msgDataArray; closeMsg removes entries only from
     * this array.
     */
    private SparseArray<FrameLayout> msgViewArray = new SparseArray<>();
    /**
     * Set by openMsg and read by the pre-draw listener added in onAdShow. It stays true until a
     * pre-draw pass sees that 3000 ms have passed since openMsgTime, after which the listener does
     * nothing.
     */
    private boolean openMsgFlg;
    /**
     * Time of the last openMsg in ms. The resize branches set it to 0, so the next pre-draw pass
     * falls outside the 3000 ms window and clears openMsgFlg.
     */
    private long openMsgTime = 0;
    /**
     * Message size in pixels, kept across calls: openMsg overwrites these only when the ADParam
     * gives a non-empty width or height, so an empty value reuses the last one. The start value -1
     * equals LayoutParams.MATCH_PARENT.
     */
    private int mMsgWidth = -1;
    private int mMsgHeight = -1;

    /**
     * Only stores the Activity and always returns true; it must be called before any load or open.
     */
    public boolean init(Activity activity) {
        mActivity = activity;

        return true;
    }

    /**
     * Starts an asynchronous interstitial load. The result only updates the arrays and the ADParam
     * status in the listener, so openIntersitial finds nothing until load success has arrived.
     */
    public void loadIntersitial(final ADParam adParam) {
        MMAdTemplate mmAdTemplate = new MMAdTemplate(mActivity, adParam.getCode());
        // onCreate is called on each new template before load.
        mmAdTemplate.onCreate();
        MMAdConfig mmAdConfig = new MMAdConfig();
        mmAdConfig.imageHeight = -2;
        mmAdConfig.imageWidth = -2;
        // The "native_border" drawable is looked up by name at runtime; if none exists,
        // getIdentifier returns 0 and setBackgroundResource(0) leaves the container without a
        // background.
        final FrameLayout plaqueContainer = new FrameLayout(mActivity);
        plaqueContainer.setBackgroundResource(mActivity.getResources().getIdentifier("native_border", "drawable", mActivity.getPackageName()));
        mmAdConfig.setTemplateContainer(plaqueContainer);

        mmAdTemplate.load(
                mmAdConfig,
                new MMAdTemplate.TemplateAdListener() {
                    @Override
                    public void onTemplateAdLoaded(List<MMTemplateAd> list) { // 模板广告数据返回
                        // Only the first ad of the list is kept. A null or empty list, or a null
                        // first entry, is handled like the error callback: load fail and
                        // onADTJ(adParam, 0, 0).
                        if (list != null && list.size() > 0 && list.get(0) != null) {
                            VigameLog.i(TAG, "Plaque data loaded");
                            MMTemplateAd mmTemplateAd = list.get(0);
                            plaqueArray.put(adParam.getId(), mmTemplateAd);
                            plaqueViewArray.put(adParam.getId(), plaqueContainer);
                            adParam.setStatusLoadSuccess();
                            ADManager.getInstance().onADTJ(adParam, 0, 1);
                        } else {
                            adParam.setStatusLoadFail();
                            ADManager.getInstance().onADTJ(adParam, 0, 0);
                        }
                    }

                    @Override
                    public void onTemplateAdLoadError(MMAdError mmAdError) {
                        VigameLog.i(TAG, "Plaque load error,errorCode=" + mmAdError.errorCode + ",externalErrorCode=" + mmAdError.externalErrorCode + ",errorMsg=" + mmAdError.errorMessage);
                        adParam.setStatusLoadFail();
                        ADManager.getInstance().onADTJ(adParam, 0, 0);
                    }
                });
    }

    /**
     * Shows a loaded interstitial. If either the ad or its container is missing for this id (not
     * loaded yet, or already closed), it only reports openFail.
     */
    public void openIntersitial(final ADParam adParam) {
        MMTemplateAd mmTemplateAd = plaqueArray.get(adParam.getId());
        final FrameLayout plaqueContainer = plaqueViewArray.get(adParam.getId());
        if (mmTemplateAd != null && plaqueContainer != null) {
            FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The container is attached at WRAP_CONTENT size through ADManager.addPlaque and then
            // hidden. The delayed task shows it 200 ms later and only then adds the close button,
            // so showAd, called right after, has that time to render first.
            ADManager.getInstance().addPlaque(plaqueContainer, adParam, layoutParam);
            plaqueContainer.setVisibility(View.INVISIBLE);
            plaqueContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    plaqueContainer.setVisibility(View.VISIBLE);
                    ImageView imgClose = new ImageView(mActivity);
                    imgClose.setImageResource(mActivity.getResources().getIdentifier("native_close", "drawable", mActivity.getPackageName()));
                    imgClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeIntersitial(adParam);
                        }
                    });
                    imgClose.setScaleType(ImageView.ScaleType.FIT_XY);
                    // The close button is a 23 dp square, 3 dp in from the top-right corner. At
                    // density 3.0 it is 69 px (23*3+0.5 = 69.5, truncated) with 9 px margins
                    // (3*3+0.5 = 9.5, truncated).
                    FrameLayout.LayoutParams imgFL = new FrameLayout.LayoutParams(dip2px(23), dip2px(23));
                    imgFL.rightMargin = dip2px(3);
                    imgFL.topMargin = dip2px(3);
                    imgFL.gravity = Gravity.RIGHT | Gravity.TOP;
                    plaqueContainer.addView(imgClose, imgFL);
                }
            }, 200);
            mmTemplateAd.showAd(
                    new MMTemplateAd.TemplateAdInteractionListener() {
                        @Override
                        public void onAdLoaded() {
                            VigameLog.i(TAG, "Plaque open on Ad loaded");
                        }

                        @Override
                        public void onAdRenderFailed() {
                            VigameLog.i(TAG, "Plaque open on Ad render fail");
                            // Render failure and error both report openFail and then close on the
                            // UI thread, because closeIntersitial detaches the container from its
                            // parent view.
                            adParam.openFail();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeIntersitial(adParam);
                                }
                            });
                        }

                        @Override
                        public void onError(MMAdError mmAdError) {
                            VigameLog.i(TAG, "Plaque open error,errorCode=" + mmAdError.errorCode + ",externalErrorCode=" + mmAdError.externalErrorCode + ",errorMsg=" + mmAdError.errorMessage);
                            adParam.openFail();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeIntersitial(adParam);
                                }
                            });
                        }

                        @Override
                        public void onAdShow() {
                            VigameLog.i(TAG, "Plaque opened");
                            // openSuccess and onADTJ(adParam, 1, 1) are sent only when the SDK
                            // reports the ad shown, not when openIntersitial returns.
                            adParam.openSuccess();
                            ADManager.getInstance().onADTJ(adParam, 1, 1);
                        }

                        @Override
                        public void onAdClicked() {
                            VigameLog.i(TAG, "Plaque clicked");
                            adParam.onClicked();
                            ADManager.getInstance().onADTJ(adParam, 2, 1);
                        }

                        @Override
                        public void onAdDismissed() {
                            VigameLog.i(TAG, "Plaque close");
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeIntersitial(adParam);
                                }
                            });
                        }
                    });
        } else {
            adParam.openFail();
        }
    }

    /**
     * Can run more than once for one ad, through the close button plus onAdDismissed or a failure
     * callback. Later calls find no container and skip the removal, but still call
     * closeAd("plaque") and setStatusClosed.
     */
    public void closeIntersitial(ADParam adParam) {
        // With both entries gone, this id cannot be opened again until a new loadIntersitial
        // succeeds.
        plaqueArray.remove(adParam.getId());
        FrameLayout plaqueContainer = plaqueViewArray.get(adParam.getId());
        plaqueViewArray.remove(adParam.getId());
        if (plaqueContainer != null) {
            // Detaches the container from whatever parent addPlaque gave it, if it has one.
            ViewGroup vg = (ViewGroup) plaqueContainer.getParent();
            if (vg != null) {
                vg.removeView(plaqueContainer);
            }
        }
        ADManager.getInstance().closeAd("plaque");
        adParam.setStatusClosed();
    }

    /**
     * Same flow as loadIntersitial, but for message ads. The container gets no border drawable,
     * and imageWidth is -1 instead of -2.
     */
    public void loadMsg(final ADParam adParam) {
        MMAdTemplate mmAdTemplate = new MMAdTemplate(mActivity, adParam.getCode());
        mmAdTemplate.onCreate();
        MMAdConfig mmAdConfig = new MMAdConfig();
        mmAdConfig.imageHeight = -2;
        mmAdConfig.imageWidth = -1;
        final FrameLayout adView = new FrameLayout(mActivity);
        mmAdConfig.setTemplateContainer(adView);
        mmAdTemplate.load(
                mmAdConfig,
                new MMAdTemplate.TemplateAdListener() {
                    @Override
                    public void onTemplateAdLoaded(List<MMTemplateAd> list) {
                        if (list != null && list.size() > 0 && list.get(0) != null) {
                            VigameLog.i(TAG, "MSG data loaded");
                            MMTemplateAd mmTemplateAd = list.get(0);
                            msgDataArray.put(adParam.getId(), mmTemplateAd);
                            msgViewArray.put(adParam.getId(), adView);
                            adParam.setStatusLoadSuccess();
                            ADManager.getInstance().onADTJ(adParam, 0, 1);
                        } else {
                            adParam.setStatusLoadFail();
                        }
                    }

                    @Override
                    public void onTemplateAdLoadError(MMAdError mmAdError) {
                        VigameLog.i(TAG, "MSG load error,errorCode=" + mmAdError.errorCode + ",externalErrorCode=" + mmAdError.externalErrorCode + ",errorMsg=" + mmAdError.errorMessage);
                        adParam.setStatusLoadFail();
                        ADManager.getInstance().onADTJ(adParam, 0, 0);
                    }
                });
    }

    /**
     * Inflates R.layout.mi_native_m_msg, puts the loaded container into its msg_container and adds
     * the layout through ADManager.addView("msg", ...). openSuccess is reported as soon as the
     * view is added, before any showAd callback.
     */
    public void openMsg(final ADParam adParam) {
        MMTemplateAd mmTemplateAd = msgDataArray.get(adParam.getId());
        final FrameLayout adView = msgViewArray.get(adParam.getId());
        if (mmTemplateAd != null && adView != null) {
            // The MATCH_PARENT and WRAP_CONTENT defaults are replaced right below by mMsgWidth and
            // mMsgHeight, so the size always comes from the ADParam values or from those fields.
            FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            String width = adParam.getValue("width");
            // Values are parsed as integers and used as pixels. A non-numeric value throws
            // NumberFormatException out of openMsg.
            if (width.length() > 0) mMsgWidth = Integer.parseInt(width);
            layoutParam.width = mMsgWidth;
            String height = adParam.getValue("height");
            if (height.length() > 0) mMsgHeight = Integer.parseInt(height);
            layoutParam.height = mMsgHeight;
            String x = adParam.getValue("x");
            int posX = -1;
            if (x.length() > 0) posX = Integer.parseInt(x);
            String y = adParam.getValue("y");
            int posY = -1;
            if (y.length() > 0) posY = Integer.parseInt(y);
            // x and y become the left and top margins (-1 when absent), and the right and bottom
            // margins are -1. For example, x "40" with an empty y gives margins (40, -1, -1, -1).
            layoutParam.setMargins(posX, posY, -1, -1);
            VigameLog.i(TAG, "x=" + posX + "  y=" + posY + " with=" + layoutParam.width + " height=" + layoutParam.height);
            final RelativeLayout layoutView = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.mi_native_m_msg, null);
            final FrameLayout msgContainer = layoutView.findViewById(R.id.msg_container);
            // A View can have only one parent, so the container is detached from any earlier
            // layout, such as one from a previous openMsg with this id. Otherwise addView would
            // throw IllegalStateException.
            if (adView.getParent() != null){
                ((ViewGroup)adView.getParent()).removeView(adView);
            }
            msgContainer.addView(adView);
            ImageView imgClose = layoutView.findViewById(R.id.img_close);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeMsg(adParam);
                }
            });
            // Opens the 3000 ms window in which the pre-draw listener may resize the layout to fit
            // the ad.
            openMsgFlg = true;
            openMsgTime = System.currentTimeMillis();
            mmTemplateAd.showAd(
                    new MMTemplateAd.TemplateAdInteractionListener() {
                        @Override
                        public void onAdLoaded() {
                            VigameLog.i(TAG, "MSG open on Ad loaded");
                        }

                        @Override
                        public void onAdRenderFailed() {
                            VigameLog.i(TAG, "MSG open on Ad render fail");
                            adParam.openFail();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeMsg(adParam);
                                }
                            });
                        }

                        @Override
                        public void onError(MMAdError mmAdError) {
                            VigameLog.i(TAG, "MSG open error,errorCode=" + mmAdError.errorCode + ",externalErrorCode=" + mmAdError.externalErrorCode + ",errorMsg=" + mmAdError.errorMessage);
                            adParam.openFail();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeMsg(adParam);
                                }
                            });
                        }

                        @Override
                        public void onAdShow() {
                            VigameLog.i(TAG, "MSG opened");
                            ADManager.getInstance().onADTJ(adParam, 1, 1);
                            // The listener is added 1000 ms after onAdShow, so it acts only in
                            // what is left of the 3000 ms window counted from openMsg. It is never
                            // removed, and it returns true on every pass so no draw is cancelled.
                            layoutView.postDelayed(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           adView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                                               @Override
                                                               public boolean onPreDraw() {
                                                                   if (openMsgFlg) {
                                                                       if (System.currentTimeMillis() - openMsgTime < 3000) {
                                                                           int adHeight = adView.getHeight();
                                                                           int adWidth = adView.getWidth();
                                                                           Log.i(TAG, "msg adView height1=" + adHeight);
                                                                           Log.i(TAG, "msg adView width1=" + adWidth);
                                                                           // An ad not yet measured reports height 0 and is
                                                                           // left alone until a later pre-draw pass.
                                                                           if (adHeight == 0) {
                                                                               VigameLog.i(TAG, "msg adView height is 0,do not reset the size");
                                                                               // 不重置大小
                                                                           } else if (adHeight > mMsgHeight / 2 && adHeight < (mMsgHeight - dip2px(4))) {
                                                                               // This branch is reached when the ad is taller than
                                                                               // half of mMsgHeight but shorter than mMsgHeight
                                                                               // minus 4 dp; it shrinks the whole layout to the ad
                                                                               // height plus 4 dp at mMsgWidth. Example with
                                                                               // mMsgHeight 300 at density 2 (4 dp = 8 px):
                                                                               // adHeight 200 lies between 150 and 292, so the
                                                                               // layout becomes 208 px high.
                                                                               openMsgTime = 0;
                                                                               // Any Throwable here, including a failing cast of
                                                                               // the layout's params, is only printed, and the size
                                                                               // stays as it was.
                                                                               try {
                                                                                   FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(mMsgWidth, adHeight + dip2px(4));
                                                                                   // Keeps the position that openMsg gave the layout.
                                                                                   ViewGroup.MarginLayoutParams placed = (ViewGroup.MarginLayoutParams) layoutView.getLayoutParams();
                                                                                   layoutParam.leftMargin = placed.leftMargin;
                                                                                   layoutParam.topMargin = placed.topMargin;
                                                                                   layoutView.setLayoutParams(layoutParam);
                                                                               } catch (Throwable e) {
                                                                                   e.printStackTrace();
                                                                               }
                                                                           } else if (adHeight > (mMsgHeight - dip2px(4))) {
                                                                               // This branch is reached when the ad is taller than
                                                                               // mMsgHeight minus 4 dp; here msg_container grows to
                                                                               // full width and the ad height plus 4 dp. With the
                                                                               // numbers above, adHeight 296 gives 304 px, while
                                                                               // exactly 292, or 150 and below, changes nothing. If
                                                                               // mMsgHeight is still -1, the upper bound is
                                                                               // negative, so any non-zero height lands here.
                                                                               openMsgTime = 0;
                                                                               try {
                                                                                   ViewGroup.LayoutParams layoutParam = msgContainer.getLayoutParams();
                                                                                   layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                                                                   layoutParam.height = adHeight + dip2px(4);
                                                                                   msgContainer.setLayoutParams(layoutParam);
                                                                               } catch (Throwable e) {
                                                                                   e.printStackTrace();
                                                                               }
                                                                           }
                                                                       } else {
                                                                           // After the window has passed, the flag is cleared
                                                                           // and later passes skip all checks.
                                                                           openMsgFlg = false;
                                                                       }
                                                                   }
                                                                   return true;
                                                               }
                                                           });
                                                       }
                                                   }
                                    , 1000);
                        }

                        @Override
                        public void onAdClicked() {
                            VigameLog.i(TAG, "MSG clicked");
                            adParam.onClicked();
                            ADManager.getInstance().onADTJ(adParam, 2, 1);
                        }

                        @Override
                        public void onAdDismissed() {
                            VigameLog.i(TAG, "MSG close");
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeMsg(adParam);
                                }
                            });
                        }
                    });
            // The banner visibility is set to false while a message ad is open; closeMsg sets it
            // back to true.
            MMAdManager.getInstance().setBannerVisibility(false);
            ADManager.getInstance().addView("msg", layoutView, layoutParam);
            adParam.openSuccess();
        } else {
            adParam.openFail();
        }
    }

    /**
     * Marks the ad closed, calls closeAd("msg") and drops the container entry, while the ad stays
     * in msgDataArray. openMsg needs both entries, so this id cannot open again until a new
     * loadMsg succeeds. Like closeIntersitial, this can run more than once per ad.
     */
    public void closeMsg(final ADParam adParam) {
        VigameLog.i(TAG, "closeMsg");
        adParam.setStatusClosed();
        ADManager.getInstance().closeAd("msg");
        msgViewArray.remove(adParam.getId());
        MMAdManager.getInstance().setBannerVisibility(true);
    }

    /**
     * Converts dp to px by the display density, rounding to the nearest pixel by adding 0.5 before
     * truncation. For example, 4 dp at density 2.75 gives 11.5, which becomes 11.
     */
    private int dip2px(float dpValue) {
        final float scale = mActivity.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
