/* Stand-in for the game SDK (sign-in and billing service, served by no registry): not the real SDK. */
package com.flamingo.sdk.access;

public class GPExitResult {
    public int mResultCode;

    GPExitResult(int code) {
        mResultCode = code;
    }
}
