// Stand-in for the Xiaomi mediation SDK's MMAdError: no registry serves that SDK, and an ad
// service is not rebuilt. Only the members that MiNativeMAgent uses.
package com.xiaomi.ad.mediation;

public class MMAdError {
    public int errorCode;
    public String externalErrorCode;
    public String errorMessage;

    public MMAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
