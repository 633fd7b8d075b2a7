package com.brilevex.common.control;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the app's open activities in the order they were opened, to close some or all of them.
 */
public class AppManager {
    private static AppManager instance;
    private final Stack<Activity> activityStack = new Stack<>();

    private AppManager() {
    }

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activityStack.remove(activity);
        activityStack.add(activity);
    }

    /**
     * Finishes the activity and forgets it.
     */
    public synchronized void killActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public synchronized void killAllActivity() {
        for (Activity activity : activityStack) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
    }

    /**
     * Finishes every activity above the first one opened (the home screen), which stays.
     */
    public synchronized void back2MainActivity() {
        while (activityStack.size() > 1) {
            Activity activity = activityStack.pop();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Closes the app: every activity, then the caller's task.
     */
    public void exit(Activity activity) {
        killAllActivity();
        if (activity != null) {
            activity.finishAffinity();
        }
    }
}
