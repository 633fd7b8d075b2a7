/*
 * Settings screen whose taps open the guide, strength or update screens, go back to the main
 * activity, or start one of two calibrations. Each calibration shows a SlideableDialog of tip
 * pages. Its confirm button sends the command through YunTaiHelper, opens a NewLoadDialog and
 * closes the tips. The load dialog waits for an Intent with a set action or for three minutes,
 * shows success or failure, then dismisses itself one second later through the shared handler.
 */
package com.brilevex.kylin.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.common.KylinBluetooth.YunTaiHelper;
import com.brilevex.common.base.BaseActivity;
import com.brilevex.common.control.AppManager;
import com.brilevex.common.fragment.SimpleImageTextFragment;
import com.brilevex.common.utils.DensityUtils;
import com.brilevex.common.view.dialog.NewLoadDialog;
import com.brilevex.common.view.dialog.SlideableDialog;
import com.brilevex.kylin.KylinApp;
import com.brilevex.kylin.R;

import java.util.Objects;

public class KySettingActivity extends BaseActivity implements View.OnClickListener
{

    private TextView quick;
    private TextView strength;
    private TextView update;
    private TextView exit;
    private ImageView back;
    private TextView mTvYuntaiAdjust;
    private TextView mTvSixFaceAdjust;

    @Override
    protected int setContentResID()
    {
        return R.layout.activity_ky_setting;
    }

    /**
     * Every clickable view uses this activity as its listener, so onClick tells them apart by view
     * id.
     */
    @Override
    protected void initView()
    {
        quick = findViewById(R.id.tv_quick);
        strength = findViewById(R.id.tv_strength);
        update = findViewById(R.id.tv_update);
        exit = findViewById(R.id.tv_exit);
        back = findViewById(R.id.btn_back);
        mTvYuntaiAdjust = findViewById(R.id.tv_yuntai_adjust);
        mTvSixFaceAdjust = findViewById(R.id.tv_yuntai_six_face_adjust);
        quick.setOnClickListener(this);
        strength.setOnClickListener(this);
        update.setOnClickListener(this);
        exit.setOnClickListener(this);
        back.setOnClickListener(this);
        mTvYuntaiAdjust.setOnClickListener(this);
        mTvSixFaceAdjust.setOnClickListener(this);
        // createKylinApp must have run, since getInstance() is read here. On "Pro" the quick guide
        // entry is hidden and the exit label changes; a null type simply fails the check.
        if (Objects.equals(KylinApp.getInstance().getType(),"Pro")){
            quick.setVisibility(View.GONE);
            exit.setText(R.string.sp_exit_kylin_pro);
        }
    }

    @Override
    protected void initData()
    {

    }

    @Override
    protected void initEvent()
    {

    }

    /**
     * Foreground changes need no handling on this screen.
     */
    @Override
    public void onAppBackgroundListener(boolean isForegroud)
    {

    }


