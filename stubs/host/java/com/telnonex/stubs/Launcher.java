/*
 * Stand-in for a device's launcher and its user, run under Robolectric: `mvn test -Dtest=Launcher`.
 * It brings up every stand-in (lights, web service, phone camera, action camera with the phone on
 * its Wi-Fi), starts the app's launcher activity as a home screen would, follows the screens it
 * opens (a screen left is paused and stopped), allows what the app asks permission for, and does
 * the user's steps of -Dlauncher.steps, comma-separated, on the window on top (popup, the latest
 * dialog still showing, then the screen), with three seconds of real time after each:
 *   tap:V          touches (down and up) the view V: an id name, the text or hint it shows, or its tag
 *   hold:V         presses V and lifts after longer than a long press
 *   swipe:V        presses near V's right edge, moves left across V and lifts near its left edge
 *   type:V=text    types the text into the field V
 *   enter:V        the keyboard's done key in the field V
 *   menu:ID        picks the action bar's menu item ID
 *   push:T|B|URL   the push service delivers a message with that title, body and link
 *   token:refresh  the push service rotates the app's token and tells the app
 *   wait:N         the user waits N seconds
 * It prints the app's own log lines and toasts, saves a PNG of each window shown under
 * target/screens/ and, at the end, what the stand-ins hold (lights, registrations, the action
 * camera's state) and the files in DCIM/TelnoNex.
 */
