package com.torterex.wsdk.domain.camera.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Pair;

import com.torterex.common.GPTextUtil;
import com.torterex.common.GPWifiUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manages the Wifi of the mobile device with respect to interacting with a camera
 * <p>
 * This only supports single-threaded / synchronous calls. You must call this from your own thread or AsyncTask
 */
public class CameraWifiManager
{
    public final static String TAG = CameraWifiManager.class.getSimpleName();

    private final static boolean DEBUG_LOG = true;
    /**
     * OUI prefixes compared against the first three octets of a BSSID. Keep them lowercase and
     * colon-separated, because isCameraNetwork formats its key with "%02x" and compares with
     * equals.
     */
    private final static String MAC_ADDRESS_PREFIX_1 = "d8:96:85";
    private final static String MAC_ADDRESS_PREFIX_2 = "d4:d9:19";
    private final static String MAC_ADDRESS_PREFIX_3 = "f4:dd:9e";
    private final static String MAC_ADDRESS_PREFIX_4 = "04:41:69";
    private static final List<String> OUIs = new ArrayList<>();

    private static final int EXECUTOR_POOL_SIZE = 5;
    private static final int EXECUTOR_IDLE_TIME_SEC = 15;
    private static final ExecutorService sExecutor;
    private static final int ASYNC_REQUEST_WAIT_TIME_MS = 5000; // block up to 5 secs waiting for data

    static {
        OUIs.add(MAC_ADDRESS_PREFIX_1);
        OUIs.add(MAC_ADDRESS_PREFIX_2);
        OUIs.add(MAC_ADDRESS_PREFIX_3);
        OUIs.add(MAC_ADDRESS_PREFIX_4);

        if (DEBUG_LOG) {
            Log.d(TAG, "........Initializing Executor........");
        }
        // With a core size of 0 and an unbounded queue, the pool runs at most one worker at a
        // time. Later tasks wait in the queue, and the thread exits after 15 s idle.
        sExecutor = new ThreadPoolExecutor(0, EXECUTOR_POOL_SIZE, EXECUTOR_IDLE_TIME_SEC, TimeUnit.SECONDS,
                                           new LinkedBlockingQueue<Runnable>());
    }

    private final Context mContext;
    private final WifiManager mWifi;
    private final ConnectivityManager mConnectivityManager;

    public CameraWifiManager(Context context) {
        mContext = context.getApplicationContext(); // prevent leaks
        mWifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Check if there is any Wifi connection.
     *
     * @return True if any Wifi Network (including a home router) is connected to.
     */
    public boolean isConnected() {
        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        // True only when some active network is connected and a completed Wi-Fi association
        // reports a non-empty SSID.
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            // Same Wifi if ssid isnt empty
            return !TextUtils.isEmpty(getCurrentSsid());
        }
        else {
            return false;
        }
    }

    /**
     * Check if currently connected to a camera
     *
     * @return true if connected, false otherwise
     */
    public boolean isConnectedToCamera() {
        return isCameraNetwork(getCurrentMacAddress());
    }

    /**
     * Validates whether macId represents a camera's macId
     *
     * @param macId Mac Id to validate of WiFi connection
     * @return true if macId belongs to a camera, false otherwise
     */
    public static boolean isCameraNetwork(String macId) {
        if (macId == null) {
            return false;
        }

        try {
            // Only the first three octets matter. A null macId returns false before this point,
            // and parse or validation exceptions also return false.
            String[] macParts = Arrays.copyOf(GPWifiUtil.validateMac(macId), 3);
            int intOUI0 = Integer.parseInt(macParts[0], 16);
            // Clearing bit 1 of the first octet makes the locally administered variant match too.
            // For example, 0x06 & 0xfd = 0x04, so "06:41:69" compares equal to "04:41:69".
            intOUI0 = intOUI0 & 0xfd; // mask out second least significant bit
            String firstOUI = String.format(Locale.ENGLISH, "%02x:%s:%s", intOUI0, macParts[1], macParts[2]);
            for (String OUI : OUIs) {
                if (OUI.equals(firstOUI)) {
                    return true;
                }
            }
            return false;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error while parsing oui[0] to integer. " + e);
            return false;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error while validating mac address " + e);
            return false;
        }
    }

