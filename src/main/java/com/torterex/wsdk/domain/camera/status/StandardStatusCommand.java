/*
 * Keeps one GoProCamera's status in step with whichever transports deliver it: BLE, gpControl HTTP
 * polling, legacy HTTP polling and async HTTP. Each register call hooks a per-transport listener
 * or poll task and sets that transport's bit in a shared mask. The first bit set starts local
 * receivers for radio state, camera power and, on Wi-Fi, signal level; clearing the last bit stops
 * them. StatusUpdateHelper turns single status id/value pairs into camera setter calls and
 * collects the CameraFields that changed, for the caller to notify. parseDateTime decodes the
 * camera's '%'-separated hex time string.
 */
package com.torterex.wsdk.domain.camera.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.torterex.common.GPBroadcastUtils;
import com.torterex.common.GPCommon;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.ICameraModeMapper;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraFwupdateOtaStatus;
import com.torterex.wsdk.domain.camera.constants.CameraModel;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.SdCardStatus;
import com.torterex.wsdk.domain.camera.network.CameraNetworkStatusReceiver;
import com.torterex.wsdk.domain.camera.network.ble.BleStatusUpdater;
import com.torterex.wsdk.domain.camera.network.wifi.AsyncHttpStatusUpdater;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpStatusUpdater;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyHttpStatusUpdater;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Adds transport-specific registration on top of StatusCommandBase. BLE and async HTTP
 * registrations also pass through the base class, while the gpControl and legacy polling updaters
 * are handled entirely here by queuing a poll task.
 */
public class StandardStatusCommand extends StatusCommandBase {
    
    private static final String TAG = StandardStatusCommand.class.getSimpleName();    

    static final boolean DEBUG_LOG_BLE = false;
    static final boolean DEBUG_LOG_WIFI = false;
    static final boolean DEBUG_LOG_BLE_STATUS_UPDATES = false;
    
    /**
     * Format template with one host placeholder, handed to UpdateStatusGpControl at construction;
     * the port and path are fixed.
     */
    private static final String GPCONTROL_STATUS_URL =
            "http://%1$s:8080/gp/gpControl/status";
    /**
     * Count of consecutive "stream supported" reports after which preview is treated as supported
     * even while the camera is busy; see handleStreamSupported.
     */
    private static final int SEQUENTIAL_STREAM_SUPPORTED_LIMIT = 3;
    
    /**
     * Distinct single bits, so mUpdatersRegistered can hold any mix of types. gpControl and async
     * HTTP both use the WIFI bit, so the mask records which kinds are registered, not how many
     * updaters.
     */
    private static final int UPDATER_TYPE_BLE    = 1;
    private static final int UPDATER_TYPE_WIFI   = 1 << 1;
    private static final int UPDATER_TYPE_LEGACY = 1 << 2;
    
    private final UpdateStatusGpControl mGpControlStatus;
    private final UpdateStatusLegacy mLegacyStatus;
    private final Context mContext;
    private final GoProCamera mCamera;

    /**
     * Holds the listener for the current BleStatusUpdater. getAndSet lets a re-register find and
     * unregister exactly the listener it replaces.
     */
    private final AtomicReference<BleStatusUpdateListenerBase> mBleStatusUpdateListener = new AtomicReference<BleStatusUpdateListenerBase>();
    private final AsyncHttpStatusUpdateListener mAsyncHttpStatusUpdateListener;
    private final IBleStatusUpdateListenerFactory mBleStatusListenerFactory;
    @NonNull private final CameraNetworkStatusReceiver mRadioStateListener;
    @NonNull private final BroadcastReceiver mCameraPowerStateChangeListener;
    /**
     * Bit mask of registered updater types. It is guarded by synchronizing on this object in
     * onStatusUpdaterRegistered and onStatusUpdaterUnregistered, because the get-then-set helpers
     * are not atomic on their own.
     */
    private final AtomicInteger mUpdatersRegistered = new AtomicInteger(0);
    private final IWifiLevelReceiverFactory mWifiLevelReceiverFactory;
    /**
     * Null when Wi-Fi strength monitoring is off. shouldListenerForWifiLevel checks it before the
     * factory, which is also null then, is used.
     */
    @Nullable private final BroadcastReceiver mWifiLevelReceiver;
    
    /**
     * Supplies the BLE listener for each registered updater; the public constructor plugs in
     * BleStandardStatusUpdateListener.
     */
    interface IBleStatusUpdateListenerFactory {
        BleStatusUpdateListenerBase createListener(BleStatusUpdater updater);
    }


