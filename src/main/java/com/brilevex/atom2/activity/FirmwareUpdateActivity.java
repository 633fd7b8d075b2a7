/*
 * Screen that compares the connected device's firmware version with the latest version held by
 * Communication, and then either offers an update or shows whatever version data is known.
 * initDate fills the views and runs again whenever an EventBus broadcast reports a server query
 * result, a firmware exception state or a finished update. A disconnect broadcast closes the
 * screen, and so does a missing real connection when initDate runs. Tapping start update shows a
 * shade and opens FirmWareUpdateDialog, and a dialog-dismiss broadcast hides the shade again.
 * Margins and the scroll height switch between landscape and portrait values, both at creation and
 * on configuration changes.
 */
package com.brilevex.atom2.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.dialog.ExitNullDialog;
import com.brilevex.atom2.dialog.FirmWareUpdateDialog;
import com.brilevex.atom2.dialog.HintDialog;
import com.brilevex.atom2.model.BroadcastActionEvent;
import com.brilevex.atom2.utils.UpdateVersionUtil;
import com.brilevex.common.model.atom2.Atom2FirmWareVersionInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FirmwareUpdateActivity extends BasiActivity implements View.OnClickListener {
    private ImageView back;
    private TextView hasNewVersionTitle;
    private ImageView updateRocketIcom;
    private ScrollView scrollView;
    private TextView device_name;
    private TextView device_number;
    private View device_versionView;
    private TextView device_version;
    private View latestVersionView;
    private TextView latestVersion;
    private View updateSizeView;
    private TextView updateSize;
    private View updateDataView;
    private TextView updateData;
    private View updateDescribeView;
    private TextView updateDescribe;
    private TextView startUpdate;
    /**
     * Overlay shown while the update dialog is open; only the
     * action_firmwareupdate_dialog_dissmiss broadcast hides it again.
     */
    private ImageView startUpdateShade;
    /**
     * Kept so that a hint arriving while one is showing changes its text instead of creating a
     * second dialog.
     */
    private HintDialog hintDialog;
    /**
     * Last update dialog opened from startUpdate; the recoder_key handler checks it so the key is
     * ignored during an update.
     */
    private FirmWareUpdateDialog firmWareUpdateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atom2_firmware_update_activity);
        // initView must run first because initDate and screenOrientationChange write to the views
        // it looks up.
        initView();
        // Even when initDate calls finish, onCreate still goes on and registers with EventBus, and
        // onDestroy later unregisters it.
        initDate();

        Configuration configuration = this.getResources().getConfiguration();
        int i = configuration.orientation;
        // An orientation value that is neither landscape nor portrait keeps the layout params from
        // the XML layout.
        if (i == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
            screenOrientationChange(true);
        } else if (i == Configuration.ORIENTATION_PORTRAIT) { //竖屏
            screenOrientationChange(false);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registration happens once per onCreate, so it is dropped here, which stops broadcasts
        // from reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.back);
        hasNewVersionTitle = (TextView) findViewById(R.id.hasNewVersionTitle);
        updateRocketIcom = (ImageView) findViewById(R.id.updateRocketIcom);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        device_name = (TextView) findViewById(R.id.device_name);
        device_number = (TextView) findViewById(R.id.device_number);
        device_versionView = (View) findViewById(R.id.device_versionView);
        device_version = (TextView) findViewById(R.id.device_version);
        latestVersionView = (View) findViewById(R.id.latestVersionView);
        latestVersion = (TextView) findViewById(R.id.latestVersion);
        updateSizeView = (View) findViewById(R.id.updateSizeView);
        updateSize = (TextView) findViewById(R.id.updateSize);
        updateDataView = (View) findViewById(R.id.updateDataView);
        updateData = (TextView) findViewById(R.id.updateData);
        updateDescribeView = (View) findViewById(R.id.updateDescribeView);
        updateDescribe = (TextView) findViewById(R.id.updateDescribe);
        startUpdate = (TextView) findViewById(R.id.startUpdate);
        startUpdateShade = (ImageView) findViewById(R.id.startUpdateShade);

        back.setOnClickListener(this);
        startUpdate.setOnClickListener(this);
    }

    /**
     * Runs at creation and again for several broadcasts, so each branch sets every visibility it
     * relies on rather than trusting what an earlier run left.
     */
    private void initDate() {
        if (!Communication.getInstance().isBtRealConnect()) {
            finish();
        } else {
            if (Communication.getInstance().getBluetoothDevice() != null && Communication.getInstance().getBluetoothDevice().getName() != null) {
                device_name.setText(Communication.getInstance().getBluetoothDevice().getName());
            }
            Atom2FirmWareVersionInfo yuntaifirmWareVersionInfo = Communication.getInstance().getYuntaifirmWareVersionInfo();
            Atom2FirmWareVersionInfo latestFirmWareVersionInfo = Communication.getInstance().getLatestFirmWareVersionInfo();
            Log.e("fdasdfasdf", "initDate: " +
                    "\nyuntaifirmWareVersionInfo =" + yuntaifirmWareVersionInfo +
                    "\nlatestFirmWareVersionInfo =" + latestFirmWareVersionInfo);
            // A result of 0 takes the no-update branch; any other value takes the update branch,
            // which shows every detail row.
            int i = UpdateVersionUtil.checkVersionUpdate(latestFirmWareVersionInfo, yuntaifirmWareVersionInfo);
            if (i == 0) {
                hasNewVersionTitle.setText(R.string.latest_version_was_not_detected);
                // Every detail row is hidden first and then only rows with known data are shown
                // again, so a rerun after a successful update removes stale size, date and
                // description rows.
                startUpdate.setVisibility(View.GONE);
                device_versionView.setVisibility(View.GONE);
                latestVersionView.setVisibility(View.GONE);
                updateSizeView.setVisibility(View.GONE);
                updateDataView.setVisibility(View.GONE);
                updateDescribeView.setVisibility(View.GONE);

                // 设置显示当前版本和最新版本
                if (yuntaifirmWareVersionInfo != null && latestFirmWareVersionInfo != null) {
                    device_versionView.setVisibility(View.VISIBLE);
                    latestVersionView.setVisibility(View.VISIBLE);
                    // Only state 0 shows the reported device version; any other state shows
                    // Unknown.
                    if (yuntaifirmWareVersionInfo.state == 0) {
                        device_version.setText(yuntaifirmWareVersionInfo.latestVersion);
                    } else {
                        device_version.setText("Unknown");
                    }
                    switch (latestFirmWareVersionInfo.state) {
                        case 0:
                            latestVersion.setText("" + latestFirmWareVersionInfo.latestVersion);
                            break;
                        case 2:
                            latestVersion.setText("Internet Not Available");
                            break;
                        case 3:
                            latestVersion.setText("v0.0.0.0");
                            break;
                        default:
                            break;
                    }
                } else if (latestFirmWareVersionInfo != null) {
                    latestVersionView.setVisibility(View.VISIBLE);
                    switch (latestFirmWareVersionInfo.state) {
                        case 0:
                            latestVersion.setText("" + latestFirmWareVersionInfo.latestVersion);
                            break;
                        case 2:
                            latestVersion.setText("Internet Not Available");
                            break;
                        case 3:
                            latestVersion.setText("v0.0.0.0");
                            break;
                        default:
                            break;
                    }
                } else if (yuntaifirmWareVersionInfo != null) {
                    device_versionView.setVisibility(View.VISIBLE);
                    if (yuntaifirmWareVersionInfo.state == 0) {
                        device_version.setText(yuntaifirmWareVersionInfo.latestVersion);
                    } else {
                        device_version.setText("Unknown");
                    }
                }
            } else {
                // Both infos are dereferenced without checks here, so this branch requires
                // checkVersionUpdate to return nonzero only when both are non-null.
                hasNewVersionTitle.setText(R.string.detected_latest_version);
                startUpdate.setVisibility(View.VISIBLE);
                device_versionView.setVisibility(View.VISIBLE);
                latestVersionView.setVisibility(View.VISIBLE);
                updateSizeView.setVisibility(View.VISIBLE);
                updateDataView.setVisibility(View.VISIBLE);
                updateDescribeView.setVisibility(View.VISIBLE);
                device_version.setText("" + yuntaifirmWareVersionInfo.latestVersion);
                latestVersion.setText("" + latestFirmWareVersionInfo.latestVersion);
                // romSize is shown with a kb suffix; e.g. 512 is shown as 512kb.
                updateSize.setText("" + latestFirmWareVersionInfo.romSize + "kb");
                updateData.setText("" + latestFirmWareVersionInfo.releaseDate);
                updateDescribe.setText("" + latestFirmWareVersionInfo.releaseDescription);
            }
        }
    }

    /**
     * Delivered on the main thread because every case either touches views or finishes the
     * activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void broadcastAction(BroadcastActionEvent event) {
        String action = event.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "action_bleconnect_state_change":
                // A connection-state event whose isaBoolean is false closes the screen; true is
                // ignored.
                if (!event.isaBoolean()) {
                    finish();
                }
                break;
            case "atom2_query_server_firmaware_return":
                // Each of these three results reruns initDate so the title and rows show the
                // newest version info.
                initDate();
                break;
            case "atom2_firmaware_exception_state":
                initDate();
                break;
            case "action_firmwareupdate_succeed":
                initDate();
                break;
            case "action_firmwareupdate_dialog_dissmiss":
               startUpdateShade.setVisibility(View.GONE);
                break;
            case "yunta_push_remove_phone":
                showHintDialog(R.string.remove_phone_try_again);
                break;
            case "recoder_key":
                // The key does nothing while an update dialog is showing and updating, or when
                // isaBoolean is false; otherwise an ExitNullDialog is built whose dissmiss
                // callback finishes this activity.
                if(firmWareUpdateDialog!=null && firmWareUpdateDialog.isShowing() && firmWareUpdateDialog.isUpdating()){
                    return;
                }
                if(!event.isaBoolean()){
                    return;
                }
                ExitNullDialog exitNullDialog = new ExitNullDialog(FirmwareUpdateActivity.this, new ExitNullDialog.ExitNullDialogLisener() {
                    @Override
                    public void dissmiss() {
                        FirmwareUpdateActivity.this.finish();
                    }
                });
                break;
            default:
                break;
        }
    }

    private void showHintDialog(int value) {
        // A new HintDialog is built when none exists or the last one is no longer showing; a
        // showing one only gets its text replaced.
        if (hintDialog == null || !hintDialog.isShowing()) {
            hintDialog = new HintDialog(this, R.style.NoDialogTitlAndTransparent, 0, value);
        } else {
            hintDialog.setHint(value);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every value that is not landscape, undefined included, gets the portrait layout here,
        // while onCreate leaves undefined orientations alone.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenOrientationChange(true);
        } else {
            screenOrientationChange(false);
        }
    }

    /**
     * Landscape sets the scroll view height to 100 dp, the start button's bottom margin to 12 dp
     * and the rocket icon's top margin to 63 dp; portrait uses 210, 120 and 88 dp. The changed
     * LayoutParams are set back on each view so the views are laid out again.
     */
    private void screenOrientationChange(boolean isLandscape) {
        RelativeLayout.LayoutParams startUpdateParam = (RelativeLayout.LayoutParams) startUpdate.getLayoutParams();
        RelativeLayout.LayoutParams scrollViewParam = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        RelativeLayout.LayoutParams updateRocketIcomParam = (RelativeLayout.LayoutParams) updateRocketIcom.getLayoutParams();
        if (isLandscape) {
            // Pixel values are cut to int; e.g. at density 2.75, 63 dp gives 173.25, stored as
            // 173.
            startUpdateParam.bottomMargin = (int) dp2px(12);
            scrollViewParam.height = (int) dp2px(100);
            updateRocketIcomParam.topMargin = (int) dp2px(63);
        } else {
            startUpdateParam.bottomMargin = (int) dp2px(120);
            scrollViewParam.height = (int) dp2px(210);
            updateRocketIcomParam.topMargin = (int) dp2px(88);
        }
        startUpdate.setLayoutParams(startUpdateParam);
        scrollView.setLayoutParams(scrollViewParam);
        updateRocketIcom.setLayoutParams(updateRocketIcomParam);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.startUpdate:
                // The shade goes up before the dialog opens and only a dismiss broadcast takes it
                // down; each tap builds a new dialog with the device and latest version infos read
                // at that moment.
                startUpdateShade.setVisibility(View.VISIBLE);
                firmWareUpdateDialog = new FirmWareUpdateDialog(this, R.style.NoDialogTitlAndTransparent, 0, true,false, Communication.getInstance().getYuntaifirmWareVersionInfo(), Communication.getInstance().getLatestFirmWareVersionInfo());
                break;
            default:
                break;
        }
    }

}
