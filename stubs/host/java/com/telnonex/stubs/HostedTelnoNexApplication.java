/*
 * Stand-in for the Android host's part of a process, which Robolectric does not do:
 * - before the application's onCreate, a device creates the manifest's providers; Robolectric
 *   registers them but creates none. This creates lifecycle extensions'
 *   ProcessLifecycleOwnerInitializer, after putting the library's process-wide state back to that
 *   of a new process (Robolectric keeps library statics from one test to the next in a sandbox,
 *   the app's singletons too);
 * - a device mounts shared storage. The device's part in running services is HostedServices'.
 */
package com.telnonex.stubs;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.pm.ProviderInfo;
import android.os.Environment;

import com.telnonex.lumex.GoProCameraManager;
import com.telnonex.lumex.LCDatabaseManager;
import com.telnonex.lumex.RegistrationHelper;
import com.telnonex.lumex.TelnoNexApplication;
import com.telnonex.lumex.TokenHelper;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

public class HostedTelnoNexApplication extends TelnoNexApplication {

    @Override
    public void onCreate() {
        try {
            setField(Class.forName("android.arch.lifecycle.LifecycleDispatcher"), null, "sInitialized", new AtomicBoolean(false));
            // the app's own singletons, which would hold an earlier test's application
            setField(LCDatabaseManager.class, null, "mLCDatabaseManager", null);
            setField(RegistrationHelper.class, null, "sRegistrationHelper", null);
            setField(TokenHelper.class, null, "sTokenHelper", null);
            setField(GoProCameraManager.class, null, "mGoProCameraManager", null);
            Object owner = ProcessLifecycleOwner.get();
            setField(ProcessLifecycleOwner.class, owner, "mStartedCounter", 0);
            setField(ProcessLifecycleOwner.class, owner, "mResumedCounter", 0);
            setField(ProcessLifecycleOwner.class, owner, "mPauseSent", true);
            setField(ProcessLifecycleOwner.class, owner, "mStopSent", true);
            setField(ProcessLifecycleOwner.class, owner, "mRegistry", new LifecycleRegistry(ProcessLifecycleOwner.get()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        HostedServices.newProcess();
        // a device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".lifecycle-trojan";
        new ProcessLifecycleOwnerInitializer().attachInfo(this, info);
        super.onCreate();
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
