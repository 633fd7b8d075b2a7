/*
 * A three-tab camera panel for face beauty, track mosaic overlays and filters; each tab is a
 * horizontal RecyclerView fed by a BeautyRecycleAdapter, and the beauty and filter tabs also have
 * a slider. All lasting state lives in Atom2Account's userInfo.beautyParam: onCreateView reads the
 * stored positions and per-item progress values from it, and item clicks and slider moves write
 * back into it. onCreateView must create the inner listener objects before it hands them to the
 * adapters and sliders, then builds the item lists and restores the stored selections. Events the
 * panel cannot handle itself go out through BeautyLayoutLisener, and derecitonChange
 * counter-rotates the icons when the device turns.
 */
package com.brilevex.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.adapter.BeautyRecycleAdapter;
import com.brilevex.atom2.customview.BeautyProgress;
import com.brilevex.atom2.helper.FilterHelper;
import com.brilevex.atom2.model.BeautyRecycleAdapterItem;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.model.atom2.Atom2Account;

import java.util.ArrayList;
import java.util.List;

public class BeautyLayout extends AbsLinearView implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = "BeautyLayout";
    /**
     * Press-and-hold button: while it is held, beautyParam.isComparisonBeauty is true and the icon
     * is fully opaque.
     */
    private ImageView comparisonText;
    /**
     * Item lists are kept as fields because the click and slider listeners index into them by
     * adapter position, so list index and adapter position must stay in step.
     */
    private List<BeautyRecycleAdapterItem> beautyRecycleAdapterItemList;
    private List<BeautyRecycleAdapterItem> trackRecycleAdapterItemList;
    private List<BeautyRecycleAdapterItem> filterRecycleAdapterItemList;

    /**
     * Taps on this view or on nullView collapse the panel through beaturyLayoutPackUp.
     */
    private View beautyWholeView;
    private View nullView;
    private View beautyLayout;
    private View beautyItemView;
    /**
     * Holds the beauty slider; it is shown only while a beauty item other than position 0 is
     * selected.
     */
    private View faceBeatyProgressView;
    private View trackMosaicItemView;
    private View filterItemView;
    private ImageView resetText;
    private BeautyProgress beautyProgress;
    private RecyclerView beautyRecycleView;
    private BeautyRecycleAdapter beautyRecycleAdapter;

    private BeautyProgress filterProgress;
    private RecyclerView filterRecycleView;
    private BeautyRecycleAdapter filterRecycleAdapter;
    private TextView beautyItem;
    private TextView trackMosaicItem;
    private TextView filterItem;
    private RecyclerView trackMosaicRecycleView;
    private BeautyRecycleAdapter trackMosaicRecycleAdapter;


    /**
     * Set from outside through setBeautyLayoutLisener and may still be null, so every call on it
     * is guarded.
     */
    private BeautyLayoutLisener beautyLayoutLisener;
    /**
     * These listener objects are built in initListener and handed to the adapters and sliders in
     * onCreateView, so they must exist before that hand-off.
     */
    private BeautyProgressListener beautyProgressListener;
    private FilterProgressListener filterProgressListener;
    private BeautyItemClickListener beautyItemClickListener;
    private TrackMosaicItemClickListener trackMosaicItemClickListener;
    private FilterItemClickListener filterItemClickListener;


    public BeautyLayout(Context context) {
        super(context);
    }

    public BeautyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BeautyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int setContentResID() {
        return R.layout.atom2_beauty_layout;
    }

    @Override
    public void onCreateView() {
        // Must run first: later steps pass these listener fields to the adapters and sliders, and
        // they would get null if this call moved below them.
        initListener();
        beautyWholeView = findViewById(R.id.beautyWholeView);
        nullView = findViewById(R.id.nullView);
        beautyLayout = findViewById(R.id.beautyLayout);
        beautyItemView = findViewById(R.id.beautyItemView);
        faceBeatyProgressView = findViewById(R.id.faceBeatyProgressView);
        resetText = findViewById(R.id.resetText);
        beautyProgress = findViewById(R.id.beautyProgress);
        comparisonText = findViewById(R.id.comparisonText);
        // Half opacity is the idle look of the comparison button; onTouch restores it when the
        // press ends.
        comparisonText.setAlpha(0.5f);
        beautyRecycleView = findViewById(R.id.beautyRecycleView);
        trackMosaicItemView = findViewById(R.id.trackMosaicItemView);
        trackMosaicRecycleView = findViewById(R.id.trackMosaicRecycleView);
        filterItemView = findViewById(R.id.filterItemView);
        filterProgress = findViewById(R.id.filterProgress);
        filterRecycleView = findViewById(R.id.filterRecycleView);
        beautyItem = findViewById(R.id.beautyItem);
        trackMosaicItem = findViewById(R.id.trackMosaicItem);
        filterItem = findViewById(R.id.filterItem);

        beautyWholeView.setOnClickListener(this);
        nullView.setOnClickListener(this);
        beautyLayout.setOnClickListener(this);
        resetText.setOnClickListener(this);
        // A touch listener rather than a click listener, because the comparison state follows the
        // finger's press and release.
        comparisonText.setOnTouchListener(this);
        beautyItem.setOnClickListener(this);
        trackMosaicItem.setOnClickListener(this);
        filterItem.setOnClickListener(this);

        // All three lists scroll sideways.
        beautyRecycleView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        trackMosaicRecycleView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        filterRecycleView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // Only the beauty adapter is built with true as its last argument; the track and filter
        // adapters get false.
        beautyRecycleAdapter = new BeautyRecycleAdapter(getContext(), beautyRecycleView, true);
        beautyRecycleView.setAdapter(beautyRecycleAdapter);
        trackMosaicRecycleAdapter = new BeautyRecycleAdapter(getContext(), trackMosaicRecycleView, false);
        trackMosaicRecycleView.setAdapter(trackMosaicRecycleAdapter);
        filterRecycleAdapter = new BeautyRecycleAdapter(getContext(), filterRecycleView, false);
        filterRecycleView.setAdapter(filterRecycleAdapter);

        beautyRecycleAdapter.setOnItemClickListener(beautyItemClickListener);
        beautyProgress.setSeekBarLisener(beautyProgressListener);
        trackMosaicRecycleAdapter.setOnItemClickListener(trackMosaicItemClickListener);
        filterRecycleAdapter.setOnItemClickListener(filterItemClickListener);
        filterProgress.setSeekBarLisener(filterProgressListener);
        // Hidden by default; a few lines down the stored filter position decides whether it shows.
        filterProgress.setVisibility(View.GONE);


        // Each list starts empty. The builder methods fill the passed list in place and return it,
        // so these fields hold the same items that are given to the adapters.
        beautyRecycleAdapterItemList = new ArrayList<>();
        trackRecycleAdapterItemList = new ArrayList<>();
        filterRecycleAdapterItemList = new ArrayList<>();

        beautyRecycleAdapter.setData(getBeautyRecycleAdapterItemList(beautyRecycleAdapterItemList));
        trackMosaicRecycleAdapter.setData(getTrackRecycleAdapterItemList(trackRecycleAdapterItemList));
        filterRecycleAdapter.setData(getFilterRecycleAdapterItemList(filterRecycleAdapterItemList));


        // 0 = beauty tab, 1 = track mosaic tab, 2 = filter tab
        itemSelect(0);


        // Stored positions are used directly as list indexes below. A value past the end of a list
        // (8 beauty items, 51 filter items) would make get() throw.
        int faceBeautyPosition = Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition;
        int trackPosition = Atom2Account.getInstance().userInfo.beautyParam.trackPosition;
        int filterPosition=Atom2Account.getInstance().userInfo.beautyParam.filterPosition;

        // Position 0 is the plain "original picture" item, which has nothing to adjust, so its
        // slider area stays hidden but keeps its space.
        if (Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition == 0) {
            faceBeatyProgressView.setVisibility(View.INVISIBLE);
        } else {
            faceBeatyProgressView.setVisibility(View.VISIBLE);
        }

        beautyRecycleAdapter.setSelectePosition(faceBeautyPosition);
        // The slider takes its range, value and default from the selected item. For example,
        // position 2 loads item 2's min, max, current and default, which were copied from
        // beautyParam's face beauty list entry 2.
        beautyProgress.initBeautySeekBar(beautyRecycleAdapterItemList.get(faceBeautyPosition).getMinProgress(), beautyRecycleAdapterItemList.get(faceBeautyPosition).getMaxProgress(), beautyRecycleAdapterItemList.get(faceBeautyPosition).getCurrentProgress(), beautyRecycleAdapterItemList.get(faceBeautyPosition).getDefaultProgress());
        // The track tab has no slider, so restoring its position only needs the adapter selection.
        trackMosaicRecycleAdapter.setSelectePosition(trackPosition);
        // FilterHelper decides per position whether a filter has an adjustable strength; when it
        // does not, the slider is removed with GONE.
        if (FilterHelper.canAdjustFilter(filterPosition)) {
            filterProgress.setVisibility(View.VISIBLE);
        } else {
            filterProgress.setVisibility(View.GONE);
        }
        filterRecycleAdapter.setSelectePosition(filterPosition);
        filterProgress.initBeautySeekBar(filterRecycleAdapterItemList.get(filterPosition).getMinProgress(), filterRecycleAdapterItemList.get(filterPosition).getMaxProgress(), filterRecycleAdapterItemList.get(filterPosition).getCurrentProgress(), filterRecycleAdapterItemList.get(filterPosition).getDefaultProgress());


        // Dims or enables the reset button depending on whether the stored face beauty values are
        // at their defaults.
        observeResetButtomUI();
    }

    @Override
    public void derecitonChange(int degress) {
        currentDegress = degress;

        beautyRecycleAdapter.setCurrentDegress(degress);
        trackMosaicRecycleAdapter.setCurrentDegress(degress);
        filterRecycleAdapter.setCurrentDegress(degress);

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(resetText, "rotation", -degress);
        animatorSet.playTogether(objectAnimator1);
        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(comparisonText, "rotation", -degress);
        animatorSet.playTogether(objectAnimator3);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.comparisonText) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    comparisonText.setAlpha(1f);
                    Atom2Account.getInstance().userInfo.beautyParam.isComparisonBeauty = true;
                    break;
                case MotionEvent.ACTION_UP:
                // CANCEL is handled like UP so the comparison flag cannot stay true when the
                // system interrupts the gesture.
                case MotionEvent.ACTION_CANCEL:
                    comparisonText.setAlpha(0.5f);
                    Atom2Account.getInstance().userInfo.beautyParam.isComparisonBeauty = false;
                    break;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.beautyWholeView || id == R.id.nullView) {
            if (beautyLayoutLisener != null) {
                beautyLayoutLisener.beaturyLayoutPackUp();
            }
        } else if (id == R.id.resetText) {
            if (beautyLayoutLisener != null) {
                beautyLayoutLisener.beaturyLayoutShowResetBeautyDialog();
            }
        } else if (id == R.id.beautyItem) {
            itemSelect(0);
        } else if (id == R.id.trackMosaicItem) {
            itemSelect(1);
        } else if (id == R.id.filterItem) {
            itemSelect(2);
        }
    }

    /**
     * Creates the inner listener objects that onCreateView hands to the adapters and sliders.
     */
    private void initListener() {
        beautyProgressListener = new BeautyProgressListener();
        filterProgressListener = new FilterProgressListener();
        beautyItemClickListener = new BeautyItemClickListener();
        trackMosaicItemClickListener = new TrackMosaicItemClickListener();
        filterItemClickListener = new FilterItemClickListener();
    }

    /**
     * First hides every tab body and whitens every label, then shows and highlights only the
     * chosen one. A type other than 0, 1 or 2 leaves all three hidden.
     */
    private void itemSelect(int type) {
        beautyItemView.setVisibility(GONE);
        trackMosaicItemView.setVisibility(GONE);
        filterItemView.setVisibility(GONE);
        beautyItem.setTextColor(getContext().getResources().getColor(R.color.white));
        trackMosaicItem.setTextColor(getContext().getResources().getColor(R.color.white));
        filterItem.setTextColor(getContext().getResources().getColor(R.color.white));

        switch (type) {
            case 0:
                beautyItemView.setVisibility(VISIBLE);
                beautyItem.setTextColor(getContext().getResources().getColor(R.color.C_F6544D));
                break;
            case 1:
                trackMosaicItemView.setVisibility(VISIBLE);
                trackMosaicItem.setTextColor(getContext().getResources().getColor(R.color.C_F6544D));
                break;
            case 2:
                filterItemView.setVisibility(VISIBLE);
                filterItem.setTextColor(getContext().getResources().getColor(R.color.C_F6544D));
                break;
        }
    }

    /**
     * Rebuilds the beauty items from beautyParam's current face beauty list, moves the selection
     * to position 0 and hides the slider. The reset button state is then reevaluated against
     * beautyParam.
     */
    public void reSetBeautyEffect() {
        beautyRecycleAdapter.setData(getBeautyRecycleAdapterItemList(beautyRecycleAdapterItemList));
        beautyRecycleAdapter.setSelectePosition(0);
        faceBeatyProgressView.setVisibility(View.INVISIBLE);
        observeResetButtomUI();
    }

    private List<BeautyRecycleAdapterItem> getBeautyRecycleAdapterItemList(List<BeautyRecycleAdapterItem> beautyRecycleAdapterItemList) {
        // Cleared first because this method runs both in onCreateView and in reSetBeautyEffect;
        // without this step each reset would add another eight items.
        beautyRecycleAdapterItemList.clear();
        // Insertion order is significant: index i of this list is paired with index i of
        // beautyParam's face beauty list in the loop below, and position 0 must stay the "original
        // picture" item that hides the slider.
        BeautyRecycleAdapterItem itemChufa = new BeautyRecycleAdapterItem();
        itemChufa.setSelectImageId(R.mipmap.icon_none_beauty_selected);
        itemChufa.setNormalImageId(R.mipmap.icon_none_beauty);
        itemChufa.setName(getContext().getResources().getString(R.string.original_picture));
        beautyRecycleAdapterItemList.add(itemChufa);
        BeautyRecycleAdapterItem itemMopi = new BeautyRecycleAdapterItem();
        itemMopi.setSelectImageId(R.mipmap.icon_mopi_beauty_selected);
        itemMopi.setNormalImageId(R.mipmap.icon_mopi_beauty);
        itemMopi.setName(getContext().getResources().getString(R.string.smooth_filter));
        beautyRecycleAdapterItemList.add(itemMopi);
        BeautyRecycleAdapterItem itemBai = new BeautyRecycleAdapterItem();
        itemBai.setSelectImageId(R.mipmap.icon_bai_beauty_selected);
        itemBai.setNormalImageId(R.mipmap.icon_bai_beauty);
        itemBai.setName(getContext().getResources().getString(R.string.whitening_filter));
        beautyRecycleAdapterItemList.add(itemBai);
        BeautyRecycleAdapterItem itemShoulian = new BeautyRecycleAdapterItem();
        itemShoulian.setSelectImageId(R.mipmap.icon_shoulian_beauty_selected);
        itemShoulian.setNormalImageId(R.mipmap.icon_shoulian_beauty);
        itemShoulian.setName(getContext().getResources().getString(R.string.lessen_filter));
        beautyRecycleAdapterItemList.add(itemShoulian);
        BeautyRecycleAdapterItem itemDayan = new BeautyRecycleAdapterItem();
        itemDayan.setSelectImageId(R.mipmap.icon_dayan_beauty_selected);
        itemDayan.setNormalImageId(R.mipmap.icon_dayan_beauty);
        itemDayan.setName(getContext().getResources().getString(R.string.eye_enlarging_filter));
        beautyRecycleAdapterItemList.add(itemDayan);
        BeautyRecycleAdapterItem itemShoubi = new BeautyRecycleAdapterItem();
        itemShoubi.setSelectImageId(R.mipmap.icon_shoubi_beauty_selected);
        itemShoubi.setNormalImageId(R.mipmap.icon_shoubi_beauty);
        itemShoubi.setName(getContext().getResources().getString(R.string.thin_nose_filter));
        beautyRecycleAdapterItemList.add(itemShoubi);
        BeautyRecycleAdapterItem itemShoutui = new BeautyRecycleAdapterItem();
        itemShoutui.setSelectImageId(R.mipmap.icon_shoutui_beauty_selected);
        itemShoutui.setNormalImageId(R.mipmap.icon_shoutui_beauty);
        itemShoutui.setName(getContext().getResources().getString(R.string.leg_slimming_filter));
        beautyRecycleAdapterItemList.add(itemShoutui);
        BeautyRecycleAdapterItem itemThinWaist = new BeautyRecycleAdapterItem();
        itemThinWaist.setSelectImageId(R.mipmap.icon_thinwaist_beauty_selected);
        itemThinWaist.setNormalImageId(R.mipmap.icon_thinwaist_beauty);
        itemThinWaist.setName(getContext().getResources().getString(R.string.thinwaits));
        beautyRecycleAdapterItemList.add(itemThinWaist);

        // Copies progress settings by index, so the account's face beauty list needs at least as
        // many entries as the eight items built here, or get(i) throws. For example, item 1
        // (smoothing) takes its min, max, current and default from entry 1.
        for (int i = 0; i < beautyRecycleAdapterItemList.size(); i++) {
            BeautyRecycleAdapterItem item = beautyRecycleAdapterItemList.get(i);
            item.setCurrentProgress(Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(i).getCurrentProgress());
            item.setDefaultProgress(Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(i).getDefaultProgress());
            item.setMaxProgress(Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(i).getMaxProgress());
            item.setMinProgress(Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(i).getMinProgress());
        }
        return beautyRecycleAdapterItemList;
    }

    private List<BeautyRecycleAdapterItem> getTrackRecycleAdapterItemList(List<BeautyRecycleAdapterItem> trackRecycleAdapterItemList) {
        // The list is not cleared here, so it relies on receiving an empty list; onCreateView
        // passes a freshly created one. Position 0 is the "none" item, and picking it skips the
        // hint in TrackMosaicItemClickListener. These items carry no names or progress values
        // because the track tab has no slider.
        BeautyRecycleAdapterItem itemNone = new BeautyRecycleAdapterItem();
        itemNone.setSelectImageId(R.mipmap.faceover_none_selected);
        itemNone.setNormalImageId(R.mipmap.faceover_none);
        trackRecycleAdapterItemList.add(itemNone);
        BeautyRecycleAdapterItem itemA = new BeautyRecycleAdapterItem();
        itemA.setSelectImageId(R.mipmap.faceover_a_selected);
        itemA.setNormalImageId(R.mipmap.faceover_a);
        trackRecycleAdapterItemList.add(itemA);
        BeautyRecycleAdapterItem itemB = new BeautyRecycleAdapterItem();
        itemB.setSelectImageId(R.mipmap.faceover_b_selected);
        itemB.setNormalImageId(R.mipmap.faceover_b);
        trackRecycleAdapterItemList.add(itemB);
        BeautyRecycleAdapterItem itemC = new BeautyRecycleAdapterItem();
        itemC.setSelectImageId(R.mipmap.faceover_c_selected);
        itemC.setNormalImageId(R.mipmap.faceover_c);
        trackRecycleAdapterItemList.add(itemC);
        BeautyRecycleAdapterItem itemD = new BeautyRecycleAdapterItem();
        itemD.setSelectImageId(R.mipmap.faceover_d_selected);
        itemD.setNormalImageId(R.mipmap.faceover_d);
        trackRecycleAdapterItemList.add(itemD);
        return trackRecycleAdapterItemList;
    }

    /**
     * 滤镜集合
     */
    private List<BeautyRecycleAdapterItem> getFilterRecycleAdapterItemList(List<BeautyRecycleAdapterItem> filterRecycleAdapterItemList) {
        // Builds 51 items: "NONE" at position 0, then the coded filters. Except for NONE, each
        // filter uses one thumbnail for both its selected and normal image. Like the track
        // builder, this does not clear the list first, so it expects an empty one.
        BeautyRecycleAdapterItem itemNone = new BeautyRecycleAdapterItem();
        itemNone.setSelectImageId(R.mipmap.faceover_none_selected);
        itemNone.setNormalImageId(R.mipmap.faceover_none);
        itemNone.setName("NONE");
        filterRecycleAdapterItemList.add(itemNone);
        BeautyRecycleAdapterItem itemA = new BeautyRecycleAdapterItem();
        itemA.setSelectImageId(R.drawable.ziranthumbnail);
        itemA.setNormalImageId(R.drawable.ziranthumbnail);
        itemA.setName("SN01");
        filterRecycleAdapterItemList.add(itemA);
        BeautyRecycleAdapterItem itemB = new BeautyRecycleAdapterItem();
        itemB.setSelectImageId(R.drawable.baize);
        itemB.setNormalImageId(R.drawable.baize);
        itemB.setName("SN02");
        filterRecycleAdapterItemList.add(itemB);
        BeautyRecycleAdapterItem itemC = new BeautyRecycleAdapterItem();
        itemC.setSelectImageId(R.drawable.musi);
        itemC.setNormalImageId(R.drawable.musi);
        itemC.setName("SN03");
        filterRecycleAdapterItemList.add(itemC);
        BeautyRecycleAdapterItem itemD = new BeautyRecycleAdapterItem();
        itemD.setSelectImageId(R.drawable.chulian);
        itemD.setNormalImageId(R.drawable.chulian);
        itemD.setName("SN04");
        filterRecycleAdapterItemList.add(itemD);
        BeautyRecycleAdapterItem itemE = new BeautyRecycleAdapterItem();
        itemE.setSelectImageId(R.drawable.rixi);
        itemE.setNormalImageId(R.drawable.rixi);
        itemE.setName("SN05");
        filterRecycleAdapterItemList.add(itemE);
        BeautyRecycleAdapterItem itemF = new BeautyRecycleAdapterItem();
        itemF.setSelectImageId(R.drawable.xiannen);
        itemF.setNormalImageId(R.drawable.xiannen);
        itemF.setName("SN06");
        filterRecycleAdapterItemList.add(itemF);
        BeautyRecycleAdapterItem itemG = new BeautyRecycleAdapterItem();
        itemG.setSelectImageId(R.drawable.naicai);
        itemG.setNormalImageId(R.drawable.naicai);
        itemG.setName("SN07");
        filterRecycleAdapterItemList.add(itemG);
        BeautyRecycleAdapterItem itemH = new BeautyRecycleAdapterItem();
        itemH.setSelectImageId(R.drawable.shuguang);
        itemH.setNormalImageId(R.drawable.shuguang);
        itemH.setName("SN08");
        filterRecycleAdapterItemList.add(itemH);
        BeautyRecycleAdapterItem itemI = new BeautyRecycleAdapterItem();
        itemI.setSelectImageId(R.drawable.gaobai);
        itemI.setNormalImageId(R.drawable.gaobai);
        itemI.setName("SN09");
        filterRecycleAdapterItemList.add(itemI);
        BeautyRecycleAdapterItem itemJ = new BeautyRecycleAdapterItem();
        itemJ.setSelectImageId(R.drawable.chuxin);
        itemJ.setNormalImageId(R.drawable.chuxin);
        itemJ.setName("SN10");
        filterRecycleAdapterItemList.add(itemJ);
        BeautyRecycleAdapterItem itemK = new BeautyRecycleAdapterItem();
        itemK.setSelectImageId(R.drawable.sujing);
        itemK.setNormalImageId(R.drawable.sujing);
        itemK.setName("SN11");
        filterRecycleAdapterItemList.add(itemK);
        BeautyRecycleAdapterItem itemL = new BeautyRecycleAdapterItem();
        itemL.setSelectImageId(R.drawable.qingchun);
        itemL.setNormalImageId(R.drawable.qingchun);
        itemL.setName("SN12");
        filterRecycleAdapterItemList.add(itemL);
        BeautyRecycleAdapterItem itemM = new BeautyRecycleAdapterItem();
        itemM.setSelectImageId(R.drawable.feifan);
        itemM.setNormalImageId(R.drawable.feifan);
        itemM.setName("SN13");
        filterRecycleAdapterItemList.add(itemM);
        BeautyRecycleAdapterItem itemN = new BeautyRecycleAdapterItem();
        itemN.setSelectImageId(R.drawable.dongren);
        itemN.setNormalImageId(R.drawable.dongren);
        itemN.setName("SN14");
        filterRecycleAdapterItemList.add(itemN);
        BeautyRecycleAdapterItem itemO = new BeautyRecycleAdapterItem();
        itemO.setSelectImageId(R.drawable.huopo);
        itemO.setNormalImageId(R.drawable.huopo);
        itemO.setName("SN15");
        filterRecycleAdapterItemList.add(itemO);
        BeautyRecycleAdapterItem itemP = new BeautyRecycleAdapterItem();
        itemP.setSelectImageId(R.drawable.qiwei);
        itemP.setNormalImageId(R.drawable.qiwei);
        itemP.setName("SN16");
        filterRecycleAdapterItemList.add(itemP);
        BeautyRecycleAdapterItem itemQ = new BeautyRecycleAdapterItem();
        itemQ.setSelectImageId(R.drawable.baixue);
        itemQ.setNormalImageId(R.drawable.baixue);
        itemQ.setName("SN17");
        filterRecycleAdapterItemList.add(itemQ);
        BeautyRecycleAdapterItem itemR = new BeautyRecycleAdapterItem();
        itemR.setSelectImageId(R.drawable.quqi);
        itemR.setNormalImageId(R.drawable.quqi);
        itemR.setName("SN18");
        filterRecycleAdapterItemList.add(itemR);
        BeautyRecycleAdapterItem itemS = new BeautyRecycleAdapterItem();
        itemS.setSelectImageId(R.drawable.haitang);
        itemS.setNormalImageId(R.drawable.haitang);
        itemS.setName("OM01");
        filterRecycleAdapterItemList.add(itemS);
        BeautyRecycleAdapterItem itemT = new BeautyRecycleAdapterItem();
        itemT.setSelectImageId(R.drawable.zhongxia);
        itemT.setNormalImageId(R.drawable.zhongxia);
        itemT.setName("OM02");
        filterRecycleAdapterItemList.add(itemT);
        BeautyRecycleAdapterItem itemU = new BeautyRecycleAdapterItem();
        itemU.setSelectImageId(R.drawable.hupo);
        itemU.setNormalImageId(R.drawable.hupo);
        itemU.setName("OM03");
        filterRecycleAdapterItemList.add(itemU);
        BeautyRecycleAdapterItem itemV = new BeautyRecycleAdapterItem();
        itemV.setSelectImageId(R.drawable.chengshi);
        itemV.setNormalImageId(R.drawable.chengshi);
        itemV.setName("OM04");
        filterRecycleAdapterItemList.add(itemV);
        BeautyRecycleAdapterItem itemW = new BeautyRecycleAdapterItem();
        itemW.setSelectImageId(R.drawable.chunjing);
        itemW.setNormalImageId(R.drawable.chunjing);
        itemW.setName("OM05");
        filterRecycleAdapterItemList.add(itemW);
        BeautyRecycleAdapterItem itemX = new BeautyRecycleAdapterItem();
        itemX.setSelectImageId(R.drawable.peilan);
        itemX.setNormalImageId(R.drawable.peilan);
        itemX.setName("OM06");
        filterRecycleAdapterItemList.add(itemX);
        BeautyRecycleAdapterItem itemY = new BeautyRecycleAdapterItem();
        itemY.setSelectImageId(R.drawable.chunzhen);
        itemY.setNormalImageId(R.drawable.chunzhen);
        itemY.setName("OM07");
        filterRecycleAdapterItemList.add(itemY);
        BeautyRecycleAdapterItem itemZ = new BeautyRecycleAdapterItem();
        itemZ.setSelectImageId(R.drawable.qingxin);
        itemZ.setNormalImageId(R.drawable.qingxin);
        itemZ.setName("OM08");
        filterRecycleAdapterItemList.add(itemZ);
        BeautyRecycleAdapterItem itemZA = new BeautyRecycleAdapterItem();
        itemZA.setSelectImageId(R.drawable.weilan);
        itemZA.setNormalImageId(R.drawable.weilan);
        itemZA.setName("OM09");
        filterRecycleAdapterItemList.add(itemZA);
        BeautyRecycleAdapterItem itemZB = new BeautyRecycleAdapterItem();
        itemZB.setSelectImageId(R.drawable.luomiou);
        itemZB.setNormalImageId(R.drawable.luomiou);
        itemZB.setName("OM10");
        filterRecycleAdapterItemList.add(itemZB);
        BeautyRecycleAdapterItem itemZC = new BeautyRecycleAdapterItem();
        itemZC.setSelectImageId(R.drawable.kekou);
        itemZC.setNormalImageId(R.drawable.kekou);
        itemZC.setName("OP01");
        filterRecycleAdapterItemList.add(itemZC);
        BeautyRecycleAdapterItem itemZD = new BeautyRecycleAdapterItem();
        itemZD.setSelectImageId(R.drawable.meiwei);
        itemZD.setNormalImageId(R.drawable.meiwei);
        itemZD.setName("OP02");
        filterRecycleAdapterItemList.add(itemZD);
        BeautyRecycleAdapterItem itemZE = new BeautyRecycleAdapterItem();
        itemZE.setSelectImageId(R.drawable.mitaofen);
        itemZE.setNormalImageId(R.drawable.mitaofen);
        itemZE.setName("OP03");
        filterRecycleAdapterItemList.add(itemZE);
        BeautyRecycleAdapterItem itemZF = new BeautyRecycleAdapterItem();
        itemZF.setSelectImageId(R.drawable.xiyou);
        itemZF.setNormalImageId(R.drawable.xiyou);
        itemZF.setName("OP04");
        filterRecycleAdapterItemList.add(itemZF);
        BeautyRecycleAdapterItem itemZG = new BeautyRecycleAdapterItem();
        itemZG.setSelectImageId(R.drawable.moka);
        itemZG.setNormalImageId(R.drawable.moka);
        itemZG.setName("OP05");
        filterRecycleAdapterItemList.add(itemZG);
        BeautyRecycleAdapterItem itemZH = new BeautyRecycleAdapterItem();
        itemZH.setSelectImageId(R.drawable.qingliang);
        itemZH.setNormalImageId(R.drawable.qingliang);
        itemZH.setName("OP06");
        filterRecycleAdapterItemList.add(itemZH);
        BeautyRecycleAdapterItem itemZI = new BeautyRecycleAdapterItem();
        itemZI.setSelectImageId(R.drawable.zhishi);
        itemZI.setNormalImageId(R.drawable.zhishi);
        itemZI.setName("OP07");
        filterRecycleAdapterItemList.add(itemZI);
        BeautyRecycleAdapterItem itemZJ = new BeautyRecycleAdapterItem();
        itemZJ.setSelectImageId(R.drawable.suannai);
        itemZJ.setNormalImageId(R.drawable.suannai);
        itemZJ.setName("OP08");
        filterRecycleAdapterItemList.add(itemZJ);
        BeautyRecycleAdapterItem itemZK = new BeautyRecycleAdapterItem();
        itemZK.setSelectImageId(R.drawable.jiaotang);
        itemZK.setNormalImageId(R.drawable.jiaotang);
        itemZK.setName("OP09");
        filterRecycleAdapterItemList.add(itemZK);
        BeautyRecycleAdapterItem itemZL = new BeautyRecycleAdapterItem();
        itemZL.setSelectImageId(R.drawable.riza);
        itemZL.setNormalImageId(R.drawable.riza);
        itemZL.setName("AT01");
        filterRecycleAdapterItemList.add(itemZL);
        BeautyRecycleAdapterItem itemZM = new BeautyRecycleAdapterItem();
        itemZM.setSelectImageId(R.drawable.nianhua);
        itemZM.setNormalImageId(R.drawable.nianhua);
        itemZM.setName("AT02");
        filterRecycleAdapterItemList.add(itemZM);
        BeautyRecycleAdapterItem itemZN = new BeautyRecycleAdapterItem();
        itemZN.setSelectImageId(R.drawable.fansecha);
        itemZN.setNormalImageId(R.drawable.fansecha);
        itemZN.setName("AT03");
        filterRecycleAdapterItemList.add(itemZN);
        BeautyRecycleAdapterItem itemZO = new BeautyRecycleAdapterItem();
        itemZO.setSelectImageId(R.drawable.daoyu);
        itemZO.setNormalImageId(R.drawable.daoyu);
        itemZO.setName("AT04");
        filterRecycleAdapterItemList.add(itemZO);
        BeautyRecycleAdapterItem itemZP = new BeautyRecycleAdapterItem();
        itemZP.setSelectImageId(R.drawable.wutuobang);
        itemZP.setNormalImageId(R.drawable.wutuobang);
        itemZP.setName("AT05");
        filterRecycleAdapterItemList.add(itemZP);
        BeautyRecycleAdapterItem itemZQ = new BeautyRecycleAdapterItem();
        itemZQ.setSelectImageId(R.drawable.shankuju);
        itemZQ.setNormalImageId(R.drawable.shankuju);
        itemZQ.setName("AT06");
        filterRecycleAdapterItemList.add(itemZQ);
        BeautyRecycleAdapterItem itemZR = new BeautyRecycleAdapterItem();
        itemZR.setSelectImageId(R.drawable.dujiaoshou);
        itemZR.setNormalImageId(R.drawable.dujiaoshou);
        itemZR.setName("AT07");
        filterRecycleAdapterItemList.add(itemZR);
        BeautyRecycleAdapterItem itemZS = new BeautyRecycleAdapterItem();
        itemZS.setSelectImageId(R.drawable.pailide);
        itemZS.setNormalImageId(R.drawable.pailide);
        itemZS.setName("AT08");
        filterRecycleAdapterItemList.add(itemZS);
        BeautyRecycleAdapterItem itemZT = new BeautyRecycleAdapterItem();
        itemZT.setSelectImageId(R.drawable.chahui);
        itemZT.setNormalImageId(R.drawable.chahui);
        itemZT.setName("AT09");
        filterRecycleAdapterItemList.add(itemZT);
        BeautyRecycleAdapterItem itemZU = new BeautyRecycleAdapterItem();
        itemZU.setSelectImageId(R.drawable.danse);
        itemZU.setNormalImageId(R.drawable.danse);
        itemZU.setName("AT10");
        filterRecycleAdapterItemList.add(itemZU);
        BeautyRecycleAdapterItem itemZV = new BeautyRecycleAdapterItem();
        itemZV.setSelectImageId(R.drawable.hongse);
        itemZV.setNormalImageId(R.drawable.hongse);
        itemZV.setName("AT11");
        filterRecycleAdapterItemList.add(itemZV);
        BeautyRecycleAdapterItem itemZW = new BeautyRecycleAdapterItem();
        itemZW.setSelectImageId(R.drawable.guowang);
        itemZW.setNormalImageId(R.drawable.guowang);
        itemZW.setName("AT12");
        filterRecycleAdapterItemList.add(itemZW);
        BeautyRecycleAdapterItem itemZX = new BeautyRecycleAdapterItem();
        itemZX.setSelectImageId(R.drawable.shenhei);
        itemZX.setNormalImageId(R.drawable.shenhei);
        itemZX.setName("AT13");
        filterRecycleAdapterItemList.add(itemZX);
        // Copies progress settings by index from beautyParam's filter list, which needs at least
        // 51 entries. The list position, not the name, is what links an item to its stored values
        // and to FilterHelper.canAdjustFilter.
        for (int i = 0; i < filterRecycleAdapterItemList.size(); i++) {
            BeautyRecycleAdapterItem item = filterRecycleAdapterItemList.get(i);
            item.setCurrentProgress(Atom2Account.getInstance().userInfo.beautyParam.getFilterList().get(i).getCurrentProgress());
            item.setDefaultProgress(Atom2Account.getInstance().userInfo.beautyParam.getFilterList().get(i).getDefaultProgress());
            item.setMaxProgress(Atom2Account.getInstance().userInfo.beautyParam.getFilterList().get(i).getMaxProgress());
            item.setMinProgress(Atom2Account.getInstance().userInfo.beautyParam.getFilterList().get(i).getMinProgress());
        }
        return filterRecycleAdapterItemList;
    }


    public void setBeautyLayoutLisener(BeautyLayoutLisener beautyLayoutLisener) {
        this.beautyLayoutLisener = beautyLayoutLisener;
    }

    /**
     * At default values there is nothing to reset, so the button is dimmed and made unclickable.
     * Once any value differs, full opacity and clickability return. It runs on creation, after a
     * reset and after every beauty slider change.
     */
    private void observeResetButtomUI() {
        if (Atom2Account.getInstance().userInfo.beautyParam.isDefaultFaceBeauty()) {
            resetText.setAlpha(0.5f);
            resetText.setClickable(false);
        } else {
            resetText.setAlpha(1f);
            resetText.setClickable(true);
        }
    }

    /**
     * When a beauty item is tapped, the slider is reloaded from that item, the position is stored
     * in beautyParam and the host is told. The slider area is shown for every position except 0.
     * Any non-zero choice also asks the host to show the filter hint.
     */
    private class BeautyItemClickListener implements BeautyRecycleAdapter.OnItemClickListener {

        @Override
        public void onItemClick(int postion) {
            BeautyRecycleAdapterItem item = beautyRecycleAdapterItemList.get(postion);
            beautyProgress.initBeautySeekBar(
                    item.getMinProgress(),
                    item.getMaxProgress(),
                    item.getCurrentProgress(),
                    item.getDefaultProgress()
            );

            // Must be stored before the slider is moved, because BeautyProgressListener writes
            // into the account list at faceBeautyPosition.
            Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition = postion;
            if (beautyLayoutLisener != null) {
                beautyLayoutLisener.onBeautyItemClick(postion);
            }

            if (Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition == 0) {
                faceBeatyProgressView.setVisibility(View.INVISIBLE);
            } else {
                faceBeatyProgressView.setVisibility(View.VISIBLE);
            }

            if (postion!=0){
                if (beautyLayoutLisener != null) {
                    beautyLayoutLisener.showFilterHint();
                }
            }
        }
    }

    /**
     * Only the position is stored for the track tab; nothing is redrawn here. Picking the "none"
     * item at 0 gives no hint.
     */
    private class TrackMosaicItemClickListener implements BeautyRecycleAdapter.OnItemClickListener {

        @Override
        public void onItemClick(int postion) {
            Atom2Account.getInstance().userInfo.beautyParam.trackPosition = postion;
            if (postion != 0) {
                if (beautyLayoutLisener != null) {
                    beautyLayoutLisener.showFilterHint();
                }

            }
        }
    }

    /**
     * When a filter is tapped, the slider is reloaded from that item and shown only when
     * FilterHelper allows adjusting it, and the choice is stored for FilterProgressListener to
     * use. The camera filter is then switched on for any position above 0: position 0 (NONE)
     * passes false and position 3 passes true.
     */
    private class FilterItemClickListener implements BeautyRecycleAdapter.OnItemClickListener {

        @Override
        public void onItemClick(int postion) {
            BeautyRecycleAdapterItem item = filterRecycleAdapterItemList.get(postion);
            filterProgress.initBeautySeekBar(
                    item.getMinProgress(),
                    item.getMaxProgress(),
                    item.getCurrentProgress(),
                    item.getDefaultProgress()
            );
            boolean canAdjust = FilterHelper.canAdjustFilter(postion);
            Log.e(TAG, "onItemClick: canAdjust =" + canAdjust);
            if (canAdjust) {
                filterProgress.setVisibility(View.VISIBLE);
            } else {
                filterProgress.setVisibility(View.GONE);
            }
            Atom2Account.getInstance().userInfo.beautyParam.filterPosition = postion;
            CameraUtils.getInstance().setBeautyFilter(postion > 0);
        }
    }

    /**
     * Each slider step is written to the local item, so a later tap on that item reloads the new
     * value. It is also written to beautyParam's face beauty list, so the value persists. The
     * local index comes from the adapter's selection and the account index from
     * faceBeautyPosition; the click listener keeps the two equal.
     */
    private class BeautyProgressListener implements BeautyProgress.SeekBarLisener {

        @Override
        public void onProgressChanged(int progress) {
            int currentPosition = beautyRecycleAdapter.getSelectePosition();
            beautyRecycleAdapterItemList.get(currentPosition).setCurrentProgress(progress);
            Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition).setCurrentProgress(progress);
            // Reevaluated on every step so the reset button is enabled as soon as a value leaves
            // its default.
            observeResetButtomUI();
        }

        @Override
        public void onActionUp() {
            beautyRecycleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Works like the beauty slider listener but writes into the filter list at filterPosition. It
     * does not touch the reset button, and releasing the slider does nothing.
     */
    private class FilterProgressListener implements BeautyProgress.SeekBarLisener {

        @Override
        public void onProgressChanged(int progress) {
            int currentPosition = filterRecycleAdapter.getSelectePosition();
            filterRecycleAdapterItemList.get(currentPosition).setCurrentProgress(progress);
            Atom2Account.getInstance().userInfo.beautyParam.getFilterList().get(Atom2Account.getInstance().userInfo.beautyParam.filterPosition).setCurrentProgress(progress);
        }

        @Override
        public void onActionUp() {
        }
    }

    /**
     * Callbacks to the host: collapse the panel, show the reset confirmation dialog, report the
     * beauty item chosen, and show the filter hint, which fires for non-zero beauty or track picks
     * but not for filter picks.
     */
    public interface BeautyLayoutLisener {
        void beaturyLayoutPackUp();

        void beaturyLayoutShowResetBeautyDialog();

        void onBeautyItemClick(int postition);



        void showFilterHint();
    }


}
