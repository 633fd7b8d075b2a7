/*
 * The home screen lets the user choose one of five device pages in a looping ViewPager and then
 * starts that device's flow. At creation it checks for missing runtime permissions. If any are
 * missing, a permissions dialog leads to a runtime request; otherwise hasPermissionInit creates
 * the shared account singletons, clears temporary files, checks the app version and picks the
 * starting page. currentPosition (1 to 5) is the shared state: pager callbacks and the arrow
 * buttons write it, changeUI redraws the labels from it, and the enter button branches on it. The
 * handheld pages continue through onActivityResult under REQUEST_CONNECT.
 */
package com.brilevex.Brilevex.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brilevex.Brilevex.R;
import com.brilevex.Brilevex.adapter.HomePageAdapter;
import com.brilevex.Brilevex.dialog.PermissionsDialog;
import com.brilevex.atom2.Atom2InitMainActivity;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.common.Common;
import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.common.KylinBluetooth.YunTaiHelper;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.base.BaseActivity;
import com.brilevex.common.control.AppManager;
import com.brilevex.common.control.PermissionsManager;
import com.brilevex.common.helper.m1.FunctionCamera;
import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.app.VersionInfo;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.utils.AppUtils;
import com.brilevex.common.utils.BrandUtils;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.utils.Logger;
import com.brilevex.common.utils.NetworkUtil;
import com.brilevex.common.utils.ToastUtils;
import com.brilevex.common.utils.UpdateStatus;
import com.brilevex.common.utils.UpdateVersionUtil;
import com.brilevex.common.utils.UrlUtils;
import com.brilevex.common.view.IndicatorView;
import com.brilevex.common.view.dialog.TipsDialog;
import com.brilevex.kylin.KylinApp;
import com.brilevex.kylin.activity.KylinActivity;
import com.brilevex.kylin.activity.StrengthActivity;
import com.brilevex.kylin.activity.guideWebActivity;
import com.brilevex.snoppaeditor.activity.M2CameraAcitivity;
import com.brilevex.snoppaeditor.activity.WebViewAcitivity;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;
import com.brilevex.snoppam1.activity.CameraActivity;
import com.brilevex.snoppam1.application.MoneApp;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

