/*
 * Stores a single string flag in the private "mkShared" preferences file and reads it back as a
 * one-entry map keyed by the flag's name.
 */
package com.mk.shsyzf.guopan;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地存储:是否已经主动拒绝过权限
 */
public class MkSharedHelper {

    private static final String KEY = "isCancellPermissions";
    private final SharedPreferences sp;

    public MkSharedHelper(Context context) {
        sp = context.getSharedPreferences("mkShared", Context.MODE_PRIVATE);
    }

    public void save(String isCancellPermissions) {
        sp.edit().putString(KEY, isCancellPermissions).commit();
    }

    public Map<String, String> read() {
        Map<String, String> data = new HashMap<>();
        // The key is present even when nothing was saved; it then holds the getString default.
        data.put(KEY, sp.getString(KEY, ""));
        return data;
    }
}
