/*
 * Runs a device firmware update from a full-screen dialog. It shows version details and checks the
 * battery level, then downloads the image over HTTP on an IO thread. The image is split into
 * 48-byte packets and handed one at a time to the Communication singleton. EventBus broadcasts
 * that acknowledge the start command, each packet and the end command, or that report failures and
 * connection changes, arrive in broadcastAction, which advances the packet index or finishes the
 * update. A weakly held Handler provides the timeouts that resend the start command or the current
 * packet, and RxTimer instances retry sends that Communication reports as refused. updateResult
 * cancels all pending work, restores the heartbeat and shows the outcome.
 */
package com.brilevex.atom2.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.customview.UpdateProgress;
import com.brilevex.atom2.model.BroadcastActionEvent;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.common.model.atom2.Atom2FirmWareVersionInfo;
import com.brilevex.common.utils.UrlUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FirmWareUpdateDialog extends BaseDialog implements DialogInterface.OnDismissListener {

    /**
     * Kept for string lookups in initView, which runs outside any callback that supplies a
     * Context.
     */
    private Context context;
    //消息what
    private static final int RESEND_MESSAGE = 1;
    /**
     * Handler message codes: resend the start command, close after success, return to the prompt
     * after failure, and send the first packet after the device accepts the start command.
     */
    private static final int RESEND_MESSAGE_START = 2;
    private static final int DISSMISS_DIALOG_MESSAGE = 3;
    private static final int REST_DIALOG_MESSAGE = 4;
    private static final int DELAY_SEND_FIRST_PACKAGE = 5;

    private static final String TAG = "FirmWareUpdateDialoglog";
    /**
     * Firmware image split into packets; element i holds packet number i + 1, because the device
     * protocol numbers packets from 1.
     */
    private ArrayList<byte[]> dataQueue;
    private FileInputStream fileInputStream;
    private Atom2FirmWareVersionInfo yuntaifirmWareVersionInfo;
    private Atom2FirmWareVersionInfo latestFirmWareVersionInfo;
    private MyHandler mHandler;

    /**
     * Counts how many times the start command has been resent after a timeout; the Handler gives
     * up once it exceeds 5.
     */
    private int sendStartCount = 0;
    /**
     * True from the moment the user passes the battery check until updateResult finishes; exposed
     * through isUpdating().
     */
    private boolean isUpdating;
    /**
     * One-based index of the packet most recently sent; also the numerator of the progress
     * percentage.
     */
    private int currentPackage = 1;
    /**
     * Starts at 1 so updateProgress never divides by zero before getDataQueue has run; it is
     * replaced by the real packet count.
     */
    private int packageSize = 1;//总包数
    private String filePath;
    /**
     * Each of the three timers below retries one kind of send (start, end or packet) while
     * Communication refuses it, and all three are cancelled together whenever the update ends or
     * the dialog closes.
     */
    private RxTimer startUpdateTimer;
    private RxTimer sendUpdateEndDataTimer;
    private RxTimer sendDataQueueTimer;

    private TextView currentVersion;
    private TextView latestVersion;
    private TextView updateSize;
    private TextView updateData;
    private TextView updateDescribe;

    private TextView dowloadprogress;
    private TextView updateResultView;
    private View view;
    private View updatingView;
    private TextView knowElectricCantUpdate;
    private View hintupdateview;
    private View updateNowView;
    private View cancelUpdate;
    private View hintupdateNoElectric;
    private UpdateProgress updateProgressSeekbar;

    public boolean isUpdating() {
        return isUpdating;
    }

    /**
     * show() must run before initView: show() triggers onCreate, which installs the inflated
     * layout, and only then can findViewById return the views. The EventBus registration is undone
     * in dismiss(). When autoUpdate is set, the update starts at once with no user click, subject
     * to the same battery check.
     */
    public FirmWareUpdateDialog(Context context, int themeResId, int currentDegress, boolean autoUpdate, boolean isSystemDown, Atom2FirmWareVersionInfo yuntaifirmWareVersionInfo, Atom2FirmWareVersionInfo latestFirmWareVersionInfo) {
        super(context, themeResId);
        this.context = context;
        this.yuntaifirmWareVersionInfo = yuntaifirmWareVersionInfo;
        this.latestFirmWareVersionInfo = latestFirmWareVersionInfo;
        this.currentDegress = currentDegress;
        if (mHandler==null){
            mHandler= new MyHandler(FirmWareUpdateDialog.this);
        }
        view = LayoutInflater.from(context).inflate(R.layout.atom2_firmware_update_dialog, null);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setOnDismissListener(this);
        show();
        initView(isSystemDown);
        EventBus.getDefault().register(FirmWareUpdateDialog.this);
        derecitonChange(this.currentDegress);
        if (autoUpdate)
            clickStartUpdate();
    }


    /**
     * Installs the layout inflated in the constructor and makes the window fill the screen with no
     * title bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(view);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    /**
     * Besides closing the window, clears the updating flag in Communication, tells other listeners
     * the dialog is gone, drops every queued timeout so none can act on a closed dialog, and stops
     * receiving device events.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        //设置未正在升级
        Communication.getInstance().setFirmaWareUpdating(false);
        //通知弹框已关闭
        EventBus.getDefault().post(new BroadcastActionEvent("action_firmwareupdate_dialog_dissmiss"));
        mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(FirmWareUpdateDialog.this);

    }


    /**
     * Called after dismiss(), and also when the window is dismissed by other means, so the retry
     * timers cannot keep sending to the device once the dialog is gone.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (startUpdateTimer != null) {
            startUpdateTimer.cancel();
        }
        if (sendUpdateEndDataTimer != null) {
            sendUpdateEndDataTimer.cancel();
        }
        if (sendDataQueueTimer != null) {
            sendDataQueueTimer.cancel();
        }
    }

    /**
     * Sets the rotation of the three content panels to the negative of the given angle. A zero
     * duration applies it at once instead of animating.
     */
    @Override
    public void derecitonChange(int currentDegress) {
        AnimatorSet mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(ObjectAnimator.ofFloat(hintupdateview, "rotation", -currentDegress));
        mAnimatorSet.playTogether(ObjectAnimator.ofFloat(updatingView, "rotation", -currentDegress));
        mAnimatorSet.playTogether(ObjectAnimator.ofFloat(updateResultView, "rotation", -currentDegress));
        mAnimatorSet.setDuration(0);
        mAnimatorSet.start();
    }


    /**
     * Binds the views, starts on the prompt panel with the others hidden, and fills in version
     * details. Any detail that is null hides its row instead of showing "null". For example, a
     * romSize of "1024" is shown as the firmware-size label followed by ":1024kb".
     */
    private void initView(boolean hideCancel) {
        hintupdateNoElectric = (View) findViewById(R.id.hintupdateNoElectric);
        knowElectricCantUpdate = (TextView) findViewById(R.id.knowElectricCantUpdate);
        hintupdateview = (View) findViewById(R.id.hintupdateview);
        currentVersion = (TextView) findViewById(R.id.currentVersion);
        latestVersion = (TextView) findViewById(R.id.latestVersion);
        updateSize = (TextView) findViewById(R.id.updateSize);
        updateData = (TextView) findViewById(R.id.updateData);
        updateDescribe = (TextView) findViewById(R.id.updateDescribe);
        cancelUpdate = (View) findViewById(R.id.cancelUpdate);
        updateNowView = (View) findViewById(R.id.updateNowView);
        updatingView = (View) findViewById(R.id.updatingView);
        dowloadprogress = (TextView) findViewById(R.id.dowloadprogress);
        updateProgressSeekbar = (UpdateProgress) findViewById(R.id.updateProgressSeekbar);
        updateResultView = (TextView) findViewById(R.id.updateResultView);
        hintupdateview.setVisibility(View.VISIBLE);
        hintupdateNoElectric.setVisibility(View.GONE);
        updatingView.setVisibility(View.GONE);
        updateResultView.setVisibility(View.GONE);
        if (hideCancel) {
            cancelUpdate.setVisibility(View.GONE);
        }
        knowElectricCantUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        cancelUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        updateNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickStartUpdate();
            }
        });
        if (yuntaifirmWareVersionInfo.latestVersion == null) {
            currentVersion.setVisibility(View.GONE);
        } else {
            currentVersion.setVisibility(View.VISIBLE);
            currentVersion.setText(context.getText(R.string.current_version) + ":" + yuntaifirmWareVersionInfo.latestVersion);
        }
        if (latestFirmWareVersionInfo.latestVersion == null) {
            latestVersion.setVisibility(View.GONE);
        } else {
            latestVersion.setVisibility(View.VISIBLE);
            latestVersion.setText(context.getText(R.string.latest_version) + ":" + latestFirmWareVersionInfo.latestVersion);
        }
        if (latestFirmWareVersionInfo.romSize == null) {
            updateSize.setVisibility(View.GONE);
        } else {
            updateSize.setVisibility(View.VISIBLE);
            updateSize.setText(context.getText(R.string.firmware_size) + ":" + latestFirmWareVersionInfo.romSize + "kb");
        }
        if (latestFirmWareVersionInfo.releaseDate == null) {
            updateData.setVisibility(View.GONE);
        } else {
            updateData.setVisibility(View.VISIBLE);
            updateData.setText(context.getText(R.string.update_date) + ":" + latestFirmWareVersionInfo.releaseDate);
        }
        if (latestFirmWareVersionInfo.releaseDescription == null) {
            updateDescribe.setVisibility(View.GONE);
        } else {
            updateDescribe.setVisibility(View.VISIBLE);
            updateDescribe.setText(context.getText(R.string.version_describe) + ":" + latestFirmWareVersionInfo.releaseDescription);
        }
    }

    /**
     * A battery reading of 0 is excluded from the low-battery test, so it proceeds as if charged.
     * For example, 30 shows the low-battery panel, while 0 or 60 switches to the progress panel
     * and starts the download.
     */
    private void clickStartUpdate() {
        int yuntaiBatteryLevel = Communication.getInstance().getYuntaiBatteryLevel();
        Log.e(TAG, "clickStartUpdate: yuntaiBatteryLevel =" + yuntaiBatteryLevel);
        if (yuntaiBatteryLevel < 50 && yuntaiBatteryLevel != 0) {
            hintupdateview.setVisibility(View.GONE);
            hintupdateNoElectric.setVisibility(View.VISIBLE);
            updatingView.setVisibility(View.GONE);
            updateResultView.setVisibility(View.GONE);
        } else {
            isUpdating = true;
            hintupdateview.setVisibility(View.GONE);
            hintupdateNoElectric.setVisibility(View.GONE);
            updatingView.setVisibility(View.VISIBLE);
            updateResultView.setVisibility(View.GONE);
            downFirmWare();//开始下载固件
        }
    }


    /**
     * The body runs on an IO thread and its results are delivered on the main thread. The progress
     * values only reach a log line. onComplete leads to the transfer to the device, and onError,
     * which also receives any exception thrown inside subscribe, leads to the failure path.
     */
    private void downFirmWare() {
        Log.d(TAG, "down: FirmWareVersionInfo latestFirmWareVersionInfo =" + latestFirmWareVersionInfo);
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                //删除文件夹
                File file = new File(UrlUtils.Atom2_FirmWareDir);
                // Clears any earlier image first, so a partial file from a failed run is never
                // sent to the device.
                FileUtil.deleteAllFiles(file);
                URL url = new URL(latestFirmWareVersionInfo.romUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                int responseCode = conn.getResponseCode();
                File downloadFile = new File(UrlUtils.Atom2_FirmWareDir);
                if (!(downloadFile.exists())) {
                    downloadFile.mkdirs();
                }
                String address = UrlUtils.Atom2_FIRMWARELOCAL_ADDRESS;
                File dowloadFile = new File(address);
                // 206 is accepted as well as 200; any other status is reported as an error without
                // reading the body.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    InputStream inputStream = conn.getInputStream();
                    FileOutputStream fileOutputStream = null;
                    try {
                    fileOutputStream = new FileOutputStream(dowloadFile);// 根据文件路径创建文件流对象
                    byte[] buff = new byte[16 * 1024];
                    int len = 0;
                    long downsize = 0;//已下载大小
                    //下载文件的大小
                    long fileSize = conn.getContentLength();
                    // 从网络访问文件流对象中读取数据写入本地文件中
                    while ((len = inputStream.read(buff)) != -1) {
                        fileOutputStream.write(buff, 0, len);
                        //实时下载的大小
                        downsize = downsize + len;
                        //下载进度
                        int pro = (int) ((downsize * 100) / fileSize);
                        emitter.onNext(pro);
                    }
                    fileOutputStream.flush();
                    } finally {
                        try {
                            inputStream.close();
                        } finally {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        }
                    }
                    // filePath is set only after a complete write, and sendStartOrder reads it on
                    // the main thread once onComplete arrives.
                    filePath = address;
                    emitter.onComplete();

                } else {
                    emitter.onError(new Throwable("ResponseCode =" + responseCode));
                }
                } finally {
                    conn.disconnect();
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Integer i) {
                Log.e(TAG, "onNext: integer =" + i);

            }

            @Override
            public void onError(Throwable e) {
                dowloadFileError();
            }

            @Override
            public void onComplete() {
                sendStartOrder();
            }
        });
    }

    /**
     * Removes whatever was partly written before reporting the failure, so a later attempt starts
     * from an empty folder.
     */
    private void dowloadFileError() {
        Log.d(TAG, "dowloadFileError: ");
        File file = new File(UrlUtils.Atom2_FirmWareDir);
        FileUtil.deleteAllFiles(file);
        updateResult(false);
    }

    /**
     * Cancels every Handler message and retry timer first, so no late timeout or retry can run
     * after the result is decided. On success it copies the new version number into the cached
     * current-version info held by Communication, and closes the dialog after 3 s. On failure it
     * shows the message and returns to the prompt after 2 s.
     */
    private void updateResult(boolean isSucceed) {
        Log.d(TAG, "updateResult: succeed =" + isSucceed);
        mHandler.removeCallbacksAndMessages(null);
        if (startUpdateTimer != null) {
            startUpdateTimer.cancel();
        }
        if (sendUpdateEndDataTimer != null) {
            sendUpdateEndDataTimer.cancel();
        }
        if (sendDataQueueTimer != null) {
            sendDataQueueTimer.cancel();
        }
        if (isSucceed) {
            updateResultView.setText(R.string.update_succeed);
            //修改当前版本
            Atom2FirmWareVersionInfo yuntaifirmWareVersionInfo = Communication.getInstance().getYuntaifirmWareVersionInfo();
            Atom2FirmWareVersionInfo latestFirmWareVersionInfo = Communication.getInstance().getLatestFirmWareVersionInfo();
            if (yuntaifirmWareVersionInfo != null && latestFirmWareVersionInfo != null) {
                yuntaifirmWareVersionInfo.latestVersion = latestFirmWareVersionInfo.latestVersion;
            }
            mHandler.sendEmptyMessageDelayed(DISSMISS_DIALOG_MESSAGE, 3 * 1000);
            //升级成功
            EventBus.getDefault().post(new BroadcastActionEvent("action_firmwareupdate_succeed"));
        } else {
            // If the prompt is already showing, nothing is under way; the method returns here and
            // leaves the flags, the heartbeat and the panels as they are.
            if(hintupdateview.getVisibility()==View.VISIBLE)
            {
                return;
            }
            updateResultView.setText(R.string.update_failed);
            mHandler.sendEmptyMessageDelayed(REST_DIALOG_MESSAGE, 2 * 1000);

        }
        updateResultView.setVisibility(View.VISIBLE);
        updatingView.setVisibility(View.GONE);
        hintupdateview.setVisibility(View.GONE);
        // Reached on success and on a shown failure: ends the updating state in Communication and
        // restarts the heartbeat that startUpdate stopped.
        Communication.getInstance().setFirmaWareUpdating(false);
        Communication.getInstance().startHeartbeat();
        isUpdating = false;
    }

    /**
     * Returns to the prompt so the user can try again, showing the cancel button even if the
     * constructor hid it. It also clears any timeouts and retries that are still pending.
     */
    private void restDialogUI() {
        Log.d(TAG, "restDialogUI: ");
        updateResultView.setVisibility(View.GONE);
        updatingView.setVisibility(View.GONE);
        hintupdateNoElectric.setVisibility(View.GONE);
        hintupdateview.setVisibility(View.VISIBLE);
        cancelUpdate.setVisibility(View.VISIBLE);
        mHandler.removeCallbacksAndMessages(null);
        if (startUpdateTimer != null) {
            startUpdateTimer.cancel();
        }
        if (sendUpdateEndDataTimer != null) {
            sendUpdateEndDataTimer.cancel();
        }
        if (sendDataQueueTimer != null) {
            sendDataQueueTimer.cancel();
        }
    }

    /**
     * Resets both resend counters before a new transfer. It opens the downloaded file, builds the
     * packet list and starts the device handshake. Any missing piece reports failure instead. The
     * stream is closed at the end in every case except an early return; a second close of a stream
     * that getDataQueue already closed does nothing.
     */
    private void sendStartOrder() {
        Log.d(TAG, "sendStartOrder: ");
        sendPakegeCount = 0;
        sendStartCount = 0;
        File file = new File(filePath);
        if (!file.exists()) {
            updateResult(false);
            Log.e(TAG, "sendStartOrder: 升级文件不存在");
            return;
        }
        fileInputStream = getInputStream(file);
        if (fileInputStream == null) {
            updateResult(false);
            Log.e(TAG, "sendStartOrder: 获取升级文件流失败");
            return;
        }
        dataQueue = getDataQueue(filePath, fileInputStream);
        if (dataQueue == null) {
            updateResult(false);
            Log.e(TAG, "sendStartOrder: 获取升级文件dataQueue失败");
        } else {
            //开始升级
            startUpdate();
        }
        try {
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or cannot be opened, and the caller treats that as a
     * failed update.
     */
    private FileInputStream getInputStream(File file) {
        Log.d(TAG, "getInputStream: ");
        FileInputStream inputStream = null;
        try {
            if (!file.exists()) {
                return null;
            }
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Splits the file into 48-byte packets, rounding the count up. For example, 100 bytes gives
     * 100/48 = 2 with a remainder, so 3 packets of 48, 48 and 4 bytes. packageSize is set to that
     * count. Returns null for an empty file or when available() throws.
     */
    private synchronized ArrayList<byte[]> getDataQueue(String filePath, FileInputStream fileInputStream) {
        Log.d(TAG, "getDataQueue: filePath =" + filePath);
        ArrayList<byte[]> dataQueue = new ArrayList<>();
        if (fileInputStream == null)
            return null;
        try {

            if (fileInputStream.available() < 1) {
                return null;
            }
            //每包48字节
            int count = fileInputStream.available() / 48;
            if (fileInputStream.available() % 48 != 0) {
                count++;
            }
            FileInputStream inputStream = fileInputStream;
            for (int i = 0; i < count; i++) {
                byte[] buff = new byte[48];
                try {
                    int len = -1;
                    if ((len = inputStream.read(buff, 0, buff.length)) == -1) {
                        break;
                    }
                    // A short read, such as the final 4 bytes above, reopens the file and skips to
                    // offset 48*i so the last packet can be read into a buffer sized exactly to
                    // the bytes left. The device therefore receives a packet shorter than 48 bytes
                    // rather than one padded with zeros.
                    if (len != buff.length) {
                        inputStream.close();
                        //读取块
                        try {
                            inputStream = new FileInputStream(filePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            inputStream = null;
                            continue;
                        }
                        inputStream.skip(48 * i);
                        buff = new byte[len];
                        len = inputStream.read(buff, 0, buff.length);
                        if (len == -1)
                            break;
                    }
                    dataQueue.add(buff);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closes only a stream reopened here; the stream passed in belongs to sendStartOrder,
            // which closes it.
            if (inputStream != null && inputStream != fileInputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            packageSize = count;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return dataQueue;

    }

    /**
     * Stops the heartbeat so it does not interleave with update traffic, then sends the start
     * command. If Communication refuses it, a timer retries every 500 ms and fails once the tick
     * number exceeds 5. Either way a 3 s timeout is armed. If no start acknowledgement cancels it,
     * the Handler calls this method again. With sendStartCount starting at 0, that gives six
     * resends before failing on the seventh timeout.
     */
    private synchronized void startUpdate() {
        Log.d(TAG, "startUpdate: ");
        Communication.getInstance().stopHeartbeat();
        Communication.getInstance().setFirmaWareUpdating(true);
        mHandler.removeMessages(DELAY_SEND_FIRST_PACKAGE);
        if (!Communication.getInstance().startFirmware_Upgrade()) {
            if (startUpdateTimer == null) {
                startUpdateTimer = new RxTimer();
            }
            startUpdateTimer.cancel();
            startUpdateTimer.interval(500, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer t) {
                    if (Communication.getInstance().startFirmware_Upgrade()) {
                        t.cancel();
                    } else if (number > 5) {
                        startUpdateTimer.cancel();
                        updateResult(false);
                    }
                }
            });
        }
        mHandler.sendEmptyMessageDelayed(RESEND_MESSAGE_START, 3 * 1000);
    }

    /**
     * Counts consecutive 5 s timeouts waiting for a packet acknowledgement; every acknowledgement
     * event resets it to 0.
     */
    private int sendPakegeCount = 0;
    private final int MaxReSendTime = 5;

    /**
     * currentPackage is the one-based index the device reports, and receiverSucceed tells whether
     * it accepted that packet. On success the next index is sent, unless the stored index already
     * equals packageSize, in which case the end command follows. On failure the same index is sent
     * again. Example: packageSize 3, stored index 2, device acks 2 → index 3 is sent; a later ack
     * with the stored index at 3 ends the upgrade.
     */
    private synchronized void sendFirmwareData(int currentPackage, boolean receiverSucceed) {
        Log.d(TAG, "sendFirmwareData: returnIndex =" + currentPackage + ",nextPakega =" + receiverSucceed);
        mHandler.removeMessages(RESEND_MESSAGE);

        if (receiverSucceed) {
            if (this.currentPackage == packageSize) {
                endFirmwareUpgrade();
            } else {
                this.currentPackage = currentPackage + 1;
                sendDataQueue(this.currentPackage, dataQueue);
            }
        } else {
            this.currentPackage = currentPackage;
            sendDataQueue(this.currentPackage, dataQueue);
        }

        updateProgress();
    }

    /**
     * Sends element currentPackage - 1 because packet numbers start at 1. If Communication refuses
     * the send, a timer retries every 100 ms and gives up after tick 30 by ending and failing the
     * upgrade. A 5 s timeout is then re-armed; if no acknowledgement arrives, the Handler resends
     * the current packet.
     */
    private synchronized void sendDataQueue(int currentPackage, ArrayList<byte[]> dataQueue) {
        Log.d(TAG, "sendDataQueue: index =" + currentPackage);
        if (!Communication.getInstance().sendFirmwareUpdateData(currentPackage, dataQueue.get(currentPackage - 1))) {
            if (sendDataQueueTimer == null) {
                sendDataQueueTimer = new RxTimer();
            }
            sendDataQueueTimer.cancel();
            sendDataQueueTimer.interval(100, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer t) {
                    Log.e(TAG, "run: reSendTime =" + number);
                    if (Communication.getInstance().sendFirmwareUpdateData(currentPackage, dataQueue.get(currentPackage - 1))) {
                        t.cancel();
                    } else if (number > 30) {
                        t.cancel();
                        endFirmwareUpgrade();
                        updateResult(false);
                    }
                }
            });
        }
        mHandler.removeMessages(RESEND_MESSAGE);
        mHandler.sendEmptyMessageDelayed(RESEND_MESSAGE, 5 * 1000);
    }

    //升级完成
    private synchronized void updateEnd(int returnData) {
        Log.d(TAG, "updateEnd: returndata =" + returnData);
        mHandler.removeCallbacksAndMessages(null);
        sendStartCount = 0;
        if (returnData == 0) {
            updateResult(false);
        } else {
            updateResult(true);
        }
    }

    /**
     * Integer percentage of packets handled, e.g. packet 150 of 300 gives 150*100/300 = 50.
     */
    private void updateProgress() {
        int progress = currentPackage * 100 / packageSize;
        updateProgressSeekbar.setCurrentProgress(progress);
        dowloadprogress.setText(progress + "%");
    }

    /**
     * Discards the packet retry timer so no packet can follow the end command; sendDataQueue
     * creates a new one if needed. The end command is retried every 500 ms while refused, up to
     * tick 5. The packet and start timeouts are removed, so the outcome comes from the end event
     * or from this timer.
     */
    private synchronized void endFirmwareUpgrade() {
        Log.d(TAG, "endFirmwareUpgrade: ");
        if (sendDataQueueTimer != null) {
            sendDataQueueTimer.cancel();
            sendDataQueueTimer = null;
        }
        if (!Communication.getInstance().endFirmwareUpgrade()) {
            if (sendUpdateEndDataTimer == null) {
                sendUpdateEndDataTimer = new RxTimer();
            }
            sendUpdateEndDataTimer.cancel();
            sendUpdateEndDataTimer.interval(500, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer t) {
                    if (Communication.getInstance().endFirmwareUpgrade()) {
                        sendUpdateEndDataTimer.cancel();
                    } else if (number > 5) {
                        sendUpdateEndDataTimer.cancel();
                        updateResult(false);
                    }
                }
            });
        }
        mHandler.removeMessages(RESEND_MESSAGE);
        mHandler.removeMessages(RESEND_MESSAGE_START);
    }

    /**
     * Runs on the main thread, so every change to the update state happens there, as do the
     * Handler callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void broadcastAction(BroadcastActionEvent event) {
        String action = event.getAction();
        if (null == action)
            return;
        int firmWareState = -1;
        switch (action) {
            //开始升级
            case "firmware_upgrade_start":
                firmWareState = 0;
                break;
            //升级结束
            case "firmware_upgrade_end":
                firmWareState = 1;
                break;
            case "firmware_upgrade_failed":
                firmWareState = 2;
                break;
            case "action_bleconnect_state_change":
                firmWareState = 3;
                break;
            //传输包
            case "firmware_upgrade_transport_package":
                firmWareState = 4;
                break;
        }
        switch (firmWareState) {
            case 0:
                // The device accepted the start command: stop resending it, reset the index and
                // send packet 1 after a 2 s delay.
                if (event.isaBoolean()) {
                    mHandler.removeMessages(RESEND_MESSAGE_START);//停止定时任务
                    mHandler.removeMessages(RESEND_MESSAGE);//停止定时任务
                    // 成功开始准备发送第一包
                    currentPackage = 1;
                    mHandler.removeMessages(DELAY_SEND_FIRST_PACKAGE);//发送延迟
                    mHandler.sendEmptyMessageDelayed(DELAY_SEND_FIRST_PACKAGE, 2 * 1000);//延迟发送
                } else {
                    updateResult(false);
                }
                break;
            case 1:
                updateEnd(event.getAnInt1());
                break;
            case 2:
                mHandler.removeMessages(RESEND_MESSAGE);
                updateResult(false);
                break;
            // When the connection changes on the prompt panel the dialog closes; during a transfer
            // the update fails; while a result is showing nothing happens.
            case 3://蓝牙连接状态改变
                if (hintupdateview.getVisibility() == View.VISIBLE) {
                    dismiss();
                } else if (updatingView.getVisibility() == View.VISIBLE) {
                    updateResult(false);
                }
                break;
            case 4:
                //重置发包计数
                sendPakegeCount = 0;
                // getAnInt1 carries the packet number and getAnInt2 equal to 1 means the device
                // accepted it.
                sendFirmwareData(event.getAnInt1(), event.getAnInt2() == 1 ? true : false);
                break;
        }

    }

    /**
     * Holds the dialog through a WeakReference, so queued delayed messages do not keep a closed
     * dialog in memory.
     */
    private static class MyHandler extends Handler {
        private WeakReference<FirmWareUpdateDialog> weakReference;

        MyHandler(FirmWareUpdateDialog dialog) {
            weakReference = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            FirmWareUpdateDialog dialog = weakReference.get();
            if (dialog == null || dialog.mHandler == null) {
                return;
            }
            Log.d(TAG, "handleMessage: msg.what =" + msg.what);
            switch (msg.what) {
                //重发开始升级指令
                case RESEND_MESSAGE_START:
                    if (dialog.sendStartCount > 5) {
                        dialog.updateResult(false);
                    } else {
                        dialog.sendStartCount++;
                        dialog.mHandler.removeMessages(RESEND_MESSAGE_START);
                        dialog.startUpdate();
                    }
                    break;
                // A packet timeout resends the current packet; sendFirmwareData with false re-arms
                // the 5 s timeout. Because the counter is checked before it is incremented, six
                // resends happen before the seventh timeout ends and fails the upgrade.
                case RESEND_MESSAGE:
                    if (dialog.sendPakegeCount > 5) {
                        dialog.endFirmwareUpgrade();
                        dialog.updateResult(false);
                    } else {
                        //重新发送数据
                        dialog.sendFirmwareData(dialog.currentPackage, false);
                        dialog.sendPakegeCount++;
                    }
                    break;
                case DISSMISS_DIALOG_MESSAGE:
                    dialog.dismiss();
                    break;
                case REST_DIALOG_MESSAGE:
                    dialog.restDialogUI();
                    break;
                // Sends packet 1; passing false resends the stored index, which was set to 1 when
                // the start was acknowledged.
                case DELAY_SEND_FIRST_PACKAGE:
                    dialog.sendFirmwareData(1, false);
                    break;
                default:
                    break;
            }
        }
    }
}
