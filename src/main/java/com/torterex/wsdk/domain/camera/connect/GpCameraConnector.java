/*
 * Turns a connection request into a working camera object. It connects one connectable for the
 * requested network, preferring BLE over Wi-Fi, and forwards listener callbacks to the main
 * thread. It then runs an init command through the resulting command sender to get the camera
 * definition. From that it builds per-network command senders and status updaters into two
 * managers, creates the camera, adds it to the shared camera collection and, for third-party apps,
 * sends client info. Every public connect entry point ends in the private connect, which blocks,
 * expects a worker thread and reports failure as a response instead of throwing.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.torterex.common.GPByteUtils;
import com.torterex.common.GPCommon;
import com.torterex.common.GPTextUtil;
import com.torterex.common.contract.IFunc;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.SingleConnectionHttpClient;
import com.torterex.wsdk.domain.camera.WifiDisconnectionListener;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.connect.model.ConnectionResult;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionRequest;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionResponse;
import com.torterex.wsdk.domain.camera.connect.model.GpWifiNetworkConfiguration;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectable;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.discover.contract.IWifiPairingHelper;
import com.torterex.wsdk.domain.camera.network.CameraWifiManager;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.ble.BleStatusUpdaterFactory;
import com.torterex.wsdk.domain.camera.network.ble.BluetoothEnabler;
import com.torterex.wsdk.domain.camera.network.ble.Wireless20Device;
import com.torterex.wsdk.domain.camera.network.ble.Wireless20DeviceConnectionListener;
import com.torterex.wsdk.domain.camera.network.ble.Wireless20DeviceFactory;
import com.torterex.wsdk.domain.camera.network.wifi.ApScanResult;
import com.torterex.wsdk.domain.camera.network.wifi.CameraNetworkMonitorImpl;
import com.torterex.wsdk.domain.camera.network.wifi.DefaultWifiConnectionCheck;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.WifiStatusUpdaterFactory;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.domain.camera.operation.internal.analytics.SetClientInfoCommand;
import com.torterex.wsdk.domain.camera.sender.CommandSenderManager;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;
import com.torterex.wsdk.domain.camera.status.IStatusUpdater;
import com.torterex.wsdk.domain.camera.status.StatusUpdaterManager;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;
import com.torterex.wsdk.internal.GpConfiguration;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/** Connects to a GoPro camera and get it added to the camera collection. */
public class GpCameraConnector {
    public static final String TAG = GpCameraConnector.class.getSimpleName();

    /**
     * Always the application context, never the one passed in; every collaborator built by this
     * connector receives it.
     */
    private final Context mContext;
    private final CameraWifiManager mWifiManager;
    /**
     * Yields a new init command on each call; getCommandDefinition calls it once per successful
     * connection, so no command object is shared between runs.
     */
    private final IFunc<? extends ICameraCommand<CameraDefinition>> mInitCameraCommandFactory;

    /**
     * Uses ILabelLookup.EMPTY as the label lookup for the default init command.
     */
    public GpCameraConnector(Context context) {
        this(context, ILabelLookup.EMPTY);
    }

    /**
     * The default factory builds a new InitCameraCommand from the captured context and lookup each
     * time it runs; a null labelLookup is passed on unchanged.
     */
    public GpCameraConnector(final Context context, @Nullable final ILabelLookup labelLookup) {
        this(context, new IFunc<InitCameraCommand>() {
            @Override
            public InitCameraCommand execute() {
                return new InitCameraCommand(context, labelLookup);
            }
        });
    }

    /**
     * Package-private so an init command factory can be supplied directly instead of the
     * InitCameraCommand default.
     */
    GpCameraConnector(
            Context context,
            @NonNull IFunc<? extends ICameraCommand<CameraDefinition>> initCameraCommand) {
        // Taking the application context here means the connector does not hold on to whatever
        // shorter-lived context the caller passed.
        mContext = context.getApplicationContext();
        mWifiManager = new CameraWifiManager(mContext);
        mInitCameraCommandFactory = initCameraCommand;
    }

