/* Stand-in for the game SDK (sign-in and billing service, served by no registry): not the real SDK. */
package com.flamingo.sdk.access;

public class GPPayResult {
    public static final int NOT_PAID = 1;

    public int mErrCode;

    GPPayResult(int errCode) {
        mErrCode = errCode;
    }

    @Override
    public String toString() {
        return "GPPayResult{mErrCode=" + mErrCode + "}";
    }
}
