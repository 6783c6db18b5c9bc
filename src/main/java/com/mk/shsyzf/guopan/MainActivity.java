/*
 * Hosts an HTML5 game in a WebView inside a single activity and connects it to the GP SDK for
 * login, payment, player-data reports and exit. Startup runs through onCreate, then either the
 * permission request or the stored refusal, then initData, which builds the SDK. Only a successful
 * SDK init creates the WebView and loads the game URL. Page scripts call the nested
 * JavaScriptInterface, which forwards to sdkLogin, sdkPay, sdkReport and the screen-on helpers,
 * and SDK observers reply by logging, toasting or injecting a login callback into the page. A wake
 * lock tied to a stored preference keeps the screen on, and doAdapter reapplies the fullscreen or
 * notch layout on focus, resume and system UI changes.
 */
package com.mk.shsyzf.guopan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flamingo.sdk.access.Callback;
import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPExitResult;
import com.flamingo.sdk.access.GPPayResult;
import com.flamingo.sdk.access.GPSDKGamePayment;
import com.flamingo.sdk.access.GPSDKInitResult;
import com.flamingo.sdk.access.GPSDKPlayerInfo;
import com.flamingo.sdk.access.GPUploadPlayerInfoResult;
import com.flamingo.sdk.access.GPUserResult;
import com.flamingo.sdk.access.IGPApi;
import com.flamingo.sdk.access.IGPExitObsv;
import com.flamingo.sdk.access.IGPPayObsv;
import com.flamingo.sdk.access.IGPSDKInitObsv;
import com.flamingo.sdk.access.IGPSDKInnerEventObserver;
import com.flamingo.sdk.access.IGPUploadPlayerInfoObsv;
import com.flamingo.sdk.access.IGPUserObsv;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    public static String TAG = "h5gamecnApp_TAG";
    /**
     * Base address for every game load: LoadDefaultUrl appends its suffix to it, and its host is
     * the one that shouldOverrideUrlLoading keeps inside the WebView.
     */
    private static final String DEFAULT_URL = "https://pass.h5host.example/pass4/master/pass/100155/index";
    private ProgressBar myProgressBar;
    /**
     * Sent to the page under the key temp_gamecn_device_imei in the login callback, and starts out
     * empty.
     */
    public String temp_gamecn_device_imei = "";
    /**
     * Created only in initX5WebView, which runs after the SDK init observer reports code 0, and
     * holds null until then.
     */
    public WebView webview;
    /**
     * Created in onCreate and not reference counted, so a single release drops it however many
     * times acquire ran.
     */
    public PowerManager.WakeLock powerlock;
    /**
     * Assigned by _getScreenOn, and _setScreenOn writes through it, so _getScreenOn must run
     * first; onCreate does this before anything else touches it.
     */
    public SharedPreferences gsp;
    /**
     * Last report object the page sent through clientReportData; the exit observer reuses it, with
     * its action rewritten, for the exit report. Null until the page reports once.
     */
    public JSONObject globalReportData;
    /**
     * 触摸事件的屏幕坐标位置
     */
    private int touchPosition;
    /**
     * 屏幕高度
     */
    private int mScreenHeight;

    /**
     * Reads the stored permission-refusal marker in onCreate and saves that marker after a
     * refusal.
     */
    private MkSharedHelper sh;
    Handler mainHandler;
    /**
     * Set in the factory callback inside initData and null before that, which is why onBackPressed
     * checks it.
     */
    private IGPApi mIGPApi;

    /**
     * <p>
     * <p>
     * 加载请求
     * 请求的url地址拼接
     * </p>
     **/
    public void LoadDefaultUrl(final String urlSuffix) {

        Log.d(TAG, "==开始加载url==");

        try {

            // post queues the load on the WebView's UI thread, so SDK callbacks on other threads
            // can call this. The URL is DEFAULT_URL followed by urlSuffix, and an empty suffix
            // loads the base page.
            this.webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.loadUrl(DEFAULT_URL + urlSuffix);
                }
            });

        } catch (Exception e) {

            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "==onCreate==");

        //屏幕常亮处理
        PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        powerlock = pManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock:");
        powerlock.setReferenceCounted(false);
        // The stored setting defaults to true, so the first launch acquires the lock here; a
        // stored false skips _setScreenOn and leaves the lock unheld.
        Boolean iflock = _getScreenOn();
        if (iflock) {
            _setScreenOn(iflock);
        }

        setContentView(R.layout.activity_main);
        //-------------添加获取屏幕高度的逻辑------------------------
        WindowManager manager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Read once here; addLayoutListener compares the visible frame's bottom with it to work
        // out the keyboard height.
        mScreenHeight = manager.getDefaultDisplay().getHeight();

        String[] permissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        //----------------判断是否已经有拒绝过权限----------------
        /*
        1检测是否有本地存储
        有,判断值isCancellPermissions是不是yesCancell?
        a-yes直接走初始化方法,不再动态申请权限
        b-no申请权限
        没有,申请权限
         */

        sh = new MkSharedHelper(MainActivity.this);
        Map<String, String> mapp = sh.read();
        String isCancellStr = mapp.get("isCancellPermissions");

        Log.d(TAG, "---->onCreate isCancellStr:" + isCancellStr);
        // Only the exact value "yesCancell" skips the permission request; any other stored value
        // goes through PermissionsUtils, and both of its result callbacks end in initData.
        if (isCancellStr.equals("yesCancell")) {
            Log.d(TAG, "已经拒绝权限,不要再弹申请主动权限,直接初始化");
            initData();
        } else {
            Log.d(TAG, "没有拒绝,走默认申请权限的流程");
            PermissionsUtils.getInstance().chekPermissions(this, permissions, permissionsResult);
        }
    }

    public void initData() {
        final IGPSDKInnerEventObserver mIGPSDKInnerEventObserver = new IGPSDKInnerEventObserver() {
            @Override
            public void onSdkLogout() {
                Log.d(TAG, "==onSdkLogout 退出登陆==");
                MainActivity.this.LoadDefaultUrl("");
            }

            @Override
            public void onSdkSwitchAccount() {

            }
        };

        // 用于sdk 创建
        GPApiFactory.getGPApiForMarshmellow(MainActivity.this, new Callback() {
            @Override
            public void onCallBack(IGPApi gpApi) {
                // sdk创建成功 回调
                Log.d(TAG, "onCallBack 成功");
                // Must be stored before initSdk, because mInitObsv calls mIGPApi.getLoginToken()
                // when init finishes.
                mIGPApi = gpApi;

                // sdk 在游戏创建时 需要告诉 log是否打开
                boolean isSDKLogOpen = false;

                mIGPApi.setLogOpen(isSDKLogOpen);
                // sdk 在游戏创建时 调用onCreate
                mIGPApi.onCreate(MainActivity.this);
                // 游戏登录成功后 sdk 通过sdk内部事件回调 通知游戏做登出处理 游戏注册接口
                mIGPApi.setSDKInnerEventObserver(mIGPSDKInnerEventObserver);
                //init初始化
                String gameid = "YOUR_GAME_ID";
                String gameKey = "YOUR_GAME_KEY";
                // The outcome of init arrives in mInitObsv, which is the only path that goes on to
                // build the WebView.
                mIGPApi.initSdk(MainActivity.this, gameid, gameKey, mInitObsv);
            }
        });
    }

    @Override
    // 申请权限后的回调
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the grant result to PermissionsUtils so it can answer through permissionsResult.
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    //申请权限处理  注意:不管是否通过或者拒绝,都要触发 initData  这个方法
    PermissionsUtils.IPermissionsResult permissionsResult = new PermissionsUtils.IPermissionsResult() {
        @Override
        public void passPermissons() {
            Log.d(TAG, "权限通过，可以做其他事情!");

            //走初始化GPapi
            initData();

        }

        @Override
        public void forbitPermissons() {
            //走初始化GPapi
            initData();

            Log.d(TAG, "权限不通过!");

            //将本地存储的信息修改为:已经主动拒绝过权限了
            sh.save("yesCancell");
        }
    };

    private void initWebViewLoadUrl() {
        Log.d(TAG, "==initWebViewLoadUrl: webview初始化开始==");
        initX5WebView();
        Log.d(TAG, "==initWebViewLoadUrl: webview初始化结束==");

        this.LoadDefaultUrl("");
    }

    /**
     * <p>
     * <p>
     * 获取屏幕常亮状态值
     * </p>
     **/
    public Boolean _getScreenOn() {

        gsp = getSharedPreferences("screenOn", MODE_PRIVATE);

        // A missing key reads as true, so screen-on is the default.
        return gsp.getBoolean("ifOn", true);


    }

    /**
     * <p>
     * <p>
     * 设置屏幕常亮状态值
     * </p>
     **/
    public void _setScreenOn(Boolean ifOn) {


        SharedPreferences.Editor sped = gsp.edit();
        sped.putBoolean("ifOn", ifOn);
        // commit writes synchronously, so the next _getScreenOn, including the one in onResume,
        // sees the new value.
        sped.commit();

        // Because the lock is not reference counted, repeated true calls hold it once and a single
        // false call releases it.
        if (ifOn) {
            powerlock.acquire();
        } else {
            powerlock.release();
        }

    }

    private void initX5WebView() {
        // Built in code instead of the layout and inserted at index 0 of the root RelativeLayout,
        // so it is drawn beneath the layout's own children.
        webview = new WebView(MainActivity.this);

        LinearLayout.LayoutParams webp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        webview.setLayoutParams(webp);
        Log.d(TAG, "initX5WebView webview: " + webview);
        RelativeLayout lo = findViewById(R.id.activity_main);
        Log.d(TAG, "initX5WebView lo" + lo);

        lo.addView(webview, 0);

        WebSettings webSetting = webview.getSettings(); //获得设置属性

        //不使用缓存

        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //支持App内localStorage
        webSetting.setDomStorageEnabled(true);

        //H5缓存
        webSetting.setAppCacheMaxSize(8 * 1024 * 1024);
        final String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
        webSetting.setAppCachePath(cacheDirPath);
        webSetting.setAllowFileAccess(true);
        webSetting.setAppCacheEnabled(true);
        // Required for the page to call the interface registered at the end of this method.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);

        //解决音频视频自动播放问题
        mediaPlaybackRequiresUserGesture(webSetting);

        //重要:游戏站点内的链接还是本页跳转,不会启动外部的浏览器;其他站点的页面不能调用X5App,交给外部浏览器打开

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isWeb = url.startsWith("http:") || url.startsWith("https:");
                if (isWeb && Uri.parse(DEFAULT_URL).getHost().equals(Uri.parse(url).getHost())) {
                    Log.d(TAG, "==shouldOverrideUrlLoading: 1111==");
                    return false;
                }
                //重要:针对微信支付H5方式跳转的逻辑,以及其他站点的页面
                else if (url.startsWith("weixin://wap/pay?") || isWeb) {
                    Log.d(TAG, "==shouldOverrideUrlLoading: 2222==");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    Log.d(TAG, "==shouldOverrideUrlLoading: 3333==");
                    view.loadUrl(url);
                    return true;
                }

            }
        });

        //初始化进度条

        myProgressBar = findViewById(R.id.myProgressBar);

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it again if it was hidden and
                // updates the value, so each new navigation brings the bar back.
                if (newProgress == 100) {
                    myProgressBar.setVisibility(View.INVISIBLE); //加载完网页进度条消失

                } else {
                    if (View.INVISIBLE == myProgressBar.getVisibility()) {
                        myProgressBar.setVisibility(View.VISIBLE); //开始加载网页时显示进度条
                    }
                    myProgressBar.setProgress(newProgress); //设置进度值
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        //下载支持
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are not fetched inside the app; the URL goes to whichever app handles
                // ACTION_VIEW for it.
                Uri uri = Uri.parse(url);
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(downloadIntent);
            }

        });
        //----------上拉问题解决----------------------
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //记录触摸事件的位置
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Stored in WebView coordinates; addLayoutListener uses it to decide how far
                    // to scroll when the keyboard opens.
                    touchPosition = (int) event.getY();
                }

                // Returning false lets the WebView still handle the touch itself.
                return false;
            }
        });
        //为activityRootView添加全局布局监听
        addLayoutListener(findViewById(R.id.activity_main));

        //JavaScriptInterface
        JavaScriptInterface jsi = new JavaScriptInterface(this);
        // Page scripts reach jsi under this name, and only its @JavascriptInterface methods are
        // callable from the page.
        webview.addJavascriptInterface(jsi, "X5App");
    }

    /**
     * 当键盘弹出导致屏幕被压缩时，将界面向上滚动(点击键盘收起后,界面滚回原处)
     *
     * @param main 主内容布局的根节点
     */
    public void addLayoutListener(final View main) {
        main.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        /**
                         * 在这个地方来获取view的可见高度和保存
                         */
                        Rect r = new Rect();
                        // 先得到window(窗口)的可见区域，并且保存到r 变量中
                        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                        //然后 得到键盘偏移的距离
                        int keyboadHeight = mScreenHeight - r.bottom;
                        //触摸事件偏移
                        int offset = mScreenHeight - touchPosition;

                        // Scrolls the root up only when the keyboard covers the touch point.
                        // Example: with a screen height of 1920 and a visible bottom of 1100, the
                        // keyboard height is 820. A touch at y 1500 gives an offset of 420, which
                        // is under 820, so the root scrolls to 820 - 420 + 115 = 515. With the
                        // keyboard closed, the bottom is 1920 and the keyboard height is 0, so the
                        // root scrolls back to 0.
                        if (offset < keyboadHeight) {
                            //向上滚动,使触摸位置不被键盘遮挡
                            main.scrollTo(0, keyboadHeight - offset + 115);
                        } else {
                            //键盘收起；回到原处
                            main.scrollTo(0, 0);
                        }
                    }
                }
        );
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void mediaPlaybackRequiresUserGesture(WebSettings webSettings) {
        // Older devices skip the call and keep the default behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    /**
     * <p>
     * <p>
     * 原生和h5交互
     * H5获取设备id
     * 支付、数据上报、登陆
     * 屏幕常亮状态
     * 退出app
     * </p>
     **/
    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String getOnlyId() {
            // Delegates to the activity, so the page gets the same stable id on every call.
            return MainActivity.this.getOnlyId();
        }

        //获取支付信息
        @JavascriptInterface
        public void pay(String paramStr) {
            Log.d(TAG, "pay: " + paramStr);
            try {
                final JSONObject payDataObj = new JSONObject(paramStr);
                // Malformed JSON, or a price string that Float.valueOf rejects, ends in this
                // toast; missing keys are caught and only logged inside sdkPay.
                MainActivity.this.sdkPay(payDataObj);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }


        }

        //上报
        @JavascriptInterface
        public void clientReportData(String paramStr) {
            Log.d(TAG, "reportData: " + paramStr);
            try {
                final JSONObject reportDataObj = new JSONObject(paramStr);
                MainActivity.this.sdkReport(reportDataObj);
                // Stored only after sdkReport returns, so the exit observer reuses the latest
                // report the page sent.
                globalReportData = reportDataObj;
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        //登陆
        @JavascriptInterface
        public void logIn() {
            MainActivity.this.sdkLogin();
        }

        //创角
        @JavascriptInterface
        public void createRole(String paramStr) {
            try {
                new JSONObject(paramStr);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        //登录游戏角色
        @JavascriptInterface
        public void loginRole(String paramStr) {
            try {
                new JSONObject(paramStr);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        //登出
        @JavascriptInterface
        public void logOut() {
        }

        //关闭app
        @JavascriptInterface
        public void quit() {
            MainActivity.this.quitApp();

        }

        //获取屏幕常亮状态
        @JavascriptInterface
        public Boolean getScreenOn() {

            return _getScreenOn();
        }

        //设置屏幕常亮状态
        @JavascriptInterface
        public void setScreenOn(Boolean bl) {

            // Persists the choice and takes or drops the wake lock immediately.
            _setScreenOn(bl);


        }

    }

    public void quitApp() {
        finish();
        // finish alone would leave the process alive; System.exit ends it right after.
        System.exit(0);
    }

    public String getOnlyId() {
        String androidId = Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID is returned unchanged unless it is empty or equal to this fixed value; both
        // of those cases fall back to a stored seed.
        if ("".equals(androidId) || "9774d56d682e549c".equals(androidId)) {
            SharedPreferences idsp = getSharedPreferences("onlyId", MODE_PRIVATE);
            // The seed is created once, as the original id plus a random UUID, and reused
            // afterwards, so the derived id stays the same across launches while the preferences
            // survive.
            if (!idsp.contains("seed")) {
                idsp.edit().putString("seed", androidId + UUID.randomUUID()).commit();
            }
            androidId = idsp.getString("seed", androidId);
            UUID uuid;
            try {
                // nameUUIDFromBytes is deterministic, so the same seed always yields the same UUID
                // string.
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            } catch (UnsupportedEncodingException e) {
                Toast.makeText(MainActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_LONG).show();
                throw new RuntimeException(e);
            }
            androidId = uuid.toString();
        }

        return androidId;
    }

    @Override

    public void onBackPressed() {

        // Back never finishes the activity directly: without the SDK it does nothing, and with it
        // the SDK's exit flow answers in mExitObsv.
        if (mIGPApi != null) {
            mIGPApi.exit(mExitObsv);
        }


    }

    /**
     * Sdk 初始化 回调
     */
    private IGPSDKInitObsv mInitObsv = new IGPSDKInitObsv() {
        @Override
        public void onInitFinish(GPSDKInitResult initResult) {
            Log.i(TAG, "GPSDKInitResult mInitErrCode: " + initResult.mInitErrCode);
            Log.i(TAG, "loginToken" + (mIGPApi.getLoginToken() != null));

            // Only code 0 builds the WebView and loads the game; codes 1 to 3 only show a toast,
            // other codes are ignored, and in all of those cases no WebView is created.
            switch (initResult.mInitErrCode) {
                case 0:
                    Toast.makeText(MainActivity.this, "初始化成功", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "初始化回调:初始化成功");


                    //WebView初始化并加载地址的方法
                    initWebViewLoadUrl();

                    break;

                case 1:
                    Log.d(TAG, "初始化回调:初始化网络错误");
                    Toast.makeText(MainActivity.this, "初始化回调:初始化网络错误", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Log.d(TAG, "初始化回调:初始化配置错误");
                    Toast.makeText(MainActivity.this, "初始化回调:初始化配置错误", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Log.d(TAG, "初始化回调:游戏需要更新");
                    Toast.makeText(MainActivity.this, "初始化回调:游戏需要更新", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    //-----------退出接口Obser------------------------------
    private IGPExitObsv mExitObsv = new IGPExitObsv() {
        @Override
        public void onExitFinish(GPExitResult exitResult) {
            int resultCode = exitResult.mResultCode;
            // Only code 1 exits; codes 6 and 7 are logged, and any other code is ignored.
            switch (resultCode) {
                //失败、调用退出弹框失败
                case 6:
                    Log.d(TAG, "退出回调:调用退出弹框失败");
                    break;

                //关闭退出弹框
                case 7:
                    Log.d(TAG, "退出回调:调用关闭退出弹框");
                    break;

                //退出游戏
                case 1:


                    //--------------添加退出上报逻辑----------------------
                    try {
                        // The exit report needs an earlier page report; without one, exit goes
                        // ahead unreported. The stored object is changed in place, so its action
                        // stays exitApp.
                        if (globalReportData != null) {
                            globalReportData.put("action", "exitApp");

                            MainActivity.this.sdkReport(globalReportData);
                            Log.d(TAG, "退出上报:" + globalReportData.toString());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "退出上报:" + e.toString());
                    }


                    Log.d(TAG, "退出回调:调用退出游戏，请执行退出逻辑");

                    Toast.makeText(MainActivity.this, "GPSDKExitResultCodeExitGame", Toast.LENGTH_SHORT).show();
                    // Sends the user to the home screen before System.exit kills the process.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    System.exit(0);
                    break;
            }

        }
    };

    //-----------登陆接口Obser------------------------------
    private IGPUserObsv mUserObsv = new IGPUserObsv() {
        @Override
        public void onFinish(GPUserResult result) {
            switch (result.mErrCode) {
                case 0:
                    Log.d(TAG, "登陆成功");

                    String tempUin = mIGPApi.getLoginUin();
                    String tempToken = mIGPApi.getLoginToken();

                    // On success, the welcome view is hidden and the uin, token and stored device
                    // value are passed to the page.
                    findViewById(R.id.welcom).setVisibility(View.INVISIBLE);
                    // The JSON text is inserted as an object literal into a javascript: URL, so
                    // the page must define a global loginCallbackData function to receive it.
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("game_uin", tempUin);
                        obj.put("token", tempToken);
                        obj.put("temp_gamecn_device_imei", MainActivity.this.temp_gamecn_device_imei);

                        //登陆信息发给h5页面
                        MainActivity.this.webview.loadUrl("javascript:loginCallbackData(" + obj.toString() + ")");
                        Log.d(TAG, "doAutoLogin: " + tempUin);


                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                    break;

                case 1:
                    Log.d(TAG, "登陆失败");
                    break;

                default:
                    break;
            }
        }
    };

    public void sdkLogin() {
        // Uses the application context and needs initData to have set mIGPApi already.
        mIGPApi.login(getApplication(), mUserObsv);

    }
    //--------------支付接口Obser--------------

    private IGPPayObsv mPayObsv = new IGPPayObsv() {
        @Override
        public void onPayFinish(GPPayResult result) {
            // A null result is ignored; any other result is only logged, so nothing is reported
            // back to the page from here.
            if (result == null) {
                return;
            }
            Log.d(TAG, "支付结果：" + result.toString());
        }
    };

    public void sdkPay(JSONObject payData) {
        // 构建 支付参数
        GPSDKGamePayment sdkPay = new GPSDKGamePayment();
        try {
            // Every key read below must be present: a missing one throws JSONException, skips buy
            // and is only logged. Prices arrive as strings and are converted with Float.valueOf.
            sdkPay.mItemName = payData.getString("mItemName");
            sdkPay.mPaymentDes = payData.getString("mPaymentDes");
            sdkPay.mItemPrice = Float.valueOf(payData.getString("mItemPrice"));
            sdkPay.mItemCount = payData.getInt("mItemCount");
            // 以下变量名称请勿更改，此处配置对应于游戏上下文对象，游戏业务根据实际项目配置
            sdkPay.mCurrentActivity = MainActivity.this; // 当前Activity 对象
            sdkPay.mItemOrigPrice = Float.valueOf(payData.getString("mItemOrigPrice"));   // 物品标价
            sdkPay.mSerialNumber = payData.getString("mSerialNumber");  // 支付流程号
            sdkPay.mItemId = payData.getString("mItemId");   // 物品id
            sdkPay.mReserved = payData.getString("mReserved"); // 本次交易 预留的变量 操作变量var
            // Player and server fields are sent blank.
            sdkPay.mPlayerId = "";     // 用户ID
            sdkPay.mPlayerNickName = "";  // 用户昵称
            sdkPay.mServerId = "";    //区服ID
            sdkPay.mServerName = "";   // 区服名称
            Log.e(TAG, sdkPay.mReserved);
            // 发起SDK支付
            mIGPApi.buy(sdkPay, mPayObsv);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "payData异常:" + e.toString());

        }
    }

    //--------------SDK事件上报接口Obser-----------------------------
    private IGPUploadPlayerInfoObsv mGPUploadPlayerInfoObsv = new IGPUploadPlayerInfoObsv() {
        @Override
        public void onUploadFinish(final GPUploadPlayerInfoResult gpUploadPlayerInfoResult) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Handled on the UI thread; code 0 counts as success and any other code as
                    // failure.
                    if (gpUploadPlayerInfoResult.mResultCode == 0) {
                        Log.d(TAG, "上报数据回调:成功");
                    } else {
                        Log.d(TAG, "上报数据回调:失败");
                    }
                }
            });
        }
    };

    public void sdkReport(JSONObject reportData) {

        Log.d(TAG, "sdkReport: reportData " + reportData);

        GPSDKPlayerInfo gpsdkPlayerInfo = new GPSDKPlayerInfo();

        try {
            String action = reportData.getString("action");
            // Maps the page action to the SDK type: login is 100, levelup 101, create_role 102 and
            // exitApp 103. Any other action leaves mType as the new object set it.
            if (action.equals("login")) {
                gpsdkPlayerInfo.mType = 100;//进入游戏

            } else if (action.equals("create_role")) {
                gpsdkPlayerInfo.mType = 102; //创建角色

            } else if (action.equals("levelup")) {
                gpsdkPlayerInfo.mType = 101; //等级升级

            } else if (action.equals("exitApp")) {
                gpsdkPlayerInfo.mType = 103; //退出游戏

            }

            Log.d(TAG, "sdkReport: ====type====" + gpsdkPlayerInfo.mType);

            // All of these keys are required; a missing one throws before anything is sent, and
            // the exception is only printed.
            gpsdkPlayerInfo.mGameLevel = reportData.getString("gameRoleLevel");//角色等级
            Log.d(TAG, "sdkReport: ====type==mGameLevel====" + gpsdkPlayerInfo.mGameLevel);
            gpsdkPlayerInfo.mPlayerId = reportData.getString("app_openid");//角色id
            gpsdkPlayerInfo.mPlayerNickName = reportData.getString("roleName");//角色名
            gpsdkPlayerInfo.mServerId = reportData.getString("server");//区服ID
            gpsdkPlayerInfo.mServerName = reportData.getString("serverName");//区服名
            gpsdkPlayerInfo.mBalance = reportData.getInt("gameRolePower");//战力
            gpsdkPlayerInfo.mGameVipLevel = reportData.getString("vipLevel");//vip等级
            gpsdkPlayerInfo.mPartyName = "";//帮派名

            Log.d(TAG, "sdkReport: ==gpsdkPlayerInfo" + gpsdkPlayerInfo.mGameLevel);

            // create_role goes to createPlayerInfo; every other action, unknown ones included,
            // goes to uploadPlayerInfo.
            if (action.equals("create_role")) {
                //创建角色接口
                mIGPApi.createPlayerInfo(gpsdkPlayerInfo, mGPUploadPlayerInfoObsv);
                Log.d(TAG, "sdkReport: 创角上报");

            } else {
                //普通数据上报接口
                mIGPApi.uploadPlayerInfo(gpsdkPlayerInfo, mGPUploadPlayerInfoObsv);
                Log.d(TAG, "sdkReport: 数据上报");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 刘海屏适配
     */
    final int uiFlag19 = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * Used on API 14 to 18, where only the navigation bar is hidden.
     */
    private final int uiFlag14 = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    public void doAdapter() {

        // If any of the three notch probes reports a notch, only FLAG_FULLSCREEN is cleared and no
        // immersive flags are set. Otherwise, API 19 and up gets uiFlag19, with immersive-sticky
        // fullscreen, and API 14 to 18 gets uiFlag14.
        if (hasNotchInHuawei(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (hasNotchInOppo(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (hasNotchInVivo(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(uiFlag19);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().getDecorView().setSystemUiVisibility(uiFlag14);
            }
        }
    }

    /**
     * 判断是否含有刘海屏 华为
     *
     * @param context
     * @return true | false
     */
    public static boolean hasNotchInHuawei(Context context) {
        boolean ret = false;
        try {
            // Loads a vendor class by name; when it is absent, the exception is caught and false
            // is returned, so the check falls through to the next probe.
            ClassLoader classLoader = context.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            if (get != null) {
                ret = (boolean) get.invoke(HwNotchSizeUtil);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 判断是否含有刘海屏 Oppo
     *
     * @param context
     * @return true | false
     */
    public static boolean hasNotchInOppo(Context context) {
        // Checks a system feature flag, which is false on devices that do not declare it.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * 判断是否含有刘海屏 Vivo
     *
     * @param context
     * @return true | false
     */
    public static boolean hasNotchInVivo(Context context) {
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class FtFeature = classLoader.loadClass("android.util.FtFeature");
            // Searches the declared methods for isFeatureSupport by name, ignoring case, and
            // invokes the first match statically with 0x20; no match, or no such class, returns
            // false.
            Method[] methods = FtFeature.getDeclaredMethods();
            if (methods != null) {
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    if (method != null) {
                        if (method.getName().equalsIgnoreCase("isFeatureSupport")) {
                            ret = (boolean) method.invoke(FtFeature, 0x20);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplies the layout flags each time the window gains focus.
        if (hasFocus) {
            doAdapter();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //离开页面时释放屏幕常亮,回来时在onResume里按设置重新获取
        powerlock.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reacquires the lock released in onPause only if the stored setting is on.
        if (_getScreenOn()) {
            powerlock.acquire();
        }
        doAdapter();
        // Each system UI visibility change, such as the bars reappearing, runs doAdapter again;
        // the setter replaces the previous listener on every resume.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                doAdapter();
            }
        });
    }
}