    /**
     * Connect to the camera that is currently set up as the current Wi-Fi network.
     *
     * @return Connection status of this request.
     */
    @NonNull
    @WorkerThread
    public GpConnectionResponse connectOnCurrentWifiNetwork(
            @NonNull IConnectionListener listener) throws InterruptedException {
        // MAC address and SSID come from the network the phone is joined to now, so the connection
        // targets that network.
        final String currentMacAddress = mWifiManager.getCurrentMacAddress();
        final String currentSsid = mWifiManager.getCurrentSsid();

        final GpWifiNetworkConfiguration config = new GpWifiNetworkConfiguration.Builder()
                .setMacAddress(currentMacAddress)
                .setSsid(currentSsid)
                .build();

        return connectOnCurrentWifiNetwork(config, listener);
    }

    /**
     * Connect to the camera that is currently set up as the current Wi-Fi network.
     *
     * @return Connection status of this request.
     */
    @NonNull
    @WorkerThread
    public GpConnectionResponse connectOnCurrentWifiNetwork(
            @NonNull final GpWifiNetworkConfiguration config,
            @NonNull IConnectionListener listener) throws InterruptedException {

        // A detector equal to ICameraNetworkMonitor.EMPTY is replaced by a new
        // CameraNetworkMonitorImpl; any other detector is used as given. The chosen monitor goes
        // both into the request and, through connect, into the created camera.
        ICameraNetworkMonitor cameraNetworkMonitor;
        if (ICameraNetworkMonitor.EMPTY.equals(config.getCameraNetworkDetector())) {
            cameraNetworkMonitor = new CameraNetworkMonitorImpl(mContext);
        } else {
            cameraNetworkMonitor = config.getCameraNetworkDetector();
        }

        // Build the ApScanResult for the current network.
        new ApScanResult.Builder(mContext)
                .setIpAddress(config.getIpAddress())
                .setMacAddress(config.getMacAddress())
                .setSsid(config.getSsid())
                .setDisconnectionMonitor(config.getDisconnectionMonitor())
                .setCameraNetworkDetector(cameraNetworkMonitor)
                .setConnectOnCurrentNetwork(true)
                .build();
        // The request allows Wi-Fi only, and null is passed as its third argument; setWifi then
        // attaches the config together with the same monitor.
        GpConnectionRequest request = new GpConnectionRequest(mContext, EnumSet.of(GpNetworkType.WIFI), null);
        request.setWifi(config, true, cameraNetworkMonitor);

        return connect(request, listener, cameraNetworkMonitor);
    }

    /**
     * Connect to the specified camera.
     *
     * @param request  {@link GpConnectionRequest}
     */
    @NonNull
    @WorkerThread
    public GpConnectionResponse connect(GpConnectionRequest request,
                                        @NonNull IConnectionListener listener) throws InterruptedException {
        // This overload always gives the camera a new CameraNetworkMonitorImpl.
        return connect(request, listener, new CameraNetworkMonitorImpl(mContext));
    }

    @NonNull
    @WorkerThread
    private GpConnectionResponse connect(
            @NonNull GpConnectionRequest request,
            @NonNull IConnectionListener userListener,
            @NonNull ICameraNetworkMonitor cameraNetworkMonitor) throws InterruptedException {
        // The caller's listener is wrapped so its callbacks run on the main looper, while the
        // connection itself runs on the calling worker thread.
        IConnectionListener listener =
                new HandlerListener(new Handler(Looper.getMainLooper()), userListener);

        try {
            EnumSet<GpNetworkType> networkTypes = request.getNetworkTypes();
            // Keyed by network type; if two connectables report the same type, the later one in
            // iteration order replaces the earlier.
            Map<GpNetworkType, IConnectable> connectables = toMap(request.getConnectables());

            // BLE is checked first, so a request that allows both types and has both connectables
            // connects over BLE only. Only one connectable is connected per call, and its failure
            // is returned without trying the other network.
            if (networkTypes.contains(GpNetworkType.BLE) && connectables.containsKey(GpNetworkType.BLE)) {
                return createResponse(connectables.get(GpNetworkType.BLE), request, cameraNetworkMonitor, listener);
            } else if (networkTypes.contains(GpNetworkType.WIFI) && connectables.containsKey(GpNetworkType.WIFI)) {
                return createResponse(connectables.get(GpNetworkType.WIFI), request, cameraNetworkMonitor, listener);
            }
            // Example: a request for WIFI that has only a BLE connectable yields "Requested
            // connection using WIFI but camera only supports networks: BLE", with status 0.
            String message = "Requested connection using " + printSet(networkTypes)
                    + " but camera only supports networks: " + printSet(connectables.keySet());
            return new GpConnectionResponse(false, 0, message, request);

        } catch (CameraNotInitializedException e) {
            Log.w(TAG, "camera not added...error");
            return new GpConnectionResponse(false, 0, e.getMessage(), request);
        }
    }

