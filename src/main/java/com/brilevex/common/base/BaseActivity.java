/*
 * Base screen that runs a fixed setup sequence and ties the activity's lifecycle to AppManager.
 * onCreate hides the title bar, goes fullscreen, sets the layout from setContentResID and
 * registers the activity with AppManager. It then calls initView, initData and initEvent in that
 * order. While resumed, it listens for the close-system-dialogs broadcast and, when auto-kill is
 * on, calls AppManager.exit on a Home press. Each pause with auto-kill on hands the activity to
 * AppManager.killActivity. Touch dispatch can hide the soft keyboard and clear focus for EditTexts
 * whose ids a subclass lists.
 */
package com.brilevex.common.base;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.brilevex.common.control.AppManager;
import com.brilevex.common.utils.KeyBoardUtils;

import java.util.Iterator;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity
{
    public String TAG = getClass().getSimpleName();
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
     * activity.
     */
    public Handler handler = new Handler()
    {
    };

    /**
     * 系统Home事件
     */
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_LOCK = "lock";
    private static final String SYSTEM_DIALOG_REASON_ASSIST = "assist";

    /**
     * When true, both a pause and a Home press close the activity through AppManager; onCreate
     * sets it from its autoKill argument.
     */
    public boolean isAutoKill = true;
    public AppManager mAppManager = null;

    /**
     * 不需要自动销毁的Activity可以调用onCreate(savedInstanceState, false)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The one-argument form always turns auto-kill on.
        onCreate(savedInstanceState, true);
    }

    /**
     * The window feature and flags are set before super.onCreate and setContentView, because a
     * window feature can no longer be requested once content has been added.
     */
    protected void onCreate(Bundle savedInstanceState, boolean autoKill) {
        // 隐藏标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 设置全局全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // mAppManager must be assigned before init, which uses it to register this activity.
        isAutoKill = autoKill;
        // 管理activity压栈出栈（核心代码）
        mAppManager = AppManager.getInstance();

        // The layout is set before the init hooks so that subclasses can find their views in
        // initView.
        setContentView(setContentResID());
        // 添加activity
        init();

        initView();

        initData();

        initEvent();

    }

    // 沉浸式
    protected void autoHideVirtualButtons() {
        // Navigation is hidden once here. The listener then reapplies the stable, fullscreen and
        // hide-navigation flags on every visibility change, so the bars are hidden again after the
        // system shows them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        // From KitKat, sticky immersive mode lets the bars reappear briefly on a
                        // swipe and then hide again; earlier versions only dim them with low
                        // profile.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        } else {
                            flag |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
                        }
                        getWindow().getDecorView().setSystemUiVisibility(flag);
                    }
                });
    }

    private void init() {
        mAppManager.addActivity(this);
    }

    /**
     * 设置布局文件
     *
     * @return 布局资源id
     */
    protected abstract int setContentResID();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initEvent();

    /**
     * Only the Home-key reason triggers an action. The recent-apps, lock and assist branches are
     * left empty, and any other action is ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "getAllPermission onReceive: action: " + action);
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    // 短按Home键
                    if (isAutoKill) {
                        // With auto-kill off, a Home press leaves the activity as it is.
                        mAppManager.exit(BaseActivity.this);
                    }
                }
                else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                    // 长按Home键 或者 activity切换键
                }
                else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
                    // 锁屏
                }
                else if (SYSTEM_DIALOG_REASON_ASSIST.equals(reason)) {
                    // 长按Home键
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter homeFilter = new IntentFilter();
        homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered on each resume and unregistered in onPause, so the receiver is active only
        // while this activity is resumed and the two calls stay paired.
        registerReceiver(mReceiver, homeFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
        if (isAutoKill) {
            // This runs on every pause, including one caused by another activity opening on top.
            onKill();
        }
    }

    public void onKill() {
        mAppManager.killActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart and onStop both pass the current isBackground result to the subclass.
        onAppBackgroundListener(isBackground(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        onAppBackgroundListener(isBackground(this));
    }

    /**
     * 应用在后台监听
     *
     * @param selfBackground 应用是否处于后台
     */
    public abstract void onAppBackgroundListener(boolean selfBackground);

    /**
     * <p>
     * 判断应用是否处于后台状态，检查当前应用的进程
     */
    public boolean isBackground(Context context) {
        // The running-process list is searched for this app's process. The app counts as in the
        // background when that entry is not at foreground importance. A null or empty list, or a
        // list without this app's process, gives false.
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
            if (appProcess.processName.equals(context.getPackageName())) {
                return appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed by returning true and routed to onKill instead of the default
            // handling, whatever isAutoKill holds.
            case KeyEvent.KEYCODE_BACK: {// 关闭（手机上的实体按钮）
                this.onKill();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 触摸时不需要隐藏软键盘的控件
     */
    public View[] filterViewByIds() {
        // The default null excludes no views, so isTouchView returns false.
        return null;
    }

    /**
     * 触摸view不拦截
     *
     * @param views
     * @param ev
     * @return True代表不拦截
     */
    public boolean isTouchView(View[] views, MotionEvent ev) {
        if (views == null || views.length == 0)
            return false;
        // The event's x and y are compared with strict inequalities against each view's on-screen
        // box. Example: a view at left 100 with width 50 matches x 120, but not x 100 or x 150.
        int[] location = new int[2];
        for (View view : views) {
            view.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            // 判断该touch事件是否落在该View上
            if (ev.getX() > left && ev.getX() < (left + view.getWidth())
                    && ev.getY() > top && ev.getY() < (top + view.getHeight())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 触摸时需要隐藏软键盘的EditText的id，默认不隐藏
     */
    public int[] hideSoftByEditViewIds() {
        // The default null makes dispatchTouchEvent pass touches straight through, leaving the
        // keyboard and focus alone.
        return null;
    }

    /**
     * 判断获得焦点的view是否为指定id中的EditText
     *
     * @param editText
     * @param ids
     */
    public boolean isFocusEditText(View editText, int... ids) {
        // A null view or a view that is not an EditText gives false, as does an empty ids array.
        if (editText instanceof EditText) {
            EditText tmp_et = (EditText) editText;
            for (int id : ids) {
                if (tmp_et.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 清除view焦点
     * @param view
     * @param ids
     */
    public void clearViewFocus(View view, int... ids) {
        // Focus is cleared only when the view's id is in ids, and the loop stops at the first
        // match. A null view or empty ids does nothing.
        if (view != null && ids != null && ids.length > 0) {
            for (int id : ids) {
                if (view.getId() == id) {
                    view.clearFocus();
                    return;
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Keyboard handling runs only on ACTION_DOWN; every other action goes straight to the
        // dispatch below.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 某些View不需要截持事件的
            if (isTouchView(filterViewByIds(), ev)) {
                return super.dispatchTouchEvent(ev);
            }

            if(hideSoftByEditViewIds() == null || hideSoftByEditViewIds().length == 0) {
                return super.dispatchTouchEvent(ev);
            }
            View v = getCurrentFocus();
            // The keyboard is hidden only when the focused view is one of the listed EditTexts.
            // Either way, the event still continues to the dispatch below.
            if (isFocusEditText(v, hideSoftByEditViewIds())) {
                KeyBoardUtils.hideInputForce(this);
                clearViewFocus(v, hideSoftByEditViewIds());
            }
        }
        /** 注意
         * 这里需先交给super处理，否则触摸事件不往下传递
         */
        try {
            // An IllegalArgumentException from dispatch is swallowed and false is returned.
            // Otherwise super's result is returned.
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
        }
        return false;
    }

}
