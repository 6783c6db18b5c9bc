/* Stand-in for the game SDK (sign-in and billing service, served by no registry): not the real SDK. */
package com.flamingo.sdk.access;

import android.content.Context;

public class GPApiFactory {

    public static void getGPApiForMarshmellow(Context context, final Callback callback) {
        final StandInApi api = new StandInApi();
        StandInApi.last = api;
        StandInApi.MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onCallBack(api);
            }
        });
    }
}
