/*
 * Routes each camera command to one of several network-specific senders (Wi-Fi or BLE) and tracks
 * which commands can be sent. A command passes three gates for a network: the camera declared it
 * for that network, the network's sender accepts it, and, for availability, IRadioInfoState
 * reports that radio as ready. process tries networks in priority order and hands the command to
 * the first one that passes every gate. The constructor registers a local broadcast receiver.
 * Until finish unregisters it, each connect or disconnect restarts or finishes the matching sender
 * and then broadcasts the union of available commands. finish also finishes every sender.
 */
package com.torterex.wsdk.domain.camera.sender;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.network.CameraNetworkStatusReceiver;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.domain.camera.operation.control.CameraPowerCommand;
import com.torterex.wsdk.domain.camera.status.GpRadioInfo;
import com.torterex.wsdk.domain.camera.status.IRadioInfoState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manage all command sender to camera
 */
public class CommandSenderManager implements ICameraCommandSender {
    private static final String TAG = CommandSenderManager.class.getSimpleName();

    /**
     * Command sender priority
     */
    private static final GpNetworkType[] DEFAULT_NETWORK_PRIORITY_ORDER = new GpNetworkType[] {
            GpNetworkType.WIFI,
            GpNetworkType.BLE
    };
    /**
     * Unmodifiable view of the caller's map, keyed by network; only networks present here are ever
     * consulted for supported or available commands.
     */
    private final Map<GpNetworkType, ICameraCommandSender> mSenders;
    /**
     * Order in which process tries networks; a network missing from this array is never used by
     * process, even when it has a sender.
     */
    private final GpNetworkType[] mDefaultNetworkPriorityOrder;
    /**
     * Holds an entry only for networks that have a sender, so lookups for any other network return
     * null.
     */
    private final Map<GpNetworkType, Set<String>> mCameraSupportedCommands;
    private IRadioInfoState mIRadioInfoState;

    // for broadcasting `command availability change`
    private static final String ACTION_AVAILABLE_COMMANDS = "gopro.intent.action.ACTION_AVAILABLE_COMMANDS";
    private static final String EXTRA_AVAILABLE_COMMANDS = "EXTRA_AVAILABLE_COMMANDS";
    private final LocalBroadcastManager mBroadcaster;
    /**
     * Maps connect and disconnect events to a network type; the bssid and bd arguments are not
     * used.
     */
    private final CameraNetworkStatusReceiver mNetworkStatusReceiver = new CameraNetworkStatusReceiver() {
        @Override
        protected void onWifiConnected(String bssid) {
            onNetworkConnected(GpNetworkType.WIFI);
        }

        @Override
        protected void onWifiDisconnected(String bssid) {
            onNetworkDisconnected(GpNetworkType.WIFI);
        }

        @Override
        protected void onBleConnected(String bd) {
            onNetworkConnected(GpNetworkType.BLE);
        }

        @Override
        protected void onBleDisconnected(String bd) {
            onNetworkDisconnected(GpNetworkType.BLE);
        }
    };

    /**
     * @param sender the command sender
     * @param supportedCameraCommands the set of BLE commands declared by camera
     * @param supportedCameraWifiCommands the set of WIFI commands declared by camera
     * @param radioInfoSate to access the radio info
     */
    public CommandSenderManager(Context context,
                                GpNetworkType networkType,
                                final ICameraCommandSender sender,
                                Set<String> supportedCameraCommands,
                                Set<String> supportedCameraWifiCommands,
                                IRadioInfoState radioInfoSate) {
        // Wraps the single sender in a one-entry map, so only that network is consulted and the
        // declared set for the other network is not stored by the main constructor.
        this(context, new ArrayMap<GpNetworkType, ICameraCommandSender>() {{
            put(networkType, sender);
        }}, supportedCameraCommands, supportedCameraWifiCommands, radioInfoSate);
    }

    public CommandSenderManager(Context context,
                                Map<GpNetworkType, ICameraCommandSender> senders,
                                Set<String> supportedByCameraBleCommands,
                                Set<String> supportedCameraWifiCommands,
                                IRadioInfoState radioInfoSate) {
        // Delegates with the default order, Wi-Fi before BLE.
        this(context, senders, DEFAULT_NETWORK_PRIORITY_ORDER, supportedByCameraBleCommands, supportedCameraWifiCommands, radioInfoSate);
    }