    StandardStatusCommand(
            final @NonNull Context context,
            final @NonNull GoProCamera camera, 
            final @NonNull ICameraModeMapper modeMapper, 
            final @NonNull IBleStatusUpdateListenerFactory bleStatusListenerFactory,
            final @NonNull ICameraNetworkMonitor cameraNetworkMonitor, 
            final @NonNull IWifiLevelReceiverFactory wifiLevelReceiverFactory) {
        mContext = context;
        mCamera = camera;
        // The gpControl and legacy poll tasks are built once and reused across every later
        // register and unregister.
        mGpControlStatus = new UpdateStatusGpControl(mCamera, modeMapper, GPCONTROL_STATUS_URL);
        mLegacyStatus = new UpdateStatusLegacy(mCamera);
        mAsyncHttpStatusUpdateListener= new AsyncHttpStatusUpdateListener(mCamera, modeMapper);
        mBleStatusListenerFactory = bleStatusListenerFactory;
        mRadioStateListener = createRadioStateListener();
        mCameraPowerStateChangeListener = createCameraPowerStateChangeListener();
        // The Wi-Fi level receiver and its factory are kept only when the monitor asks for
        // strength tracking. Otherwise both stay null, and registerWifiLevelReceiver and
        // unregisterWifiLevelReceiver do nothing.
        if (cameraNetworkMonitor.shouldMonitorWifiStrength()) {
            mWifiLevelReceiverFactory = wifiLevelReceiverFactory;
            mWifiLevelReceiver = wifiLevelReceiverFactory.create(camera);
        } else {
            mWifiLevelReceiverFactory = null;
            mWifiLevelReceiver = null;
        }
    }

    /**
     * Public entry point that fills in the default BLE listener factory and the default Wi-Fi
     * level receiver factory.
     */
    public StandardStatusCommand(
            final @NonNull Context context,
            final @NonNull GoProCamera camera, 
            final @NonNull ICameraModeMapper modeMapper, 
            final @NonNull ICameraNetworkMonitor cameraNetworkMonitor) {
        this(context, camera, modeMapper, new IBleStatusUpdateListenerFactory() {
            
            @Override
            public BleStatusUpdateListenerBase createListener(BleStatusUpdater updater) {
                return new BleStandardStatusUpdateListener(camera, modeMapper, updater);
            }
        }, cameraNetworkMonitor, createDefaultWifiLevelReceiverFactory());
    }
    
    @Override
    public void register(BleStatusUpdater updater) {
        super.register(updater);
        final BleStatusUpdateListenerBase newUpdateListener = mBleStatusListenerFactory.createListener(updater); 
        // The new listener is swapped in before the old one is unregistered. The field therefore
        // always names the listener that ends up registered, and the old one is unregistered once.
        final BleStatusUpdateListenerBase prevUpdateListener = mBleStatusUpdateListener.getAndSet(newUpdateListener);
        if (prevUpdateListener != null) {
            prevUpdateListener.unregister();
        }
        newUpdateListener.register();
        // Repeated BLE registrations leave the BLE bit set, so the shared receivers start only on
        // the first one.
        onStatusUpdaterRegistered(UPDATER_TYPE_BLE);
    }
    
    @Override
    public void unregister(BleStatusUpdater updater) {
        // The field is cleared before unregistering, so a later register finds no stale listener
        // to unregister a second time.
        final BleStatusUpdateListenerBase listener = mBleStatusUpdateListener.getAndSet(null);
        if (listener != null) {
            listener.unregister();
        }
        super.unregister(updater);
        onStatusUpdaterUnregistered(UPDATER_TYPE_BLE);
    }

    @Override
    public void register(GpControlHttpStatusUpdater updater) {
        // The same UpdateStatusGpControl instance is rebound to each new updater before it is
        // queued on that updater.
        mGpControlStatus.setUpdater(updater);
        updater.addPollTask(mGpControlStatus);
        onStatusUpdaterRegistered(UPDATER_TYPE_WIFI);
    }
    
    @Override
    public void unregister(GpControlHttpStatusUpdater updater) {
        // Only the poll task is dequeued; it keeps its last updater until the next register
        // rebinds it.
        updater.removePollTask(mGpControlStatus);
        onStatusUpdaterUnregistered(UPDATER_TYPE_WIFI);
    }    
    
    @Override
    public void register(LegacyHttpStatusUpdater updater) {
        // Same pattern as gpControl: the single UpdateStatusLegacy task is rebound, then queued.
        mLegacyStatus.setUpdater(updater);
        updater.addPollTask(mLegacyStatus);
        onStatusUpdaterRegistered(UPDATER_TYPE_LEGACY);
    }
    
