/*
 * Asks the system for a Wi-Fi network whose request drops the internet capability, and binds the
 * whole process to that network once it becomes available, so new sockets go over it. One shared
 * helper is kept per process. requestWifiNetwork registers the single reusable callback, first
 * unregistering it if it is already registered. releaseWifiNetwork unregisters it and clears the
 * process binding. When VersionUtil.hasLollipop() is false, every public method does nothing and
 * the callback is null.
 */
package com.torterex.wsdk.domain.camera.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torterex.common.VersionUtil;

@TargetApi(21)
public class ConnectivityManagerHelper {

    private static final String TAG = ConnectivityManagerHelper.class.getSimpleName();

    @Nullable
    private static volatile ConnectivityManagerHelper mInstance;

    @NonNull
    private final ConnectivityManager mConnectivityManager;

    @Nullable
    private final ConnectivityManager.NetworkCallback mNetworkCallbacks;

    /**
     * True only after registerNetworkCallback returned without throwing; it decides whether an
     * unregister is needed before re-registering or on release.
     */
    private boolean mIsRegistered = false;

    @NonNull
    public static ConnectivityManagerHelper getInstance(@NonNull Context context) {
        // Double-checked locking: the unsynchronized read keeps later calls cheap, and the second
        // check inside the lock stops two racing threads from each creating an instance.
        if (mInstance == null) {
            synchronized (ConnectivityManagerHelper.class) {
                if (mInstance == null) {
                    mInstance = new ConnectivityManagerHelper(context);
                }
            }
        }
        return mInstance;
    }

    private ConnectivityManagerHelper(@NonNull Context context) {
        // Uses the application context so the long-lived singleton does not keep the caller's
        // Activity or Service alive.
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkCallbacks = initNetworkCallbacks();
    }

    public void requestWifiNetwork() {
        if (VersionUtil.hasLollipop()) {
            // Removing NET_CAPABILITY_INTERNET from the default request lets a Wi-Fi network that
            // offers no internet access, such as a device hotspot, still match.
            final NetworkRequest finalRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();

            // The same callback object is reused for every request, so any earlier registration is
            // removed before it is registered again.
            if (mIsRegistered) {
                safeUnregisterCallback();
            }

            mIsRegistered = safeRegisterCallback(finalRequest);
        }
    }



    public void releaseWifiNetwork() {
        if (VersionUtil.hasLollipop()) {
            Log.d(TAG, "releaseWifiNetwork()");
            if (mIsRegistered) {
                safeUnregisterCallback();
                mIsRegistered = false;
            }

            // bindProcessToNetwork replaces the static setProcessDefaultNetwork from Marshmallow
            // on; passing null returns process traffic to the system default network.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mConnectivityManager.bindProcessToNetwork(null);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }
    }

    /**
     * Creates the callback that binds the process to the requested Wi-Fi network once it becomes available.
     *
     * @return the callback, or null before Lollipop
     */
    @Nullable
    private ConnectivityManager.NetworkCallback initNetworkCallbacks() {
        if (VersionUtil.hasLollipop()) {
            return new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {

                    try {
                        boolean success;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Binding the process makes sockets opened afterwards use this Wi-Fi
                            // network, even when another network is the system default.
                            success = mConnectivityManager.bindProcessToNetwork(network);
                        } else {
                            success = ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                        Log.d(TAG, "NetworkCallback.onAvailable: success = " + success);
                    } catch (@NonNull final Throwable ex) {
                        Log.w(TAG, "NetworkCallback.onAvailable: error on network " + network, ex);
                    }
                }

                @Override
                public void onLost(Network network) {

                    try {
                        Log.d(TAG, "onLost()");
                        // Clears the process default network so traffic falls back to whatever the
                        // system picks.
                        ConnectivityManager.setProcessDefaultNetwork(null);
                    } catch (@NonNull final Throwable ex) {
                        Log.w(TAG, "NetworkCallback.onLost: error on network " + network, ex);
                    }
                }
            };
        } else {
            return null;
        }

    }

    /**
     * Returns false on IllegalArgumentException, so requestWifiNetwork leaves mIsRegistered false
     * and a later release skips the unregister.
     */
    private boolean safeRegisterCallback(@NonNull final NetworkRequest networkRequest) {
        try {
            mConnectivityManager.registerNetworkCallback(networkRequest,mNetworkCallbacks);
            return true;
        } catch (@NonNull final IllegalArgumentException ex) {
            Log.w(TAG, "safeRegisterCallback: error ", ex);
            return false;
        }
    }

    private void safeUnregisterCallback() {
        try {
            // An IllegalArgumentException here, for example when the callback is not registered,
            // is logged and otherwise ignored.
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallbacks);
        } catch (@NonNull final IllegalArgumentException ex) {
            Log.w(TAG, "safeRegisterCallback: error ", ex);
        }
    }

}
