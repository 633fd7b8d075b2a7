/*
 * Bottom capture bar with an album thumbnail, a start button, a pause button and a video/photo
 * slide switch. Clicks are throttled to one per second and are forwarded, along with slide
 * changes, to a BottomMenuControlInterface set by the host. Start is refused with a popup when
 * M2YunTaiHelper reports no real Bluetooth connection and the current mode needs one. changeUI
 * sets the start button's state and which controls show from the current mode in AppControlModel,
 * and records a running capture in fromUser. Configuration callbacks from both camera singletons
 * reach a Handler that enables or disables the switch, but only while fromUser is false.
 */
package com.brilevex.snoppaeditor.mylayout;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera.M2Camera;
import com.brilevex.atom2.camera2.Device;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.dialog.CustomPopupWindow;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.myutils.PhoneOrientationChangeUtils;
import com.brilevex.snoppaeditor.myutils.utilstool;
import com.brilevex.snoppaeditor.myview.CircleImageView;
import com.brilevex.snoppaeditor.myview.RecoderBtView;
import com.brilevex.snoppaeditor.myview.SlideButton;

import java.io.File;
import java.util.ArrayList;

public class BottomMenu extends BaseMenuView implements View.OnClickListener {
    private BottomHandler bottomHandler;
    private ArrayList<View> viewList;
    /**
     * True while changeUI has put a mode into its started state; the camera config callbacks check
     * it and skip updating the slide switch. Reset to false at the start of every changeUI call.
     */
    private boolean fromUser;
    private static final int MSG_SLIDE_BUTTON_CONFIG = 1;
    /**
     * Separate from the base class's activity field; setActivity here fills only this one, and
     * onClick reads this one before building the popup.
     */
    private Activity activity;
    private CircleImageView photo_album;//相册
    private RecoderBtView starcamerabt;//开始拍摄
    private ImageView pausecamera;//暂停拍摄
    private SlideButton video_picture_change;
    private BottomMenuControlInterface bottomMenuControlInterface;

    public BottomMenu(Context context) {
        super(context);
    }

