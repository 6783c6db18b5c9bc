/*
 * Drives MainActivity under Robolectric as a scripted session. run reads the step lines. play
 * turns each step's first word into a lifecycle call, a permission answer, an SDK logout or a
 * WebView callback. It then idles the main looper so posted callbacks run, and show prints only
 * what is new since the last step. A replacement security manager turns System.exit into an Exit
 * exception, which run catches to print the status instead of ending the JVM. The controller and
 * the two shown-counters carry state from one step to the next.
 */
package com.mk.shsyzf.guopan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;

import com.flamingo.sdk.access.StandInApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start here: Robolectric is the host. It launches the real MainActivity and plays the device, the user
 * and the game page from a file of steps (-Dsteps=FILE, one a line), printing the app's log and what a person would
 * see after each step. Without a file it launches and allows the permissions.
 * Run: mvn test -Dtest=AppHost -Dsteps=FILE (the plain test run leaves this class out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** Thrown instead of leaving the JVM when the app calls System.exit. */
    static class Exit extends SecurityException {
        /**
         * The status the app passed to System.exit.
         */
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    /** Makes System.exit throw Exit; answers the security manager to put back after. */
    static SecurityManager catchExits() {
        // The previous manager is returned so the caller can restore it in a finally block; left
        // installed, the replacement would turn every later exit in the JVM into an exception.
        SecurityManager saved = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }

            // Every other permission check passes, so the replacement blocks nothing but exit.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        return saved;
    }

    /** The app's exit behind this failure, or null when it is another one. */
    static Exit exitIn(Throwable t) {
        // Walks the cause chain because the exit may arrive wrapped in other exceptions; a chain
        // with no Exit ends at null.
        while (t != null && !(t instanceof Exit)) {
            t = t.getCause();
        }
        return (Exit) t;
    }

    /**
     * Null until the opening restart step; each restart replaces it, so steps act on the newest
     * activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * How many tagged log lines and toasts have already been printed, so show prints each one once
     * across steps.
     */
    private int logsShown;
    private int toastsShown;

    @Test
    public void run() throws Throwable {
        String file = System.getProperty("steps");
        // With no steps property the script is a single allow step, answering the request the
        // launch makes.
        List<String> steps = file == null ? Collections.singletonList("allow") : Files.readAllLines(Paths.get(file));
        // Installed before the launch so an exit during any step, the first included, is caught.
        SecurityManager saved = catchExits();
        // the device's own Android id, as a phone has one
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id",
                String.format("%016x", new Random().nextLong()));
        try {
            System.out.println("> start");
            // The implicit first step builds the activity; every later step relies on controller
            // being set.
            play("restart");
            for (String step : steps) {
                // Blank lines are skipped; other lines are trimmed before they are echoed and
                // played.
                if (!step.isBlank()) {
                    System.out.println("> " + step.trim());
                    play(step.trim());
                }
            }
        } catch (Throwable t) {
            // A failure not caused by an exit is rethrown so the test fails; an exit instead
            // prints the final state and the status.
            Exit exit = exitIn(t);
            if (exit == null) {
                throw t;
            }
            show();
            System.out.println("app exited with status " + exit.status);
        } finally {
            System.setSecurityManager(saved);
        }
    }

    private void play(String step) throws Throwable {
        // Splits into at most three parts so a js argument may hold spaces: "js pay {\"a\": 1}"
        // gives command js, name pay and argument {"a": 1}.
        String[] words = step.split(" ", 3);
        // Both are null during the opening restart, which uses neither; webview also stays null
        // until the game page is built, so open, download, progress and js steps need the page up
        // first.
        MainActivity activity = controller == null ? null : controller.get();
        WebView webview = activity == null ? null : activity.webview;
        switch (words[0]) {
            case "allow":
            case "deny":
                // Allow and deny both answer the latest recorded request and differ only in the
                // result codes and in the grant to the application.
                answerPermissions(activity, words[0].equals("allow"));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "home":
                // Mirrors leaving the app; return below mirrors coming back, restarting and
                // resuming the same activity.
                controller.pause().stop();
                break;
            case "return":
                controller.restart().resume();
                break;
            case "logout":
                // Fires the SDK's logout event on the api its factory made last; the event is
                // posted, so it runs at the idle after the switch.
                StandInApi.last.logout();
                break;
            case "restart":
                if (controller != null) {
                    // The old activity is taken through destroy before a fresh one is built and
                    // set up, as a relaunch would do.
                    controller.pause().stop().destroy();
                }
                controller = Robolectric.buildActivity(MainActivity.class).setup();
                break;
            case "open":
                // Plays a page link: the page's client may handle the URL itself, and only when it
                // returns false does the webview load it.
                if (!shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, words[1])) {
                    webview.loadUrl(words[1]);
                }
                break;
            case "download":
                // Only the URL is meaningful here; the user agent is "host", the disposition and
                // MIME type are empty and the length is zero.
                shadowOf(webview).getDownloadListener().onDownloadStart(words[1], "host", "", "", 0);
                break;
            case "progress":
                // The argument must be an integer; other text throws NumberFormatException out of
                // the step.
                shadowOf(webview).getWebChromeClient().onProgressChanged(webview, Integer.parseInt(words[1]));
                break;
            case "js":
                callBridge(webview, words[1], words.length > 2 ? words[2] : null);
                break;
            default:
                System.out.println("unknown step: " + step);
        }
        // Runs everything the step posted to the main looper, SDK answers included, before the
        // state is printed.
        shadowOf(Looper.getMainLooper()).idle();
        show();
    }

    private void answerPermissions(MainActivity activity, boolean allow) {
        // Robolectric's record of the activity's last requestPermissions call; with none there is
        // nothing to answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            System.out.println("no permission request");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granting on the application makes later checkSelfPermission calls see the grant, as
            // a device remembers it.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Delivered straight to the activity, as the system would after its dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void callBridge(WebView webview, String name, String arg) throws Throwable {
        Object bridge = shadowOf(webview).getJavascriptInterface("X5App");
        for (Method method : bridge.getClass().getMethods()) {
            // Picks by name and arity, where no argument means zero parameters and one means one
            // parameter; the first match in getMethods order wins.
            if (method.getName().equals(name) && method.getParameterCount() == (arg == null ? 0 : 1)) {
                Object[] args = arg == null ? new Object[0]
                        : new Object[]{method.getParameterTypes()[0] == Boolean.class ? Boolean.valueOf(arg) : arg};
                try {
                    Object result = method.invoke(bridge, args);
                    if (method.getReturnType() != void.class) {
                        System.out.println("X5App." + name + " returned " + result);
                    }
                } catch (InvocationTargetException e) {
                    // Unwraps the method's own exception so an exit thrown inside the bridge
                    // reaches run as itself.
                    throw e.getCause();
                }
                return;
            }
        }
        System.out.println("no bridge method " + name);
    }

    private void show() {
        // Only entries under MainActivity.TAG count; the counter skips those printed by earlier
        // steps.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(MainActivity.TAG);
        for (; logsShown < logs.size(); logsShown++) {
            System.out.println("  log: " + logs.get(logsShown).msg);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The text is read by reflection from the toast shadow's "text" field.
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text");
            System.out.println("  toast: " + text);
        }
        MainActivity activity = controller.get();
        // Draining the started-activity queue means each intent is printed once.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            System.out.println("  started activity: " + i.getAction() + (i.getData() != null ? " " + i.getData() : "")
                    + (i.getCategories() != null ? " " + i.getCategories() : ""));
        }
        // Before the page is built there is no webview and no page line.
        if (activity.webview != null) {
            System.out.println("  page: " + shadowOf(activity.webview).getLastLoadedUrl());
        }
        System.out.println("  welcome shown: " + activity.findViewById(R.id.welcom).isShown()
                + "; progress bar shown: " + activity.findViewById(R.id.myProgressBar).isShown());
        // The newest wake lock created in the process; if none was created, it counts as not held.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        System.out.println("  wake lock held: " + (lock != null && lock.isHeld()) + (activity.isFinishing() ? "; finishing" : ""));
    }
}
