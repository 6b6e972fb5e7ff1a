package com.norneVio;

import com.libVigame.VigameLog;

import java.util.HashMap;
import java.util.Map;

/**
 * One ad request: its id, the SDK placement code and named string values. The agent moves its
 * status along; the host reads it to know when the ad is loaded, shown or closed.
 */
public class ADParam {
    private static final String TAG = "ADParam";

    public enum Status { NONE, LOAD_SUCCESS, LOAD_FAIL, OPEN_SUCCESS, OPEN_FAIL, CLOSED }

    private final int mId;
    private final String mCode;
    private final Map<String, String> mValues = new HashMap<>();
    /**
     * Every status starts at NONE. The setters below accept any move and never check the current
     * status.
     */
    private Status mStatus = Status.NONE;

    public ADParam(int id, String code, Map<String, String> values) {
        mId = id;
        mCode = code;
        // The entries are copied, so later changes to the caller's map do not reach this one. A
        // null map gives no values.
        if (values != null) mValues.putAll(values);
    }

    public int getId() {
        return mId;
    }

    public String getCode() {
        return mCode;
    }

    /** A value that was not given reads as "". */
    public String getValue(String name) {
        String value = mValues.get(name);
        // A name stored with a null value also reads as "".
        return value == null ? "" : value;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatusLoadSuccess() {
        mStatus = Status.LOAD_SUCCESS;
    }

    public void setStatusLoadFail() {
        mStatus = Status.LOAD_FAIL;
    }

    public void openSuccess() {
        mStatus = Status.OPEN_SUCCESS;
    }

    public void openFail() {
        mStatus = Status.OPEN_FAIL;
    }

    public void setStatusClosed() {
        mStatus = Status.CLOSED;
    }

    public void onClicked() {
        // Only logs the click; the status stays as it is.
        VigameLog.i(TAG, "ad clicked, id=" + mId + " code=" + mCode);
    }
}