    /**
     * Joins the enum names with ", " in the set's iteration order; for example, BLE and WIFI print
     * as "BLE, WIFI".
     */
    private static String printSet(Set<GpNetworkType> networkTypes) {
        return GPTextUtil.join(networkTypes, new GPCommon.IPrintDelegate<GpNetworkType>() {
            @Override
            public String print(GpNetworkType value) {
                return value.name();
            }
        }, ", ");
    }

    /**
     * Asks every connectable in the request to cancel, whatever its network type, and always
     * returns a successful response with status 0.
     */
    public GpConnectionResponse cancelConnect(GpConnectionRequest request,
                                              @NonNull IConnectionListener listener) {
        for (IConnectable c : request.getConnectables()) {
            c.cancelConnection();
        }

        return new GpConnectionResponse(true, 0, null, request);
    }

    /**
     * The arguments arrive as password then SSID and are passed to addNetworkConfig as SSID then
     * password.
     */
    public void setWifiPassword(String wifiPassword, String wifiAPssid) {
        mWifiManager.addNetworkConfig(wifiAPssid, wifiPassword);
    }

    private static Map<GpNetworkType, IConnectable> toMap(Iterable<? extends IConnectable> connectables) {
        Map<GpNetworkType, IConnectable> map = new ArrayMap<>();
        for (IConnectable connectable : connectables) {
            map.put(connectable.getNetworkType(), connectable);
        }
        return map;
    }

