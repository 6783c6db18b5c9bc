/* Stand-in for the game SDK (sign-in and billing service, served by no registry): not the real SDK. */
package com.flamingo.sdk.access;

import android.app.Activity;

public class GPSDKGamePayment {
    public Activity mCurrentActivity;
    public String mItemName;
    public String mPaymentDes;
    public float mItemPrice;
    public float mItemOrigPrice;
    public int mItemCount;
    public String mSerialNumber;
    public String mItemId;
    public String mReserved;
    public String mPlayerId;
    public String mPlayerNickName;
    public String mServerId;
    public String mServerName;
}