    @Override
    public void unregister(LegacyHttpStatusUpdater updater) {
        updater.removePollTask(mLegacyStatus);
        onStatusUpdaterUnregistered(UPDATER_TYPE_LEGACY);
    }

    @Override
    public void register(AsyncHttpStatusUpdater updater) {
        super.register(updater);
        // The one async listener built in the constructor is shared by every async updater
        // registered.
        updater.setListener(mAsyncHttpStatusUpdateListener);
        onStatusUpdaterRegistered(UPDATER_TYPE_WIFI);
    }
    
    @Override
    public void unregister(AsyncHttpStatusUpdater updater) {
        super.unregister(updater);
        onStatusUpdaterUnregistered(UPDATER_TYPE_WIFI);
    }
    
    /**
     * Returns null unless the string splits into exactly seven fields; field 0 is skipped. The
     * year is the hex value plus 2000. A field that is not valid hex makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static Date parseDateTime(String time) {
        // Expects 7 '%'-separated fields; fields 1..6 are hex values for
        // year (offset from 2000), month (1-based), day, hour, minute and second
        String[] subStrings = TextUtils.split(time, "%");
        if (subStrings == null || subStrings.length != 7) {
            return null;
        }
        
        // Camera months are 1-based and Calendar months 0-based, so a month field of C (12)
        // becomes index 11. A 0 is left at 0 instead of becoming -1.
        int month = Integer.parseInt(subStrings[2], 16);
    	if (month >= 1)
    	{
    		month--;
    	}
        
        // getInstance starts from the current time in the default zone, so fields not set below,
        // such as milliseconds, keep their current values. A lenient Calendar rolls out-of-range
        // values into neighbouring fields.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Integer.parseInt(subStrings[1], 16) + 2000);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(subStrings[3], 16));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(subStrings[4], 16));
        calendar.set(Calendar.MINUTE, Integer.parseInt(subStrings[5], 16));
        calendar.set(Calendar.SECOND, Integer.parseInt(subStrings[6], 16));
        
        return calendar.getTime();
    }
    
    /**
     * Starts the shared receivers only when the mask goes from empty to non-empty. Example:
     * registering BLE on mask 0 gives mask 1 and starts them; a later Wi-Fi registration gives
     * mask 3 and starts nothing.
     */
    private void onStatusUpdaterRegistered(int updaterType) {
        synchronized (mUpdatersRegistered) {
            // The mask is read before the bit is added, so the check below sees the state before
            // this registration.
            final int updatersMask = mUpdatersRegistered.get();
            addUpdaterTypeToMask(updaterType);
            if (!hasRegisteredUpdaters(updatersMask)) {
                final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                Log.d(TAG, "onStatusUpdaterRegistered: Starting radio state listener..");
                broadcastManager.registerReceiver(mRadioStateListener, CameraNetworkStatusReceiver.createFilter());
                // The level receiver starts here only if the camera's Wi-Fi radio is already in
                // state 2. Otherwise the radio state listener starts it on a later Wi-Fi connect.
                if (isCameraConnectedOnNetworkType(mCamera, GpNetworkType.WIFI)) {
                    registerWifiLevelReceiver();
                }
                Log.d(TAG, "registering for power state change listener");
                broadcastManager.registerReceiver(mCameraPowerStateChangeListener, new IntentFilter("gopro.intent.internal.action.POWER_STATE_CHANGED"));
            }
        }
    }

    
    /**
     * Stops the receivers only when the mask goes from non-empty to empty. Example: mask 3,
     * unregistering BLE leaves 2 and nothing stops; unregistering Wi-Fi then leaves 0 and all
     * receivers stop.
     */
    private void onStatusUpdaterUnregistered(int updaterType) {
        synchronized (mUpdatersRegistered) {
            int updatersMask = mUpdatersRegistered.get();
            removeUpdaterTypeFromMask(updaterType);
            // Requiring a non-empty previous mask keeps an unregister on an already empty mask
            // from tearing down receivers that were never started.
            if (!hasRegisteredUpdaters(mUpdatersRegistered.get()) && hasRegisteredUpdaters(updatersMask)) {
                    Log.d(TAG, "onStatusUpdaterUnregistered: Stopping radio listener...");
                    GPBroadcastUtils.safeUnregisterLocalBroadcastReceiver(mContext, mRadioStateListener);
                    unregisterWifiLevelReceiver();
                    GPBroadcastUtils.safeUnregisterLocalBroadcastReceiver(mContext, mCameraPowerStateChangeListener);
            }
        }
    }
    