    public BottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }


    /**
     * Replaces the base implementation, so only viewList is created here; it must exist before
     * onCreateView adds the three rotatable views.
     */
    @Override
    public void initData() {
        viewList = new ArrayList<>();
    }

    /**
     * Start may proceed whenever the Bluetooth link reports a real connection. Otherwise it
     * proceeds only if the current mode is not dynamic time delay, analog panoramic, sudoku, face
     * tracking or object tracking. Example: ordinary film with no link returns true; sudoku with
     * no link returns false.
     */
    private boolean startRecoderCheekBtStatu() {
        if (M2YunTaiHelper.getInstance().isBtRealConnect()) {
            return true;
        } else {
            int currentID = AppControlModel.getInstance().currentModelID;
            return currentID == R.string.m2_dynamic_time_delay
                    || currentID == R.string.m2_analog_panoramic
                    || currentID == R.string.m2_sudoku
                    || currentID == R.string.m2_face_tracking
                    || currentID == R.string.m2_object_tracking ? false : true;
        }
    }

    /**
     * Time in ms of the last accepted click; -1 lets the first click through.
     */
    private long ON_CLICK_LAST = -1;

    @Override
    public void onClick(View v) {
        // One throttle shared by all three buttons: a click is accepted only if at least 1000 ms
        // have passed since the last accepted one. Example: clicks at 5000, 5600 and 6000 ms; the
        // first and third run, and the second is dropped without resetting the timer.
        if ((System.currentTimeMillis() - ON_CLICK_LAST >= 1000)) {
            ON_CLICK_LAST = System.currentTimeMillis();
        } else {
            return;
        }

        int id = v.getId();
        if (id == R.id.photo_album) {
            if (bottomMenuControlInterface != null) {
                bottomMenuControlInterface.clickPhoto_Album();
            }
        } else if (id == R.id.starcamera) {
            //如果是在预览中，开始录像/拍照
            if (!startRecoderCheekBtStatu()) {
                // The popup is built from the activity, so without one set through setActivity the
                // click ends here with no feedback.
                if (activity == null) {
                    return;
                }
                CustomPopupWindow customPopupWindow = new CustomPopupWindow(activity);
                String string = context.getString(R.string.m2_equipment_not_connected);
                // The popup is shown for the rotation currently stored in AppControlModel.
                int degrees = AppControlModel.getInstance().degrees;
                customPopupWindow.showPopupWindow(string, degrees);
                return;
            }
            if (bottomMenuControlInterface != null) {
                bottomMenuControlInterface.clickStart();
            }
        } else if (id == R.id.pausecamera) {
            if (bottomMenuControlInterface != null) {
                bottomMenuControlInterface.clickPause();
            }
        }
    }

    @Override
    public void onCreateView() {

        // Runs once from the base setup, after initData. absView is this panel, so the lookups
        // find children of the inflated bottommenu layout.
        photo_album = absView.findViewById(R.id.photo_album);
        starcamerabt = absView.findViewById(R.id.starcamera);
        pausecamera = absView.findViewById(R.id.pausecamera);
        viewList.add(photo_album);
        viewList.add(starcamerabt);
        viewList.add(pausecamera);
        pausecamera.setOnClickListener(this);
        video_picture_change = absView.findViewById(R.id.video_picture_change);
        // The switch starts open when the stored video_picture_mode is false. The two false flags
        // match the isUserClick and isRock parameters of setOpen below.
        video_picture_change.setOpen(!AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode, false, false);


        photo_album.setOnClickListener(this);
        starcamerabt.setOnClickListener(this);

        video_picture_change.setOnSlideButtonChangeListener(new SlideButton.OnSlideButtonChangeListener() {
            @Override
            public void onButtonChange(boolean open, boolean isFromUser) {
                // Only changes not flagged as coming from the user are forwarded, passing the new
                // open state to SlideButton.
                if (bottomMenuControlInterface != null) {
                    if (!isFromUser) {
                        bottomMenuControlInterface.SlideButton(open);
                    }
                }
            }
        });

        // The Handler is created on the thread running the constructor, and its messages are
        // handled there. It must exist before setConfigListener registers callbacks that post to
        // it.
        bottomHandler = new BottomHandler();
        fromUser = false;
        setConfigListener();

        // init=true puts the controls into the idle layout for the current mode. The thumbnail
        // then shows the newest media path from utilstool, or the default icon.
        changeUI(true, false);
        setPhoto_album(utilstool.getLast_Media_Path(context));
    }

    /**
     * init=true is used at creation and makes the switch and album visible; otherwise start
     * chooses between the running and stopped layouts. The pause button is hidden on every call
     * and is shown only for ordinary film when started on a device at SDK N or above. Dynamic time
     * delay, ordinary photo, analog panoramic and sudoku get a fixed button state. Ids not listed
     * fall back to state 6 or 5 according to video_picture_mode.
     */
    public void changeUI(boolean init, final boolean start) {
        Log.e(TAG, "changeUI: init =" + init + ",start =" + start);
        int currentModelID = AppControlModel.getInstance().currentModelID;
        boolean video_picture_mode = AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode;
        fromUser = false;
        if (init) {
            video_picture_change.setVisibility(VISIBLE);
            photo_album.setVisibility(VISIBLE);
        }
        pausecamera.setVisibility(GONE);
        if (currentModelID == R.string.m2_ordinary_film) {
            if (init) {
                starcamerabt.setState(6);
            } else {
                if (start) {
                    starcamerabt.setState(3);
                    video_picture_change.setVisibility(GONE);
                    photo_album.setVisibility(GONE);
                    if (checkHasPauseBt()) {
                        pausecamera.setVisibility(VISIBLE);
                    }
                    fromUser = true;
                } else {
                    starcamerabt.setState(4);
                    video_picture_change.setVisibility(VISIBLE);
                    photo_album.setVisibility(VISIBLE);
                    pausecamera.setVisibility(GONE);
                }
            }
        } else if (currentModelID == R.string.m2_static_time_delay) {
            if (init) {
                starcamerabt.setState(7);
            } else {
                if (start) {
                    starcamerabt.setState(1);
                    video_picture_change.setVisibility(GONE);
                    photo_album.setVisibility(GONE);
                    fromUser = true;
                } else {
                    starcamerabt.setState(2);
                    video_picture_change.setVisibility(VISIBLE);
                    photo_album.setVisibility(VISIBLE);
                }
            }
        } else if (currentModelID == R.string.m2_dynamic_time_delay) {
            starcamerabt.setState(7);
        } else if (currentModelID == R.string.m2_object_tracking) {
            if (init) {
                starcamerabt.setState(6);
            } else {
                if (start) {
                    starcamerabt.setState(3);
                    fromUser = true;
                } else {
                    starcamerabt.setState(4);
                }
            }
        } else if (currentModelID == R.string.m2_face_tracking) {
            if (init) {
                starcamerabt.setState(6);
            } else {
                if (start) {
                    starcamerabt.setState(3);
                    fromUser = true;
                } else {
                    starcamerabt.setState(4);
                }
            }
        } else if (currentModelID == R.string.m2_slow_motion) {
            if (init) {
                starcamerabt.setState(6);
            } else {
                if (start) {
                    starcamerabt.setState(3);
                    video_picture_change.setVisibility(GONE);
                    photo_album.setVisibility(GONE);
                    fromUser = true;
                } else {
                    starcamerabt.setState(4);
                    video_picture_change.setVisibility(VISIBLE);
                    photo_album.setVisibility(VISIBLE);
                }
            }
        } else if (currentModelID == R.string.m2_ordinary_photo) {
            starcamerabt.setState(5);
        } else if (currentModelID == R.string.m2_light_painting) {
            // Light painting, light field and night exposure keep the album and switch visible
            // while running but make them non-interactive instead of hiding them.
            if (init) {
                starcamerabt.setState(5);
            } else {
                if (start) {
                    starcamerabt.setState(9);
                    photo_album.setClickable(false);
                    video_picture_change.setCanTouch(false);
                    fromUser = true;
                } else {
                    starcamerabt.setState(5);
                    photo_album.setClickable(true);
                    video_picture_change.setCanTouch(true);
                }
            }
        } else if (currentModelID == R.string.m2_light_field) {
            if (init) {
                starcamerabt.setState(5);
            } else {
                if (start) {
                    starcamerabt.setState(8);
                    photo_album.setClickable(false);
                    video_picture_change.setCanTouch(false);
                    fromUser = true;
                } else {
                    starcamerabt.setState(5);
                    photo_album.setClickable(true);
                    video_picture_change.setCanTouch(true);
                }
            }
        } else if (currentModelID == R.string.m2_night_exposure) {
            if (init) {
                starcamerabt.setState(5);
            } else {
                if (start) {
                    starcamerabt.setState(8);
                    photo_album.setClickable(false);
                    video_picture_change.setCanTouch(false);
                    fromUser = true;
                } else {
                    starcamerabt.setState(5);
                    photo_album.setClickable(true);
                    video_picture_change.setCanTouch(true);
                }
            }
        } else if (currentModelID == R.string.m2_analog_panoramic) {
            starcamerabt.setState(5);
        } else if (currentModelID == R.string.m2_sudoku) {
            starcamerabt.setState(5);
        } else {
            if (video_picture_mode) {
                starcamerabt.setState(6);
            } else {
                starcamerabt.setState(5);
            }
        }
    }

    @Override
    public void setActivity(Activity a) {
        this.activity = a;
    }

    public void setOpen(boolean isOpen, boolean isUserClick, boolean isRock) {
        this.video_picture_change.setOpen(isOpen, isUserClick, isRock);
    }

    /**
     * Pause is offered only when Device reports an SDK level of Build.VERSION_CODES.N (24) or
     * higher.
     */
    private boolean checkHasPauseBt() {
        return Device.getInstance().getDeviceSDK() >= Build.VERSION_CODES.N;
    }

    /**
     * start=true shows the start icon; start=false shows the pause icon.
     */
    public void changePauseBtUi(boolean start) {
        pausecamera.setBackgroundResource(start ? R.mipmap.icon_start : R.mipmap.icon_pause);
    }

    @Override
    public int setContentResID() {
        return R.layout.bottommenu;
    }

    @Override
    public void onDirectionChange(Activity activity, int degrees) {
        // Rotates only the three views in viewList. The slide switch has its own rotate method,
        // guarded for calls made before onCreateView.
        PhoneOrientationChangeUtils.updateUiToOrientationChange(degrees, viewList);
        if (this.video_picture_change != null) {
            this.video_picture_change.setSlideButtonRotate(degrees);
        }
    }

    /**
     * Registers the same logic under the key "bottomMenu" with both camera singletons, so either
     * one reporting a config state updates the switch. Posting to bottomHandler moves the view
     * change onto the handler's thread instead of running it in the callback; canuse travels as a
     * boxed Boolean in msg.obj.
     */
    private void setConfigListener() {
        M2Camera2.getInstance().setCameraConfigListener("bottomMenu", new M2Camera2.CameraConfigListener() {
            @Override
            public void onConfig(boolean canuse) {
                if (bottomHandler != null) {
                    if (!fromUser) {
                        bottomHandler.obtainMessage(MSG_SLIDE_BUTTON_CONFIG, canuse).sendToTarget();
                    }
                }
            }
        });
        M2Camera.getInstance().setCameraConfigListener("bottomMenu", new M2Camera.CameraConfigListener() {
            @Override
            public void onConfig(boolean canuse) {
                if (bottomHandler != null) {
                    if (!fromUser) {
                        bottomHandler.obtainMessage(MSG_SLIDE_BUTTON_CONFIG, canuse).sendToTarget();
                    }
                }
            }
        });
    }

    private class BottomHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == MSG_SLIDE_BUTTON_CONFIG) {
                // Unboxes the Boolean posted by setConfigListener. The switch is enabled and made
                // touchable together, so it cannot be moved while the camera reports it unusable.
                boolean canuse = (boolean) msg.obj;
                if (video_picture_change != null) {
                    video_picture_change.setEnabled(canuse);
                    video_picture_change.setCanTouch(canuse);
                }
            }
        }
    }

    /**
     * A null or empty path, or a path whose file does not exist, shows the default album icon.
     * Otherwise Glide loads the file center-cropped, with that icon as placeholder and error
     * image. Disk caching is off, so each call decodes the current file rather than a stored copy.
     */
    public void setPhoto_album(String path) {
        Log.d(TAG, "setPhoto_album: path =" + path);
        if (TextUtils.isEmpty(path)) {
            photo_album.setImageResource(R.mipmap.photo_album_icon);
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.mipmap.photo_album_icon);
            requestOptions.error(R.mipmap.photo_album_icon);
            requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
            requestOptions.centerCrop();
            Glide.with(context).load(file).apply(requestOptions).into(photo_album);
        } else {
            photo_album.setImageResource(R.mipmap.photo_album_icon);
        }
    }

    public void setBottomMenuControlInterface(BottomMenuControlInterface bottomMenuControlInterface) {
        this.bottomMenuControlInterface = bottomMenuControlInterface;
    }

    /**
     * Callbacks to the host: an album click, an accepted start click, a pause click, and a
     * non-user slide switch change carrying the new open state.
     */
    public interface BottomMenuControlInterface {
        void clickPhoto_Album();

        void clickStart();

        void clickPause();

        void SlideButton(boolean recoder);
    }
}
