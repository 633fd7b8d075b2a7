/*
 * Places on-screen controls to suit the device orientation: each method turns a view by the
 * negative of the given angle and, for most controls, shifts it with translationX/translationY
 * offsets. The offsets come from the screen size that CameraParametersUtils reports (height minus
 * getNotchHeight()) and from dp sizes converted by dip2px. Every public method that does not
 * return early builds an AnimatorSet with duration 0 and starts it, so the final rotation and
 * offsets take effect at once. Each animator starts from 0, so a call sets an absolute position
 * and repeated calls do not add up. Some methods also change visibility, background or layout size
 * to match the angle.
 */
package com.brilevex.snoppaeditor.myutils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myview.VerticalSeekBarText;

import java.util.ArrayList;

/**
 * Holds only static methods and no fields, so nothing is kept between calls and each method reads
 * the screen size again.
 */
public class PhoneOrientationChangeUtils {
    /**
     * 界面ui控件随着屏幕方向变化修改对应角度
     *
     * @param degree 屏幕旋转角度
     */
    public static void updateUiToOrientationChange(int degree, ArrayList<View> views) {
        // One set is reused for the whole list. Each pass adds the next view's rotation animator
        // and starts the set with zero duration. An empty list changes nothing, and a null list
        // throws NullPointerException when the loop starts.
        AnimatorSet set = new AnimatorSet();
        for (View v : views) {
            // Negating the angle turns the view counterclockwise by that amount. For degree 90 the
            // view ends at rotation -90, and for degree 0 it returns to upright.
            set.playTogether(ObjectAnimator.ofFloat(v, "rotation", 0, -degree));
            set.setDuration(0).start();
        }
    }