    /**
     * Read and write are separate steps; both callers hold the mUpdatersRegistered lock, which
     * keeps them consistent.
     */
    private void addUpdaterTypeToMask(int updaterId) {
        mUpdatersRegistered.set(updaterId | mUpdatersRegistered.get());
    }
    
    private void removeUpdaterTypeFromMask(int updaterId) {
        // Clears one bit: for mask 7 and the WIFI bit 2, ~2 & 7 gives 5.
        mUpdatersRegistered.set(~updaterId & mUpdatersRegistered.get());
    }

    private void registerWifiLevelReceiver() {
        if (shouldListenerForWifiLevel()) {
            mWifiLevelReceiverFactory.registerReceiver(mContext, mWifiLevelReceiver);
        }
    }
    
    private void unregisterWifiLevelReceiver() {
        if (shouldListenerForWifiLevel()) {
            mWifiLevelReceiverFactory.unregisterReceiver(mContext, mWifiLevelReceiver);
        }
    }
    
    private boolean shouldListenerForWifiLevel() {
        return mWifiLevelReceiver != null;
    }

    /**
     * Missing radio info counts as not connected; only a radio state of exactly 2 counts as
     * connected.
     */
    private boolean isCameraConnectedOnNetworkType(final GoProCamera camera, final GpNetworkType gpNetworkType) {
        final GpRadioInfo radioInfo = camera.getRadioInfo(gpNetworkType);
        return radioInfo != null && radioInfo.getRadioState() == 2;
    }

    private void updateCameraBluetoothAddress(final String bluetoothAddress) {
        mCamera.setBluetoothAddress(bluetoothAddress);
    }

    /**
     * Sets the flag and notifies CameraPower observers on every call, even when the value is
     * unchanged.
     */
    private void updateCameraPowerState(boolean isCameraOn) {
        Log.d(TAG, "updateCameraPowerState: powerOn=" + isCameraOn + " current camera power on?" + mCamera.isCameraOn());
        mCamera.setCameraOn(isCameraOn);
        mCamera.notifyObservers(EnumSet.of(CameraFields.CameraPower));
    }
    
    /**
     * Default factory: the receiver is a WifiLevelReceiver and is registered on the Context for
     * RSSI change broadcasts.
     */
    private static IWifiLevelReceiverFactory createDefaultWifiLevelReceiverFactory() {
        return new IWifiLevelReceiverFactory() {
            
            @Override
            public BroadcastReceiver create(GoProCamera camera) {
                return new WifiLevelReceiver(camera);
            }
            
            @Override
            public void registerReceiver(Context context, BroadcastReceiver receiver) {
                Log.d(TAG, "registerWifiReceiver");
                IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
                // registerReceiver returns the current sticky broadcast for the filter, or null
                // when there is none. Passing it straight to onReceive seeds the level at once,
                // and WifiLevelReceiver ignores null.
                Intent intent = context.registerReceiver(receiver, filter);
                receiver.onReceive(context, intent);
            }
            
            @Override
            public void unregisterReceiver(Context context, BroadcastReceiver receiver) {
                Log.d(TAG, "unregisterWifiReceiver");
                GPCommon.safeUnregisterReceiver(context, receiver);
            }
            
        };
    }

    /**
     * Wi-Fi connect and disconnect start and stop the level receiver, and a BLE connect records
     * the camera's Bluetooth address. A BLE disconnect leaves the stored address unchanged.
     */
    private CameraNetworkStatusReceiver createRadioStateListener() {
        return new CameraNetworkStatusReceiver() {
            @Override
            protected void onWifiConnected(String ssid) {
                registerWifiLevelReceiver();
            }

            @Override
            protected void onWifiDisconnected(String ssid) {
                unregisterWifiLevelReceiver();
            }

            @Override
            protected void onBleConnected(String bluetoothAddress) {
                updateCameraBluetoothAddress(bluetoothAddress);
            }

            @Override
            protected void onBleDisconnected(String bluetoothAddress) {
            }
           
        };
    }

