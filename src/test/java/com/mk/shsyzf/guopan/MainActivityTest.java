/*
 * Robolectric tests of MainActivity covering startup, permissions, SDK callbacks, the X5App bridge
 * and the web client. Each test builds the activity through start and idles the main looper, so
 * callbacks posted by the SDK api run before the assertions. gameUp reaches the ready state by
 * granting the permission request, and tests then call the bridge object directly. StandInApi's
 * static result codes steer the init, pay and exit answers and are reset after each test.
 * System.exit is caught through AppHost's security manager so exit paths can be asserted by
 * status.
 */
package com.mk.shsyzf.guopan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flamingo.sdk.access.GPPayResult;
import com.flamingo.sdk.access.GPSDKGamePayment;
import com.flamingo.sdk.access.StandInApi;

import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page loaded after SDK init succeeds or after permissions are refused, and the page an
     * SDK logout returns to.
     */
    private static final String GAME_PAGE = "https://pass.h5host.example/pass4/master/pass/100155/index";
    /**
     * Prefix of a role report; each use appends the quoted action and the closing brace, e.g.
     * REPORT + "\"login\"}".
     */
    private static final String REPORT = "{\"gameRoleLevel\":\"3\",\"app_openid\":\"p1\",\"roleName\":\"Hero\","
            + "\"server\":\"7\",\"serverName\":\"S7\",\"gameRolePower\":42,\"vipLevel\":\"1\",\"action\":";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The codes are static and would outlive a test, so they return to the defaults to keep the
     * next test independent.
     */
    @After
    public void resetStandIn() {
        StandInApi.initResultCode = 0;
        StandInApi.payResultCode = GPPayResult.NOT_PAID;
        StandInApi.exitResultCode = 1;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Replaces both fields with a fresh activity; idle lets the SDK callbacks posted during setup
     * run.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Answers the latest request with one result for every permission in it, without granting on
     * the application; a request must have been recorded.
     */
    private void answerPermissions(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** Started, permissions allowed, SDK initialised: the game page is up. */
    private MainActivity.JavaScriptInterface gameUp() {
        // Granting both permissions lets init run, and the bridge is read from the webview built
        // after it.
        start();
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        return (MainActivity.JavaScriptInterface) shadowOf(activity.webview).getJavascriptInterface("X5App");
    }

    private static boolean logged(String text) {
        // Matches a substring of any message logged under the activity's tag since the test began.
        return ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static boolean wakeLockHeld() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    /** Runs the call and answers the status it passed to System.exit, or null when it did not exit. */
    private static Integer exitStatus(Runnable call) {
        // Exits are caught only around this call, and the previous manager is restored even when
        // something else is thrown.
        SecurityManager saved = AppHost.catchExits();
        try {
            call.run();
            // Idle runs inside the guard because the exit may come from a posted callback, such as
            // the SDK's exit answer.
            idle();
            return null;
        } catch (RuntimeException e) {
            AppHost.Exit exit = AppHost.exitIn(e);
            if (exit == null) {
                throw e;
            }
            return exit.status;
        } finally {
            System.setSecurityManager(saved);
        }
    }

    @Test
    public void startShowsLayoutKeepsScreenOnAsksPermissionsAndGoesFullScreen() {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcom).getVisibility());
        assertTrue(wakeLockHeld());
        // The request holds exactly these two permissions, in this order.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Full screen is checked by comparing the decor view's flags with the activity's uiFlag19.
        assertEquals(activity.uiFlag19, activity.getWindow().getDecorView().getSystemUiVisibility());
        // No webview exists until the permissions are answered.
        assertNull(activity.webview);
    }

    @Test
    public void allowingInitialisesSdkAndLoadsGamePageWithBridge() {
        assertTrue(gameUp() != null);
        // The latest toast is the success message shown by the init callback.
        assertEquals("初始化成功", ShadowToast.getTextOfLatestToast());
        assertEquals(GAME_PAGE, shadowOf(activity.webview).getLastLoadedUrl());
    }

    @Test
    public void refusalIsRememberedAndNextStartSkipsTheRequest() {
        start();
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // Refusing still leads to the game page.
        assertEquals(GAME_PAGE, shadowOf(activity.webview).getLastLoadedUrl());

        // A second start reads the stored refusal and asks for nothing, yet still loads the page.
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(GAME_PAGE, shadowOf(activity.webview).getLastLoadedUrl());
    }

    @Test
    public void initErrorsShowTheirToastsAndLoadNothing() {
        // Granting both up front skips the request, so each start goes straight to SDK init with
        // the code set in the loop.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] toasts = {"初始化回调:初始化网络错误", "初始化回调:初始化配置错误", "初始化回调:游戏需要更新"};
        // Codes 1 to 3 each expect their own toast, toasts[code - 1]; for example, code 2 expects
        // the second entry, and no webview is built.
        for (int code = 1; code <= 3; code++) {
            StandInApi.initResultCode = code;
            start();
            assertNull(shadowOf(activity).getLastRequestedPermission());
            assertEquals(toasts[code - 1], ShadowToast.getTextOfLatestToast());
            assertNull(activity.webview);
        }
    }

    @Test
    public void logInHidesWelcomeAndHandsLoginToPage() {
        gameUp().logIn();
        idle();
        // The api made last holds the uin and token that login produced; the page receives them in
        // a loginCallbackData javascript URL whose device field is empty.
        StandInApi sdk = StandInApi.last;
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.welcom).getVisibility());
        assertEquals("javascript:loginCallbackData({\"game_uin\":\"" + sdk.getLoginUin() + "\",\"token\":\""
                        + sdk.getLoginToken() + "\",\"temp_gamecn_device_imei\":\"\"})",
                shadowOf(activity.webview).getLastLoadedUrl());
    }

    @Test
    public void payHandsSdkThePaymentFromJsonAndLogsUnpaid() {
        // Price arrives as a string and count as a number; the test checks that "6" becomes 6f,
        // that the count is 2 and that the activity is attached.
        gameUp().pay("{\"mItemName\":\"Gems\",\"mPaymentDes\":\"60 gems\",\"mItemPrice\":\"6\",\"mItemCount\":2,"
                + "\"mItemOrigPrice\":\"8\",\"mSerialNumber\":\"S-1\",\"mItemId\":\"g60\",\"mReserved\":\"r\"}");
        idle();
        GPSDKGamePayment payment = StandInApi.last.payments.get(0);
        assertEquals("Gems", payment.mItemName);
        assertEquals(6f, payment.mItemPrice, 0f);
        assertEquals(2, payment.mItemCount);
        assertEquals("g60", payment.mItemId);
        assertEquals(activity, payment.mCurrentActivity);
        // The default NOT_PAID answer is logged with its code.
        assertTrue(logged("mErrCode=" + GPPayResult.NOT_PAID));
    }

    @Test
    public void payWithBadJsonToastsAndWithMissingFieldOnlyLogs() {
        MainActivity.JavaScriptInterface x5 = gameUp();
        // Missing fields only log; the latest toast is still the init one, so no toast was added.
        x5.pay("{\"mItemName\":\"Gems\"}");
        assertTrue(logged("payData异常"));
        assertEquals("初始化成功", ShadowToast.getTextOfLatestToast());
        // Unparseable text shows a toast with the exception prefix, and neither call reaches buy.
        x5.pay("not json");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("异常："));
        assertTrue(StandInApi.last.payments.isEmpty());
    }

    @Test
    public void reportsMapActionsToTypesAndCreateRoleGoesToCreatePlayerInfo() {
        MainActivity.JavaScriptInterface x5 = gameUp();
        // Actions map to types login 100, levelup 101, create_role 102 and exitApp 103; only
        // create_role goes to createPlayerInfo, and the rest go to uploadPlayerInfo in call order.
        for (String action : new String[]{"login", "levelup", "create_role", "exitApp"}) {
            x5.clientReportData(REPORT + "\"" + action + "\"}");
        }
        StandInApi sdk = StandInApi.last;
        assertEquals(1, sdk.created.size());
        assertEquals(102, sdk.created.get(0).mType);
        // The report's gameRolePower, 42, becomes the balance.
        assertEquals(42, sdk.created.get(0).mBalance);
        assertEquals(3, sdk.uploaded.size());
        assertEquals(100, sdk.uploaded.get(0).mType);
        assertEquals(101, sdk.uploaded.get(1).mType);
        assertEquals(103, sdk.uploaded.get(2).mType);
    }

    @Test
    public void createRoleAndLoginRoleToastOnlyOnBadJson() {
        MainActivity.JavaScriptInterface x5 = gameUp();
        // Counts toasts rather than reading them: valid JSON adds none, and each of the two bad
        // inputs adds exactly one.
        int shown = ShadowToast.shownToastCount();
        x5.createRole("{\"roleName\":\"Hero\"}");
        x5.loginRole("{\"roleName\":\"Hero\"}");
        assertEquals(shown, ShadowToast.shownToastCount());
        x5.createRole("[");
        x5.loginRole("[");
        assertEquals(shown + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void onlyIdIsAndroidIdOrAStableNameUuidForEmptyId() {
        MainActivity.JavaScriptInterface x5 = gameUp();
        // A non-empty android_id is returned unchanged.
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "4f2a9c01d3b5e678");
        assertEquals("4f2a9c01d3b5e678", x5.getOnlyId());
        // An empty id yields a version-3 UUID, which is name-based, so repeated calls return the
        // same value.
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "");
        String id = x5.getOnlyId();
        assertEquals(3, UUID.fromString(id).version());
        assertEquals(id, x5.getOnlyId());
    }

    @Test
    public void screenOnOffReleasesLockAndNextStartHoldsNone() {
        MainActivity.JavaScriptInterface x5 = gameUp();
        assertTrue(x5.getScreenOn());
        // On then off releases the lock; a second off raises nothing, and the off setting carries
        // over so the next start takes no lock.
        x5.setScreenOn(true);
        x5.setScreenOn(false);
        assertFalse(x5.getScreenOn());
        assertFalse(wakeLockHeld());
        x5.setScreenOn(false);
        start();
        assertFalse(wakeLockHeld());
    }

    @Test
    public void leavingTheAppReleasesTheLockAndComingBackTakesItAgain() {
        gameUp();
        // Pausing and stopping releases the lock, and restarting and resuming takes it again.
        controller.pause().stop();
        assertFalse(wakeLockHeld());
        controller.restart().resume();
        assertTrue(wakeLockHeld());
    }

    @Test
    public void quitFinishesAndExits() {
        MainActivity.JavaScriptInterface x5 = gameUp();
        // quit exits with status 0 after finishing the activity.
        assertEquals(Integer.valueOf(0), exitStatus(x5::quit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithExitReportsExitAppGoesHomeAndExits() {
        // A login report comes first, so the exit report is the second upload; clearing started
        // activities leaves back's home intent as the only one.
        gameUp().clientReportData(REPORT + "\"login\"}");
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(Integer.valueOf(0), exitStatus(activity::onBackPressed));
        assertEquals(103, StandInApi.last.uploaded.get(1).mType);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void backBeforeSdkIsUpDoesNothingAndExitBeforeAnyReportStillExits() {
        start();
        // Before init, back neither exits nor throws; after the grant, back exits with status 0
        // although no report was made, and nothing is uploaded.
        assertNull(exitStatus(activity::onBackPressed));
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals(Integer.valueOf(0), exitStatus(activity::onBackPressed));
        assertTrue(StandInApi.last.uploaded.isEmpty());
    }

    @Test
    public void backWithExitDialogFailedOrClosedOnlyLogs() {
        gameUp();
        shadowOf(activity).clearNextStartedActivities();
        // Exit answers 6 and 7 each log their own message, and neither exits nor starts the home
        // screen.
        StandInApi.exitResultCode = 6;
        assertNull(exitStatus(activity::onBackPressed));
        StandInApi.exitResultCode = 7;
        assertNull(exitStatus(activity::onBackPressed));
        assertTrue(logged("调用退出弹框失败") && logged("调用关闭退出弹框"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sdkLogoutLoadsGamePageAgain() {
        gameUp().logIn();
        idle();
        // The logout event runs at the idle and sends the webview back to the game page.
        StandInApi.last.logout();
        idle();
        assertEquals(GAME_PAGE, shadowOf(activity.webview).getLastLoadedUrl());
    }

    @Test
    public void webClientKeepsGameSiteOpensOtherSitesAndWeixinPayOutsideAndLoadsOtherSchemes() {
        gameUp();
        WebView webview = activity.webview;
        WebViewClient client = shadowOf(webview).getWebViewClient();
        shadowOf(activity).clearNextStartedActivities();
        // The game host stays in the webview (false); another https host opens in an outside
        // viewer, and the webview stays on the game page.
        assertFalse(client.shouldOverrideUrlLoading(webview, "https://pass.h5host.example/pass4/a"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webview, "https://example.com/a"));
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(GAME_PAGE, shadowOf(webview).getLastLoadedUrl());

        // The wap pay link is handed out as an ACTION_VIEW intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webview, "weixin://wap/pay?prepayid=1"));
        Intent weixin = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, weixin.getAction());
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=1"), weixin.getData());

        // Other schemes, tel: here, are loaded into the webview by the client itself, which then
        // returns true.
        assertTrue(client.shouldOverrideUrlLoading(webview, "tel:10086"));
        assertEquals("tel:10086", shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    public void downloadOpensViewerAndProgressBarFollowsLoading() {
        gameUp();
        WebView webview = activity.webview;
        View bar = activity.findViewById(R.id.myProgressBar);
        shadowOf(activity).clearNextStartedActivities();
        // A download opens its URL in an outside viewer.
        shadowOf(webview).getDownloadListener().onDownloadStart("https://example.com/f.zip", "ua", "", "", 1);
        assertEquals(Uri.parse("https://example.com/f.zip"), shadowOf(activity).getNextStartedActivity().getData());

        // Progress 100 hides the bar; a lower value such as 30 shows it with that progress.
        shadowOf(webview).getWebChromeClient().onProgressChanged(webview, 100);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        shadowOf(webview).getWebChromeClient().onProgressChanged(webview, 30);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(30, ((android.widget.ProgressBar) bar).getProgress());
    }
}
