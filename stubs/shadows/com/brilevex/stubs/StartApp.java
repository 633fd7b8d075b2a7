/*
 * The start: launches the app under Robolectric (the host standing in for Android) as a launcher
 * would: the manifest's launcher activity with BrilevexApp as the application, the permissions
 * granted as a user would, the stand-ins of stubs/ set up. It lets the app run on, follows each
 * screen the app opens and writes a PNG of each into target/screens/.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.brilevex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.brilevex.common.control.PermissionsManager;
import com.brilevex.kylin.standin.KylinGimbal;
import com.brilevex.kylin.standin.ShadowDiscoveringBluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionsManager.PERMISSIONS);
        SCREENS.mkdirs();
        VendorService service = new VendorService();
        service.start();
        CameraStandIn.install(app);
        MediaCodecStandIn.install();
        ShadowDiscoveringBluetoothAdapter.addDiscoverable(new Atom2Gimbal().getDevice());
        ShadowDiscoveringBluetoothAdapter.addDiscoverable(new M2Gimbal().getDevice());
        ShadowDiscoveringBluetoothAdapter.addDiscoverable(new M1Gimbal().getDevice());
        KylinGimbal.install("SP:ky:Kylin-M", "11:22:33:44:55:66");
        KylinGimbal.install("SP:kp:Kylin-Pro", "66:55:44:33:22:11");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        Intent intent = new Intent(launcher).setClassName(app, found.get(0).activityInfo.name);
        int shown = 0;
        while (intent != null && shown < 8) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = null;
            for (int waited = 0; waited < 100 && intent == null && !activity.isFinishing(); waited++) {
                runFor(100);
                intent = shadowOf(app).getNextStartedActivity();
            }
            screenshot(activity, ++shown);
            if (intent == null) intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) intent = null;
        }
        service.stop();
    }

    /** Lets the main looper and the app's own threads run for about ms milliseconds. */
    private static void runFor(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void screenshot(Activity activity, int index) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(SCREENS, index + "_" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + out);
    }
}