public class BrilevexActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "BrilevexActivitylog";

    private ImageView app_version_show;
    private TextView customer_service;
    private TextView guide_click;
    private View custom_hint;
    private ImageView cutline;
    private View nullview1;
    private View nullview2;
    private TextView editactivity;
    private TextView mainName;//当前产品名称
    private IndicatorView indicatorView;//指示器
    private ViewPager myviewpager;//滑动界面
    private HomePageAdapter homePageAdapter;
    private Dialog appVersionDialog;
    private ImageView bannerLeftBtn;
    private ImageView bannerRightBtn;
    private Button enter;
    private View interwholeview;
    /**
     * Set to "M" or "Pro" when enter is pressed on page 3 or 4. It is passed as the "type" extra
     * to the connect dialog, both directly and from the "guide" branch of onActivityResult, so it
     * must be set before either path runs.
     */
    private String KyType;
    private PermissionsDialog permissionsDialog;
    /**
     * One request code is shared by the Bluetooth-enable request, the guide page and the connect
     * dialog. onActivityResult tells them apart only by the "code" extra.
     */
    private final int REQUEST_CONNECT = 4;
    /**
     * Filled by checkedVersion. While it is still null, the version dialog leaves its text view
     * unchanged.
     */
    private String app_version_text;
    /**
     * Pager index of the selected device page, kept in 1..5. Indices 0 and 6 are never stored
     * because onPageSelected redirects them before assigning.
     */
    private int currentPosition = 1;
    /**
     * Becomes true at the end of hasPermissionInit. onResume checks it so the initialization runs
     * at most once from there, for example after permissions are granted in system settings.
     */
    private boolean hasInitData;
    /**
     * Tracks whether the Communication receiver is registered. This lets enter register it only
     * once and lets onDestroy unregister only when registered, since unregistering an unknown
     * receiver throws IllegalArgumentException.
     */
    private boolean atom2HasRegisterReceiver;
    /**
     * Created with the activity on the main thread, so runnables posted from the version-check
     * callback run on the UI thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onAppBackgroundListener(boolean isBackground) {

    }

    @Override
    protected void initEvent() {
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int setContentResID() {
        return R.layout.activity_brilevex;
    }

    @Override
    protected void initView() {
        // Page 1 is always shown first. hasPermissionInit may move the pager later to a connected
        // device's page or the remembered page.
        currentPosition = 1;
        interwholeview = findViewById(R.id.interwholeview);
        app_version_show = findViewById(R.id.app_version_show);
        bannerLeftBtn = findViewById(R.id.banner_left_btn);
        bannerRightBtn = findViewById(R.id.banner_right_btn);
        enter = findViewById(R.id.enter);
        customer_service = findViewById(R.id.customer_service);
        guide_click = findViewById(R.id.guide_click);
        custom_hint = findViewById(R.id.custom_hint);
        cutline = findViewById(R.id.cutline);
        nullview1 = findViewById(R.id.nullview1);
        nullview2 = findViewById(R.id.nullview2);
        editactivity = findViewById(R.id.editactivity);
        mainName = findViewById(R.id.main_name);
        indicatorView = findViewById(R.id.indicatorView);
        myviewpager = findViewById(R.id.myviewpager);
        homePageAdapter = new HomePageAdapter(this);
        myviewpager.setAdapter(homePageAdapter);
        myviewpager.setCurrentItem(currentPosition, false);
        // The page listener is attached only after the initial setCurrentItem, so that first
        // selection fires no callback. changeUI is therefore called directly to draw page 1.
        initListener();
        changeUI();
    }

    private String[] chekcPermission() {
        return PermissionsManager.haveNoPermissions(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        autoHideVirtualButtons();
        hasInitData = false;
        String[] permissions = chekcPermission();
        // A null or empty array means nothing is missing. Otherwise initialization waits until
        // getAllPermission reports a grant.
        if (permissions != null && permissions.length >= 1) {
            Log.e(TAG, "onCreate: getAllPermission ");
            showPermissionsDialog(permissions);
        } else {
            hasPermissionInit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The enter tap disables the button against double launches. Returning to this screen
        // makes it usable again.
        enter.setClickable(true);
        String[] permissions = chekcPermission();
        // Covers permissions granted outside the dialog flow, such as on the settings page opened
        // by showErrDialog. hasInitData keeps the setup from repeating on every resume.
        if (!hasInitData && (permissions == null || permissions.length < 1)) hasPermissionInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: atom2HasRegisterReceiver =" + atom2HasRegisterReceiver);
        if (atom2HasRegisterReceiver) unregisterReceiver(Communication.getInstance());
        // Closing the home screen tears down every tracked activity and releases the Common
        // instance. The flag is then cleared because the receiver is no longer registered.
        AppManager.getInstance().killAllActivity();
        Common.getInstance().release();
        atom2HasRegisterReceiver = false;
    }

    private void hasPermissionInit() {
        Log.d("BrilevexActivitylog", "Commonlog hasPermissionInit: ");
        // Builds the shared Common instance and the per-device account and camera singletons from
        // the application context. Later code reaches them through getInstance(), for example
        // initScreenParamer and onActivityResult.
        Common.initialize(BrilevexApp.getContext());
        Atom2Account.createAccount(BrilevexApp.getContext());
        AtomAcount.createAccount(BrilevexApp.getContext());
        KyAccount.createAccount(BrilevexApp.getContext());
        FunctionCamera.createCamera(BrilevexApp.getContext());
        M1Account.createAccount(BrilevexApp.getContext());
        initEvent();
        SaveMediaUtils.getSD(BrilevexActivity.this);
        SaveMediaUtils.delectSDFile();
        // Besides starting the remote check, checkedVersion stores the local version name used by
        // the version dialog.
        checkedVersion();
        checkTemporaryFile();
        hasInitData = true;
        // On a match, the probe writes currentPosition itself; on no match or any failure, it
        // returns false and leaves it untouched.
        boolean hasConectDevice = getConnectConnectDevice();
        // With no connected device, the page remembered by BrilevexApp is restored. A connected
        // device takes priority over it.
        if (!hasConectDevice) currentPosition = BrilevexApp.getLastConnectPosition(BrilevexActivity.this);
        // If the target differs from the shown page, the pager calls onPageSelected, which stores
        // the index and calls changeUI. For example, moving from 1 to 3 redraws for page 3. If it
        // is already page 1, no callback fires, but initView has already drawn page 1.
        myviewpager.setCurrentItem(currentPosition, false);
        Log.e(TAG, "initView: currentPosition =" + currentPosition + ",hasConectDevice =" + hasConectDevice);
    }

    /**
     * Calls the hidden BluetoothAdapter.getConnectionState and BluetoothDevice.isConnected methods
     * through reflection. Any exception is caught and yields false, whether a missing method, a
     * null adapter used as the invoke target, or a security error.
     */
    private boolean getConnectConnectDevice() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        try {
            Method getConnectionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);
            getConnectionState.setAccessible(true);
            int connectionState = (int) getConnectionState.invoke(adapter, (Object[]) null);
            // Bonded devices are only scanned when the adapter reports some connection; otherwise
            // the result is false.
            if (connectionState == BluetoothAdapter.STATE_CONNECTED) {
                Set<BluetoothDevice> bt = adapter.getBondedDevices();
                for (BluetoothDevice bd : bt) {
                    Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                    getConnectionState.setAccessible(true);
                    boolean connected = (boolean) isConnected.invoke(bd, (Object[]) null);
                    // Bonded devices are visited in the set's iteration order, and the first
                    // connected one whose name matches a marker decides the page.
                    if (connected && bd.getName() != null) {
                        // The first marker contains the second, so these checks must stay in this
                        // order or such devices would land on page 2. A name matching none of the
                        // first four but containing the bare prefix falls to page 5.
                        if (bd.getName().contains("SP:ATOM2")) {
                            currentPosition = 1;
                            return true;
                        } else if (bd.getName().contains("SP:ATOM")) {
                            currentPosition = 2;
                            return true;
                        } else if (bd.getName().contains("SP:ky")) {
                            currentPosition = 3;
                            return true;
                        } else if (bd.getName().contains("SP:kp")) {
                            currentPosition = 4;
                            return true;
                        } else if (bd.getName().contains("SP:")) {
                            currentPosition = 5;
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "checkConnected: Exception =" + e);
        }
        return false;
    }

    private void initListener() {
        app_version_show.setOnClickListener(this);
        customer_service.setOnClickListener(this);
        guide_click.setOnClickListener(this);
        custom_hint.setOnClickListener(this);
        editactivity.setOnClickListener(this);
        bannerLeftBtn.setOnClickListener(this);
        bannerRightBtn.setOnClickListener(this);
        enter.setOnClickListener(this);
        myviewpager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageSelected(int index) {
        if (index == 0) {
            myviewpager.setCurrentItem(5, false);
            return;
        } else if (index == 6) {
            myviewpager.setCurrentItem(1, false);
            return;
        }
        currentPosition = index;
        // Any real page change dismisses the first-run hint and stores false so it is not shown
        // again.
        if (custom_hint.getVisibility() == View.VISIBLE) {
            custom_hint.setVisibility(View.GONE);
            saveFirstShowCoustomerActivity(this, false);
        }
        changeUI();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onClick(View v) {
        // Any tap on this screen counts as having seen the hint, so it is hidden and the flag is
        // persisted before the click is handled.
        if (custom_hint.getVisibility() == View.VISIBLE) {
            custom_hint.setVisibility(View.GONE);
            saveFirstShowCoustomerActivity(this, false);
        }
        switch (v.getId()) {
            case R.id.app_version_show:
                showAppVersionDialog();
                break;
            case R.id.custom_hint:
            case R.id.customer_service:
                if (custom_hint.getVisibility() == View.VISIBLE) {
                    custom_hint.setVisibility(View.GONE);
                    saveFirstShowCoustomerActivity(this, false);
                }
                // Both the hint and the service link open the in-app web view on the help page,
                // passed through the "weburl" extra.
                Intent intent = new Intent(this, WebViewAcitivity.class);
                intent.putExtra("weburl", "https://service.brilevex.com/brilevex/static/help.html");
                startActivity(intent);
                break;
            case R.id.guide_click://使用教程
                // Only pages 1 and 2 have a guide page, and changeUI shows guide_click only on
                // those pages. On other pages this branch just recomputes screen parameters.
                initScreenParamer();
                if (currentPosition == 2) {
                    Intent intent2 = new Intent(this, WebViewAcitivity.class);
                    intent2.putExtra("weburl", "https://service.brilevex.com/brilevex/static/atomguide.html");
                    startActivity(intent2);
                } else if (currentPosition == 1) {
                    Intent intent3 = new Intent(this, WebViewAcitivity.class);
                    intent3.putExtra("weburl", "https://service.brilevex.com/brilevex/static/atom2guide.html");
                    startActivity(intent3);
                }
                break;
            case R.id.editactivity:
                // Opens another app by its explicit component. If that app is missing,
                // startActivity throws ActivityNotFoundException, and the catch opens the app's
                // website in a browser instead.
                try {
                    Intent vlognow = new Intent();
                    ComponentName cn = new ComponentName("com.frontrow.vlog", "com.frontrow.vlog.ui.splash.SplashActivity");
                    vlognow.setComponent(cn);
                    startActivity(vlognow);
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vlognow.me/"));
                    startActivity(view);
                }
                break;
            case R.id.enter:
                // Blocks repeated taps while a launch is in progress. onResume or the permission
                // dialog's dismiss callback re-enables it.
                enter.setClickable(false);
                String[] permissions = chekcPermission();
                // Permissions are checked again at tap time because they may have been revoked
                // since startup. The launch is abandoned and the dialog shown instead.
                if (permissions.length != 0) {
                    showPermissionsDialog(permissions);
                    return;
                }
                // Zeroes static counters kept in the shared utility classes, so each launch starts
                // them from zero.
                AppUtils.checkNum = 0;
                AppUtils.checkKyNum = 0;
                NetworkUtil.downloadNum = 0;
                NetworkUtil.downKyloadNum = 0;
                NetworkUtil.checkM2Num = 0;
                switch (currentPosition) {
                    case 1:
                        // Registers the shared receiver only once per lifetime of this screen, but
                        // reinitializes the communication object on every launch.
                        if (!atom2HasRegisterReceiver)
                            registerReceiver(Communication.getInstance(), Communication.getInstance().getIntentFilter());
                        Communication.getInstance().initCommunication(getApplicationContext());
                        atom2HasRegisterReceiver = true;
                        // Screen and notch sizes are written to CameraParametersUtils before the
                        // camera screens start, because those screens read them from there.
                        initScreenParamer();
                        startActivity(new Intent(BrilevexActivity.this, Atom2InitMainActivity.class));
                        break;
                    case 2:
                        initScreenParamer();
                        startActivity(new Intent(BrilevexActivity.this, M2CameraAcitivity.class));
                        break;
                    case 3:
                        // Files from any earlier handheld session are cleared before the mode is
                        // chosen.
                        FileUtil.deleteAllFiles(new File(UrlUtils.KY_FILEABSOLUTEPATH));
                        KylinApp.createKylinApp(BrilevexApp.mContext).setType("M");
                        KyType = "M";
                        // With Bluetooth off, only the system enable prompt is shown and the
                        // method returns. Enter stays disabled until onResume, and the user taps
                        // again to continue.
                        if (!YunTaiHelper.getInstance().isBluetoothEnabled()) {
                            requestBluetoot(REQUEST_CONNECT);
                            return;
                        }
                        // A statNum of 0 sends the user to the guide page first, with "IsShow"
                        // set. Its result comes back under REQUEST_CONNECT and is routed in
                        // onActivityResult.
                        if (KyAccount.getInstance().userInfo.statNum == 0) {
                            Intent guide = new Intent(BrilevexActivity.this, guideWebActivity.class);
                            guide.putExtra("IsShow", true);
                            startActivityForResult(guide, REQUEST_CONNECT);
                        } else {
                            if (!YunTaiHelper.getInstance().isBluetoothEnabled()) {
                                requestBluetoot(REQUEST_CONNECT);
                                return;
                            }
                            Intent ble = new Intent(BrilevexActivity.this, bluetoothConnectDialogActivity.class);
                            ble.putExtra("type", KyType);
                            startActivityForResult(ble, REQUEST_CONNECT);
                        }
                        break;
                    case 4:
                        FileUtil.deleteAllFiles(new File(UrlUtils.KY_FILEABSOLUTEPATH));
                        KylinApp.createKylinApp(BrilevexApp.mContext).setType("Pro");
                        KyType = "Pro";
                        if (!YunTaiHelper.getInstance().isBluetoothEnabled()) {
                            requestBluetoot(REQUEST_CONNECT);
                            break;
                        } else {
                            // The Pro mode skips the guide and goes straight to the connect
                            // dialog.
                            Intent ble = new Intent(BrilevexActivity.this, bluetoothConnectDialogActivity.class);
                            ble.putExtra("type", KyType);
                            startActivityForResult(ble, REQUEST_CONNECT);
                        }
                        break;
                    case 5:
                        // The page-5 application object is created before its camera screen
                        // starts.
                        MoneApp.createMoneApp(BrilevexApp.mContext);
                        startActivity(new Intent(BrilevexActivity.this, CameraActivity.class));
                        break;
                }
                break;
            case R.id.banner_left_btn:
                // The arrows wrap within 1..5; for example, pressing left on page 1 gives 0, which
                // becomes 5. setCurrentItem then fires onPageSelected, which stores the page and
                // redraws.
                currentPosition--;
                if (currentPosition < 1)
                    currentPosition = 5;
                myviewpager.setCurrentItem(currentPosition, false);
                break;
            case R.id.banner_right_btn:
                currentPosition++;
                if (currentPosition > 5)
                    currentPosition = 1;
                myviewpager.setCurrentItem(currentPosition, false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results carrying data are handled. A null "code" opens the main handheld
        // screen, and "guide" continues to the connect dialog after checking Bluetooth again.
        // "connect" sends a user whose statNum is 0 to StrengthActivity and anyone else to the
        // main screen.
        if (requestCode == REQUEST_CONNECT && resultCode == RESULT_OK && data != null) {
            String code = data.getStringExtra("code");
            if (code == null) {
                startActivity(new Intent(BrilevexActivity.this, KylinActivity.class));
            } else if (code.equals("guide")) {
                if (!YunTaiHelper.getInstance().isBluetoothEnabled()) {
                    requestBluetoot(REQUEST_CONNECT);
                    return;
                }
                Intent ble = new Intent(BrilevexActivity.this, bluetoothConnectDialogActivity.class);
                ble.putExtra("type", KyType);
                startActivityForResult(ble, REQUEST_CONNECT);
            } else if (code.equals("connect")) {
                if (KyAccount.getInstance().userInfo != null && KyAccount.getInstance().userInfo.statNum == 0) {
                    startActivity(new Intent(BrilevexActivity.this, StrengthActivity.class));
                } else {
                    startActivity(new Intent(BrilevexActivity.this, KylinActivity.class));
                }
            }
        }
    }

    private void initScreenParamer() {
        Log.e(TAG, "initScreenParamer: Build.MODEL = " + Build.MODEL + " , Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        // These four model codes are matched case-insensitively on the lower-cased model string.
        // The default camera settings for the second account are then overridden.
        if (android.os.Build.MODEL.toLowerCase(Locale.US).contains("pcam00") || android.os.Build.MODEL.toLowerCase(Locale.US).contains("pccm00")
                || android.os.Build.MODEL.toLowerCase(Locale.US).contains("pcat00") || android.os.Build.MODEL.toLowerCase(Locale.US).contains("pcct00")) {
            AtomAcount.getInstance().userInfo.HcameraParameter.closeAEMode = true;
            AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode = "off";
        }//这些机型关闭曝光模式和闪光灯
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm.getDefaultDisplay() == null) {
            Log.e(TAG, "wm.getDefaultDisplay() == null");
            return;
        }
        // Real metrics include system bars, so the result is the full panel size, not just the app
        // window.
        wm.getDefaultDisplay().getRealMetrics(dm);
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;

        // Before Android O, no notch is assumed: the full screen size is stored and the notch
        // height is zero.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            CameraParametersUtils.getIntance().setScreenSize(new CameraSize(screenWidth, screenHeight, null));
            CameraParametersUtils.getIntance().setNotchHeight(0);
            return;
        }
        int viewHeight = interwholeview.getHeight();
        // If a camera view height stored earlier is larger than this screen's view, the method
        // keeps the old values and also skips the display size below.
        if (CameraParametersUtils.getIntance().getM2CameraViewHeight() > viewHeight) return;
        CameraParametersUtils.getIntance().setBrilevexViewHeight(viewHeight);
        // The notch height is the part of the screen not covered by the root view, clamped at
        // zero. For example, a 2340-pixel screen with a 2250-pixel view gives 90.
        int NotchHeight = screenHeight - viewHeight;
        if (NotchHeight < 0) NotchHeight = 0;
        CameraSize screenSize = new CameraSize(screenWidth, screenHeight, null);
        CameraParametersUtils.getIntance().setScreenSize(screenSize);
        CameraParametersUtils.getIntance().setNotchHeight(NotchHeight);
        // The camera display size is the root view's current size, which is only meaningful once
        // layout has run. These calls come from click handlers, after layout.
        Atom2Account.getInstance().userInfo.camera2Parameters.setDisplaySize(new CameraSize(interwholeview.getWidth(), interwholeview.getHeight(), null));
        Log.e(TAG, "initScreenParamer: viewHeight =" + viewHeight + ",screenWidth =" + screenWidth + ",screenHeight =" + screenHeight + ",NotchHeight =" + NotchHeight);
    }

    /**
     * Stores whether the customer-service hint is still due, in the "m2parameter" preferences.
     * apply() writes asynchronously, and a null context writes nothing.
     */
    private void saveFirstShowCoustomerActivity(Context context, boolean first) {
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("firstshowcoustomer", first).apply();
    }

    /**
     * Defaults to true, so the hint shows on the first visit to page 2. A null context also
     * returns true.
     */
    private boolean getFirstShowCoustomerActivity(Context context) {
        if (context == null) return true;
        SharedPreferences sharedPreferences = context.getSharedPreferences("m2parameter", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("firstshowcoustomer", true);
    }

    private void showAppVersionDialog() {

        // A dialog that is already open is reused as is; otherwise a fresh dialog is built on each
        // call.
        if (appVersionDialog != null && appVersionDialog.isShowing()) {
            return;
        }
        appVersionDialog = new Dialog(this, R.style.AppVersionDialog);
        appVersionDialog.setCancelable(true);
        // The back key closes it, but taps outside do not; the dismiss text in its layout closes
        // it too.
        appVersionDialog.setCanceledOnTouchOutside(false);
        appVersionDialog.setContentView(R.layout.appversiondialog);
        appVersionDialog.show();
        TextView version_textview = appVersionDialog.findViewById(R.id.current_version);
        TextView tv_dissmiss = appVersionDialog.findViewById(R.id.dissmiss);
        tv_dissmiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appVersionDialog.dismiss();
            }
        });
        if (app_version_text != null)
            version_textview.setText("Brilevex App " + app_version_text);
    }

    //指示器和图片轮播显示内容
    public void changeUI() {
        // The four optional views are reset to hidden first, so only pages 1 and 2 show the guide
        // link and its spacers. IndicatorView counts from zero, hence currentPosition - 1.
        guide_click.setVisibility(View.GONE);
        cutline.setVisibility(View.GONE);
        nullview1.setVisibility(View.GONE);
        nullview2.setVisibility(View.GONE);
        indicatorView.setCurrentPoint(currentPosition - 1);
        switch (currentPosition) {
            case 1:
                mainName.setText("ATOM2");
                guide_click.setVisibility(View.VISIBLE);
                cutline.setVisibility(View.VISIBLE);
                nullview1.setVisibility(View.VISIBLE);
                nullview2.setVisibility(View.VISIBLE);
                break;
            case 2:
                // The flag is cleared as soon as the hint is shown, so it appears once in total,
                // even if the user never taps it.
                if (getFirstShowCoustomerActivity(BrilevexActivity.this)) {
                    saveFirstShowCoustomerActivity(BrilevexActivity.this, false);
                    custom_hint.setVisibility(View.VISIBLE);
                }

                mainName.setText(getString(R.string.sp_atom));
                guide_click.setVisibility(View.VISIBLE);
                cutline.setVisibility(View.VISIBLE);
                nullview1.setVisibility(View.VISIBLE);
                nullview2.setVisibility(View.VISIBLE);
                break;
            case 3:
                mainName.setText(getString(R.string.name_kylin));
                break;
            case 4:
                mainName.setText(getString(R.string.name_kylinpro));
                break;
            case 5:
                mainName.setText(getString(R.string.name_m1));
                break;
        }
    }

    //权限提示弹窗
    private void showPermissionsDialog(String[] permissions) {
        // A second request is ignored while the dialog is open. getPermission starts the runtime
        // request, and dissmiss restores the enter button that the tap disabled.
        if (permissionsDialog != null && permissionsDialog.isShowing()) {
            return;
        }
        permissionsDialog = new PermissionsDialog(this, permissions, new PermissionsDialog.PermissionDialogLisener() {
            @Override
            public void getPermission() {
                getAllPermission();
            }

            @Override
            public void dissmiss() {
                enter.setClickable(true);
            }
        });
    }

    private void getAllPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        // requestEachCombined emits one combined result for all of PermissionsManager.PERMISSIONS.
        // It is granted only if every permission is. It shows the rationale if any were denied
        // without "don't ask again"; otherwise at least one was permanently denied.
        rxPermissions.requestEachCombined(PermissionsManager.PERMISSIONS).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) throws Exception {
                if (permission.granted) {
                    Log.d(TAG, "getAllPermission: 用户已经同意该权限");
                    hasPermissionInit();
                } else if (permission.shouldShowRequestPermissionRationale) {
                    // On a soft denial, the dialog reopens listing whatever is still missing.
                    showPermissionsDialog(chekcPermission());
                    Log.d(TAG, "getAllPermission: 没有选中 不再询问");
                } else {
                    // A permanent denial can only be undone in system settings, so an error dialog
                    // offers to go there.
                    showErrDialog(BrilevexActivity.this);
                    Log.d(TAG, "getAllPermission:  选中 不再询问");
                }
            }
        });
    }

    public void showErrDialog(Context context) {
        final TipsDialog.Builder dialog = TipsDialog.Builder.createBuilder(context, null, false);
        dialog.setTipsRes(getString(R.string.permission_err), getString(R.string.permission_set), getString(R.string.sp_cancel));
        // The first listener opens the permission settings, and the second closes this screen,
        // because it cannot work without the permissions.
        dialog.setTipsDialogListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
                Log.d(TAG, "onClick: " + BrandUtils.getSystemInfo().getOs());
                if (TextUtils.equals(BrandUtils.getSystemInfo().getOs(), "sys_miui")) {//小米手机特殊处理
                    openXiaomiSetting();
                } else {
                    // Opens this package's app-details page in system settings. The settings
                    // screen is started in a new task.
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
                finish();
            }
        });
        dialog.createDialog();
    }

    public void openXiaomiSetting() {
        try {
            Intent permEditorIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            permEditorIntent.putExtra("extra_pkgname", getPackageName());
            // The vendor permission editor is started only when the package manager resolves it.
            // The app-details fallback runs only if startActivity throws
            // ActivityNotFoundException.
            if (getPackageManager().queryIntentActivities(permEditorIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                startActivity(permEditorIntent);
            }
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }
    }

    private void checkedVersion() {
        UpdateVersionUtil.checkVersion(this, new UpdateVersionUtil.UpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatusCode, final VersionInfo versionInfo) {
                // A null VersionInfo ends handling for every status code, including the error and
                // timeout codes.
                if (versionInfo == null) return;
                Logger.i(TAG, "VersionInfo=" + versionInfo.toString());
                switch (updateStatusCode) {
                    case UpdateStatus.ERROR://检查更新失败
                        // Each branch that touches the UI is posted through mHandler so it runs on
                        // the main thread. UpdateStatus.NO does nothing.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(BrilevexActivity.this, getString(R.string.sp_alter_check_error));
                            }
                        });
                        break;
                    case UpdateStatus.YES: //应用可以更新
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.checkAppUpdate(BrilevexActivity.this, AppUtils.getVersionName(BrilevexActivity.this), versionInfo.getVersionCode());
                            }
                        });
                        break;
                    case UpdateStatus.TIMEOUT:
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(BrilevexActivity.this, getString(R.string.sp_alter_link_timeout));
                            }
                        });
                        break;
                    case UpdateStatus.NO:
                        break;
                    case UpdateStatus.NOWIFI: //wifi提示更新
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                UpdateVersionUtil.showWifiDialog(BrilevexActivity.this, versionInfo);
                            }
                        });
                        break;
                }
            }
        });

        // The local version name is read immediately; it does not wait for the remote check above.
        app_version_text = AppUtils.getVersionName(this);
    }

    private void requestBluetoot(int code) {
        // Shows the system prompt to turn Bluetooth on; its result comes back to onActivityResult
        // under the given request code.
        Intent in = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(in, code);
    }

    /**
     * 删除临时文件
     */
    private void checkTemporaryFile() {
        // Everything under the "Delay/" folder of the internal media path is removed at each
        // initialization.
        final String tempPath = SaveMediaUtils.getBrilevexInternalPath() + "Delay/";
        File file = new File(tempPath);
        Log.d(TAG, "checkTemporaryFile: 111111");
        FileUtil.deleteAllFiles(file);
    }

    private void createLogcat() {

        File sootyfile = new File(Environment.getExternalStorageDirectory() + "/Brilevex");
        File logfile = new File(sootyfile + "/log");
        File outputLogCatFile = new File(logfile, "logcat_" + System.currentTimeMillis() + ".txt");

        if (!sootyfile.exists()) {
            sootyfile.mkdir();
        }

        if (!logfile.exists()) {
            logfile.mkdir();
        }

        try {
            Runtime.getRuntime().exec("logcat -c");
            Runtime.getRuntime().exec("logcat -f " + outputLogCatFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