    /**
     * @param senders the command sender
     * @param supportedByCameraBleCommands the set of commands declared by camera
     * @param radioInfoSate to access the radio info
     */
    public CommandSenderManager(Context context,
                                Map<GpNetworkType, ICameraCommandSender> senders,
                                GpNetworkType[] defaultNetworkPriorityOrder,
                                Set<String> supportedByCameraBleCommands,
                                Set<String> supportedCameraWifiCommands,
                                IRadioInfoState radioInfoSate) {
        mSenders = Collections.unmodifiableMap(senders);
        // A null or empty order falls back to Wi-Fi then BLE.
        if (defaultNetworkPriorityOrder == null || defaultNetworkPriorityOrder.length <= 0) {
            mDefaultNetworkPriorityOrder = DEFAULT_NETWORK_PRIORITY_ORDER;
        } else {
            mDefaultNetworkPriorityOrder = defaultNetworkPriorityOrder;
        }

        mCameraSupportedCommands = new ArrayMap<>();
        // Collections.unmodifiableSet throws on null, so the declared set for each network that
        // has a sender must be non-null.
        if (mSenders.containsKey(GpNetworkType.BLE)) {
            Log.d(TAG, "BLE supportedCameraCommands=" + supportedByCameraBleCommands);
            mCameraSupportedCommands.put(GpNetworkType.BLE, Collections.unmodifiableSet(supportedByCameraBleCommands));
        }
        if (mSenders.containsKey(GpNetworkType.WIFI)) {
            Log.d(TAG, "WIFI supportedCameraCommands=" + supportedCameraWifiCommands);
            mCameraSupportedCommands.put(GpNetworkType.WIFI, Collections.unmodifiableSet(supportedCameraWifiCommands));
        }
        mIRadioInfoState = radioInfoSate;
        mBroadcaster = LocalBroadcastManager.getInstance(context);
        // From here until finish, every network event restarts or finishes the matching sender.
        mBroadcaster.registerReceiver(mNetworkStatusReceiver, CameraNetworkStatusReceiver.createFilter());
    }

    @Override
    public boolean isCommandSupported(String commandKey) {
        // Supported only means the camera declared the key for some network with a sender; the
        // sender's own check and the radio state are not consulted.
        return isCommandSendable(commandKey, false);
    }

    @Override
    public boolean isCommandAvailable(String commandKey) {
        // Available needs all three gates to pass on at least one network; which network matched
        // does not affect the result.
        return isCommandSendable(commandKey, true);
    }

    @Override
    public <T> CameraCommandResult<T> process(ICameraCommand<T> cameraCommand) {
        // With the default order and both radios ready, a key supported on both goes over Wi-Fi;
        // if the Wi-Fi radio is not ready, BLE is tried next. The first matching sender's result
        // is returned as is, with no retry on another network if it fails.
        for (GpNetworkType networkType : mDefaultNetworkPriorityOrder) {
            ICameraCommandSender commandSender = getAvailableCommandSender(networkType, cameraCommand);
            if (commandSender != null) {
                return commandSender.process(cameraCommand);
            }
        }
        // Reached when no network in the order passes the gates; the result carries this message
        // instead of a value.
        return new CameraCommandResult<>("No available command sender for command: " + cameraCommand.getCommandKey());
    }

    @Override
    public void restartCommandSender() {
        for(ICameraCommandSender commandSender : mSenders.values()){
            commandSender.restartCommandSender();
        }
    }

    @Override
    public void finish() {
        try {
            // Any exception from unregistering is swallowed so the senders below are still
            // finished.
            mBroadcaster.unregisterReceiver(mNetworkStatusReceiver);
        } catch (Exception e) {
            // ignore
        }
        for(ICameraCommandSender commandSender : mSenders.values()){
            commandSender.finish();
        }
    }

    private void onNetworkConnected(GpNetworkType networkType) {
        // Events for networks without a sender are ignored and send no broadcast.
        if(!mSenders.containsKey(networkType)) return;
        mSenders.get(networkType).restartCommandSender();
        // The broadcast set is computed from radio info and declared commands, not from the sender
        // that was just restarted.
        sendAvailableCommandsEvent();
    }

    private void onNetworkDisconnected(GpNetworkType networkType) {
        if(!mSenders.containsKey(networkType)) return;
        // The sender is finished but stays in mSenders, so the next connect restarts it.
        mSenders.get(networkType).finish();
        sendAvailableCommandsEvent();
    }

    /**
     * @param networkType the network which supposed by the command.
     * @param commandKey the camera command key
     * @return true if commandKey in camera supported commands
     */
    private boolean isCameraSupportedCommand(GpNetworkType networkType, String commandKey) {
        Set<String> supportedCommands = mCameraSupportedCommands.get(networkType);
        return supportedCommands == null ? false : supportedCommands.contains(commandKey) ;
    }