    /**
     * Connects one connectable and, on success, completes the camera setup: it fetches the
     * definition, adds the second network where that applies, builds the managers and registers
     * the camera.
     */
    private GpConnectionResponse createResponse(@NonNull IConnectable connectable,
                                                @NonNull GpConnectionRequest connectRequest,
                                                @NonNull ICameraNetworkMonitor cameraNetworkMonitor,
                                                @NonNull IConnectionListener listener)
            throws InterruptedException, CameraNotInitializedException {
        Log.d(TAG, "connecting to: " + connectable.toString());
        GpNetworkType connectedNetwork = connectable.getNetworkType();
        // Connection progress and pairing prompts reach the listener passed in, which is the
        // main-thread wrapper created in connect.
        ConnectionResult result = connectable.connect(listener);

        // On a failed connection, the result's status and message are returned and no camera is
        // created.
        if (!result.isSuccess()) {
            return fromErrorResult(result, connectRequest);
        }

        // The sender for the network that was actually connected; the init command is sent through
        // it.
        ICameraCommandSender commandSender = result.getCommandSenders().get(connectedNetwork);

        Log.d(TAG, "connected, we've figured out camera protocol and handled pairing - "
                + (commandSender != ICameraCommandSender.EMPTY)
                + ", on thread: " + Thread.currentThread().getName());

        // Copied into this method's own maps so the branches below can add a second network's
        // sender and updater without writing into the result's maps.
        CameraDefinition cameraDefinition = getCommandDefinition(commandSender);
        Map<GpNetworkType, ICameraCommandSender> commandSenders = new ArrayMap<>();
        commandSenders.putAll(result.getCommandSenders());
        Map<GpNetworkType, IStatusUpdater> statusUpdaters = new ArrayMap<>();
        statusUpdaters.putAll(result.getStatusUpdaters(cameraDefinition));

        // There are three cases. A legacy sender only receives the model number. A Wi-Fi
        // connection on a BLE-capable device, with BLE commands in the definition, also gets a BLE
        // sender and updater. A BLE connection also gets a Wi-Fi HTTP sender and updater.
        if (commandSender instanceof LegacyCameraCommandSender) {
            ((LegacyCameraCommandSender) commandSender).setModelNumber(cameraDefinition.getCameraInfo().getModelNumber());

        } else if (connectedNetwork == GpNetworkType.WIFI
                && BluetoothEnabler.isBleSupported()
                && !cameraDefinition.getSupportedCommands(GpNetworkType.BLE).isEmpty()) {
            Wireless20Device ble20;
            // The request's BLE connectable is reused when present, cast to
            // Wireless20DeviceFactory. Otherwise a device is built from the current Wi-Fi MAC
            // address, not in pairing mode and without Wi-Fi setup.
            IConnectable bleConnectable = toMap(connectRequest.getConnectables()).get(GpNetworkType.BLE);
            if (null != bleConnectable) {
                Log.d(TAG, "createResponse WIFI: create BLE command sender/updater from ConnectRequest");
                ble20 = ((Wireless20DeviceFactory) bleConnectable).create();
            } else {
                Log.d(TAG, "createResponse WIFI: create BLE command sender/updater from scratch");
                Wireless20DeviceConnectionListener disconnectionListener = new Wireless20DeviceConnectionListener(mContext);
                ble20 = new Wireless20DeviceFactory(mContext)
                        .setCameraWifiMacAddress(mWifiManager.getCurrentMacAddress())
                        .setCameraIsInPairingMode(false)
                        .setSetupWifiConfig(false)
                        .setDisconnectionMonitor(disconnectionListener)
                        .create();
                // The listener has to exist before the device is built, so the device is bound to
                // it only afterwards.
                disconnectionListener.setDevice(ble20);
            }

            BleStatusUpdaterFactory bleFactory =
                    new BleStatusUpdaterFactory(mContext, ble20, ble20.getDisconnectionMonitor(), false);
            statusUpdaters.put(GpNetworkType.BLE, bleFactory.createStatusUpdater(cameraDefinition));
            commandSenders.put(GpNetworkType.BLE, new BleCommandSender(ble20));

        } else if (connectedNetwork == GpNetworkType.BLE) {
            // The Wi-Fi side targets the camera's AP SSID from the definition and the default IP
            // address. The HTTP sender also takes the MAC address of the phone's current Wi-Fi
            // network.
            String cameraSsid = cameraDefinition.getCameraInfo().ApSsid;
            String defaultWifiIpAddress = GpWifiNetworkConfiguration.DEFAULT_IP_ADDRESS;
            DefaultWifiConnectionCheck defaultWifiConnectionCheck =
                    new DefaultWifiConnectionCheck(mContext, defaultWifiIpAddress);
            WifiDisconnectionListener wifiDisconnectionListener =
                    new WifiDisconnectionListener(mContext, cameraSsid, defaultWifiConnectionCheck);
            CameraNetworkMonitorImpl cameraNetworkDetector = new CameraNetworkMonitorImpl(mContext);
            GpControlHttpCommandSender httpSender =
                    new GpControlHttpCommandSender(mContext, defaultWifiIpAddress,
                            mWifiManager.getCurrentMacAddress(), SingleConnectionHttpClient.Instance);
            WifiStatusUpdaterFactory wifiFactory = new WifiStatusUpdaterFactory(mContext, cameraSsid, defaultWifiIpAddress,
                    wifiDisconnectionListener, cameraNetworkDetector, false);

            commandSenders.put(GpNetworkType.WIFI, httpSender);
            statusUpdaters.put(GpNetworkType.WIFI, wifiFactory.createStatusUpdater(cameraDefinition));
        }

        // Only the connected network is passed as the initial set. The loop below then enables
        // radios for every requested type, so a BLE connection that also requested Wi-Fi ends with
        // both enabled.
        StatusUpdaterManager statusUpdaterManager = new StatusUpdaterManager(
                mContext,
                cameraDefinition.getCameraGuid(),
                statusUpdaters,
                connectRequest.getDefaultNetworkPriorityOrder(),
                EnumSet.of(connectedNetwork));

        // Receives all senders, including any added above, the request's priority order, the BLE
        // and Wi-Fi supported-command sets from the definition, and the status manager.
        CommandSenderManager commandSenderManager = new CommandSenderManager(
                mContext,
                commandSenders,
                connectRequest.getDefaultNetworkPriorityOrder(),
                cameraDefinition.getSupportedCommands(GpNetworkType.BLE),
                cameraDefinition.getSupportedCommands(GpNetworkType.WIFI),
                statusUpdaterManager);

        for (GpNetworkType network : connectRequest.getNetworkTypes()) {
            statusUpdaterManager.setRadioEnabled(network, true);
        }

        Log.d(TAG, "creating camera");
        // The status manager is passed for two constructor parameters.
        GoProCamera camera = new GoProCamera(mContext,
                commandSenderManager,
                statusUpdaterManager,
                statusUpdaterManager,
                cameraDefinition,
                cameraNetworkMonitor);
        // The camera joins the shared collection before the analytics command is sent. A failed
        // analytics command is only logged, so the response is still a success.
        CameraCollection.getInstance().add(camera);
        setClientInfoForAnalytics(camera);
        Log.d(TAG, "camera added, returning");

        return new GpConnectionResponse(camera, connectRequest);
    }