package com.telnonex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telnonex.lumex.FileManager;
import com.telnonex.lumex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Launcher {

    private static final File SCREENS = new File("target/screens");
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> mShown;
    private ShadowActivity.PermissionsRequest mAnswered;
    private int mScreenCount;
    private int mToastCount;

    @Test
    public void launch() throws Exception {
        StandInWebService webService = StandInWebService.start(0);
        StandInActionCamera actionCamera = StandInActionCamera.start(mApp);
        StandInLights lights = StandInLights.install(mApp);
        StandInPhoneCamera.install(mApp);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        show(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        for (String step : System.getProperty("launcher.steps", "").split(",")) {
            if (!step.trim().isEmpty()) {
                System.out.println("Launcher: " + step.trim());
                String[] parts = step.trim().split(":", 2);
                settle(perform(parts[0], parts[1]));
            }
        }
        System.out.println("Launcher: showing " + mShown.get().getClass().getSimpleName());
        for (String name : StandInLights.LIGHT_NAMES) {
            StandInLights.Light light = lights.getLight(name);
            if (light.isConnected()) {
                System.out.println("Launcher: light " + name + " connected, " + light.getMode() + " at " + light.getBrightness()
                        + "%, timing " + light.getTiming() + ", flashes " + light.getFlashCount());
            }
        }
        System.out.println("Launcher: web service stored registrations " + webService.getRegistrations() + ", tokens " + webService.getTokens());
        System.out.println("Launcher: action camera took " + actionCamera.getPhotosTaken() + " photos, recording " + actionCamera.isRecording());
        System.out.println("Launcher: DCIM/TelnoNex holds " + Arrays.toString(FileManager.getTelnoNexMediaPaths()));
        mShown.pause().stop();
        actionCamera.stop();
        webService.stop();
    }

    /** Does the step; returns the seconds the user then waits. */
    private int perform(String action, String what) {
        switch (action) {
            case "tap":
                touch(find(what), 0.5f, 0.5f, 0);
                break;
            case "hold":
                touch(find(what), 0.5f, 0.5f, ViewConfiguration.getLongPressTimeout() * 2);
                break;
            case "swipe":
                touch(find(what), 0.9f, 0.1f, 300);
                break;
            case "type":
                TextView field = (TextView) find(what.split("=", 2)[0]);
                field.requestFocus();
                field.append(what.split("=", 2)[1]);
                break;
            case "enter":
                ((TextView) find(what)).onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case "menu":
                Toolbar bar = mShown.get().findViewById(R.id.action_bar);
                bar.getMenu().performIdentifierAction(mApp.getResources().getIdentifier(what, "id", mApp.getPackageName()), 0);
                break;
            case "push":
                String[] parts = what.split("\\|", 3);
                Bundle notification = new Bundle();
                notification.putString("title", parts[0]);
                notification.putString("body", parts[1]);
                Bundle data = new Bundle();
                data.putBundle("notification", notification);
                data.putString("url", parts[2]);
                StandInPush.deliverMessage(mApp, mApp.getString(R.string.gcm_defaultSenderId), data);
                break;
            case "token":
                StandInPush.refreshToken(mApp);
                break;
            case "wait":
                return Integer.parseInt(what);
            default:
                throw new IllegalArgumentException("Unknown step " + action);
        }
        return 3;
    }

    /** Creates and shows the screen the intent names; the one shown before is left. */
    private void show(Intent intent) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return;
        }
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(mApp.getPackageName())) {
            System.out.println("Launcher: another app opens " + intent);
            return;
        }
        ActivityController<? extends Activity> left = mShown;
        if (left != null) {
            left.pause();
        }
        mShown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .create().start().postCreate(null).resume().visible();
        if (left != null) {
            left.stop();
            if (left.get().isFinishing()) {
                left.destroy();
            }
        }
        settle(3);
    }

    /** Lets the app work for the given seconds of real time, then saves the windows shown. */
    private void settle(int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            StandInPhoneCamera.showPreviews(mShown.get().getWindow().getDecorView());
            allowRequestedPermissions();
            Intent next = shadowOf(mApp).getNextStartedActivity();
            if (next != null) {
                show(next);
                return;
            }
        }
        printLogs();
        if (ShadowToast.shownToastCount() > mToastCount) {
            mToastCount = ShadowToast.shownToastCount();
            System.out.println("Launcher: toast " + ShadowToast.getTextOfLatestToast());
        }
        String name = mShown.get().getClass().getSimpleName();
        save(name, mShown.get().getWindow().getDecorView());
        View top = topWindow();
        if (top != mShown.get().getWindow().getDecorView()) {
            save(name + "-" + (top.getClass().getSimpleName().contains("Popup") ? "popup" : "dialog"), top);
        }
    }

    /** The user allows what the app asks for. */
    private void allowRequestedPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(mShown.get()).getLastRequestedPermission();
        if (request != null && request != mAnswered) {
            mAnswered = request;
            shadowOf(mApp).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            mShown.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
    }

    /** The root of the window on top of the shown screen: its popup, its latest dialog showing, or itself. */
    private View topWindow() {
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && activityOf(popup.getContentView().getContext()) == mShown.get()) {
            return popup.getContentView().getRootView();
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && activityOf(dialogs.get(i).getContext()) == mShown.get()) {
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        return mShown.get().getWindow().getDecorView();
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The view on the top window with the id name, or else showing the text or hint or carrying the tag. */
    private View find(String name) {
        View root = topWindow();
        for (String pkg : new String[] {mApp.getPackageName(), "android"}) {
            int id = mApp.getResources().getIdentifier(name, "id", pkg);
            if (id != 0 && root.findViewById(id) != null) {
                return root.findViewById(id);
            }
        }
        View found = findByText(root, name);
        if (found == null) {
            throw new IllegalArgumentException("No view " + name + " on the window shown");
        }
        return found;
    }

    private static View findByText(View view, String text) {
        if (view instanceof TextView && (text.equals(String.valueOf(((TextView) view).getText()))
                || text.equals(String.valueOf(((TextView) view).getHint())))
                || text.equals(String.valueOf(view.getTag()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findByText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A finger goes down on the view at mid height, at from (a fraction of its width), moves to to
     * in ten steps over the given milliseconds and lifts, through its window.
     */
    private static void touch(View view, float from, float to, long millis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 11; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = at[0] + view.getWidth() * (from + (to - from) * Math.min(step, 10) / 10f);
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(millis / 11, TimeUnit.MILLISECONDS);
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
