package com.brilevex.kylin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.kylin.activity.StrengthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each strength row sends its level to the gimbal, and the choice shows as chosen. */
@RunWith(RobolectricTestRunner.class)
public class StrengthTest extends KylinTestBase {

    @Test
    public void eachRowSendsItsLevelAndShowsChosen() {
        connectGimbal();
        KyAccount.getInstance().userInfo.statNum = 1;
        StrengthActivity activity = Robolectric.buildActivity(StrengthActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_strength);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(4, list.getChildCount());

        for (int level = 0; level < 4; level++) {
            View row = list.getChildAt(level);
            row.performClick();
            idle(100);
            assertEquals(level, gimbal.strength);
            View choice = row.findViewById(R.id.icon_choice);
            assertEquals(R.mipmap.icon_choice, shadowOf(choice.getBackground()).getCreatedFromResId());
        }
    }
}