    private ICameraCommandSender getAvailableCommandSender(GpNetworkType networkType, ICameraCommand cameraCommand) {
        String commandKey = cameraCommand.getCommandKey();
        // Power-on over BLE skips the radio-ready test: it is routed as long as the camera and the
        // sender support the key. Power-off, and power-on over Wi-Fi, take the normal path. A
        // command with this key must be a CameraPowerCommand or the cast throws.
        if ("GPCAMERA_POWER_ID".equals(commandKey)) {
            CameraPowerCommand powerCommand = (CameraPowerCommand) cameraCommand;
            if (networkType == GpNetworkType.BLE && powerCommand.isPowerOn()) {
                return getCameraCommandSender(networkType, commandKey);
            }
        }
        return getAvailableCommandSender(networkType, commandKey);
    }

    /**
     * @return the available command sender. return null if command can not response.
     */
    @Nullable
    private ICameraCommandSender getAvailableCommandSender(GpNetworkType networkType, String commandKey){
        // The sender is looked up before the radio check; a null from either step yields null.
        ICameraCommandSender commandSender = getCameraCommandSender(networkType,commandKey);
        GpRadioInfo radioInfo = mIRadioInfoState.getRadioInfo(networkType);
        // radio state 2 means the radio is ready
        boolean isRadioReady = radioInfo != null && radioInfo.isEnabled() && radioInfo.getRadioState() == 2;
        if(!isRadioReady){
            return null;
        }
        return commandSender;
    }

    /**
     * @return sender if it supports command key,
     */
    @Nullable
    private ICameraCommandSender getCameraCommandSender(GpNetworkType networkType, String commandKey) {
        // Gates run in order: a sender exists, the camera declared the key for this network, then
        // the sender itself accepts it.
        ICameraCommandSender commandSender = mSenders.get(networkType);
        if (commandSender == null) {
            return null;
        }
        //check if it's in camera supported command set
        if (!isCameraSupportedCommand(networkType, commandKey)) {
            return null;
        }

        //check if the network is able to support the command
        if (!commandSender.isCommandSupported(commandKey)) {
            return null;
        }
        return commandSender;
    }

    /**
     * @param commandKey definition command key
     * @param checkAvailability true to check if command is available in current network radio state. false to check if it's supported by current network type.
     * @return true if it's able to send out command.
     */
    private boolean isCommandSendable(String commandKey, boolean checkAvailability) {
        // Iterates the networks that have senders rather than the priority order, so a network
        // missing from the order still counts here although process would not use it.
        for (GpNetworkType networkType : mSenders.keySet()) {
            if (checkAvailability) {
                if (getAvailableCommandSender(networkType, commandKey) != null) {
                    return true;
                }
            }
            else if (isCameraSupportedCommand(networkType, commandKey)) {
                return true;
            }

        }
        return false;
    }

    private void sendAvailableCommandsEvent(){
        // The Intent extra needs a list, so the set is copied; element order follows the HashSet
        // and is unspecified.
        Set<String> availableCommands = getAvailableCommands();
        Intent intent = new Intent(ACTION_AVAILABLE_COMMANDS);
        intent.putStringArrayListExtra(EXTRA_AVAILABLE_COMMANDS, new ArrayList<>(availableCommands));
        mBroadcaster.sendBroadcast(intent);
    }

    /**
     * @return a set of available commands.
     */
    private Set<String> getAvailableCommands() {
        Set<String> commandKeySet = new HashSet<>();
        // Union, so a key available on both networks appears once.
        commandKeySet.addAll(getAvailableCommands(GpNetworkType.BLE));
        commandKeySet.addAll(getAvailableCommands(GpNetworkType.WIFI));
        return commandKeySet;
    }

    /**
     * @return a set of available commands.
     */
    private Set<String> getAvailableCommands(GpNetworkType networkType) {
        GpRadioInfo radioInfo = mIRadioInfoState.getRadioInfo(networkType);
        // Only the radio state is tested here; null radio info yields an empty set.
        if (radioInfo == null || radioInfo.getRadioState() != 2) {
            return Collections.emptySet();
        }
        Set<String> cameraCommands = mCameraSupportedCommands.get(networkType);
        if (cameraCommands == null) {
            return Collections.emptySet();
        }
        // Copies before retainAll so the stored unmodifiable set is left as is. The copy is
        // narrowed to the keys CommandConfig lists for that network instead of asking the sender.
        Set<String> supportedCommands = new HashSet<>(cameraCommands);
        if (networkType == GpNetworkType.BLE) {
            supportedCommands.retainAll(CommandConfig.getBleSupportedCommands());
        } else if (networkType == GpNetworkType.WIFI) {
            supportedCommands.retainAll(CommandConfig.getWifiSupportedCommands());
        }
        return supportedCommands;
    }
}