    /**
     * Check if a network configuration exists for a given network
     *
     * @param ssid The SSID of the network to check the configuration for.
     * @return True if the configuration exists, otherwise false.
     */
    public boolean doesNetworkExist(String ssid) {
        return (getConfig(ssid) != null);
    }

    /**
     * Check if the config for the given wifi network has changed
     *
     * @param ssid The SSID name for the wifi network
     * @param newConfig The key (password) for the wifi network
     * @return True if the config has changed, otherwise false
     */
    public boolean wifiConfigChanged(String ssid, String newConfig) {
        WifiConfiguration config = getConfig(ssid);
        // No stored configuration counts as changed. With a stored one, a null or empty newConfig
        // returns false.
        if (config == null) {
            return true;
        }

        if (newConfig == null || newConfig.isEmpty()) {
            return false;
        }
        if (DEBUG_LOG) {
            Log.d(TAG, "wifiConfigChangeC: comparing pre-shared key");
        }

        // The stored key is quoted, as addNetworkConfig stores it
        return !("\"" + newConfig + "\"").equals(config.preSharedKey);
    }

    /**
     * Checks if the given network is disabled
     *
     * @param ssid The SSID of the network to check if it's disabled
     * @return True if the network is disabled
     */
    public boolean isNetworkDisabled(String ssid) {
        WifiConfiguration config = getConfig(ssid);
        return (config != null) && (config.status == WifiConfiguration.Status.DISABLED);
    }

    /**
     * Remove the Wifi configuration for a specific SSID.
     *
     * @param ssid The SSID of the network to remove the configuration of.
     * @return true if the configuration was removed successfully.
     */
    public boolean removeNetworkConfig(String ssid) {
        WifiConfiguration config = getConfig(ssid);
        boolean removed = false;
        if (config != null) {
            removed = mWifi.removeNetwork(config.networkId);
            if (DEBUG_LOG) {
                Log.v(TAG, "removeNetworkConfig: " + ssid + ", networkId= " + config.networkId);
            }
        }
        return removed;
    }

    /**
     * Remove all configurations for a specific SSID. Although Wifi Configurations a cached in memory and used for connection
     * when available on a future occasion, this doubly forces the removal of the configuration.
     *
     * @param ssid The SSID of the network to remove the configuration of.
     * @return How many configurations were found for the SSID, how many were successfully removed
     */
    public Pair<Integer, Integer> removeAllNetworkConfigs(String ssid) {
        // Empty or null ssid returns (0, 0) without querying the platform.
        if (TextUtils.isEmpty(ssid)) {
            return new Pair<Integer, Integer>(0, 0);
        }
        final List<WifiConfiguration> configs = getAllConfigurationsWithSsid(ssid);
        int totalRemoved = 0;
        int totalConfigs = 0;
        if (configs.size() != 0) {
            totalConfigs = configs.size();
            final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                for (WifiConfiguration config : configs) {
                    try {
                        // Each removal is guarded on its own, so one failure does not stop the
                        // rest. The pair reports (found, removed), e.g. (3, 2) when one removal
                        // fails.
                        boolean removed = mWifi.removeNetwork(config.networkId);
                        if (removed) {
                            totalRemoved++;
                        }
                    } catch (Throwable e) {
                        Log.w(TAG, "removeAllNetworkConfigs " + Thread.currentThread().getName() + ": error", e);
                    }
                }
            }
        }

