/*
 * Stand-in for the Android host's part of a process, which Robolectric does not do:
 * - before the application's onCreate, a device creates the manifest's providers; Robolectric
 *   registers them but creates none. This creates lifecycle extensions'
 *   ProcessLifecycleOwnerInitializer, after putting the library's process-wide state back to that
 *   of a new process (Robolectric keeps library statics from one test to the next in a sandbox,
 *   the app's singletons too);
 * - a device creates a started service and hands its binder to those who bind it; Robolectric only
 *   records the intents. Here a service started through the application runs until it is stopped,
 *   and binding to a manifest's service gets its binder.
 */
package com.telnonex.stubs;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.telnonex.lumex.GoProCameraManager;
import com.telnonex.lumex.LCDatabaseManager;
import com.telnonex.lumex.RegistrationHelper;
import com.telnonex.lumex.TelnoNexApplication;
import com.telnonex.lumex.TokenHelper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class HostedTelnoNexApplication extends TelnoNexApplication {

    private final Map<ComponentName, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final Set<ComponentName> mCreated = new HashSet<>();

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
        // a device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".lifecycle-trojan";
        new ProcessLifecycleOwnerInitializer().attachInfo(this, info);
        // Robolectric's instrumentation, which holds the binders, is in place only once the
        // application has been created: the services are prepared before the first activity.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                try {
                    for (ServiceInfo service : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SERVICES).services) {
                        prepare(new ComponentName(HostedTelnoNexApplication.this, service.name));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        super.onCreate();
    }

    @Override
    public ComponentName startService(Intent intent) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // a device starts services on the main thread whoever asks
            new Handler(Looper.getMainLooper()).post(() -> startService(intent));
            return intent.getComponent();
        }
        ServiceController<? extends Service> controller = prepare(intent.getComponent());
        if (mCreated.add(intent.getComponent())) {
            controller.create();
        }
        controller.withIntent(intent).startCommand(0, 1);
        return super.startService(intent);
    }

    @Override
    public boolean stopService(Intent intent) {
        if (mCreated.remove(intent.getComponent())) {
            mServices.remove(intent.getComponent()).destroy();
            prepare(intent.getComponent());
        }
        return super.stopService(intent);
    }

    /**
     * Robolectric hands a bind the binder registered at the time of the bind, so each service's
     * instance is made, and its binder registered, before anything binds or starts it.
     */
    private ServiceController<? extends Service> prepare(ComponentName name) {
        ServiceController<? extends Service> controller = mServices.get(name);
        if (controller == null) {
            Intent intent = new Intent().setComponent(name);
            try {
                controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            mServices.put(name, controller);
            Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(intent));
        }
        return controller;
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