    @Override
    public void onClick(View v)
    {
        // Each id maps to one action; ids not listed fall through and do nothing.
        int id = v.getId();
        if (id == R.id.tv_quick) {
            Intent intent = new Intent(this, guideWebActivity.class);
            // IsShow=false is handed to guideWebActivity, which must read the same key.
            intent.putExtra("IsShow",false);
            startActivity(intent);
        } else if (id == R.id.tv_strength) {
            startActivity(new Intent(this, StrengthActivity.class));
        } else if (id == R.id.tv_update) {
            startActivity(new Intent(this, updataKyActivity.class));
        } else if (id == R.id.tv_exit) {
            // Goes back to the main activity through AppManager rather than only closing this
            // screen.
            AppManager.getInstance().back2MainActivity();
        } else if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.tv_yuntai_adjust) {
            openDialog4ShiftAdjust();
        } else if (id == R.id.tv_yuntai_six_face_adjust) {
            openDialog4SixFaceAdjust();
        }
    }

    /**
     * 弹窗校准飘移
     */
    private void openDialog4ShiftAdjust()
    {
        // Configured in full here and only shown at the end of the method.
        SlideableDialog slideDialog = new SlideableDialog();
        slideDialog.init(this);
        // 275 dp is converted to pixels for the dialog width.
        slideDialog.setWidth(DensityUtils.dp2px(this, 275));
        SimpleImageTextFragment textFragment = new SimpleImageTextFragment();
        // One tip page, with an empty subtitle and 0 where the six-face pages pass an image id.
        textFragment.init(getString(R.string.sp_ky_shift_adjust_tips), "", 0);
        slideDialog.addFragment(textFragment);
        slideDialog.setPositiveButton(getString(R.string.sp_ky_sure), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The command is sent before the wait dialog exists; the reply is matched later by
                // action name.
                byte[] adjust = {1, -86, 17, 1, 1};
                YunTaiHelper.getInstance().sendAdjst(adjust);//发送漂移校准命令
                //拿到加载窗业务
                NewLoadDialog.Builder builder = new NewLoadDialog.Builder(KySettingActivity.this, false, false);
                builder.setTipsRes(getString(R.string.sp_time_lapase_notice), getString(R.string.sp_ky_adjust_wait_describe),0);
                // This action string must equal the one checked in onSignal and the one the reply
                // arrives with.
                builder.addWait4Signal("yuntai_adjust_result_return");//等待校准结果返回
                // The same handler runs the timeout and the delayed dismissals below.
                builder.timeoutDismiss(handler,180000);//三分钟超时
                builder.setOnLoadDialogListener(new NewLoadDialog.OnLoadDialogListener()
                {
                    @Override
                    public void onSignal(Intent intent)
                    {
                        // Only the drift reply is handled; a missing yuntai_reply_data extra reads
                        // as false, meaning failure.
                        if(Objects.equals(intent.getAction(),"yuntai_adjust_result_return"))
                        {
                            boolean allSuccess=intent.getBooleanExtra("yuntai_reply_data",false);
                            if(!allSuccess)
                            {
                                // Failure shows the fault text with icon 0; success adds the
                                // success mipmap.
                                builder.setTipsRes(null,getString(R.string.sp_ky_djust_faultt),0);
                            }
                            else
                            {
                                builder.setTipsRes(null,getString(R.string.sp_ky_adjust_success),R.mipmap.suceess);
                            }
                            // The result text stays visible for one second, then the dialog closes
                            // with the outcome flag.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // allSuccess is effectively final, so the delayed Runnable can
                                    // capture it.
                                    builder.dismissDialog(allSuccess);
                                }
                            },1000);
                        }
                    }

                    @Override
                    public void onTimeout()
                    {
                        /// 短暂的显示超时结果再进行关闭弹窗
                        builder.setTipsRes(null,getString(R.string.sp_ky_djust_faultt),0);
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A timeout always dismisses as a failure.
                                builder.dismissDialog(false);
                            }
                        },1000);
                    }

                    @Override
                    public void onCreate()
                    {

                    }

                    @Override
                    public void onDismiss()
                    {

                    }
                });
                // The wait dialog is created before the tip dialog is dismissed, so the confirm
                // tap leads straight into waiting.
                builder.createDialog();
                slideDialog.dismiss();
            }
        });
        slideDialog.setTitle(getString(R.string.sp_ky_calibration_drift));
        // The title string doubles as the fragment tag.
        slideDialog.show(getSupportFragmentManager(), getString(R.string.sp_ky_calibration_drift));
    }

    /**
     * 弹窗六面校准
     */
    private void openDialog4SixFaceAdjust()
    {
        // Tip pages are added in step order a, b, c before the confirm button is wired.
        SlideableDialog slideDialog = new SlideableDialog();
        slideDialog.init(this);
        slideDialog.setWidth(DensityUtils.dp2px(this, 275));
        //第一步提示
        SimpleImageTextFragment textFragment_a = new SimpleImageTextFragment();
        // Only the first page has a subtitle; each page has its own image.
        textFragment_a.init(getString(R.string.sp_ky_six_face_tip_content_a),getString(R.string.sp_ky_six_face_tip_content_a_a), R.mipmap.pic_calibration_a);
        slideDialog.addFragment(textFragment_a);

        //第二步提示
        SimpleImageTextFragment textFragment_b = new SimpleImageTextFragment();
        textFragment_b.init(getString(R.string.sp_ky_six_face_tip_content_b),"", R.mipmap.pic_calibration_b);
        slideDialog.addFragment(textFragment_b);
        //第三步提示
        SimpleImageTextFragment textFragment_c = new SimpleImageTextFragment();
        textFragment_c.init(getString(R.string.sp_ky_six_face_tip_content_c),"", R.mipmap.pic_calibration_c);
        slideDialog.addFragment(textFragment_c);

        slideDialog.setPositiveButton(getString(R.string.sp_ky_sure), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike the drift flow, no command bytes are passed here; sixFaceAdjust sends on
                // its own.
                YunTaiHelper.getInstance().sixFaceAdjust();//发送六面校准
                // The third Builder argument is true here but false in the drift dialog.
                NewLoadDialog.Builder builder = new NewLoadDialog.Builder(KySettingActivity.this, false, true);
                builder.setTipsRes(getString(R.string.sp_time_lapase_notice), getString(R.string.sp_ky_adjust_wait_describe),0);
                // Must match the action tested in onSignal below.
                builder.addWait4Signal("kylin_six_face_adjust_return");
                builder.timeoutDismiss(handler,180000);//三分钟超时
                builder.setOnLoadDialogListener(new NewLoadDialog.OnLoadDialogListener()
                {
                    @Override
                    public void onSignal(Intent intent)
                    {
                        if(Objects.equals(intent.getAction(),"kylin_six_face_adjust_return"))
                        {
                            // Same reply extra as the drift flow; if it is absent, the result
                            // counts as failure.
                            boolean allSuccess=intent.getBooleanExtra("yuntai_reply_data",false);
                            if(!allSuccess)
                            {
                                builder.setTipsRes(null,getString(R.string.sp_ky_djust_faultt),0);
                            }
                            else
                            {
                                builder.setTipsRes(null,getString(R.string.sp_ky_adjust_success),R.mipmap.suceess);
                            }
                            // Keep the result on screen for one second before closing.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    builder.dismissDialog(allSuccess);
                                }
                            },1000);
                        }
                    }

                    @Override
                    public void onTimeout()
                    {
                        /// 短暂的显示超时结果再进行关闭弹窗
                        builder.setTipsRes(null,getString(R.string.sp_ky_djust_faultt),0);
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A timeout closes the dialog reporting failure.
                                builder.dismissDialog(false);
                            }
                        },1000);
                    }

                    @Override
                    public void onCreate()
                    {

                    }

                    @Override
                    public void onDismiss()
                    {

                    }
                });
                // Create the wait dialog first, then drop the tip pages.
                builder.createDialog();
                slideDialog.dismiss();
            }
        });
        slideDialog.setTitle(getString(R.string.sp_ky_six_face_adjust));

        // Shown with its title as the fragment tag.
        slideDialog.show(getSupportFragmentManager(), getString(R.string.sp_ky_six_face_adjust));
    }
}
