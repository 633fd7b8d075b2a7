/*
 * Builds the settings menu. initView shows the app version and gives the list a vertical layout.
 * initData then fills a list of seven entries, each with a label, an icon and a position tag, and
 * hands it to SettingAdapter. ItemData and ItemType are the row model the adapter receives.
 * initData reads itemViews, so it relies on initView having found the list first.
 */
package com.brilevex.snoppam1.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevex.common.base.SimpleTitleActivity;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.adapter.SettingAdapter;
import com.brilevex.snoppam1.utils.AppUtils;

import java.util.ArrayList;

public class SettingActivity extends SimpleTitleActivity implements View.OnClickListener {
    private static final String TAG = SettingActivity.class.getSimpleName();
    private TextView viersonView;
    private RecyclerView itemViews;
    private ArrayList<ItemData> datas;
    private SettingAdapter itemAdapter;


    @Override
    protected int setContentResID() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initData() {
        setViewText(getString(R.string.sp_settings),null,null);

        // The list is kept and cleared, so a repeat call rebuilds the seven rows instead of
        // appending duplicates.
        if (datas == null){
            datas = new ArrayList<>();
        }
        datas.clear();
        // The order here is the display order; the tags run TOP, BOTTOM, TOP, BOTTOM, TOP,
        // DEFAULT, BOTTOM.
        datas.add(new ItemData(getResources().getString(R.string.sp_bluetooth_settings),R.mipmap.bluetoothsetting,ItemType.TOP));
        datas.add(new ItemData(getResources().getString(R.string.hardware_setup),R.mipmap.hardwaresettings,ItemType.BOTTOM));
        datas.add(new ItemData(getResources().getString(R.string.quick_tutorial_guide),R.mipmap.quick_guide,ItemType.TOP));
        datas.add(new ItemData(getResources().getString(R.string.sp_operating_guide),R.mipmap.userguide,ItemType.BOTTOM));
        datas.add(new ItemData(getResources().getString(R.string.sp_firware_info),R.mipmap.firmwareupdate,ItemType.TOP));
        datas.add(new ItemData(getResources().getString(R.string.policy),R.mipmap.policy,ItemType.DEFAULT));
        datas.add(new ItemData(getResources().getString(R.string.sp_about_brilevex),R.mipmap.aboutsnoppa,ItemType.BOTTOM));

        // A new adapter is made on each call, replacing any earlier one on the list.
        itemAdapter = new SettingAdapter(SettingActivity.this,datas);
        itemViews.setAdapter(itemAdapter);
    }


    @Override
    protected void initView() {
        super.initView();
        viersonView = findViewById(R.id.activity_setting_version_view);
        // The version label is filled once here, not in initData, so it is set even if the list is
        // rebuilt.
        viersonView.setText(AppUtils.getVersionName(SettingActivity.this));

        itemViews = findViewById(R.id.activity_setting_item_listview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        itemViews.setLayoutManager(linearLayoutManager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,false);
    }

    @Override
    protected void initEvent() {

    }

    @Override
    public void onAppBackgroundListener(boolean isLeave) {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Row holder with public mutable fields: name is the already-resolved label text and iconRes a
     * mipmap id.
     */
    public static class ItemData{
        public String name;
        public int iconRes;
        public ItemType type;

        public ItemData(String name, int iconRes,ItemType type) {
            this.name = name;
            this.iconRes = iconRes;
            this.type = type;
        }
    }

    /**
     * Each constant carries a fixed numeric code in its type field: TOP 1, BOTTOM 2, DEFAULT 3.
     */
    public enum ItemType{
        TOP(1),BOTTOM(2),DEFAULT(3);

        public int type;

        ItemType(int type) {
            this.type = type;
        }
    }

}
