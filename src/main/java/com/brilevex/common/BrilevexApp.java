package com.brilevex.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the app context and the activity in front for the shared code, and the
 * home page of the product last connected.
 */
public class BrilevexApp extends Application {
    private static final String PREFS = "brilevex_app";
    private static final String LAST_CONNECT_POSITION = "last_connect_position";
    public static Context mContext;
    private static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setAppContext(Context appContext) {
        mContext = appContext;
    }

    /** The M2 camera screen makes its application context the context the shared code uses. */
    public static void setM2AppContext(Context appContext) {
        mContext = appContext.getApplicationContext();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** The home pager's page of the product last connected: 1 until one is saved. */
    public static int getLastConnectPosition(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(LAST_CONNECT_POSITION, 1);
    }

    public static void saveLastConnectPosition(Context context, int position) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(LAST_CONNECT_POSITION, position).apply();
    }
}
