/*
 * Stand-in for a device's launcher, run under Robolectric: `mvn test -Dtest=Launcher`. It brings
 * up the stand-ins (lights, web service), starts the app's launcher activity as a home screen
 * would, follows the screens it opens, runs the services they start, taps the views named in
 * -Dlauncher.tap, prints the app's own log lines and saves a PNG of each screen under
 * target/screens/.
 */
package com.telnonex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.telnonex.lumecubesdk.LCBluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private static final File SCREENS = new File("target/screens");
    private int mScreenCount;

    @Test
    public void launch() throws Exception {
        StandInWebService webService = StandInWebService.start(0);
        Application app = RuntimeEnvironment.getApplication();
        StandInLights.install(app);
        // the user allows what the app asks for, with location on
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // -Dlauncher.tap=id1,id2: views the user taps, one after another, on the screen shown
        Deque<String> taps = new ArrayDeque<>();
        for (String tap : System.getProperty("launcher.tap", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                taps.add(tap.trim());
            }
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        while (intent != null || shown != null && !taps.isEmpty()) {
            if (intent == null) {
                String tap = taps.poll();
                System.out.println("Launcher: tap " + tap);
                shown.findViewById(shown.getResources().getIdentifier(tap, "id", shown.getPackageName())).performClick();
                showAndSave(shown);
                intent = shadowOf(shown).getNextStartedActivity();
                continue;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                controller.destroy();
            } else {
                controller.start().postCreate(null).resume().visible();
                showAndSave(activity);
                shown = activity;
            }
            intent = shadowOf(activity).getNextStartedActivity();
            printLogs();
        }
        System.out.println("Launcher: showing " + (shown == null ? "nothing" : shown.getClass().getSimpleName()));
        webService.stop();
    }

    /** Lets the screen work for five seconds, then saves it and a dialog shown over it. */
    private void showAndSave(Activity activity) throws Exception {
        // background work (network checks, web calls) runs on real threads: wait in real time
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        printLogs();
        save(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(activity.getClass().getSimpleName() + "-dialog", dialog.getWindow().getDecorView());
        }
    }

    private void save(String name, View root) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, String.format("%02d-%s.png", ++mScreenCount, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launcher: saved " + file);
    }

    /** Prints and clears the log lines whose tag names one of the app's own classes. */
    private static void printLogs() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (isAppTag(item.tag)) {
                System.out.println("??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
            }
        }
        ShadowLog.clear();
    }

    private static boolean isAppTag(String tag) {
        for (String pkg : new String[] {"com/telnonex", "com/torterex"}) {
            if (find(new File("target/classes", pkg), tag + ".class")) {
                return true;
            }
        }
        return false;
    }

    private static boolean find(File dir, String name) {
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            if (f.getName().equals(name) || f.isDirectory() && find(f, name)) {
                return true;
            }
        }
        return false;
    }
}
