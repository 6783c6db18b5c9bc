/* Stand-in for the game SDK (sign-in and billing service, served by no registry): not the real SDK. */
package com.flamingo.sdk.access;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * The stand-in's IGPApi: init answers 0, login makes a uin and token, buy answers unpaid, reports answer 0,
 * exit answers 1 (exit). Only a test's own call sets the other answers. Results come back on the main thread.
 */
public class StandInApi implements IGPApi {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The api the factory made last. */
    public static StandInApi last;
    /** Set by tests only. */
    public static int initResultCode = 0;
    public static int payResultCode = GPPayResult.NOT_PAID;
    public static int exitResultCode = 1;

    public final List<GPSDKGamePayment> payments = new ArrayList<>();
    public final List<GPSDKPlayerInfo> uploaded = new ArrayList<>();
    public final List<GPSDKPlayerInfo> created = new ArrayList<>();
    private IGPSDKInnerEventObserver innerEventObserver;
    private String uin;
    private String token;

    @Override
    public void setLogOpen(boolean open) {
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void setSDKInnerEventObserver(IGPSDKInnerEventObserver observer) {
        innerEventObserver = observer;
    }

    @Override
    public void initSdk(Activity activity, String gameId, String gameKey, final IGPSDKInitObsv observer) {
        final int code = initResultCode;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                observer.onInitFinish(new GPSDKInitResult(code));
            }
        });
    }

    @Override
    public String getLoginUin() {
        return uin;
    }

    @Override
    public String getLoginToken() {
        return token;
    }

    @Override
    public void login(Context context, final IGPUserObsv observer) {
        uin = String.valueOf(10000000 + new Random().nextInt(90000000));
        token = UUID.randomUUID().toString();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                observer.onFinish(new GPUserResult(0));
            }
        });
    }

    /** The SDK's own logout event, as its account page would fire it. */
    public void logout() {
        uin = null;
        token = null;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                innerEventObserver.onSdkLogout();
            }
        });
    }

    @Override
    public void buy(GPSDKGamePayment payment, final IGPPayObsv observer) {
        payments.add(payment);
        final int code = payResultCode;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                observer.onPayFinish(new GPPayResult(code));
            }
        });
    }

    @Override
    public void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv observer) {
        uploaded.add(info);
        answerUpload(observer);
    }

    @Override
    public void createPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv observer) {
        created.add(info);
        answerUpload(observer);
    }

    private static void answerUpload(final IGPUploadPlayerInfoObsv observer) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                observer.onUploadFinish(new GPUploadPlayerInfoResult(0));
            }
        });
    }

    @Override
    public void exit(final IGPExitObsv observer) {
        final int code = exitResultCode;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                observer.onExitFinish(new GPExitResult(code));
            }
        });
    }
}
