// Stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry here): only the
// members AdManager calls. Init succeeds, every load delivers an ad, and showing one reports it shown
// and then closed (a reward video verified), so AdManager runs end to end. No network, no real ads.
package com.bytedance.sdk.openadsdk;

/** A load or render error. */
public final class CSJAdError {
    private final int code;
    private final String msg;

    public CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
