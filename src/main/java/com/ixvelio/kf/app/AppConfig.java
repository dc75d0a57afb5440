/*
 * Keeps one lazily created AppConfig that holds the Context from the first getAppConfig call, and
 * later calls return it unchanged, ignoring their argument. getSharedPreferences reads the default
 * preference file.
 */
package com.ixvelio.kf.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppConfig {
    private static AppConfig appConfig;
    private Context mContext;

    public static AppConfig getAppConfig(Context context) {
        if (null == appConfig) {
            appConfig = new AppConfig();
            appConfig.mContext = context;
        }
        return appConfig;
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