    private BroadcastReceiver createCameraPowerStateChangeListener() {
        return new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                // This receiver is registered only for the power-state action; any other action is
                // ignored without touching the camera.
                if(!"gopro.intent.internal.action.POWER_STATE_CHANGED".equals(intent.getAction())) {
                    return;
                }
                
                final boolean powerOn = GoProInternalActions.isPowerOn(intent);
                updateCameraPowerState(powerOn);
            }
        };
    }
    
    /**
     * The mask only ever holds the bits 1, 2 and 4, so it is never negative, and any value above
     * zero means at least one type is registered.
     */
    private boolean hasRegisteredUpdaters(int updaterFlags) {
        return updaterFlags > 0;
    }
    
    /**
     * Turns RSSI broadcasts into a 0 to 4 signal level on the camera.
     */
    static class WifiLevelReceiver extends BroadcastReceiver {
        
        private final GoProCamera mCamera;

        public WifiLevelReceiver(GoProCamera camera) {
            mCamera = camera; 
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            handleWifiLevel(intent);
        }

        private void handleWifiLevel(Intent originatingIntent) {
            if (originatingIntent == null) {
                return;
            }
            // A missing extra reads as RSSI 0. calculateSignalLevel with 5 levels maps any RSSI
            // into 0 through 4.
            final int rssi = originatingIntent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
            final int level = WifiManager.calculateSignalLevel(rssi, 5);
            Log.d(TAG, "handleWifiLevel: level=" + level);
            mCamera.setWifiLevel(level);
            // Observers are notified under CameraPower on every broadcast, with no check for a
            // changed level.
            mCamera.notifyObservers(EnumSet.of(CameraFields.CameraPower));
            Log.d(TAG, "handleWifiLevel: camera wifi level=" + mCamera.getWifiLevel());
        }

    }
    
    /**
     * Lets the level receiver and its registration be supplied from outside; the default registers
     * on the Context for RSSI changes.
     */
    interface IWifiLevelReceiverFactory {
        BroadcastReceiver create(GoProCamera camera);
        void registerReceiver(Context context, BroadcastReceiver rec);
        void unregisterReceiver(Context context, BroadcastReceiver rec);
    }
    
    /**
     * processCameraStatusUpdate reads values only through the three typed getters. Each gets a
     * fallback: 0 for numbers, -1 for status 54 and the status id itself for strings.
     */
    static interface IStatusValueParser {
        
        String getStatusId();

        boolean parse();
        
        String getString(String defaultValue);
        
        int getInt(int defaultValue);
        
        long getLong(long defaultValue);
    }
    
    
    /**
     * Maps single status id/value pairs onto the camera. The atomics are passed in by the owner,
     * so the mode group, the raw time string and the streak of stream-supported reports persist
     * across calls and are shared with any helper built from the same objects.
     */
    static class StatusUpdateHelper {
        
        private final GoProCamera mCamera;
        private final AtomicInteger mModeGroupValue;
        private final AtomicInteger mSequentialStreamSupported;
        private final AtomicReference<String> mCameraTime;
        private final boolean mCameraHasBlacklistForStatusChange;
        private final ICameraModeMapper mCameraModeMapper;

        StatusUpdateHelper(
                GoProCamera mCamera, 
                ICameraModeMapper cameraModeMapper,
                AtomicInteger mModeGroupValue, 
                AtomicReference<String> mCameraTime,
                AtomicInteger mSequentialStreamSupported) {
            super();
            this.mCamera = mCamera;
            this.mModeGroupValue = mModeGroupValue;
            this.mSequentialStreamSupported = mSequentialStreamSupported;
            this.mCameraTime = mCameraTime;
            this.mCameraModeMapper = cameraModeMapper;
            // Read once at construction; a later change in the camera's blacklist support is not
            // seen by this helper.
            mCameraHasBlacklistForStatusChange = this.mCamera.hasBlacklistsForStatusChange();
        }
        
        /**
         * Forces ready, BOSS ready, attached, powered on and preview available/active to true, and
         * looping to false. A field is added to cameraFields only where a value actually changed.
         * The two preview settings change without adding any field.
         */
        void setAlwaysTrueStatuses(EnumSet<CameraFields> cameraFields) {
            //At some point during camera init these values are assumed to always be true so run those sets here
            boolean cameraReadyChanged = false;
            if(!mCamera.isCameraReady()){
                mCamera.setCameraReady(true);
                cameraFields.add(CameraFields.CameraReady);
                cameraReadyChanged=true;
            }
            if(!mCamera.isBOSSReady()){
                mCamera.setBOSSReady(true);
                cameraReadyChanged=true;
            }
            if(cameraReadyChanged){
                cameraFields.add(CameraFields.CameraReady);
            }
            if(!mCamera.isCameraAttached()){
                mCamera.setCameraAttached(true);
                cameraFields.add(CameraFields.CameraPower);
            }
            if(!mCamera.isCameraOn()){
                mCamera.setCameraOn(true);
                cameraFields.add(CameraFields.CameraPower);
            }
            if(!mCamera.isPreviewAvailable()){
                mCamera.setBooleanSetting("is_preview_available",true);
            }
            if(!mCamera.isPreviewOn()){
                mCamera.setBooleanSetting("is_preview_active",true);
            }
            
            // Looping is forced off; a change is reported under GeneralExtended.
            if(mCamera.isLoopingOn()){
                mCamera.setIsLoopingOn(false);
                cameraFields.add(CameraFields.GeneralExtended);
            }
        }
        

        /**
         * Applies one status id to the camera and adds the affected CameraFields to gpCamFields.
         * Ids not matched here go to updateStatusField, and ones it does not take land in
         * updateDataMap for the caller. Any branch that sets isPrevStateChanged makes General and
         * GeneralExtended be added at the end.
         */
        void processCameraStatusUpdate(EnumSet<CameraFields> gpCamFields, Map<String, Number> updateDataMap, String statusId, IStatusValueParser valueParser) {
        
            boolean isPrevStateChanged = false;
            // The time is reparsed only when the raw string differs from the cached one. Returning
            // early skips the blacklist update and the General fields for this id.
            if ("40".equals(statusId)) {
                String parsedStrValue = valueParser.getString(statusId);
                if (!TextUtils.equals(mCameraTime.get(), parsedStrValue)) {
                    mCameraTime.set(parsedStrValue);
                    mCamera.setCameraTime(parseDateTime(parsedStrValue));
                    gpCamFields.add(CameraFields.BatteryLevelsAndTime);
                }
                return;
            }

            // process int
            int parsedIntValue = valueParser.getInt(0);
            if ("8".equals(statusId)) {
                boolean camBusy = parsedIntValue > 0;
                if (mCamera.isCameraBusy() != camBusy) {
                    mCamera.setCameraBusy(camBusy);
                    isPrevStateChanged = true;
                }
            } else if ("10".equals(statusId)) {
                boolean shutterOn = parsedIntValue > 0;
                if (mCamera.isShutterOn() != shutterOn) {
                    mCamera.setShutterOn(shutterOn);
                    isPrevStateChanged = true;
                }
            } else if ("43".equals(statusId)) {
                // A new mode group is stored first, then combined with the second value of the
                // current mode's pair. A later status 44 combines its own value with this stored
                // group.
                if (mModeGroupValue.get() != parsedIntValue) {
                    mModeGroupValue.set(parsedIntValue);
                    final Pair<Integer, Integer> currentMode = mCameraModeMapper.getModeValue(mCamera.getMode());
                    CameraModes mode = mCameraModeMapper.readModeFromValues(parsedIntValue, currentMode.second);
                    mCamera.setMode(mode);
                    gpCamFields.add(CameraFields.Mode);
                    isPrevStateChanged = true;
                }
            } else if ("44".equals(statusId)) {
                // A change here adds only Mode; it does not set isPrevStateChanged.
                final CameraModes mode = mCameraModeMapper.readModeFromValues(mModeGroupValue.get(), parsedIntValue);
                if (mCamera.getMode() != mode) {
                    mCamera.setMode(mode);
                    gpCamFields.add(CameraFields.Mode);
                }
            } else  if ("2".equals(statusId)) {
                 if (mCamera.getCameraBatteryLevelRaw() != parsedIntValue) {
                     mCamera.setCameraBatteryLevel(parsedIntValue);
                     gpCamFields.add(CameraFields.BatteryLevelsAndTime);
                 }
            } else if ("70".equals(statusId)) {
                if(mCamera.getCameraBatteryLevelFineGrained() != parsedIntValue) {
                    mCamera.setCameraBatteryLevelFineGrained(parsedIntValue);
                    gpCamFields.add(CameraFields.BatteryLevelsAndTime);
                }
            } else if ("38".equals(statusId)) {
                long parsedLongValue = valueParser.getLong(0L);
                if (mCamera.getPhotosOnCard() != parsedLongValue) {
                    mCamera.setPhotosOnCard(parsedLongValue);
                    isPrevStateChanged = true;
                }
            } else if ("39".equals(statusId)) {
                long parsedLongValue = valueParser.getLong(0L);
                if (mCamera.getVideoOnCard() != parsedLongValue) {
                    mCamera.setVideoOnCard(parsedLongValue);
                    isPrevStateChanged = true;
                }
            } else if ("34".equals(statusId)) {
                long parsedLongValue = valueParser.getLong(0L);
                if (mCamera.getPhotosAvailable() != parsedLongValue) {
                    mCamera.setPhotosAvailable(parsedLongValue);
                    isPrevStateChanged = true;
                }
            } else if ("35".equals(statusId)) {
                long parsedSeconds = valueParser.getLong(0L);
                // Seconds are reduced to whole minutes by integer division, so 150 becomes 2 and
                // 59 becomes 0.
                long calculatedMinutes = parsedSeconds/60;
                if (mCamera.getVideoAvailable() != calculatedMinutes) {
                    mCamera.setVideoAvailable(calculatedMinutes);
                    isPrevStateChanged = true;
                }
            } else if ("46".equals(statusId)) {
                boolean protuneVideoEnabled = parsedIntValue > 0;
                if (mCamera.isProtuneDefaultVideo() != protuneVideoEnabled) {
                    mCamera.setIsProtuneDefaultVideo(protuneVideoEnabled);
                    isPrevStateChanged = true;
                }
            } else if ("13".equals(statusId)) {
                long parsedPlaybackPosition = valueParser.getLong(0L);
                // The stored position is compared with the long truncated to int.
                if (mCamera.getPlayBackPosition() != (int)parsedPlaybackPosition) {
                    mCamera.setPlayBackPosition(parsedPlaybackPosition);
                    isPrevStateChanged = true;
                }
            } else if ("47".equals(statusId)) {
                boolean protunePhotoEnabled = parsedIntValue > 0;
                if (mCamera.isProtuneDefaultPhoto() != protunePhotoEnabled) {
                    mCamera.setIsProtuneDefaultPhoto(protunePhotoEnabled) ;
                    isPrevStateChanged = true;
                }
            } else if ("48".equals(statusId)) {
                boolean protuneMultishotEnabled = parsedIntValue > 0;
                if (mCamera.isProtuneDefaultMultishot() != protuneMultishotEnabled ) {
                    mCamera.setIsProtuneDefaultMultishot(protuneMultishotEnabled);
                    isPrevStateChanged = true;
                }     
            } else if ("49".equals(statusId)) {
                long parsedCountDown = valueParser.getLong(0L);
                if (mCamera.getMultiShotCountdown() != (int)parsedCountDown) {
                    mCamera.setMultiShotCountdown(parsedCountDown);
                    isPrevStateChanged = true;
                }
            } else if ("54".equals(statusId)) {
                // Defaults to -1 when absent and is then passed through the per-model fix below.
                long parsedSpaceAvailable = fixSpaceAvailableIfNeeded(valueParser.getLong(-1L));
                if (mCamera.getRemainingSpace() != parsedSpaceAvailable) {
                    mCamera.setRemainingSpace(parsedSpaceAvailable);
                    isPrevStateChanged = true;
                }
            } else if ("45".equals(statusId)) {
                boolean locateOn = parsedIntValue > 0;
                if (mCamera.isLocateOn() != locateOn) {
                    mCamera.setLocateOn(locateOn);
                    isPrevStateChanged = true;
                }
            } else if ("55".equals(statusId)) {
                boolean isStreamSupported = parsedIntValue > 0;
                // The return value from handleStreamSupported replaces isPrevStateChanged, which
                // no earlier step in this call has set.
                isPrevStateChanged = handleStreamSupported(gpCamFields, isStreamSupported);
            } else if ("33".equals(statusId)) {
                // Each non-OK state first clears the other flags, so at most one SD flag is set.
                // OK clears all four but does not count as a change.
                SdCardStatus sdCardStatus = SdCardStatus.fromValue(parsedIntValue);
                switch (sdCardStatus) {
                    case Busy:
                        if (!mCamera.isSdBusy()) {
                            clearSdFlags();
                            mCamera.setSdBusy(true);
                            isPrevStateChanged = true;
                        }
                        break;
                    case Error:
                        if (!mCamera.isSdError()) {
                            clearSdFlags();
                            mCamera.setSdError(true);
                            isPrevStateChanged = true;
                        }
                        break;
                    case Full:
                        if (!mCamera.isSdFull()) {
                            clearSdFlags();
                            mCamera.setSdFull(true);
                            isPrevStateChanged = true;
                        }
                        break;
                    case Missing:
                        if (!mCamera.isSdMissing()) {
                            clearSdFlags();
                            mCamera.setSdMissing(true);
                            isPrevStateChanged = true;
                        }
                        break;
                    case OK:
                        clearSdFlags();
                        break;
                }

            } else if ("41".equals(statusId)) {
                // OTA mode is on only while the value equals the downloading status; any other
                // value turns it off.
                boolean isDownloadProgressState = (parsedIntValue == CameraFwupdateOtaStatus.SMARTY_DOWNLOADING.value());
                if (mCamera.isInOtaMode() != isDownloadProgressState) {
                    mCamera.setIsInOtaMode(isDownloadProgressState);
                    isPrevStateChanged = true;
                }
            } else if ("42".equals(statusId)) {
                // Nothing is stored, so OtaCancelled is added on every positive report, not only
                // on the first.
                boolean cancelledState = (parsedIntValue > 0 );
                if (cancelledState) {
                    gpCamFields.add(CameraFields.OtaCancelled);
                }
            } else if ("61".equals(statusId)) {
                // The setter returns whether the stored value changed, and only then is
                // ServiceStatusUpdated added.
                if (mCamera.setAnalyticsReady(parsedIntValue)) {
                    gpCamFields.add(CameraFields.ServiceStatusUpdated);
                }
            } else if ("62".equals(statusId)) {
                // ignored
            } else if ("19".equals(statusId)) {
                boolean changed = mCamera.setWirelessPairStatusState(parsedIntValue);
                if (changed) {
                    isPrevStateChanged = true;
                }
            } else if ("20".equals(statusId)) {
                boolean changed = mCamera.setWirelessPairStatusType(parsedIntValue);
                if (changed) {
                    isPrevStateChanged = true;
                }
            } else if ("29".equals(statusId)) {
                String parsedValue = valueParser.getString(statusId);
                boolean changed = mCamera.setWlanSSID(parsedValue);
                if (changed) {
                    isPrevStateChanged = true;
                }
            } else {
                // A false result sends the raw id and int value to updateDataMap for the caller;
                // true counts as a state change.
                if (!mCamera.updateStatusField(statusId, parsedIntValue)) {
                    updateDataMap.put(statusId, parsedIntValue);
                } else {
                    isPrevStateChanged = true;
                }
            }

            // Runs for every id except 40, whether or not the value changed.
            if (mCameraHasBlacklistForStatusChange) {    
                mCamera.updateBlacklistsWithStatusChange(statusId, parsedIntValue);
            }
            
            if(isPrevStateChanged){ 
                gpCamFields.add(CameraFields.General);
                gpCamFields.add(CameraFields.GeneralExtended);
            }
        }
    
        /**
         * A false report resets the streak to 0 and clears preview support. A true report
         * increments the streak, and preview is supported if the camera is not busy or the streak
         * has reached the limit. Example while busy: reports 1 and 2 leave preview off, and report
         * 3 turns it on.
         */
        private boolean handleStreamSupported(EnumSet<CameraFields> gpCamFields, boolean isStreamSupported) {
            boolean isPrevStateChanged;
            if (!isStreamSupported) {
                mSequentialStreamSupported.set(0);
                isPrevStateChanged = setPreviewSupportedFlag(gpCamFields, false);
            } else {
                final boolean isLimitReached =
                        mSequentialStreamSupported.incrementAndGet() >= SEQUENTIAL_STREAM_SUPPORTED_LIMIT;
                final boolean isPreviewSupported = mCamera.isCameraBusy() == false || isLimitReached;
                isPrevStateChanged = setPreviewSupportedFlag(gpCamFields, isPreviewSupported);
            }
            return isPrevStateChanged;
        }
        
        /**
         * Clears all four SD flags so a single one can be set afterwards.
         */
        private void clearSdFlags() {
            mCamera.setSdFull(false);
            mCamera.setSdMissing(false);
            mCamera.setSdError(false);
            mCamera.setSdBusy(false);
        }
        
        /**
         * Returns true only when the flag actually flips, and then adds CameraPower.
         */
        private boolean setPreviewSupportedFlag(EnumSet<CameraFields> gpCamFields, boolean isSupported) {
            if (mCamera.isPreviewSupported() != isSupported) {
                mCamera.setPreviewSupported(isSupported) ;
                gpCamFields.add(CameraFields.CameraPower);
                return true;
            }
            return false;
        }

        /**
         * For HERO_4_ROCKY_POINT the value is divided by 1000 (2500000 becomes 2500, and the -1
         * default becomes 0). Every other model passes it through.
         */
        private long fixSpaceAvailableIfNeeded(long spaceAvailable) {
            if (mCamera != null && mCamera.getModel() == CameraModel.HERO_4_ROCKY_POINT) {
                return spaceAvailable/1000;
            } else {
                return spaceAvailable;
            }
        }

    }

    /**
     * Every instance reports the fixed id 1.
     */
    @Override
    public int getStatusId() {
        return 1;
    }

}
