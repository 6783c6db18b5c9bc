package com;

import android.content.ContentResolver;
import android.provider.Settings;

public class Stack {

    /**
     * 读取系统安全设置的值(如 android_id)
     */
    public static String secureGetString(ContentResolver resolver, String name) {
        return Settings.Secure.getString(resolver, name);
    }
}