        Log.d(TAG,
              "removeAllNetworkConfigs: totalConfigurations=" + totalConfigs + ", totalConfigurationsRemoved="
              + totalRemoved);
        return new Pair<Integer, Integer>(totalConfigs, totalRemoved);
    }

    public boolean addNetworkConfig(String key, String ssid) {
        // Every existing config with this SSID is dropped first, so repeated calls leave one entry
        // instead of duplicates.
        removeAllNetworkConfigs(ssid);

        // store the new network
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // SSID and passphrase are wrapped in double quotes. For example, ssid gp12345678 becomes
        // "\"gp12345678\"".
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.preSharedKey = "\"" + key + "\"";
        wifiConfig.networkId = mWifi.addNetwork(wifiConfig);

        // Passing false enables this network without disabling the others. The result is true only
        // if both enabling and saving succeed.
        boolean enabled = mWifi.enableNetwork(wifiConfig.networkId, false);
        boolean saved = mWifi.saveConfiguration();

        Log.d(TAG, "enabled: " + enabled + " ,saved: " + saved);

        return enabled && saved;
    }

    public boolean persistConfigChanges() {
        return mWifi.saveConfiguration();
    }

    public boolean connectToNetwork(String ssid) {
        // getCurrentSsid is unquoted, so ssid must be passed without quotes for this shortcut to
        // match.
        if (TextUtils.equals(getCurrentSsid(), ssid)) {
            Log.d(TAG, "already connected to: " + ssid);
            return true;
        }

        WifiConfiguration config = getConfig(ssid);
        if (config == null) {
            Log.w(TAG, "connectToNetwork: no configured network found for ssid: " + ssid);
            return false;
        }

        // Passing true disables all other configured networks so the platform attempts this one.
        boolean enabled = mWifi.enableNetwork(config.networkId, true);
        Log.w(TAG, "connectToNetwork: enableNetwork success=" + enabled);
        return enabled;
    }

    public boolean enableNetwork(String ssid) {
        final WifiConfiguration config = getConfig(ssid);
        if (config == null) {
            return false;
        }

        return mWifi.enableNetwork(config.networkId, false);
    }

    public List<ScanResult> getNetworksInRange() {
        List<ScanResult> result = mWifi.getScanResults();
        if (result == null) {
            return new ArrayList<>();
        }

        // Sort a copy so the list returned by WifiManager is left untouched.
        result = new ArrayList<>(result);
        // if equal, don't care who is first
        Collections.sort(result, new Comparator<ScanResult>()
        {
            @Override
            public int compare(ScanResult wifi1, ScanResult wifi2) {
                // Higher level (dBm, e.g. -40 before -70) comes first. Collections.sort is stable,
                // so equal levels keep scan order.
                return wifi1.level > wifi2.level ? -1 : (wifi1.level == wifi2.level ? 0 : 1);
            }
        });
        return result;
    }

    public List<ScanResult> getKnownCamerasInRange() {
        List<ScanResult> networksInRange = getNetworksInRange();
        List<ScanResult> cameras = new ArrayList<>();

        for (ScanResult network : networksInRange) {
            // Requires both a camera BSSID and an existing saved config for that SSID. Each call
            // to doesNetworkExist queries the configured networks again.
            if (isCameraNetwork(network.BSSID) && doesNetworkExist(network.SSID)) {
                cameras.add(network);
            }
        }
        return cameras;
    }

    /**
     * Gets the MAC address (aka BSSID) of the currently connected Wifi network.
     *
     * @return the MAC address of the currently connected Wifi network, null if not connected.
     */
    public String getCurrentMacAddress() {
        final WifiInfo info = getConnectionInfo();
        return (info == null) ? null : info.getBSSID();
    }

    /**
     * Gets target ipAddress given current device (using WifiManager's wifi information of current connected to the camer)
     *
     * @return target ipAddress
     */
    public String getCurrentIpAddressOfSmartDevice() {
        final WifiInfo info = getConnectionInfo();
        return (info == null) ? null : Formatter.formatIpAddress(info.getIpAddress());
    }

    public String getCurrentSsid() {
        WifiInfo info = getConnectionInfo();
        // An SSID is reported only once the supplicant state is COMPLETED. During association this
        // returns null, so isConnected is false.
        if ((info != null) && (info.getSupplicantState() == SupplicantState.COMPLETED)) {
            return getSsid(info);
        }
        return null;
    }

    public void setWifiEnabled(boolean enable) {
        if (mWifi.isWifiEnabled() != enable) {
            // A second enable request is skipped while the radio is already enabling.
            if (enable && (mWifi.getWifiState() == WifiManager.WIFI_STATE_ENABLING)) {
                // already in the process to enabling so don't call set enabled
                // todo listen for the intent to see when the change is made
                // so this doesn't happen
                return;
            }
            mWifi.setWifiEnabled(enable);
        }
    }

    public boolean isWifiEnabled() {
        return mWifi.isWifiEnabled();
    }

    /**
     * Force a scan to occur, this is async from our perspective
     */
    public void forceScan() {
        mWifi.startScan();
    }

    /**
     * Disconnect from the Wifi network we are currently connected to.
     * <p>
     * Noop if not connected
     */
    public void disconnect() {
        String ssid = getCurrentSsid();
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        // Every config for this SSID is disabled, not just the active one. A disabled config is
        // not auto-joined again until it is enabled.
        List<WifiConfiguration> configs = getAllConfigurationsWithSsid(ssid);
        // need to iterate over all configs because there may be
        // multiple Wifi configurations for the same SSID
        for (WifiConfiguration config : configs) {
            boolean disabled = mWifi.disableNetwork(config.networkId);
            if (!disabled) {
                Log.w(TAG, "disconnect: unable to disable " + ssid + ", networkId=" + config.networkId);
            }
        }
    }

    /**
     * Gets the wifi configuration for the given ssid should it exist.
     *
     * @param ssid The wifi network name or ssid.
     * @return the wifi configuration or null if no wifi configuration exists.
     */
    public WifiConfiguration getConfig(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return null;
        }
        // Unlike the static getConfig, this picks among duplicate SSIDs by owner and networkId
        // rather than taking the first match.
        final WifiConfigurationSelector selector = new WifiConfigurationSelector(ssid, mContext.getPackageName());
        selector.process(getConfiguredNetworks());
        return selector.getBestConfiguration();
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        List<WifiConfiguration> configs = Collections.emptyList();

        GetConfiguredNetworksTask callable = new GetConfiguredNetworksTask();
        Future<List<WifiConfiguration>> task = sExecutor.submit(callable);
        try {
            // Blocks the caller for up to 5000 ms. A timeout, interruption or any error yields an
            // empty list, never null.
            configs = task.get(ASYNC_REQUEST_WAIT_TIME_MS, TimeUnit.MILLISECONDS);
        }
        catch (Throwable e) {
            Log.w(TAG, "getConfiguredNetworks: " + Thread.currentThread().getName() + " ERROR ", e);
            configs = Collections.emptyList();
        }
        Log.d(TAG, "getConfiguredNetworks: " + Thread.currentThread().getName() + ", count=" + configs.size());
        return configs;
    }

    public WifiInfo getConnectionInfo() {
        WifiInfo info = null;
        final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            try {
                // Any exception from the platform is logged and reported as null, the same as "not
                // connected".
                info = wifiManager.getConnectionInfo();
            }
            catch (Throwable e) {
                Log.w(TAG, "getConnectionInfo" + Thread.currentThread().getName() + " error", e);
            }
        }
        return info;
    }

    public int getWifiState() {
        return mWifi.getWifiState();
    }

    private static String getSsid(WifiInfo info) {
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        if (ssid == null) {
            return null;
        }
        // Only a leading quote triggers unquoting. An unquoted SSID is returned unchanged.
        if (ssid.startsWith("\"")) {
            // if these starts with quotes, remove them
            ssid = GPTextUtil.unquote(ssid);
        }
        return ssid;
    }

    /**
     * Checks if the given SSID is a HAWAII camera that's unconfigured.
     * We assume the camera is unconfigured if the SSID is 'gp' (ignoring casing) followed by eight digits.
     *
     * @param ssid A wifi network name
     */
    public static boolean isHawaiiCameraUnconfigured(@NonNull String ssid) {
        // Throws IllegalArgumentException for null despite @NonNull. The match is
        // case-insensitive, e.g. "GP12345678" matches and "gp1234567" does not.
        if (ssid == null) {
            throw new IllegalArgumentException("ssid cannot be null");
        }
        return ssid.toLowerCase(Locale.US).matches("^gp[0-9]{8}$");
    }

    /**
     * Checks if the given SSID is a Legacy HERO camera that's unconfigured.
     * Note: this does NOT check for the HAWAII cameras. Please use isHawaiiCameraUnconfigured() instead.
     *
     * We assume the Legacy HERO camera is unconfigured if the net-name starts with 'gopro-bp'.
     * E.g gopro-bp-222222.
     */
    public static boolean isLegacyCameraUnconfigured(@NonNull String ssid) {
        //TODO: this might actually denote a HSeries hero not in bp mode.  take in scan result and inspect?
        if (ssid == null) {
            throw new IllegalArgumentException("ssid cannot be null");
        }
        return ssid.toLowerCase(Locale.US).startsWith("gopro-bp");
    }

    /**
     * Gets a WifiConfiguration from the given list of WifiConfiguration and SSID
     * <p>
     * SSID should NOT contain quotes, they will be appended automatically
     *
     * @param confs list of WifiConfiguration to search
     * @param ssid WifiConfiguration SSID for which we want to get the config
     * @return WifiConfiguration if found, null otherwise
     */
    public static WifiConfiguration getConfig(List<WifiConfiguration> confs, String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return null;
        }
        // Quotes are added only if the ssid contains no quote anywhere. The first matching entry
        // in list order wins.
        if (!ssid.contains("\"")) {
            ssid = "\"" + ssid + "\""; // have it have quotes
        }
        if (confs != null) {
            for (WifiConfiguration config : confs) {
                if (TextUtils.equals(config.SSID, ssid)) {
                    return config;
                }
            }
        }

        return null;
    }

    /**
     * Gets all wifi configs with the given ssid
     * <p>
     * The SSID is wrapped in quotes before matching unless it already contains quotes.
     *
     * @param ssid wifi ssid to filter on
     * @return list of WifiConfiguration of same ssid
     */
    private List<WifiConfiguration> getAllConfigurationsWithSsid(String ssid) {
        final List<WifiConfiguration> configs = new ArrayList<>();
        final List<WifiConfiguration> networkConfigs = getConfiguredNetworks();
        if (networkConfigs != null) {
            final String ssidWithQuotes = getSsidKey(ssid);
            for (final WifiConfiguration config : networkConfigs) {
                if (ssidWithQuotes.equals(config.SSID)) {
                    configs.add(config);
                }
            }
        }
        return configs;
    }

    private static String getSsidKey(final String ssid) {
        // Any quote in the ssid leaves it unchanged. Otherwise it is wrapped, so "cam" becomes
        // "\"cam\"".
        if ((ssid != null) && ssid.contains("\"")) {
            return ssid;
        }
        else {
            return "\"" + ssid + "\"";
        }
    }

    private static String debugPrint(WifiConfiguration c) {
        String s = "";
        if (c == null) {
            s = "SSID: , networkId: ";
        }
        else {
            s = "SSID: " + c.SSID + ", networkId: " + c.networkId;
        }
        return s;
    }

    private class GetConfiguredNetworksTask implements Callable<List<WifiConfiguration>>
    {

        @Override
        public List<WifiConfiguration> call() throws Exception {
            List<WifiConfiguration> configs = null;

            final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                try {
                    configs = wifiManager.getConfiguredNetworks();
                }
                catch (Throwable t) {
                    Log.e(TAG, "GetConfiguredNetworksTask.doBackground: error ", t);
                }
            }

            // Callers always get a list, so a missing manager, a platform error and a null result
            // all look like "no configs".
            if (configs == null) {
                // no manager, an error, or the platform returned null
                Log.e(TAG, "GetConfiguredNetworksTask.doBackground: null results returned");
                return Collections.emptyList();
            }

            return configs;
        }
    }

    /**
     * Classifies a config as created by this app, by the system, or neither, using the creatorName
     * field when the platform has it.
     */
    private static class WifiConfigOwnerResolver
    {
        private static final String SYSTEM_OWNER_ID = "android.uid.system";
        static final Field sCreatorNameField;

        static {
            // figure out if the cN field exists for future usage
            Field field = null;
            try {
                // Looked up once by reflection at class load. If the field is absent, every config
                // is classified as neither app- nor system-owned.
                field = WifiConfiguration.class.getField("creatorName");
            }
            catch (Throwable t) {
                Log.w(TAG, "WifiConfiguration.cN not found");
            }
            sCreatorNameField = field;
        }

        private boolean mIsOwnedByApp;
        private boolean mIsOwnedBySystem;
        private final String mAppPackageName;

        public WifiConfigOwnerResolver(String packageName) {
            mAppPackageName = packageName;
            reset();
        }

        public boolean isOwnedByApp() {
            return mIsOwnedByApp;
        }

        public boolean isOwnedBySystem() {
            return mIsOwnedBySystem;
        }

        public void reset() {
            mIsOwnedByApp = false;
            mIsOwnedBySystem = false;
        }

        /**
         * Parse config to determin it's owner
         *
         * @param config Config from WifiManager
         */
        public void process(WifiConfiguration config) {
            // State is cleared on every call, so results never carry over from a previous config.
            reset();

            if (config == null) {
                return;
            }

            if (sCreatorNameField == null) {
                Log.d(TAG, "WifiConfigurationParser.parse: cN not available, returning unknown");
                return;
            }

            String creator = null;
            try {
                creator = (String) sCreatorNameField.get(config);
            }
            catch (Throwable t) {
                Log.w(TAG, "WifiConfigurationParser.parse: unable to get cN");
            }

            // An empty or unreadable creator counts as system-owned. Only the creator is
            // lowercased before the package-name check, so the package name must match in that
            // case.
            if (TextUtils.isEmpty(creator) || creator.contains(SYSTEM_OWNER_ID)) {
                mIsOwnedBySystem = true;
            }
            else if (creator.toLowerCase().contains(mAppPackageName)) {
                mIsOwnedByApp = true;
            }
        }
    }

    /**
     * Keeps the highest-networkId config per owner class for one SSID, then picks among them.
     */
    private static class WifiConfigurationSelector
    {
        private final String mSsidKey;
        private final WifiConfigOwnerResolver mParser;
        WifiConfiguration mBestOwnedWifiConfig;
        WifiConfiguration mBestSystemWifiConfig;
        WifiConfiguration mBestOtherWifiConfig;

        public WifiConfigurationSelector(String ssid, String appPackageName) {
            mBestOwnedWifiConfig = null;
            mBestSystemWifiConfig = null;
            mBestOtherWifiConfig = null;
            mSsidKey = getSsidKey(ssid);
            mParser = new WifiConfigOwnerResolver(appPackageName);
        }

        private void init() {
            mBestOwnedWifiConfig = null;
            mBestSystemWifiConfig = null;
            mBestOtherWifiConfig = null;
        }

        public WifiConfiguration getBestConfiguration() {
            WifiConfiguration ret = null;
            // Configs owned by neither app nor system are used only when no app-owned or
            // system-owned config exists. The result may be null.
            if ((mBestOwnedWifiConfig == null) && (mBestSystemWifiConfig == null)) {
                // a "user" wifi config priority
                if (DEBUG_LOG) {
                    Log.v(TAG, "WifiConfigurationSelector.getBestConfiguration: returning best OTHER WifiConfiguration:"
                               + debugPrint(mBestOtherWifiConfig));
                }
                ret = mBestOtherWifiConfig;
            }
            else {
                // prefer a wifi configuration created by my app over other configurations
                // and prefer a system wifi configuration over if no app wifi configuration exists
                if (isWifiConfigMoreRecent(mBestSystemWifiConfig, mBestOwnedWifiConfig)) {
                    ret = mBestOwnedWifiConfig;
                    if (DEBUG_LOG) {
                        Log.v(TAG, "WifiConfigurationSelector.getBestConfiguration: returning best OWNED WifiConfiguration: "
                                   + debugPrint(mBestOwnedWifiConfig));
                    }
                }
                else {
                    ret = mBestSystemWifiConfig;
                    if (DEBUG_LOG) {
                        Log.d(TAG,
                              "WifiConfigurationSelector.getBestConfiguration: returning best SYSTEM WifiConfiguration: "
                              + debugPrint(mBestSystemWifiConfig));
                    }
                }
            }
            return ret;
        }

        public void process(List<WifiConfiguration> networkList) {
            init();

            if (networkList == null) {
                return;
            }
            for (int i = 0; i < networkList.size(); i++) {
                WifiConfiguration config = networkList.get(i);
                // We only care of SSID match
                if (!mSsidKey.equals(config.SSID)) {
                    continue;
                }
                mParser.process(config);
                if (mParser.isOwnedByApp()) {
                    // grab the most recent config (created later) by my app
                    if (isWifiConfigMoreRecent(mBestOwnedWifiConfig, config)) {
                        mBestOwnedWifiConfig = config;
                    }
                }
                else if (mParser.isOwnedBySystem()) {
                    if (isWifiConfigMoreRecent(mBestSystemWifiConfig, config)) {
                        mBestSystemWifiConfig = config;
                    }
                }
                else {
                    if (isWifiConfigMoreRecent(mBestOtherWifiConfig, config)) {
                        mBestOtherWifiConfig = config;
                    }
                }
            }
        }

        /**
         * A higher networkId is treated as added later. A null candidate b never wins, and any
         * non-null b beats a null current best a.
         */
        private static boolean isWifiConfigMoreRecent(WifiConfiguration a, WifiConfiguration b) {
            if (b == null) {
                return false;
            }
            // the network ID is used as the earmark for when a Wifi network was added
            else if (a == null) {
                return true;
            }
            else {
                return (b.networkId > a.networkId) ? true : false;
            }
        }
    }
}
