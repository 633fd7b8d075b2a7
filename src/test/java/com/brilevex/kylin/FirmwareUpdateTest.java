package com.brilevex.kylin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.common.KylinBluetooth.YunTaiHelper;
import com.brilevex.common.utils.AppUtils;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.utils.UrlUtils;
import com.brilevex.kylin.activity.KylinActivity;
import com.brilevex.kylin.activity.updataKyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Boards older than the server's firmware download it from the web service and go to the
 * gimbal in its frames until it reports done.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends KylinTestBase {

    private void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
            Thread.sleep(20);
        }
        assertTrue(cond.getAsBoolean());
    }

    @Test
    public void olderBoardsAreDownloadedAndFlashed() throws Exception {
        FileUtil.deleteAllFiles(new File(UrlUtils.KY_FILEABSOLUTEPATH));
        AppUtils.checkKyNum = 0;
        AppUtils.NeedDownloadCount = 0;
        AppUtils.HasdDownloadCount = 0;
        connectGimbal();
        KyAccount.getInstance().userInfo.statNum = 1;

        // KylinActivity asks the gimbal's version, then the server's (V1.0.3), and downloads it
        KylinActivity home = Robolectric.buildActivity(KylinActivity.class).setup().get();
        File ky01 = new File(UrlUtils.KY_FILEABSOLUTEPATH, "KY01_V1.0.3.bin");
        File ky02 = new File(UrlUtils.KY_FILEABSOLUTEPATH, "KY02_V1.0.3.bin");
        waitFor(() -> ky01.exists() && ky02.exists());
        assertEquals("V1.0.0", YunTaiHelper.getInstance().version);
        assertEquals("V1.0.3", YunTaiHelper.getInstance().firmWareKyVersionInfo.getLatestVersion());
        byte[] image01 = Files.readAllBytes(ky01.toPath());

        // the update dialog's OK opens the update screen
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View update = dialog == null ? null : dialog.findViewById(com.brilevex.common.R.id.btn_update_id_ok);
        if (update != null) {
            update.performClick();
        } else {
            app.sendBroadcast(new Intent("open_updatekyActivity"));
        }
        idle(100);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(updataKyActivity.class.getName(), open.getComponent().getClassName());
        updataKyActivity activity = Robolectric.buildActivity(updataKyActivity.class, open).setup().get();

        Button button = activity.findViewById(R.id.btn_check_or_update_port);
        button.performClick(); // asks each board's version first
        idle(500);
        button.performClick(); // then sends the files
        idle(10000);

        assertEquals(Arrays.asList(1, 2), gimbal.flashedBoards);
        assertTrue(gimbal.allDataOver);
        assertArrayEquals(image01, gimbal.images.get(1).toByteArray());
        assertEquals(activity.getString(R.string.sp_ky_back), button.getText().toString());
        assertEquals("V1.0.3", YunTaiHelper.getInstance().version);
    }
}