    /**
     * 界面ui控件随着屏幕方向变化修改对应角度
     *
     * @param degree 屏幕旋转角度
     */
    public static void updateUiToOrientationChangeDialogView(int degree, View view) {
        // A null view is ignored. Otherwise this works the same way as normalChangeView: it sets
        // rotation only and leaves translation as it was.
        if (view == null) {
            return;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "rotation", 0, -degree));
        set.setDuration(0).start();
    }

    /**
     * 界面非居中控件随着屏幕方向变化修改对应角度
     *
     * @param degree 屏幕旋转角度
     */
    public static void normalChangeView(int degree, View view) {
        // Sets only rotation. Earlier translationX/translationY values on the view are left in
        // place.
        if (view == null) {
            return;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "rotation", 0, -degree));
        set.setDuration(0).start();
    }

    /**
     * 与middle_fragment大小位置有关控件随着屏幕方向变化修改对应角度
     *
     * @param degree 屏幕旋转角度
     */
    public static void middleFragmentChangeView(Activity mainActivity, int degree, View view, boolean isGlobalView) {
        if (view == null) {
            return;
        }
        // Subtracting the notch height gives the usable height that every offset below is measured
        // against.
        int screenHeight = CameraParametersUtils.getIntance().getScreenSize().getHeight() - CameraParametersUtils.getIntance().getNotchHeight();
        int screenWidth = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        //移动动画
        int move_y = 0;
        int move_x = 0;
        // A global view is nudged 10 dp toward one edge for each angle. At 90 and 270 it also
        // moves sideways by half the gap between height and width. Example: width 1080, usable
        // height 2260, density 3: (2260-1080)/2 = 590, plus 30 gives move_x = -620 at 90 and +620
        // at 270.
        if (isGlobalView) {
            switch (degree) {
                case 0:
                    move_y = -dip2px(mainActivity, 10);
                    break;
                case 90:
                    move_x = -((screenHeight - screenWidth) / 2 + dip2px(mainActivity,10));
                    break;
                case 180:
                    move_y = dip2px(mainActivity, 10);
                    break;
                case 270:
                    move_x = (screenHeight - screenWidth) / 2 + dip2px(mainActivity, 10);
                    break;
            }
        } else {
            // A view that is not global is never rotated. It is only lifted 120 dp, whatever angle
            // is passed in.
            degree = 0;
            move_y = -dip2px(mainActivity, 120);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "translationY", 0, move_y));
        set.playTogether(ObjectAnimator.ofFloat(view, "translationX", 0, move_x));
        set.playTogether(ObjectAnimator.ofFloat(view, "rotation", 0, -degree));
        // The pivot is given in the view's own coordinates. Setting it to half the screen size
        // makes the turn happen around that point, not around the view's centre. It must be set
        // before start() so the zero-length rotation uses it.
        view.setPivotX(screenWidth / 2);
        view.setPivotY(screenHeight / 2);//设置旋转控制点
        set.setDuration(0).start();
    }


    /**
     * 相册两边图标随着屏幕方向变化修改对应角度 相册
     *
     * @param degree 屏幕旋转角度
     */
    public static void left_two_view_change(Activity mainActivity, int degree, View view) {
        if (view == null || mainActivity == null) {
            return;
        }
        int screenHeight = CameraParametersUtils.getIntance().getScreenSize().getHeight() - CameraParametersUtils.getIntance().getNotchHeight();
        int screenWidth = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        //移动动画
        int move_y = 0;
        int move_x = 0;
        // Offsets here are positive distances that are negated when applied, so a larger move_x
        // pushes the view further left. Degree 0, and any angle not listed, leaves it at
        // translation 0.
        switch (degree) {
            case 0:
                move_y = 0;
                break;
            case 90:
                // Example at 90 with width 1080, usable height 2260, density 3 (50 dp = 150, 25 dp
                // = 75): move_x = (1080-150)/2 = 465 and move_y = 1130-75 = 1055, applied as -465
                // and -1055.
                move_x = (screenWidth - dip2px(mainActivity, 50)) / 2;
                move_y = (screenHeight / 2 - dip2px(mainActivity, 25));
                break;
            case 180:
                move_x = (screenWidth - dip2px(mainActivity, 50));
                break;
            case 270:
                move_x = (screenWidth - dip2px(mainActivity, 50)) / 2;
                move_y = -(screenHeight / 2 - dip2px(mainActivity, 25));
                break;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "translationX", 0, -move_x));
        set.playTogether(ObjectAnimator.ofFloat(view, "translationY", 0, -move_y));
        set.playTogether(ObjectAnimator.ofFloat(view, "rotation", 0, -degree));
        set.setDuration(0).start();
    }

    /**
     * 蓝牙电池电量
     *
     * @param degree 屏幕旋转角度
     */
    public static void buebatterychange(Activity mainActivity, boolean isConnnect, int degree, View view) {
        if (view == null || mainActivity == null) {
            return;
        }
        // When not connected, the view is hidden and left at whatever rotation and offset it
        // already had. Visibility is only ever set to GONE here, never back to VISIBLE.
        if (!isConnnect) {
            view.setVisibility(View.GONE);
            return;
        }
        int screenHeight = CameraParametersUtils.getIntance().getScreenSize().getHeight() - CameraParametersUtils.getIntance().getNotchHeight();
        int screenWidth = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int width = dip2px(mainActivity, 24);//蓝牙图标宽度
        int height = dip2px(mainActivity, 24);//蓝牙图标高度
        int leftPadding = dip2px(mainActivity, 8);//距左值边距
        int bottomPadding = dip2px(mainActivity, 64);//距底值边距
        //移动动画
        int move_y = 0;
        int move_x = 0;
        // Unlike left_two_view_change, these offsets are applied as they are, without negation.
        // Example at 0, width 1080, density 3: 24 dp = 72 and 8 dp = 24, so move_x = 1080-96 =
        // 984, and move_y = 64 dp = 192.
        switch (degree) {
            case 0:
                move_x = screenWidth - (width + leftPadding);
                move_y = bottomPadding;
                break;
            case 90:
                // The 47 dp and 51 dp values are fixed distances in pixels after conversion; 47
                // dp/2 - 12 dp centres the 24 dp icon within a 47 dp span.
                move_x = (dip2px(mainActivity, 47) / 2 - height / 2);
                move_y = dip2px(mainActivity, 51);
                break;
            case 180:
                move_x = leftPadding;
                move_y = screenHeight - height - bottomPadding;
                break;
            case 270:
                move_x = screenWidth - dip2px(mainActivity, 47) / 2 - height / 2;
                move_y = screenHeight - dip2px(mainActivity, 51) - width;
                break;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "translationX", 0, move_x));
        set.playTogether(ObjectAnimator.ofFloat(view, "translationY", 0, move_y));
        set.playTogether(ObjectAnimator.ofFloat(view, "rotation", 0, -degree));
        set.setDuration(0).start();
    }

    /**
     * phone电量
     *
     * @param degree 屏幕旋转角度
     */
    public static void phonebatterybatterychange(Activity mainActivity, boolean isConnnect, int degree, View view) {
        if (view == null || mainActivity == null) {
            return;
        }
        int screenHeight = CameraParametersUtils.getIntance().getScreenSize().getHeight() - CameraParametersUtils.getIntance().getNotchHeight();
        int screenWidth = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int width = dip2px(mainActivity, 24);//phone图标宽度
        int height = dip2px(mainActivity, 24);//phone图标高度
        int bike_move_x = dip2px(mainActivity, 8);//距左值边距
        int phone_move_x = dip2px(mainActivity, 96);//连接时距底值边距
        int bottomPadding = dip2px(mainActivity, 64);//距底值边距
        //移动动画
        int move_y = 0;
        int move_x = 0;
        // Each angle has a connected and an unconnected placement. Every unconnected branch yields
        // the same offset: x = screen width minus 32 dp, y = 64 dp, because the literal 64 at 90
        // equals bottomPadding. Only the rotation then differs.
        switch (degree) {
            case 0:
                move_x = screenWidth - (width + bike_move_x);
                if (isConnnect) {
                    // The connected placement at 0 sits 96 dp down, the value held in
                    // phone_move_x, instead of 64 dp. At density 3 that is 288 px.
                    move_y = phone_move_x;
                } else {
                    move_y = bottomPadding;
                }
                break;
            case 90:
                if (isConnnect) {
                    move_x = dip2px(mainActivity, 47) / 2 - height / 2;
                    move_y = dip2px(mainActivity, 17);
                } else {
                    move_x = screenWidth - (width + bike_move_x);
                    move_y = dip2px(mainActivity, 64);
                }
                break;
            case 180:
                if (isConnnect) {
                    move_x = bike_move_x;
                    // Measured from the opposite edge: usable height minus 96 dp minus the 24 dp
                    // icon height. With height 2260 at density 3 this is 2260-288-72 = 1900.
                    move_y = screenHeight - phone_move_x - height;
                } else {
                    move_x = screenWidth - (width + bike_move_x);
                    move_y = bottomPadding;
                }
                break;
            case 270:
                if (isConnnect) {
                    move_x = screenWidth - dip2px(mainActivity, 47) / 2 - height / 2;
                    move_y = screenHeight - dip2px(mainActivity, 17) - width;
                } else {
                    move_x = screenWidth - (width + bike_move_x);
                    move_y = bottomPadding;
                }
                break;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "translationX", 0, move_x));
        set.playTogether(ObjectAnimator.ofFloat(view, "translationY", 0, move_y));
        set.playTogether(ObjectAnimator.ofFloat(view, "rotation", 0, -degree));
        set.setDuration(0).start();
    }

    /**
     * 图片格式
     *
     * @param degree 屏幕旋转角度
     */
    public static void picture_format_icom_change(Activity mainActivity, boolean isConnnect, int degree, View view) {
        if (view == null || mainActivity == null) {
            return;
        }
        int screenWidth = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int dip_width = dip2px(mainActivity, 30);//picture_format宽度
        int move_x = dip2px(mainActivity, 4);//距左值边距
        int bottomPadding = dip2px(mainActivity, 96);//距底值边距
        //移动动画
        int move_y = 0;
        int translation_x = 0;
        // All four cases share one body. When not connected, the icon moves to x = width - 34 dp
        // and y = 96 dp. When connected it returns to translation 0. Rotation applies in both
        // cases. Example with width 1080 at density 3: x = 1080-102 = 978, y = 288.
        switch (degree) {
            case 0:
                if (!isConnnect) {
                    translation_x = screenWidth - (dip_width + move_x);
                    move_y = bottomPadding;
                }
                break;
            case 90:
                if (!isConnnect) {
                    translation_x = screenWidth - (dip_width + move_x);
                    move_y = bottomPadding;
                }
                break;
            case 180:
                if (!isConnnect) {
                    translation_x = screenWidth - (dip_width + move_x);
                    move_y = bottomPadding;
                }
                break;
            case 270:
                if (!isConnnect) {
                    translation_x = screenWidth - (dip_width + move_x);
                    move_y = bottomPadding;
                }
                break;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "translationX", 0, translation_x));
        set.playTogether(ObjectAnimator.ofFloat(view, "translationY", 0, move_y));
        set.playTogether(ObjectAnimator.ofFloat(view, "rotation", 0, -degree));
        set.setDuration(0).start();
    }


    /**
     * 录像环绕按钮
     *
     * @param degree 屏幕旋转角度
     */
    public static void microphone_icom_change(Activity mainActivity, boolean isConnnect, int degree, View view, boolean isVideoStarting) {
        if (view == null || mainActivity == null) {
            return;
        }
        int screenHeight = CameraParametersUtils.getIntance().getScreenSize().getHeight() - CameraParametersUtils.getIntance().getNotchHeight();
        int screenWidth = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int width = dip2px(mainActivity, 30);//microphone_icom宽度
        int height = dip2px(mainActivity, 30);//microphone_icom高度
        int leftPadding = dip2px(mainActivity, 4);//距左值
        int bottomPadding = dip2px(mainActivity, 96);//距底值边距
        // dip2px is called once on the sum, so the 126 dp result is rounded once. At density 3:
        // 126*3+0.5 = 378.5, truncated to 378.
        int bottomPadding2 = dip2px(mainActivity, 96 + 30);//距底值边距
        //移动动画
        int move_y = 0;
        int move_x = 0;
        // Three placements per angle: connected; not connected and not recording, which sits 96 dp
        // down; not connected and recording, which sits 126 dp down. The two unconnected
        // placements are the same for every angle, so only the connected one follows the rotation.
        switch (degree) {
            case 0:
                if (isConnnect) {
                    move_x = dip2px(mainActivity, 4);
                    move_y = dip2px(mainActivity, 64);
                } else if (!isVideoStarting) {
                    move_x = screenWidth - (width + leftPadding);
                    move_y = bottomPadding;
                } else {
                    move_x = screenWidth - (width + leftPadding);
                    move_y = bottomPadding2;
                }
                break;
            case 90:
                if (isConnnect) {
                    move_x = dip2px(mainActivity, 47) / 2 - height / 2;
                    move_y = dip2px(mainActivity, 82);
                } else if (!isVideoStarting) {
                    move_x = screenWidth - (width + leftPadding);
                    move_y = bottomPadding;
                } else {
                    move_x = screenWidth - (width + leftPadding);
                    move_y = bottomPadding2;
                }
                break;
            case 180:
                if (isConnnect) {
                    // Mirrors the degree-0 connected spot: x = width - 2*4 dp - 30 dp, y = usable
                    // height - 64 dp - 30 dp. With 1080x2260 at density 3 this gives 1080-24-90 =
                    // 966 and 2260-192-90 = 1978.
                    move_x = screenWidth - dip2px(mainActivity, 4) * 2 - width;
                    move_y = screenHeight - dip2px(mainActivity, 64) - height;
                } else if (!isVideoStarting) {
                    move_x = screenWidth - (width + leftPadding);
                    move_y = bottomPadding;
                } else {
                    move_x = screenWidth - (width + leftPadding);
                    move_y = bottomPadding2;
                }
                break;
            case 270:
                if (isConnnect) {
                    move_x = screenWidth - dip2px(mainActivity, 47) / 2 - height / 2;
                    move_y = screenHeight - dip2px(mainActivity, 82) - width;
                } else if (!isVideoStarting) {
                    move_x = screenWidth - (width + leftPadding);
                    move_y = bottomPadding;
                } else {
                    move_x = screenWidth - (width + leftPadding);
                    move_y = bottomPadding2;
                }
                break;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "translationX", 0, move_x));
        set.playTogether(ObjectAnimator.ofFloat(view, "translationY", 0, move_y));
        set.playTogether(ObjectAnimator.ofFloat(view, "rotation", 0, -degree));
        set.setDuration(0).start();
    }



    /**
     * 相册图库界面 剩余电量 SD卡空间 视频时间
     *
     * @param degree 屏幕旋转角度
     */
    public static void rotaRemainPictureView(int degree, View remainPictureIcon, Activity activity,boolean isPhotoAlbum) {
        // Returns without change if either the activity or the view is null.
        if (activity == null || remainPictureIcon == null) {
            return;
        }
        int screenHeight = CameraParametersUtils.getIntance().getScreenSize().getHeight()- CameraParametersUtils.getIntance().getNotchHeight();
        int screenWidth = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        //移动动画
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(remainPictureIcon, "rotation", 0, -degree));//角度旋转
        int padding_margin = dip2px(activity, 75);
        int translation_X = 0;
        int translation_Y = 0;
        // At 270 and 90 the view moves toward a side, inset 75 dp from the centre lines. Example
        // with 1080x2260 at density 3 (75 dp = 225): x = ±(540-225) = ±315, y = 1130-225 = 905.
        // Degree 0 and other values leave translation at 0.
        if (degree == 270) {
            translation_X = screenWidth / 2 - padding_margin;
            translation_Y = screenHeight / 2 - padding_margin;
        } else if (degree == 90) {
            translation_X = -(screenWidth / 2 - padding_margin);
            translation_Y = screenHeight / 2 - padding_margin;
        } else if (degree == 180) {
            // At 180 the view drops to near the bottom. Outside the album it stops another 120 dp
            // higher: with height 2260 and density 3, that is 2260-450 = 1810 for the album or
            // 1450 otherwise.
            if (isPhotoAlbum) {
                translation_Y = screenHeight - padding_margin * 2;
            } else {
                translation_Y = screenHeight - padding_margin * 2 - dip2px(activity, 120);
            }
        }
        set.playTogether(ObjectAnimator.ofFloat(remainPictureIcon, "translationX", 0, translation_X));
        set.playTogether(ObjectAnimator.ofFloat(remainPictureIcon, "translationY", 0, translation_Y));
        // The pivot is the horizontal screen centre and 15 dp down, the vertical centre of a 30 dp
        // tall strip. This keeps the turn close to the strip's own midline.
        remainPictureIcon.setPivotX(screenWidth / 2);
        remainPictureIcon.setPivotY(dip2px(activity, 30)/2);//设置旋转控制点
        set.setDuration(0).start();
    }


    /**
     * 相册动画
     *
     * @param degree 屏幕旋转角度
     */
    public static void photoalbumactivity(int degree, View view) {
        // There is no null check. The view must already have FrameLayout.LayoutParams, or the cast
        // throws ClassCastException.
        int screenHeight = CameraParametersUtils.getIntance().getScreenSize().getHeight() - CameraParametersUtils.getIntance().getNotchHeight();
        int screenWidth = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        //移动动画
        int translation_x = 0;
        int translation_y = 0;
        // For a portrait screen transverse_width is negative and inline_width positive. With
        // 1080x2260 they are -590 and 590.
        int transverse_width = screenWidth / 2 - screenHeight / 2;
        int inline_width = screenHeight / 2 - screenWidth / 2;
        AnimatorSet set = new AnimatorSet();
        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) view.getLayoutParams();
        switch (degree) {
            case 0:
            case 180:
            default:
                layoutParams1.width = screenWidth;
                layoutParams1.height = screenHeight;
                break;
            // Sideways, the view is resized to height by width, so after a quarter turn it covers
            // the portrait screen again.
            case 90:
            case 270:
                layoutParams1.width = screenHeight;
                layoutParams1.height =screenWidth;
                break;
        }
        // Example 1080x2260: the 2260x1080 box is shifted by (-590, +590). Its centre moves from
        // (1130, 540) to (540, 1130), the screen centre, so a turn about the box centre lands it
        // exactly on the screen.
        if (degree == 90 || degree == 270) {
            translation_x = transverse_width;
            translation_y = inline_width;
        }
        // The new size only takes effect after the next layout pass. Translation and rotation are
        // applied straight away.
        view.setLayoutParams(layoutParams1);
        set.playTogether(ObjectAnimator.ofFloat(view, "translationY", 0, translation_y));
        set.playTogether(ObjectAnimator.ofFloat(view, "translationX", 0, translation_x));
        set.playTogether(ObjectAnimator.ofFloat(view, "rotation", 0, -degree));
        set.setDuration(0).start();
    }


    /**
     * 录像顶部or加载圈图片旋转与移动
     *
     * @param degree 屏幕旋转角度
     */
    public static void updateRecoderTopMenuToOrientationChange(int degree, View r_alertloading, Activity activity,boolean isLiveVideo) {
        if (activity == null || r_alertloading == null ) {
            return;
        }
        int screenHeight = CameraParametersUtils.getIntance().getScreenSize().getHeight()- CameraParametersUtils.getIntance().getNotchHeight();
        int screenWidth = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        //移动动画
        AnimatorSet set = new AnimatorSet();
        // The view is taken as 50 dp tall, and offsets keep a 5 dp margin from the edges.
        int live_padding_margin = dip2px(activity, 5);
        set.playTogether(ObjectAnimator.ofFloat(r_alertloading, "rotation", 0, -degree));//角度旋转
        int translation_X = 0;
        int translation_Y = 0;
        // Example with 1080x2260 at density 3 (5 dp = 15, 50 dp = 150): at 270, x = 540-15-75 =
        // 450 and y = 1130-15-75 = 1040. At 90, x is -450 and y is the same.
        if (degree == 270) {
            translation_X = screenWidth / 2 - live_padding_margin - dip2px(activity, 50) / 2;
            translation_Y = screenHeight / 2 - live_padding_margin - dip2px(activity, 50) / 2;
        } else if (degree == 90) {
            translation_X = -(screenWidth / 2 - live_padding_margin - dip2px(activity, 50) / 2);
            translation_Y = screenHeight / 2 - live_padding_margin - dip2px(activity, 50) / 2;
        } else if (degree == 180) {
            // At 180 the view moves to the bottom edge: 2260-30-150 = 2080 for live video.
            // Otherwise it stops 120 dp higher, at 1720.
            if (isLiveVideo) {
                translation_Y = screenHeight - live_padding_margin * 2 - dip2px(activity, 50);
            } else {
                translation_Y = screenHeight - live_padding_margin * 2 - dip2px(activity, 50) - dip2px(activity, 120);
            }
        }
        set.playTogether(ObjectAnimator.ofFloat(r_alertloading, "translationX", 0, translation_X));
        set.playTogether(ObjectAnimator.ofFloat(r_alertloading, "translationY", 0, translation_Y));
        r_alertloading.setPivotX(screenWidth / 2);
        r_alertloading.setPivotY(dip2px(activity, 50) / 2);//设置旋转控制点
        set.setDuration(0).start();
    }


    /**
     * manual_mode_noconnect_icom手动显示图片旋转
     *
     * @param degree 屏幕旋转角度
     */
    public static void manual_mode_noconnect_changeDirection(int degree, View manual_mode_noconnect_icom, Activity activity,boolean isTwoFragment) {
        // Only the activity is checked. The view itself is read below without a null check.
        if(activity == null) return;
        int width = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int height = CameraParametersUtils.getIntance().getScreenSize().getHeight()- CameraParametersUtils.getIntance().getNotchHeight();
        //移动动画
        AnimatorSet set = new AnimatorSet();
        //角度旋转
        set.playTogether(ObjectAnimator.ofFloat(manual_mode_noconnect_icom, "rotation", 0, -degree));
        int translation_x = 0;
        int translation_y = 0;

        // getWidth() and getHeight() return 0 before the view is laid out. The width then falls
        // back to the screen width, also its upper limit, and the height falls back to 254 dp.
        int manual_width = manual_mode_noconnect_icom.getWidth();
        int manual_height = manual_mode_noconnect_icom.getHeight();

        if(manual_width == 0 || manual_width >width){
            manual_width = width;
        }

        if(manual_height == 0){
            manual_height = dip2px(activity , 254);
        }
        int dip_margin = dip2px(activity , 40);
        // At 90 and 270 the view's height is its horizontal extent after the quarter turn, which
        // is why manual_height is subtracted from the screen width. Example, two-fragment case at
        // 90, width 1080, density 3 (254 dp = 762, 40 dp = 120): x = (1080-762)/2 - 120 = 39, y =
        // 1130-381 = 749.
        if(isTwoFragment){
            if (degree == 270) {
                translation_x = -((width - manual_height) / 2 - dip_margin);
                translation_y = height / 2 - manual_height / 2;
            } else if (degree == 90) {
                translation_x = (width - manual_height) / 2 - dip_margin;
                translation_y = height / 2 - manual_height / 2;
            } else if (degree == 180) {
                translation_y = dip2px(activity , 125);
            }else{
                // At degree 0 and any other value, the view sits 125 dp above the bottom: 2260 -
                // (762+375) = 1123 with the example numbers.
                translation_y = height -(manual_height + dip2px(activity , 125));
            }
        }else{
            if (degree == 270) {
                // Outside the two-fragment layout the sideways offset is measured from the far
                // side, less 150 dp. With the example numbers: 1080 - 159 - 450 = 471.
                translation_x = width - (width - manual_height) / 2 - dip2px(activity , 150);//一边
                translation_y = height / 2 - manual_height / 2;
            } else if (degree == 90) {
                translation_x = -(width - (width - manual_height) / 2 - dip2px(activity , 150));//一边
                translation_y = height / 2 - manual_height / 2;
            } else if (degree == 180) {
                translation_y = height - dip2px(activity , 264);
            } else {
                translation_y = - dip2px(activity , 69);
            }
        }

        //移动动画
        set.playTogether(ObjectAnimator.ofFloat(manual_mode_noconnect_icom, "translationX", 0, translation_x));
        set.playTogether(ObjectAnimator.ofFloat(manual_mode_noconnect_icom, "translationY", 0, translation_y));
        // The pivot is the view's own centre, using the fallback sizes when it has not been laid
        // out yet.
        manual_mode_noconnect_icom.setPivotX(manual_width / 2);
        manual_mode_noconnect_icom.setPivotY(manual_height / 2);//设置旋转控制点
        set.setDuration(0).start();
    }


    /**
     * manual_mode_noconnect_icom手动显示图片旋转
     *
     * @param degree 屏幕旋转角度
     */
    public static void manual_mode_connect_changeDirection(int degree, View manual_mode_noconnect_icom, Activity activity) {
        // Uses the same size fallbacks as manual_mode_noconnect_changeDirection. Upright it keeps
        // a 40 dp margin from the bottom, at 180 from the top. Example at 0 with usable height
        // 2260, density 3: 2260 - (120+762) = 1378.
        int width = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int height = CameraParametersUtils.getIntance().getScreenSize().getHeight()- CameraParametersUtils.getIntance().getNotchHeight();
        //移动动画
        AnimatorSet set = new AnimatorSet();
        //角度旋转
        set.playTogether(ObjectAnimator.ofFloat(manual_mode_noconnect_icom, "rotation", 0, -degree));
        int translation_x = 0;
        int translation_y = 0;

        int manual_width = manual_mode_noconnect_icom.getWidth();
        int manual_height = manual_mode_noconnect_icom.getHeight();

        if(manual_width == 0 || manual_width >width){
            manual_width = width;
        }

        if(manual_height == 0){
            manual_height = dip2px(activity , 254);
        }

        int dip_margin = dip2px(activity , 40);
        if (degree == 270) {
            translation_x = -((width - manual_height) / 2 - dip_margin);
            translation_y = height / 2 - manual_height / 2;
        } else if (degree == 90) {
            translation_x = (width - manual_height) / 2 - dip_margin;
            translation_y = height / 2 - manual_height / 2;
        } else if (degree == 180) {
            translation_y = dip_margin;
        } else {
            translation_y = height - (dip_margin + manual_height);
        }

        //移动动画
        set.playTogether(ObjectAnimator.ofFloat(manual_mode_noconnect_icom, "translationX", 0, translation_x));
        set.playTogether(ObjectAnimator.ofFloat(manual_mode_noconnect_icom, "translationY", 0, translation_y));
        manual_mode_noconnect_icom.setPivotX(manual_width / 2);
        manual_mode_noconnect_icom.setPivotY(manual_height / 2);//设置旋转控制点
        set.setDuration(0).start();
    }


    /**
     * top_menu菜单背景动画
     *
     * @param degree 屏幕旋转角度
     */
    public static void top_menu_changeDirection(Activity activity, int degree, View top_menu_parent, ImageView meau_pop, ImageView meau_pop08) {
        // All four views must be non-null, or nothing changes.
        if(activity == null || top_menu_parent == null || meau_pop == null || meau_pop08 == null) return;
        int width = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int height = CameraParametersUtils.getIntance().getScreenSize().getHeight()- CameraParametersUtils.getIntance().getNotchHeight();
        //移动动画
        AnimatorSet set = new AnimatorSet();
        //角度旋转
        set.playTogether(ObjectAnimator.ofFloat(top_menu_parent, "rotation", 0, -degree));
        int translation_x = 0;
        int translation_y = 0;
        int dip_47 = dip2px(activity, 47);
        // At 270 both offsets equal half the screen width less half the 47 dp bar. With width 1080
        // at density 3: 540-70 = 470, since 141/2 truncates to 70.
        if (degree == 270) {
            translation_x = width / 2 - dip_47 / 2;//横竖屏切换制定动画移动值
            translation_y = translation_x;//横竖屏切换制定动画移动值
            meau_pop.setVisibility(View.GONE);//立即设置不可见

            // Only one of the two popup images is shown sideways: meau_pop08 at 270, meau_pop at
            // 90. It follows the bar's current visibility, so hiding the bar first also hides the
            // popup.
            if (top_menu_parent.getVisibility() == View.VISIBLE) {//当前显示状态 top_menu_parent可见
                meau_pop08.setVisibility(View.VISIBLE);//显示
            } else {
                meau_pop08.setVisibility(View.GONE);//隐藏
            }
            top_menu_parent.setBackgroundResource(R.color.transparent);//透明背景
        } else if (degree == 90) {
            translation_x = -(width / 2 - dip_47 / 2);//横竖屏切换制定动画移动值
            // The y offset adds the height-width difference to the 270 value. With 1080x2260 this
            // is 470+1180 = 1650, while x is -470.
            translation_y = width / 2 - dip_47 / 2 + (height - width);//横竖屏切换制定动画移动值

            if (top_menu_parent.getVisibility() == View.VISIBLE) {//当前显示状态 top_menu_parent可见
                meau_pop.setVisibility(View.VISIBLE);//显示
            } else {
                meau_pop.setVisibility(View.GONE);//隐藏
            }
            meau_pop08.setVisibility(View.GONE);//立即设置不可见
            top_menu_parent.setBackgroundResource(R.color.transparent);//透明背景
        } else if (degree == 180) {
            translation_x = 0;//横竖屏切换制定动画移动值
            translation_y = height - dip_47;//横竖屏切换制定动画移动值
            meau_pop.setVisibility(View.GONE);//立即设置不可见
            meau_pop08.setVisibility(View.GONE);//立即设置不可见
            // Upright angles restore the bar's background image and hide both popups. Sideways
            // angles give it a transparent background.
            top_menu_parent.setBackgroundResource(R.mipmap.bg_meau_a);//竖屏背景
        } else {
            meau_pop.setVisibility(View.GONE);//立即设置不可见
            meau_pop08.setVisibility(View.GONE);//立即设置不可见
            top_menu_parent.setBackgroundResource(R.mipmap.bg_meau_a);//竖屏背景
        }
        //移动动画
        set.playTogether(ObjectAnimator.ofFloat(top_menu_parent, "translationX", 0, translation_x));
        set.playTogether(ObjectAnimator.ofFloat(top_menu_parent, "translationY", 0, translation_y));
        top_menu_parent.setPivotX(width / 2);
        top_menu_parent.setPivotY(dip_47 / 2);//设置旋转控制点
        set.setDuration(0).start();
    }


    /**
     * 手动模式（录视频--上下按钮）上下按钮图片旋转
     *
     * @param degree 屏幕旋转角度
     */
    public static void ajust_zoomchangeDirection(int degree, View ajust_zoom, VerticalSeekBarText seekBarText, ImageView mNarrowView, ImageView mBiggerView, boolean isVideo, Activity activity) {
        if(ajust_zoom == null || seekBarText == null || mNarrowView == null || mBiggerView == null || activity == null) return;
        int height = CameraParametersUtils.getIntance().getScreenSize().getHeight()- CameraParametersUtils.getIntance().getNotchHeight();
        int width = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int dpwidth = dip2px(activity, 90);//手动模式（录视频--上下按钮）上下按钮宽度

        //移动动画
        int translation_x = 0;
        int translation_y = 0;
        int wide_x = 0;
        int small_x = 0;

        // The text side is reset on every call. It is set to the left only in photo mode at 90, so
        // any other call moves it back.
        seekBarText.setTextShowLeft(false);

        // In photo mode (isVideo false) the rotation is always forced to 0. Only 90 moves the
        // control: to the right edge, with its two buttons shifted. Example at density 3, width
        // 1080: x = 1080-270 = 810, wide_x = 270-153 = 117, small_x = 210-153 = 57.
        if (degree == 90) {
            if (!isVideo) {
                seekBarText.setTextShowLeft(true);
                translation_x = (width - dpwidth);
                wide_x = (dpwidth - dip2px(activity, 51));
                small_x = (dip2px(activity, 70) - dip2px(activity, 51));
                degree = 0;
            } else {
                // In video mode, 90 and 270 move the control toward the centre with opposite y
                // offsets: with 1080x2260, x = 405 and y = ±995.
                translation_x = (width / 2 - dpwidth / 2);
                translation_y = (height / 2 - dpwidth / 2);
            }
        } else if (degree == 180) {
            if (isVideo) {
                translation_x = width - dpwidth;
            } else {
                degree = 0;
            }
        } else if (degree == 270) {
            if (!isVideo) {
                degree = 0;
            } else {
                translation_x = width / 2 - dpwidth / 2;
                translation_y = -(height / 2 - dpwidth / 2);
            }
        }
        //移动动画
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(ajust_zoom, "translationX", 0, translation_x));
        set.playTogether(ObjectAnimator.ofFloat(ajust_zoom, "translationY", 0, translation_y));
        set.playTogether(ObjectAnimator.ofFloat(ajust_zoom, "rotation", 0, -degree));
        set.setDuration(0).start();

        //移动动画
        AnimatorSet set2 = new AnimatorSet();
        set2.playTogether(ObjectAnimator.ofFloat(mNarrowView, "translationX", 0, wide_x));
        set2.setDuration(0).start();

        //移动动画
        AnimatorSet set3 = new AnimatorSet();
        set3.playTogether(ObjectAnimator.ofFloat(mBiggerView, "translationX", 0, small_x));
        set3.setDuration(0).start();
    }


    /**
     * 界面点击屏幕提示 框旋转
     *
     * @param degree 屏幕旋转角度
     */
    public static void clickup_hint_little_changeDirection(int degree, View clickup_hint_fl, Activity activity, boolean isTwoFragment) {
        if(activity == null || clickup_hint_fl == null) return;
        int width = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int height = CameraParametersUtils.getIntance().getScreenSize().getHeight()- CameraParametersUtils.getIntance().getNotchHeight();
        //移动动画
        int translation_x = 0;
        int translation_y = 0;
        // Outside the two-fragment layout the hint is never rotated or moved. Inside it, 270 and
        // 90 move it toward an upper corner and 180 moves it up.
        if(isTwoFragment){
            if (degree == 270) {
                translation_x = -(width / 2 - dip2px(activity, 80));
                translation_y = -(height / 2 - dip2px(activity, 160));
            } else if (degree == 90) {
                translation_x = width / 2 - dip2px(activity, 80);
                translation_y = -(height / 2 - dip2px(activity, 160));
            } else if (degree == 180) {
                // Example with usable height 2260 at density 3 (160 dp = 480): the hint moves up
                // by 2260-960 = 1300.
                translation_y = -(height - dip2px(activity, 160) * 2);
            }
        }else{
            degree = 0;
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(clickup_hint_fl, "rotation", 0, -degree));//角度旋转
        set.playTogether(ObjectAnimator.ofFloat(clickup_hint_fl, "translationX", 0, translation_x));//横竖屏切换制定动画移动值
        set.playTogether(ObjectAnimator.ofFloat(clickup_hint_fl, "translationY", 0, translation_y));//横竖屏切换制定动画移动值
        clickup_hint_fl.setPivotX(width / 2);
        // The pivot assumes a 50 dp tall box centred on the screen width.
        clickup_hint_fl.setPivotY(dip2px(activity, 50) / 2);//设置旋转控制点
        set.setDuration(0).start();//开始播放动画
    }


    /**
     * 录像界面拍照过渡图片
     *
     * @param degree 屏幕旋转角度
     */
    public static void takePictureHintChangeDirection(View taking_animation_fl, int degree, Activity activity) {
        if(activity == null || taking_animation_fl == null) return;
        int width = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int height = CameraParametersUtils.getIntance().getScreenSize().getHeight()- CameraParametersUtils.getIntance().getNotchHeight();
        //移动动画
        AnimatorSet set = new AnimatorSet();

        int dipViewWidth = 0;
        int dipViewHeight = 0;
        // The check compares the current mode id with two string resource ids. In either mode the
        // view only moves down and still rotates, whatever the angle.
        boolean isSudokuMode = AppControlModel.getInstance().currentModelID == R.string.m2_sudoku
                || AppControlModel.getInstance().currentModelID == R.string.m2_analog_panoramic;

        // Sizes of 0 before layout fall back to the screen width and 33 dp. The width is also
        // capped at the screen width.
        dipViewWidth = taking_animation_fl.getWidth();
        dipViewHeight = taking_animation_fl.getHeight();

        if(dipViewWidth == 0 || dipViewWidth >width){
            dipViewWidth = width;
        }

        if(dipViewHeight == 0){
            dipViewHeight = dip2px(activity , 33);
        }


        int translation_x = 0;
        int translation_y = 0;
        if(isSudokuMode){
            translation_y = height / 2 - dip2px(activity, 55) - dipViewHeight;
        }else{
            // Example at 270 with 1080x2260, density 3, height fallback 99: x = 540-49-150 = 341
            // and y = 1130-165-99 = 866. Degree 0 and 180 leave translation at 0.
            if (degree == 270) {
                translation_x = width / 2 - dipViewHeight / 2 - dip2px(activity, 50);
                translation_y = height / 2 - dip2px(activity, 55) - dipViewHeight;
            } else if (degree == 90) {
                translation_x = -(width / 2 - dipViewHeight / 2 - dip2px(activity, 50));
                translation_y = height / 2 - dip2px(activity, 55) - dipViewHeight;
            }
        }


        //角度旋转
        set.playTogether(ObjectAnimator.ofFloat(taking_animation_fl, "rotation", 0, -degree));//角度旋转
        set.playTogether(ObjectAnimator.ofFloat(taking_animation_fl, "translationX", 0, translation_x));//横竖屏切换制定动画移动值
        set.playTogether(ObjectAnimator.ofFloat(taking_animation_fl, "translationY", 0, translation_y));//横竖屏切换制定动画移动值
        taking_animation_fl.setPivotX(dipViewWidth /2);
        taking_animation_fl.setPivotY(dipViewHeight/ 2);//设置旋转控制点
        set.setDuration(0).start();//开始播放动画
    }


    /**
     *dip转px
     */
    private static int dip2px(Context context,int dpValue) {
        if(context == null) return dpValue;
        final float noncompatDensityValue = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * noncompatDensityValue + 0.5f);
    }


    /**
     * 线性
     *
     * @param degree 屏幕旋转角度
     */
    public static void takePictureImageLinearChangeDirection(View parentview, int degree, Activity activity) {
        if(activity == null || parentview == null) return;
        int width = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        // The full height and the notch height are kept apart here because the 90 case adds the
        // notch height back in.
        int screenheight = CameraParametersUtils.getIntance().getScreenSize().getHeight();
        int top_height = CameraParametersUtils.getIntance().getNotchHeight();
        int screenHeight = screenheight - top_height;
        //移动动画
        int translation_x = 0;
        int translation_y = 0;
        AnimatorSet set = new AnimatorSet();
        int dip_hight = dip2px(activity, 20);
        // Example with width 1080, usable height 2260, notch 80, density 3 (20 dp = 60): at 270, x
        // = 540-60-60 = 420 and y = 2260-540-120 = 1600. At 90, x = -420 and y = 540-30-60+80+60 =
        // 590.
        if (degree == 270) {
            translation_x = width / 2 - dip_hight - dip2px(activity, 20);
            translation_y = screenHeight - width / 2 - dip2px(activity, 40);
        } else if (degree == 90) {
            translation_x = -(width / 2 - dip_hight - dip2px(activity, 20));
            translation_y = width / 2 - dip_hight / 2 - dip2px(activity, 20) + top_height + dip2px(activity, 20);
        }
        //角度旋转
        set.playTogether(ObjectAnimator.ofFloat(parentview, "rotation", 0, -degree));//角度旋转
        set.playTogether(ObjectAnimator.ofFloat(parentview, "translationX", 0, translation_x));//横竖屏切换制定动画移动值
        set.playTogether(ObjectAnimator.ofFloat(parentview, "translationY", 0, translation_y));//横竖屏切换制定动画移动值
        parentview.setPivotX(width / 2);
        parentview.setPivotY(dip_hight / 2);//设置旋转控制点
        set.setDuration(0).start();//开始播放动画
    }

    /**
     * 方格
     *
     * @param degree 屏幕旋转角度
     */
    public static void takePictureImageGridChangeDirection(View parentview, int degree, Activity activity) {
        if(activity == null || parentview == null) return;
        int width = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int height = CameraParametersUtils.getIntance().getScreenSize().getHeight()- CameraParametersUtils.getIntance().getNotchHeight();
        //移动动画
        int translation_x = 0;
        int translation_y = 0;
        AnimatorSet set = new AnimatorSet();
        // The square is 120 by 100 dp, and the pivot is its centre. At 270 it moves down and at 90
        // left, each time leaving 20 dp on both sides. With 1080x2260 at density 3: y =
        // 2260-360-120 = 1780 and x = -(1080-360-120) = -600.
        int square_width = dip2px(activity, 120);
        int square_height = dip2px(activity, 100);
        if (degree == 270) {
            translation_x = 0;
            translation_y = height - square_width - dip2px(activity, 20) * 2;
        } else if (degree == 90) {
            translation_x = -(width - square_width - dip2px(activity, 20) * 2);
            translation_y = 0;
        }
        //角度旋转
        set.playTogether(ObjectAnimator.ofFloat(parentview, "rotation", 0, -degree));//角度旋转
        set.playTogether(ObjectAnimator.ofFloat(parentview, "translationX", 0, translation_x));//横竖屏切换制定动画移动值
        set.playTogether(ObjectAnimator.ofFloat(parentview, "translationY", 0, translation_y));//横竖屏切换制定动画移动值
        parentview.setPivotX(square_width / 2);
        parentview.setPivotY(square_height / 2);//设置旋转控制点
        set.setDuration(0).start();//开始播放动画
    }


    /**
     * 底部集合框移动
     *
     * @param degree 屏幕旋转角度
     */
    public static void bottomScrollViewChangeDirection(View parentScroll, int degree, Activity activity, boolean isPictureSection) {
        if(activity == null || parentScroll == null) return;
        int width = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int height = CameraParametersUtils.getIntance().getScreenSize().getHeight()- CameraParametersUtils.getIntance().getNotchHeight();
        //移动动画
        int translation_x = 0;
        int translation_y = 0;
        AnimatorSet set = new AnimatorSet();
        int square_height = dip2px(activity, 20);
        int dip_margin = dip2px(activity, 5);
        // In the picture section, each turned angle sends the strip toward an edge inset 5 dp plus
        // half its 20 dp height. At 180 with usable height 2260, density 3: -(2260-30-60) = -2170.
        // Otherwise the strip is only lifted 83 dp and never rotated.
        if (isPictureSection) {
            if (degree == 270) {
                translation_x = -(width / 2 - dip_margin - square_height / 2);
                translation_y = -(height / 2 - dip_margin - square_height / 2);
            } else if (degree == 90) {
                translation_x = width / 2 - dip_margin - square_height / 2;
                translation_y = -(height / 2 - dip_margin - square_height / 2);
            } else if (degree == 180) {
                translation_y = -(height - dip_margin * 2 - square_height);
            }
        } else {
            translation_y = -dip2px(activity, 83);
            degree = 0;
        }
        //角度旋转与移动动画
        set.playTogether(ObjectAnimator.ofFloat(parentScroll, "rotation", 0, -degree));//角度旋转
        set.playTogether(ObjectAnimator.ofFloat(parentScroll, "translationX", 0, translation_x));//横竖屏切换制定动画移动值
        set.playTogether(ObjectAnimator.ofFloat(parentScroll, "translationY", 0, translation_y));//横竖屏切换制定动画移动值
        // The pivot is the horizontal screen centre, 10 dp down, the middle of the 20 dp strip.
        parentScroll.setPivotX(width / 2);
        parentScroll.setPivotY(square_height / 2);//设置旋转控制点
        set.setDuration(0).start();//开始播放动画
    }

}