    private GpConnectionResponse fromErrorResult(ConnectionResult result,
                                                 GpConnectionRequest request) {
        return new GpConnectionResponse(false, result.getStatus(), result.getMessage(), request);
    }

    /**
     * Sends one newly created init command through the given sender; any unsuccessful result
     * becomes CameraNotInitializedException.
     */
    private CameraDefinition getCommandDefinition(ICameraCommandSender sender) throws
            CameraNotInitializedException {
        CameraCommandResult<CameraDefinition> commandResult = sender.process(mInitCameraCommandFactory.execute());

        if (commandResult.isSuccess()) {
            return commandResult.getData();
        }

        throw new CameraNotInitializedException("Unknown error");
    }

    /**
     * A checked exception that carries an init failure from getCommandDefinition up to connect's
     * catch.
     */
    static class CameraNotInitializedException extends Exception {
        public CameraNotInitializedException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Only for third-party apps: sends the app's package name to the camera through
     * camera.process, with byte 0 and empty bytes for the other fields.
     */
    private void setClientInfoForAnalytics(GoProCamera camera) {
        boolean isAppThirdParty = GpConfiguration.getInstance().isAppThirdParty(mContext.getApplicationContext());
        Log.d(TAG, "setClientInfoForAnalytics, isAppThirdParty: " + isAppThirdParty);

        if (isAppThirdParty) {
            SetClientInfoCommand setClientInfoCommand = new SetClientInfoCommand(
                    (byte) 0,
                    GPByteUtils.EMPTY_BYTES, isAppThirdParty,
                    mContext.getApplicationContext().getPackageName());

            CameraCommandResult<?> commandResult = camera.process(setClientInfoCommand);
            if (!commandResult.isSuccess()) {
                Log.w(TAG, "setClientInfoForAnalytics: error: " + commandResult.getErrorMessage());
            }
        }
    }

    /**
     * Forwards each callback by posting a Runnable to the handler. The wrapped listener therefore
     * runs on the handler's thread in posting order, and the calling thread returns at once.
     */
    static class HandlerListener implements IConnectionListener {

        final Handler mHandler;
        final IConnectionListener mListener;

        public HandlerListener(Handler handler, IConnectionListener listener) {
            mHandler = handler;
            mListener = listener;
        }

        @Override
        public void onConnectionStatusChanged(final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onConnectionStatusChanged(status);
                }
            });
        }

        @Override
        public void onWifiPairingNeeded(final IWifiPairingHelper pairHelper, final int algorithmId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onWifiPairingNeeded(pairHelper, algorithmId);
                }
            });
        }

        /**
         * Two wrappers are equal when both their handlers and their listeners are equal, with each
         * comparison null-safe.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object)
                return true;
            if (object == null || getClass() != object.getClass())
                return false;

            HandlerListener that = (HandlerListener) object;

            if (mHandler != null ? !mHandler.equals(that.mHandler) : that.mHandler != null)
                return false;
            return !(mListener != null ? !mListener.equals(that.mListener) : that.mListener != null);

        }

        @Override
        public int hashCode() {
            // Combines the two field hashes with the usual multiplier of 31, using 0 for a null
            // field, which matches equals.
            int result = mHandler != null ? mHandler.hashCode() : 0;
            result = 31 * result + (mListener != null ? mListener.hashCode() : 0);
            return result;
        }
    }


}
