/*
 * Asks for runtime permissions through one shared, lazily created instance. chekPermissions
 * narrows the given permissions to those not yet granted. If none are left, it passes at once;
 * otherwise it asks the system for the rest under request code 100. The activity must forward its
 * onRequestPermissionsResult here. That call answers through the callback stored by the latest
 * chekPermissions call and passes only when every result is a grant.
 */
package com.mk.shsyzf.guopan;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态申请权限
 */
public class PermissionsUtils {

    private static final int REQUEST_CODE = 100;
    private static PermissionsUtils instance;
    /**
     * Overwritten by each check, so a result goes to whichever caller checked last.
     */
    private IPermissionsResult mPermissionsResult;

    public interface IPermissionsResult {
        void passPermissons();

        void forbitPermissons();
    }

    public static PermissionsUtils getInstance() {
        if (instance == null) {
            instance = new PermissionsUtils();
        }
        return instance;
    }

    public void chekPermissions(Activity context, String[] permissions, IPermissionsResult permissionsResult) {
        mPermissionsResult = permissionsResult;
        List<String> missing = new ArrayList<>();
        // Below API 23 nothing is checked, so missing stays empty and the callback passes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            permissionsResult.passPermissons();
        } else {
            context.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // The first denied permission decides the outcome; an empty grantResults array finds no
        // denial and passes.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                mPermissionsResult.forbitPermissons();
                return;
            }
        }
        mPermissionsResult.passPermissons();
    }
}
