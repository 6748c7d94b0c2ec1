/*
 * Stand-in for the device's part in running the app's services, which Robolectric only records.
 * Whichever context starts, stops, binds or unbinds a service (application, activity, service),
 * the service the manifest declares for the intent runs as on a device, on the main thread: it is
 * created once, each start runs onStartCommand once (an IntentService hands the intent to its own
 * worker thread and stops itself when done), a bind gets onBind's binder after onCreate, and the
 * service is destroyed once it is neither started nor bound. An intent no declared service takes
 * starts nothing. Registered for every run in robolectric.properties.
 */
package com.telnonex.stubs;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowIntentService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostedServices extends ShadowContextImpl {

    private static final Map<ComponentName, Running> sRunning = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> sBound = new HashMap<>();

    /** A created service: its start ids, its binder and those bound to it. */
    private static class Running {
        final Service mService;
        int mLastStartId;
        boolean mStarted;
        Intent mBindIntent;
        IBinder mBinder;
        final Set<ServiceConnection> mConnections = new HashSet<>();

        Running(Service service) {
            mService = service;
        }
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        final ComponentName name = resolve(intent);
        if (name == null) {
            return null;
        }
        super.startService(intent);
        final Intent started = new Intent(intent).setComponent(name);
        onMainThread(() -> {
            Running service = create(name, started);
            service.mStarted = true;
            service.mService.onStartCommand(started, 0, ++service.mLastStartId);
        });
        return name;
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        final ComponentName name = resolve(intent);
        super.stopService(intent);
        onMainThread(() -> {
            Running service = sRunning.get(name);
            if (service != null) {
                service.mStarted = false;
                destroyIfUnused(name, service);
            }
        });
        return name != null;
    }

    @Implementation
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName name = resolve(intent);
        if (name == null) {
            return false;
        }
        synchronized (sBound) {
            sBound.put(connection, name);
        }
        onMainThread(() -> {
            Running service = create(name, intent);
            if (service.mBinder == null) {
                service.mBindIntent = intent;
                service.mBinder = service.mService.onBind(intent);
            }
            service.mConnections.add(connection);
            connection.onServiceConnected(name, service.mBinder);
        });
        return true;
    }

    @Implementation
    protected void unbindService(final ServiceConnection connection) {
        final ComponentName name;
        synchronized (sBound) {
            name = sBound.remove(connection);
        }
        if (name == null) {
            throw new IllegalArgumentException("Service not registered: " + connection);
        }
        onMainThread(() -> {
            Running service = sRunning.get(name);
            if (service != null && service.mConnections.remove(connection) && service.mConnections.isEmpty()) {
                service.mService.onUnbind(service.mBindIntent);
                service.mBinder = null;
                destroyIfUnused(name, service);
            }
        });
    }

    /** A new process runs none of the services of the one before. */
    static void newProcess() {
        sRunning.clear();
        synchronized (sBound) {
            sBound.clear();
        }
    }

    /** The component the manifest declares for the intent, or null. */
    private static ComponentName resolve(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    /** A device runs a service's callbacks on the main thread, after the caller's own work. */
    private static void onMainThread(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    private static Running create(ComponentName name, Intent intent) {
        Running service = sRunning.get(name);
        if (service == null) {
            try {
                service = new Running(Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sRunning.put(name, service);
            service.mService.onCreate();
        }
        return service;
    }

    private static void destroyIfUnused(ComponentName name, Running service) {
        if (!service.mStarted && service.mConnections.isEmpty() && sRunning.remove(name) != null) {
            service.mService.onDestroy();
        }
    }

    /**
     * An IntentService that stops itself, from its worker thread, with the id of its latest start
     * (or with none) is stopped, as stopService does.
     */
    @Implements(IntentService.class)
    public static class Stopping extends ShadowIntentService {
        @RealObject
        private IntentService mRealService;

        @Implementation
        protected void stopSelf() {
            super.stopSelf();
            stop(-1);
        }

        @Implementation
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            stop(startId);
        }

        @Implementation
        protected boolean stopSelfResult(int startId) {
            super.stopSelfResult(startId);
            stop(startId);
            return true;
        }

        private void stop(final int startId) {
            final ComponentName name = new ComponentName(mRealService, mRealService.getClass());
            onMainThread(() -> {
                Running service = sRunning.get(name);
                if (service != null && (startId < 0 || startId == service.mLastStartId)) {
                    service.mStarted = false;
                    destroyIfUnused(name, service);
                }
            });
        }
    }
}
