/*
 * Two-tab host that shows a control fragment and a setup fragment in one container. onTabClicked
 * maps the tapped view to index 0 or 1, and changeTabFragemt hides the current fragment, lazily
 * adds the target and shows it. currentTabIndex records which tab is shown so the next switch
 * knows what to hide and which icon to deselect.
 */
package com.brilevex.kylin.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brilevex.common.base.BaseActivity;
import com.brilevex.kylin.R;
import com.brilevex.kylin.fragment.ControlFragment;
import com.brilevex.kylin.fragment.SetUpFragment;

@Deprecated
public class SetupActivity extends BaseActivity {
    ControlFragment controlFragment;
    SetUpFragment setUpFragment;
    /**
     * Index 0 holds the control fragment and index 1 the setup fragment, the same positions used
     * by imagebuttons.
     */
    Fragment[] fragments;
    private ImageView[] imagebuttons;
    private int currentTabIndex;
    int index;

    @Override
    protected int setContentResID() {
        return R.layout.activity_setup;
    }

    @Override
    protected void initView() {
        setUpFragment = new SetUpFragment();
        controlFragment = new ControlFragment();
        fragments = new Fragment[] {controlFragment,setUpFragment};
        imagebuttons = new ImageView[2];
        imagebuttons[0] = findViewById(R.id.ib_weixin);
        imagebuttons[1] = findViewById(R.id.ib_contact_list);
        imagebuttons[0].setSelected(true);
        // Only the control fragment is attached at start. The setup fragment is added on its first
        // selection.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container,controlFragment)
                .show(controlFragment).commit();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEvent() {

    }

    /**
     * re_weixin maps to tab 0 and re_contact_list to tab 1. Any other view keeps the previous
     * index, so the switch below only refreshes the highlight.
     */
    public void onTabClicked(View view) {
        int id = view.getId();
        if (id == R.id.re_weixin) {
            index = 0;
        }
        if (id == R.id.re_contact_list) {
            index = 1;
            if(fragments[index] == null)
                fragments[index] = new SetUpFragment();
        }
        changeTabFragemt();
    }

    /**
     * Example: from 0 to 1 the control fragment is hidden, the setup fragment is added once and
     * shown, and currentTabIndex becomes 1. When both indices are equal no transaction runs.
     */
    public void changeTabFragemt() {
        if(currentTabIndex != index) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(fragments[currentTabIndex]);
            if (!fragments[index].isAdded()) {
                ft.add(R.id.fragment_container, fragments[index]);
            }
            ft.show(fragments[index]).commit();
        }
        imagebuttons[currentTabIndex].setSelected(false);
        imagebuttons[index].setSelected(true);
        currentTabIndex = index;
    }

    @Override
    public void onAppBackgroundListener(boolean flag) {

    }
}
