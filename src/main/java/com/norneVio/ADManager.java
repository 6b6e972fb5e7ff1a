package com.norneVio;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.libVigame.VigameLog;

import java.util.HashMap;

/**
 * The host's side of the ad agents: puts their views over the Activity's content, one per type
 * ("plaque", "msg", "banner"), takes them off again, and reports ad events.
 */
public class ADManager {
    private static final String TAG = "ADManager";
    private static final ADManager sInstance = new ADManager();
    private final HashMap<String, View> mViews = new HashMap<>();
    private Activity mActivity;

    public static ADManager getInstance() {
        return sInstance;
    }

    /**
     * Views kept for an earlier Activity are only forgotten here; they stay on that Activity's
     * screen.
     */
    public void init(Activity activity) {
        mActivity = activity;
        mViews.clear();
    }

    /** Shows the interstitial container centred over the content. */
    public void addPlaque(View container, ADParam adParam, FrameLayout.LayoutParams layoutParams) {
        // Any gravity already set in the given params is replaced; the caller's params object is
        // changed.
        layoutParams.gravity = Gravity.CENTER;
        addView("plaque", container, layoutParams);
    }

    /** Adds the view over the content at the given size and margins, in place of the type's last. */
    public void addView(String type, View view, FrameLayout.LayoutParams layoutParams) {
        // Removes the type's earlier view first, so each type keeps at most one view on screen.
        closeAd(type);
        // mActivity is null until init has run.
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        content.addView(view, layoutParams);
        mViews.put(type, view);
    }

    public View getView(String type) {
        return mViews.get(type);
    }

    /** Takes the view kept under the type off the screen. */
    public void closeAd(String type) {
        View view = mViews.remove(type);
        // A view already taken off by other means has no parent; it is then only dropped from the
        // map.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** Reports an ad event: type 0 load, 1 show, 2 click; result 1 success, 0 fail. */
    public void onADTJ(ADParam adParam, int type, int result) {
        // adParam must not be null.
        VigameLog.i(TAG, "onADTJ id=" + adParam.getId() + " code=" + adParam.getCode() + " type=" + type + " result=" + result);
    }
}
