package com.torterex.wsdk.domain.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.common.SafeStateObservable;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModel;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.CameraModes.ModeGroup;
import com.torterex.wsdk.domain.camera.network.wifi.CameraNetworkMonitorImpl;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.domain.camera.operation.IpAddressLookupCommand;
import com.torterex.wsdk.domain.camera.operation.control.GpControlGateway;
import com.torterex.wsdk.domain.camera.operation.media.GpMediaGateway;
import com.torterex.wsdk.domain.camera.operation.setting.GpSettingGateway;
import com.torterex.wsdk.domain.camera.operation.setup.GpSetupGateway;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;
import com.torterex.wsdk.domain.camera.setting.ISettingObserver;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.GpCommand;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.camera.setting.parser.SettingParser;
import com.torterex.wsdk.domain.camera.status.ExposureSelectUpdater;
import com.torterex.wsdk.domain.camera.status.GpRadioInfo;
import com.torterex.wsdk.domain.camera.status.ICameraStatusCommand;
import com.torterex.wsdk.domain.camera.status.IRadioInfoState;
import com.torterex.wsdk.domain.camera.status.IStatusUpdater;
import com.torterex.wsdk.domain.camera.status.StandardStatusCommand;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Central class to represent a GoPro camera. Handles sending commands and handling responses to and from the camera.
 * Also manages getting status updates and activities such as transferring and streaming media.
 */
public class GoProCamera extends SafeStateObservable<ICameraObserver> implements ICameraCommandSender, IRadioInfoState {

	public static final String TAG = "GoProCamera";

	/**
	 * Status keys that updateStatusField keeps in mCurrentStatuses. getHiLightCount, isGpsLocked
	 * and isCameraHot read exactly these keys, so a key removed here makes its getter fall back to
	 * its default.
	 */
	private final HashSet<String> mStatusesToMonitor = new HashSet<>(Arrays.asList("58", "68", "6"));

	private volatile boolean mIsFinished = false;
	private volatile CameraModes mMode = CameraModes.Unknown;
	private volatile long mPlaybackPosition = 0;
	private volatile long mMultiShotCountdown = 0;
	private volatile long mPhotosOnCard;
	private volatile long mPhotosAvailable;
	private volatile long mVideoOnCard;
	private volatile long mVideoAvailable;
	private volatile long mRemainingSpace = -1;
	private volatile boolean mIsSdError = false;
	private volatile boolean mIsSdMissing = false;
	private volatile boolean mIsSdFull = false;
	private volatile boolean mIsSdBusy = false;
	private volatile boolean mIsProtuneDefaultVideo = false;
	private volatile boolean mIsProtuneDefaultPhoto = false;
	private volatile boolean mIsProtuneDefaultMultishot = false;
	private volatile boolean mLocateOn = false;
	private volatile boolean mIsInOtaMode = false;
	private volatile boolean mIsLoopingOn = false;
	private volatile boolean mShutterOn;
	private volatile boolean mCameraBusy;
	private volatile boolean mCameraOn = true;
	private volatile boolean mCameraAttached = false;
	private volatile boolean mCameraReady = false;
	private volatile boolean mBOSSReady = false;
	private volatile boolean mPreviewSupported = true;
	private volatile int mBacPacBatteryLevel = 0;
	private volatile int mCameraBatteryLevel = -1;
	private volatile int mCameraBatteryLevelFineGrained = -1;
	private volatile int mWifiLevel = 0;
	private volatile int mWirelessPairStatusType = -1;
	private volatile int mWirelessPairStatusState = -1;
	private volatile Date mCameraTime = new Date();

	private volatile String mBluetoothAddress = "";

	/**
	 * Each threshold pair is a two-state machine. The current-state field points at one instance,
	 * and update() may swap it and broadcast the new state's action. Wifi goes low at 1 bar or
	 * fewer and returns to okay only at 3 or more, so a level of 2 keeps whichever state is
	 * current. For example, 3 to 2 stays okay, 2 to 1 goes low, 1 to 2 stays low, and 2 to 3 goes
	 * okay.
	 */
	private final CameraLowThresholdState mLowBatteryState = new LowBatteryState();
	private final CameraLowThresholdState mOkayBatteryState = new OkayBatteryState();
	private CameraLowThresholdState mBatteryState = mOkayBatteryState;
	private final CameraLowThresholdState mSecondaryLowBatteryState = new SecondaryLowBatteryState();
	private final CameraLowThresholdState mSecondaryOkayBatteryState = new SecondaryOkayBatteryState();
	private CameraLowThresholdState mSecondaryBatteryState = mSecondaryOkayBatteryState;
	private final CameraLowThresholdState mLowWifiState = new LowWifiState();
	private final CameraLowThresholdState mOkayWifiState = new OkayWifiState();
	private CameraLowThresholdState mWifiState = mOkayWifiState;

	/**
	 * Outstanding polling tokens from startStatusUpdating. The set is thread-safe because start
	 * and stop may be called from different threads.
	 */
	private Set<String> mTimers = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private Map<String, Number> mExtendedSettings = new ConcurrentHashMap<>();
	private Map<String, Number> mCurrentStatuses = new ConcurrentHashMap<>();

	private final Context mContext;
	private final IStatusUpdater mStatusUpdaterManager;
	private final CommandBouncerDefault mBouncer = new CommandBouncerDefault();
	private final ICameraModeMapper mCameraModeMapper;
	private final Collection<SettingSection> mSettingsSections;
	private final Collection<GoProSetting> mSettingFlatList;
	private final List<SettingBlackList> mFilters;
	private final HashSet<String> mFilterStatusConditions;
	private final EnumSet<CameraModes> mModes;
	private final EnumSet<CameraCapability> mCameraCapabilities;
	private final Map<String, GpCommand> mCommands;
	private final Map<String, String> mCommandUrlsById;
	private final ICameraCommandSender mCommandSenderManager;
	private final ExposureSelectUpdater mExposureSelectUpdater = new ExposureSelectUpdater();
	private final IpAddressLookupCommand mIpAddressLookupCommand = new IpAddressLookupCommand();
	private final IRadioInfoState mRadioInfoStates;
	private final long mPreviewStreamBufferingThresholdUs;

	private final String mBacPacSSID;
	private final String mWifiMacAddress;
	private final int mModel;
	private final String mModelString;
	private final String mWiFiFwVersion;
	private final String mGuid;
	private final HandlerThread mHandlerThread;
	private final Handler mHandler;
	private final Map<String, String> mOverrideSettingUrlsById;
	private final CameraFacade mCameraFacade;
	private final CameraBatteryHelper mCameraBatteryHelper;
	private final String mName;
	private final boolean mHasDefaultWifiPassword;
	private final String mCameraSerialNumber;
	private final String mCameraVersion;
	private final GpVersion mCameraVersionGP;

	private final GpControlGateway mControlGateway;
	private final GpMediaGateway mMediaGateway;
	private final GpSettingGateway mSettingGateway;
	private final GpSetupGateway mSetupGateway;

	private final ICameraStatusCommand mStandardStatus;
	private int mAnalyticsReady = 0;

	public GoProCamera(@NonNull final Context context,
			@NonNull final ICameraCommandSender commandSenderManager,
			@NonNull final IStatusUpdater statusUpdaterManager,
			@NonNull final IRadioInfoState radioStates,
			@NonNull final CameraDefinition cameraDefinition,
			@NonNull final ICameraNetworkMonitor wifiMonitor) {

		// Each camera gets its own looper thread for observer notifications. The random suffix
		// keeps thread names distinct between instances.
		mHandlerThread = new HandlerThread("GoProCameraDataChangedThread_"+ UUID.randomUUID());
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		// Replaces null setting lists in the definition before they are copied below. Otherwise
		// the ArrayList and HashMap copies would throw on null.
		CameraDefinition def = validateCameraDefinition(cameraDefinition);
		mGuid = def.getCameraGuid();

		mContext = context.getApplicationContext();

		mCameraBatteryHelper = new CameraBatteryHelper(this);

		mStatusUpdaterManager = statusUpdaterManager;

		mCommandSenderManager = commandSenderManager;

		mRadioInfoStates = radioStates;

		mCameraModeMapper = def.getCameraModeMapper();

		// Immutable snapshots, so later changes to the definition's lists do not reach this
		// camera.
		mSettingsSections = Collections.unmodifiableCollection(new ArrayList<>(def.Settings.SettingSections));
		mSettingFlatList = Collections.unmodifiableCollection(new ArrayList<>(def.Settings.SettingsFlatList));
		mFilters = Collections.unmodifiableList(new ArrayList<>(def.Settings.Filters));

        // Every status key that any filter depends on. A status change outside this set never
        // triggers a blacklist recompute.
        mFilterStatusConditions = new HashSet<>();
        for(SettingBlackList filter : mFilters) {
            mFilterStatusConditions.addAll(filter.getStatusConditions().keySet());
        }

        mCommandUrlsById = Collections.unmodifiableMap(new HashMap<>(def.getCommandMap()));

		// EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, and on null.
		// The definition's modes and capabilities must therefore be non-empty or already EnumSets.
		mModes = EnumSet.copyOf(def.Settings.Modes);

		mCameraCapabilities = EnumSet.copyOf(def.getCapabilities());

		mCommands = Collections.unmodifiableMap(new HashMap<>(def.Settings.Commands));

		mPreviewStreamBufferingThresholdUs = def.getBufferingThreshold();

		CameraHardwareInfo hwInfo = def.getCameraInfo();

		mName = hwInfo.getSsid();
		mBacPacSSID = hwInfo.getSsid();
		mWifiMacAddress = hwInfo.getWifiMacAddress();
		mHasDefaultWifiPassword = hwInfo.isDefaultCredentials();
		setBluetoothAddress(hwInfo.BluetoothAddress);

		String serial = hwInfo.getSerial();
		// Null serial and firmware strings become "", so their getters never return null.
		mCameraSerialNumber = serial ==  null ? "" : serial;

		String version = hwInfo.getFirmwareVersion();
		mCameraVersion = version == null ? "" : version;
		// The parse uses the raw, possibly null, version. If it yields no result,
		// getCameraVersionObj returns null and the model string is "".
		CameraDefinition.VersionParseResult parsedVersion = CameraDefinition.parseCameraVersion(version);
		if (parsedVersion != null) {
			mCameraVersionGP = parsedVersion.gpVersion;
			mModelString = parsedVersion.modelString;
		} else {
			mCameraVersionGP = null;
			mModelString = "";
		}
		mModel = hwInfo.getModelNumber();

		mWiFiFwVersion = hwInfo.getWifiFirmwareVersion();
		// The legacy map is used as given, without copying. When absent, an empty map makes
		// getSettingUrl return every key unchanged.
		if (def.getLegacySettingMap() != null) {
			mOverrideSettingUrlsById = def.getLegacySettingMap();
		} else {
			mOverrideSettingUrlsById = new ArrayMap<>();
		}

		// The facade, gateways and status command all receive this camera, so they are created
		// after every field above is assigned.
		mCameraFacade = new CameraFacade(mContext, this);

		mControlGateway = new GpControlGateway(this, mCameraModeMapper);
		mMediaGateway = new GpMediaGateway(this);
		mSettingGateway = new GpSettingGateway(this);
		mSetupGateway = new GpSetupGateway(this);

		mStandardStatus = new StandardStatusCommand(mContext, this, mCameraModeMapper, wifiMonitor);
	}

	public GoProCamera(@NonNull final Context context,
                       @NonNull final ICameraCommandSender commandSenderManager,
                       @NonNull final IStatusUpdater statusUpdaterManager,
                       @NonNull final IRadioInfoState radioStates,
                       @NonNull final CameraDefinition definition) {

		// Builds a network monitor from the given context and delegates to the full constructor.
		this(context, commandSenderManager, statusUpdaterManager, radioStates, definition, new CameraNetworkMonitorImpl(context));
	}

	@Override
	public EnumSet<GpNetworkType> getSupportedRadios() { return mRadioInfoStates.getSupportedRadios(); }

	@Override
	public GpRadioInfo getRadioInfo(GpNetworkType radio) { return mRadioInfoStates.getRadioInfo(radio); }

	/**
	 * Turn a radio on or off.
	 * @param radio Target radio
	 * @param enable On/Off flag
	 * @return Did the operation successfully take effect.
	 */
	@Override
	public boolean setRadioEnabled(GpNetworkType radio, boolean enable) {
		return mRadioInfoStates.setRadioEnabled(radio,enable);
	}

	/**
	 * Gets all supported modes of the current camera.
	 *
	 * @return a set of all supported modes for this camera
	 */
	@NonNull
	public Set<CameraModes> getCameraModes() { return mModes; }

	public ModeGroup getModeGroup(CameraModes mode) {
		return mCameraModeMapper.getModeGroup(mode);
	}

	/**
	 * Use {@link #registerObserver(ICameraObserver)}
	 *
	 * @param observer Value change callback
	 */
	@Deprecated
	public void registerObserver(final CameraObserver observer) {
		registerObserver(new CameraObserverAdapter(observer));
	}

	@Override
	public void registerObserver(final ICameraObserver observer) {
		// The new observer gets an initial snapshot on a separate pool thread, not on the camera
		// handler thread. It may therefore arrive before or after callbacks from notifyObservers.
		// CameraReady is included only when the camera is already ready.
		super.registerObserver(observer);

		ExecutorService executorService = Executors.newCachedThreadPool();
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				EnumSet<CameraFields> changedFields = EnumSet.of(CameraFields.BatteryLevelsAndTime, CameraFields.Mode, CameraFields.General,
						CameraFields.GeneralExtended, CameraFields.CameraPower);
				if (isCameraReady()) {
					changedFields.add(CameraFields.CameraReady);
				}
				observer.onDataChanged(GoProCamera.this, mCameraFacade, changedFields);
			}
		});
		// shutdown() lets the pool thread end once the single task has run.
		executorService.shutdown();
	}

	/**
	 * Use {@link #unregisterObserver(ICameraObserver)}
	 * @param observer Value change callback
	 */
	@Deprecated
	public void unregisterObserver(final CameraObserver observer) {
		unregisterObserver(new CameraObserverAdapter(observer));
	}

	@Override
	public void unregisterObserver(final ICameraObserver observer) {
		super.unregisterObserver(observer);
	}

	@Override
	public <T> CameraCommandResult<T> process(final ICameraCommand<T> command) {

		// A finished camera answers every command with a failure result and never reaches the
		// sender.
		if (mIsFinished) {
			return new CameraCommandResult<>("Already called #finish on this GoProCamera. Can't send commands from a finished GoProCamera.");
		}
		// The bouncer may refuse a command based on the current camera state. Its message is
		// logged and returned as the failure result.
		CommandBouncerDefault.BouncerResult result = mBouncer.analyze(command.getCommandKey(), mCameraFacade);
		if (result.IsBounced) {
			Log.i(TAG, "Command not sent, reason: " + result.Message);
			return new CameraCommandResult<>(result.Message);

		} else {
			return mCommandSenderManager.process(command);
		}
	}

	/**
	 * Each successful call registers the standard status command and returns a new polling token.
	 * An empty string means the camera is finished and nothing was registered.
	 */
	@CheckResult(suggest = "save result to pass to #stopStatusUpdating")
	public String startStatusUpdating() {
		if (!registerForStatus(mStandardStatus)) {
			return "";
		}
		final String guid = UUID.randomUUID().toString();
		Log.d(TAG, "start polling guid, " + guid);
		mTimers.add(guid);
		return guid;
	}

	/**
	 * Null or empty tokens are ignored. The status command is unregistered only once no tokens
	 * remain, so every token handed out must be passed back here.
	 */
	public void stopStatusUpdating(String guid) {
		Log.i(TAG, "stop polling guid, " + guid);
		if (TextUtils.isEmpty(guid)) {
			return;
		}

		mTimers.remove(guid);

		if (mTimers.isEmpty()) {
			mStatusUpdaterManager.unregisterStatus(mStandardStatus, true);

		}
	}

	/**
	 * Register a {@link ISettingObserver settings observer} to watch for changes to camera settings and camera commands.
	 * Settings and commands can change based on status update results.
	 *
	 * @param observer object to register
	 * @see #unregisterSettingObserver(ISettingObserver)
	 */
	public void registerSettingObserver(ISettingObserver observer) {
		if (observer == null) {
			return;
		}

		// A single wrapper is registered on every setting and command, so callbacks reach the
		// observer on the main thread.
		RunObserverOnHandler handlerWrapper = new RunObserverOnHandler(observer, new Handler(Looper.getMainLooper()));
		for (GoProSetting set : mSettingFlatList) {
			set.registerObserver(handlerWrapper);
		}

		for (GpCommand cmd : mCommands.values()) {
			cmd.registerObserver(handlerWrapper);
		}
	}

	/**
	 * Unregister a {@link ISettingObserver settings observer}. Operation won't do anything if the observer isn't registered.
	 *
	 * @param observer object to unregister
	 * @see #registerSettingObserver(ISettingObserver)
	 */
	public void unregisterSettingObserver(ISettingObserver observer) {
		if (observer == null) {
			return;
		}

		/* The object Equals and hashcode of the wrapper delegates to its wrapped object. */
		RunObserverOnHandler handlerWrapper = new RunObserverOnHandler(observer, null);
		for (GoProSetting set : mSettingFlatList) {
			try {
				set.unregisterObserver(handlerWrapper);

			} catch (IllegalStateException ise) {
				// This should mean it wasn't registered... that's okay
			}
		}

		for (GpCommand cmd : mCommands.values()) {
			try {
				cmd.unregisterObserver(handlerWrapper);

			} catch (IllegalStateException ise) {
				// This should mean it wasn't registered... that's okay
			}
		}
	}

	/**
	 * Use to register an object to be notified of internal camera exposure select state changes.
	 *
	 * @param listener an object to be updated.
	 * @see ExposureSelectUpdater.IExposureSelectListener
	 */
	public void registerExposureSelectListener(ExposureSelectUpdater.IExposureSelectListener listener) {
		mExposureSelectUpdater.registerObserver(listener);
	}

	public void unregisterExposureSelectListener(ExposureSelectUpdater.IExposureSelectListener listener) {
		mExposureSelectUpdater.unregisterObserver(listener);
	}

	void unregisterForStatus(final ICameraStatusCommand command) {
		mStatusUpdaterManager.unregisterStatus(command, true);
	}

	boolean registerForStatus(final ICameraStatusCommand command) {
		if (mIsFinished) {
			Log.d(TAG, "camera finished, status updating not permitted");
			return false; // don't run a finished Camera.
		}
		mStatusUpdaterManager.registerStatus(command);
		return true;
	}

	/**
	 * Called to indicate that the camera is no longer needed. Stops status updating and command sending, removes the
	 * camera from the camera collection and quits its handler thread. Commands are rejected afterwards.
	 */
	@Override
	public void finish() {
		// The flag is set first so that process() and registerForStatus() reject work while the
		// rest of the teardown runs. The handler thread is quit last, after status updating and
		// command sending have stopped.
		mIsFinished = true;
		Log.v(TAG, "gopro camera: finish");
		mStatusUpdaterManager.finish();
		mCommandSenderManager.finish();
		CameraCollection.getInstance().remove(this);
		mHandlerThread.quit();
	}

	/**
	 * Gets the {@link GpControlGateway} executor object for this camera.
	 *
	 * @return Control gateway
	 */
	public GpControlGateway getControlGateway() { return mControlGateway; }

	/**
	 * Gets the {@link GpMediaGateway} executor object for this camera.
	 *
	 * @return Media gateway
	 */
	public GpMediaGateway getMediaGateway() { return mMediaGateway; }

	/**
	 * Gets the {@link GpSettingGateway} executor object for this camera.
	 *
	 * @return Setting gateway
	 */
	public GpSettingGateway getSettingGateway() { return mSettingGateway; }

	/**
	 * Get the {@link GpSetupGateway} executor object for this camera.
	 *
	 * @return Setup gateway
	 */
	public GpSetupGateway getSetupGateway() { return mSetupGateway; }

	/**
	 * Get all the {@link SettingSection sections} defined for the camera.
	 *
	 * Use to either get a list of all settings or the sections a user can interact with settings and default values.
	 *
	 * @see #findSetting(String)
	 * @return list of sections
	 */
	public Collection<SettingSection> getSettingsSections() { return mSettingsSections; }

	public GoProSetting findSetting(String key) {
		// The key is mapped through the legacy override map first, then matched linearly against
		// the flat setting list. A null result means no setting has that key.
		return findSettingHelper(getSettingUrl(key));
	}
	public GpCommand findCommand(String key) { return mCommands.get(key); }

	public String getCommandUrl(String key) {
		// A key with no entry is returned unchanged, which lets callers pass a URL directly.
		if(mCommandUrlsById.containsKey(key)) { return mCommandUrlsById.get(key); }
		else { return key; }
	}
	String getSettingUrl(String key) {
		if(mOverrideSettingUrlsById.containsKey(key)) { return mOverrideSettingUrlsById.get(key); }
		else { return key; }
	}

	private GoProSetting findSettingHelper(String key) {

		for (GoProSetting set : mSettingFlatList) {
			if (TextUtils.equals(set.getKey(),key)) {
				return set;
			}
		}
		return null;
	}

	/**
	 * A missing setting yields "". The int variant below yields 0.
	 */
	String getSettingSelectedText(String key) {

		GoProSetting set = findSetting(key);
		if (set == null) { return ""; }
		else { return set.getSelectedName(); }
	}

	int getSettingSelectedValue(String key) {

		GoProSetting set = findSetting(key);
		if (set == null)
			return 0;

		return set.getSelectedValue();
	}

	List<SettingBlackList> getFilters() {

		return mFilters;
	}

	/**
	 * Unlike findSetting, the key is used without override mapping.
	 */
	public void updateSettingValue(String key, int value) {
		GoProSetting set = findSettingHelper(key);
		if (set != null) {
			set.setSelectedValue(value);
		}
	}

	/**
	 * Camera variables examined to update which camera setting options are currently limited
	 */
	void updateBlackLists() {

		if(mFilters == null) {
			return;
		}

		for (GoProSetting set : mSettingFlatList) {
			ArrayList<SettingOption> optionsCopy = set.getOptions();

			for (SettingBlackList filter : mFilters) {
				filter.syncBlackLists(set, mExtendedSettings, mCurrentStatuses);
			}
			if (!optionsCopy.equals(set.getOptions())) {
				set.notifyOptionsChanged();
				set.checkVisibility();
			}
		}
	}

	/**
	 * @return BacPac SSID
	 */
	public String getBacPacSSID() {
		return mBacPacSSID;
	}

	/**
	 * @return MAC address
	 */
	public String getWifiMacAddress() { return mWifiMacAddress; }

    /**
     * Returns the camera's Bluetooth address, or an empty string if not set.
     *
     * @return Bluetooth address
     */
    @Nullable
    public String getBluetoothAddress(){ return mBluetoothAddress; }

	/**
	 * @return Camera model
	 */
	public int getModel() {

		return mModel;
	}

	public String getModelString() {
		return mModelString;
	}

	/**
	 * Gets the BacPac fw version.
	 *
	 * @return BacPac fw version
	 */
	public String getWiFiFwVersion() {
		return mWiFiFwVersion;
	}

	/**
	 * Get the GUID of the camera.
	 * 
	 * @return the GUID of this GoProCamera
	 */
	public String getGuid() {
		return mGuid;
	}

	/**
	 * If the camera is currently busy.
	 *
	 * @return true if the camera is busy
	 */
	public boolean isCameraBusy() { return mCameraBusy; }

	/**
	 * If a preview is currently available or not.
	 *
	 * @return Preview state
	 */
	public boolean isPreviewAvailable() {
		return getBooleanSetting("is_preview_available");
	}

	/**
	 * Does this camera model support previews?
	 *
	 * @return can this camera show a preview
	 */
	public boolean isPreviewSupported() { return mPreviewSupported; }

	/**
	 * Is the camera awake and available for commands.
	 *
	 * @return Is the camera on
	 */
	public boolean isCameraOn() { return mCameraOn; }
	/**
	 * Is the camera ready for commands.
	 *
	 * @return Is the connection established
	 */
	public boolean isCameraReady() { return mCameraReady; }

	/**
	 * @return isBossReady
	 */
	public boolean isBOSSReady() {
		return mBOSSReady;
	}

	/**
	 * @return is bacpac attached to the camera.
	 */
	public boolean isCameraAttached() { return mCameraAttached; }
	public void setCameraAttached(boolean cameraAttached) { this.mCameraAttached = cameraAttached; }

	/**
	 * The camera preconfigured with an ssid and password.
	 * @return has default wifi password
	 */
	public boolean hasDefaultWifiPassword() { return mHasDefaultWifiPassword; }

	/**
	* Is the shutter on -- the camera is recording.
	 *
	* @return Shutter state
	 */
	public boolean isShutterOn() {
		return mShutterOn;
	}

	/**
	 * Is the spot meter on for the current mode group.
	 * @see #isSpotMeterOn(ModeGroup)
	 * @return Spot meter state
	 */
	public boolean isSpotMeterOn(){ return isSpotMeterOn(mCameraModeMapper.getModeGroup(mMode)); }

	/**
	 * Is the camera in spot meter mode.
	 * @param modeGroup mode group to check
	 * @return Spot meter state
	 */
	public boolean isSpotMeterOn(ModeGroup modeGroup) {
		switch (modeGroup) {
			// Keys go through getSettingUrl, so a legacy override replaces the numeric key before
			// the lookup.
			case Video : return getBooleanSetting(getSettingUrl("9"));
			case Photo : return getBooleanSetting(getSettingUrl("20"));
			case Multishot : return getBooleanSetting(getSettingUrl("33"));
			default : return false;
		}
	}

	/**
	 * Get the current battery level of the bacpac.
	 *
	 * @return BacPac battery level
	 */
	public int getBacPacBatteryLevel() { return mBacPacBatteryLevel; }

	/**
	 * Get the current battery level of the camera as numbers of bars.
	 *
	 * @return Battery bars
	 */
	public int getCameraBatteryLevel() { return mCameraBatteryHelper.getCameraBatteryLevel(); }

	/**
	 * Get the current battery percentage when available.
	 * @see #isBatteryLevelFineGrainedSupported()
	 * @return Battery percentage
	 */
	public int getCameraBatteryLevelFineGrained(){ return mCameraBatteryLevelFineGrained; }

	/**
	 * The raw value of the battery level given by the camera.
	 * @return Raw value of the battery level
	 */
	public int getCameraBatteryLevelRaw(){ return mCameraBatteryLevel; }

	/**
	 * Get the current wifi level of the camera as numbers of bars.
	 *
	 * @return Wifi bars
	 */
	public int getWifiLevel() { return mWifiLevel; }

	/**
	 * Is the camera hot.
	 *
	 * @return Camera hot
	 */
	public boolean isCameraHot() {
		return getBooleanStatus("6");
	}

	public String getIpAddress() {
		return mCommandSenderManager.process(mIpAddressLookupCommand).getData();
	}

	/**
	 * @return Camera name or SSID
	 */
	@Deprecated
	public String getName() {
		return mName;
	}

	public Date getCameraTime() {
		return mCameraTime;
	}

	/**
	 * Get the current recording mode (video, photo, etc) of the camera.
	 * 
	 * @return the current mode of the camera
	 * @see #getCameraModes()
	 * @see #getModeGroup(CameraModes)
	 */
	public CameraModes getMode() {
		return mMode;
	}

	/**
	 * Set the camera mode of this GoProCamera.
	 * 
	 * @param mode the mode of the camera
	 */
	public void setMode(final @NonNull CameraModes mode) {
		this.mMode = mode;
	}

	public long getPhotosOnCard() { return mPhotosOnCard; }

	public long getPhotosAvailable() { return mPhotosAvailable; }

	public long getVideoOnCard() { return mVideoOnCard; }

	public long getVideoAvailable() { return mVideoAvailable; }

	/**
	 * If protune has any settings enabled for the current mode group.
	 * @see #isProtuneOn(ModeGroup)
	 * @return Protune state
	 */
	public boolean isProtuneOn() {
        // On a Hero5 in Burst, the Multishot group is used regardless of what the mode mapper
        // returns.
        if (CameraModel.isHero5(getModel()) && mMode == CameraModes.Burst) {
            return isProtuneOn(ModeGroup.Multishot);
        }
        return isProtuneOn(mCameraModeMapper.getModeGroup(mMode));
	}

	/**
	 * If protune has any settings enabled for the mode group.
	 * @param modeGroup mode group to check
	 * @return Protune state
	 */

	public boolean isProtuneOn(@NonNull ModeGroup modeGroup){
		switch (modeGroup) {
			case Video : return getBooleanSetting(getSettingUrl("10"));
			case Photo : return getBooleanSetting(getSettingUrl("21"));
			case Multishot : return getBooleanSetting(getSettingUrl("34"));
			default : return false;
		}
	}

	/**
	 * If the camera has determined it's location and is recording this data to all new media.
	 *
	 * @return Locate state
	 */
	public boolean isLocateOn() { return mLocateOn; }
	public void setLocateOn(boolean on) { this.mLocateOn = on; }

    /**
     * Return the camera firmware version string.
     *
     * @return Firmware version string
     */
	public String getCameraVersion() {
		return mCameraVersion;
	}
	public String getCameraSerialNumber() {
		return mCameraSerialNumber;
	}
    /**
     * @return parsed camera version, or null if the version string could not be parsed
     */
	public GpVersion getCameraVersionObj() {
		return mCameraVersionGP;
	}

	/**
	 * Get the playback position if the camera is playing back.
	 *
	 * @return position of the playback.
	 */
	public int getPlayBackPosition() {
		// The long is narrowed to int, so values above Integer.MAX_VALUE wrap. For example,
		// 2147483648 becomes -2147483648.
		return (int) mPlaybackPosition;
	}

	/**
	 * The multi-shot countdown reported by the camera.
	 *
	 * @return multi-shot countdown
	 */
	public int getMultiShotCountdown() {
		return (int) mMultiShotCountdown;
	}

	/**
	 * The remaining space reported by the camera.
	 *
	 * @return Remaining space
	 */
	public long getRemainingSpace() { return mRemainingSpace; }

	public void setRemainingSpace(long remainingSpace) {
		mRemainingSpace = remainingSpace;
	}


	public boolean isPreviewOn() {
		return getBooleanSetting("is_preview_active");
	}

	/**
	 * A setting that exists but is hidden reads as false even when a value is stored. A missing
	 * value also reads as false, and any stored value above 0 reads as true.
	 */
	private boolean getBooleanSetting(String setting) {

		GoProSetting set = findSetting(setting);
		if (set != null) {
			if(!set.isVisible()) {
				return false;
			}
		}

		return (mExtendedSettings.containsKey(setting) && mExtendedSettings.get(setting).intValue() > 0);
	}
	public void setBooleanSetting(String name,boolean value) {
		mExtendedSettings.put(name,value ? 1 : 0);
	}

	/**
	 * Hidden or missing settings read as -1, so callers must treat -1 as unknown.
	 */
	int getIntSetting(String setting) {
		GoProSetting set = findSetting(setting);
		if (set != null) {
			if(!set.isVisible()) {
				return -1;
			}
		}
		return mExtendedSettings.containsKey(setting) ? mExtendedSettings.get(setting).intValue() : -1;
	}

	private long getLongSetting(String setting) {
		GoProSetting set = findSetting(setting);
		if (set != null) {
			if(!set.isVisible()) {
				return -1;
			}
		}

		return mExtendedSettings.containsKey(setting) ? mExtendedSettings.get(setting).longValue() : -1;
	}

	/**
	 * Does the camera have an error with the sd card.
	 * 
	 * @return sd error
	 */
	public boolean isSdError() {
		return mIsSdError;
	}
	public void setSdError(boolean isSdError) { mIsSdError = isSdError; }

	/**
	 * Is there no sd card in the camera.
	 * 
	 * @return Is sd Missing
	 */
	public boolean isSdMissing() {
		return mIsSdMissing;
	}
	public void setSdMissing(boolean isSdMissing) { mIsSdMissing = isSdMissing; }

	/**
	 * Is the card full.
	 * 
	 * @return Is SD Full
	 */
	public boolean isSdFull() {
		return mIsSdFull;
	}
	public void setSdFull(boolean isSdFull) { mIsSdFull = isSdFull; }

	/**
	 * Is some process already using the SD card.
	 * 
	 * @return Is SD Busy
	 */
	public boolean isSdBusy() {
		return mIsSdBusy;
	}
	public void setSdBusy(boolean isSdBusy) { mIsSdBusy = isSdBusy; }

	/**
	 * Is video protune in default mode.
	 * 
	 * @return isProtuneDefaultVideo
	 */
	public boolean isProtuneDefaultVideo() {
		return mIsProtuneDefaultVideo;
	}

	/**
	 * Is photo protune in default mode.
	 * 
	 * @return IsProtuneDefaultPhoto
	 */
	public boolean isProtuneDefaultPhoto() {
		return mIsProtuneDefaultPhoto;
	}

	public boolean isProtuneDefaultMultishot() {
		return mIsProtuneDefaultMultishot;
	}

	public void setIsProtuneDefaultVideo(boolean isProtuneDefaultVideo) {
		mIsProtuneDefaultVideo = isProtuneDefaultVideo;
	}

	public void setIsProtuneDefaultPhoto(boolean isProtuneDefaultPhoto) {
		mIsProtuneDefaultPhoto = isProtuneDefaultPhoto;
	}

	public void setIsProtuneDefaultMultishot(boolean isProtuneDefaultMultishot) {
		mIsProtuneDefaultMultishot = isProtuneDefaultMultishot;
	}

	/**
	 * If secondary camera's SD card has error
	 * @return Secondary Camera sdError
	 */
	public boolean isSecondarySdError() {
		return getBooleanSetting("secondary_camera_is_sderror");
	}

	/**
	 * If video protune is custom
	 * @return video protune custom state
	 */
	public boolean isProtuneCustom() {
		return isProtuneCustom(ModeGroup.Video);
	}

	public boolean isProtuneCustom(ModeGroup modeGroup) {
		switch (modeGroup) {
			case Video : return !isProtuneDefaultVideo();
			case Photo : return !isProtuneDefaultPhoto();
			case Multishot : return !isProtuneDefaultMultishot();
			default : return false;
		}
	}

	public boolean isCameraRollSupported(){
		return mCameraCapabilities.contains(CameraCapability.CAMERA_ROLL);
	}

	public boolean isOtaSupported() {
		return mCameraCapabilities.contains(CameraCapability.OTA_UPDATABLE);
	}

	public boolean isPairingSupported() {
		return mCameraCapabilities.contains(CameraCapability.PAIRABLE);
	}

	public boolean isOtaCancelled() {
		return getBooleanSetting("ota_cancelled");
	}

	public boolean isLtpSupported() {
		return mCameraCapabilities.contains(CameraCapability.HAS_LTP);
	}

	public boolean isHlsSupported() {
		return mCameraCapabilities.contains(CameraCapability.HAS_HLS);
	}

	@Deprecated
	public boolean is3dReady() {
		return getBooleanSetting("camera_3D_ready");
	}

	@Deprecated
	public boolean is3dCamerasIncompatible() {
		return getBooleanSetting("camera_3D_incompatible");
	}

	public boolean isHilightSupported() {
		return mCommandSenderManager.isCommandSupported("GPCAMERA_TAG_MOMENT");
	}

	public boolean isHilightDuringPlaybackSupported() {
		return mCommandSenderManager.isCommandSupported("GPCAMERA_HILIGHT_ADD_VIDEO_PLAYBACK_MOMENT");
	}

	/**
	 * Fine-grained level starts at -1. Any value of 0 or more marks the feature as supported.
	 */
	public boolean isBatteryLevelFineGrainedSupported(){ return mCameraBatteryLevelFineGrained >= 0; }

	public boolean isClippingSupported() { return mCameraCapabilities.contains(CameraCapability.CLIPPING);}

	public boolean isVariableLengthLTPSupported() { return mCameraCapabilities.contains(CameraCapability.VARIABLE_LENGTH_LTP);}

	/**
	 * Get secondary camera battery level
	 * @return Secondary Camera battery
	 */
	public int getSecondaryCameraBatteryLevel() {
		return getIntSetting("secondary_camera_battery_level");
	}

	/**
	 * @return Secondary Camera Available Photo Count
	 * @deprecated Secondary camera is not supported
	 */
	@Deprecated
	public int getSecondaryCameraAvailablePhotoCount() {
		return getIntSetting("secondary_camera_available_photo_count");
	}

	/**
	 * @return Secondary Camera Stored Photo Count
	 * @deprecated Secondary camera is not supported
	 */
	@Deprecated
	public int getSecondaryCameraStoredPhotoCount() {
		return getIntSetting("secondary_camera_stored_photo_count");
	}

	/**
	 * @return Secondary Camera Available Video Minutes
	 * @deprecated Secondary camera is not supported
	 */
	@Deprecated
	public int getSecondaryCameraAvailableVideoMinutes() {
		return getIntSetting("secondary_camera_available_video_minutes");
	}

	/**
	 * @return Secondary Camera Stored Video Count
	 * @deprecated Secondary camera is not supported
	 */
	@Deprecated
	public int getSecondaryCameraStoredVideoCount() {
		return getIntSetting("secondary_camera_stored_video_count");
	}

	/**
	 * @return Dual Hero Bac pac version
	 * @deprecated Secondary camera is not supported
	 */
	@Deprecated
	public GpVersion getDualHeroBacPacVersion() {
		// When the settings are missing, each part is -1, which gives GpVersion(-1, -1, 0).
		return new GpVersion(getIntSetting("dual_hero_bacpac_major_version"),
				getIntSetting("dual_hero_bacpac_minor_version"), 0);
	}

	/**
	 * If video white balance is in custom mode.
	 * @return Video white balance custom
	 */
	public boolean isVideoWhiteBalanceCustom(){ return  (getIntSetting(getSettingUrl("11")) > 0); }

	/**
	 * If photo white balance is in custom mode.
	 * @return Photo white balance custom
	 */
	public boolean isPhotoWhiteBalanceCustom(){ return  (getIntSetting(getSettingUrl("22")) > 0); }

	/**
	 * If multi-shot white balance is in custom mode.
	 * @return Multi-shot white balance custom
	 */
	public boolean isMultiShotWhiteBalanceCustom(){ return  (getIntSetting(getSettingUrl("35")) > 0); }

	/**
	 * Is video stabilization on.
	 * @return image stabilization state
	 */
	public boolean isImageStabilizationOn() {
		return getBooleanSetting(getSettingUrl("78"));
	}

	/**
	 * If GPS is enabled. Does not show GPS lock state, see {@link #isGpsLocked}.
	 * @return gps state
	 */
	public boolean isGpsOn() {
		return getBooleanSetting("83");
	}

	/**
	 * Returns whether GPS is currently locked. See {@link #isGpsOn} for whether GPS is turned ON
	 *
	 * @return gps locked state
	 */
	public boolean isGpsLocked(){ return getBooleanStatus("68"); }

	/**
	 * Is video protune audio on.
	 *
	 * @return protune audio on
	 */
	public boolean isProtuneAudioOn() {
		return getBooleanSetting(getSettingUrl("79"));
	}

	/**
	 * Is photo WDR on.
	 * @return WDR on
	 */
	public boolean isPhotoWdrOn() {
		Log.d(TAG,"wdr on = " + getIntSetting(getSettingUrl("77")));
		return getBooleanSetting(getSettingUrl("77"));
	}

	public boolean isPhotoRawOn() {
		return getBooleanSetting(getSettingUrl("82"));
	}

	/**
	 * Is Video Looping on.
	 *
	 * @return is Looping on
	 */
	public boolean isLoopingOn() { return mIsLoopingOn; }
	public void setIsLoopingOn(boolean isLoopingOn) { mIsLoopingOn = isLoopingOn; }

	/**
	 * Is Video LowLight on.
	 *
	 * @return is low light on
	 */
	public boolean isLowLightOn() {
		return getBooleanSetting(getSettingUrl("8"));
	}

	/**
	 * Is the camera in any of the video modes.
	 *
	 * @return if in video modes
	 */
	public boolean isVideoModeEnabled() {

		return (getMode() == CameraModes.Video
				|| getMode() == CameraModes.VideoPlusPhoto
				|| getMode() == CameraModes.VideoTimeLapse
				|| getMode() == CameraModes.Looping || getMode() == CameraModes.DualHero);
	}

	public int getHiLightCount() {

		return getIntStatus("58", 0);
	}

	public int getAnalyticsReady() {

		return mAnalyticsReady;
	}

	/**
	 * Returns true only when the value actually changed, so callers can skip redundant
	 * notifications. The two pairing setters below follow the same rule and start at -1.
	 */
	public boolean setAnalyticsReady(int analyticsReady) {

		if (mAnalyticsReady == analyticsReady) {
			return false;
		}

		mAnalyticsReady = analyticsReady;
		return true;
	}

	public boolean setWirelessPairStatusState(int state) {
		if (mWirelessPairStatusState == state) {
			return false;
		}

		mWirelessPairStatusState = state;
		return true;
	}
	int getWirelessPairStatusState() {
		return mWirelessPairStatusState;
	}

	public boolean setWirelessPairStatusType(int type) {
		if (mWirelessPairStatusType == type) {
			return false;
		}

		mWirelessPairStatusType = type;
		return true;
	}
	int getWirelessPairStatusType() {
		return mWirelessPairStatusType;
	}

	private volatile String mWlanSSID;

	/**
	 * Returns a boolean value indicating whether or not the SSID has changed.
	 *
	 * @param wlanSSID Returned from camera
	 * @return true if the SSID initially set or different from previous, false otherwise
	 */
	public boolean setWlanSSID(String wlanSSID) {
		// The comparison is null-safe. The first non-null SSID reports a change, while null after
		// null does not.
		boolean hasChanged = !TextUtils.equals(mWlanSSID, wlanSSID);
		mWlanSSID = hasChanged ? wlanSSID : mWlanSSID;
		return hasChanged;
	}
	String getWlanSSID() {
		return mWlanSSID;
	}

	/**
	 * Returns a copy, so callers can read or modify it without affecting the camera's state.
	 */
	public HashMap<String, Number> getExtendedSettings() {
		synchronized (mExtendedSettings) {
			return new HashMap<>(mExtendedSettings);
		}
	}
	HashMap<String, Number> getStatuses() {
		synchronized (mCurrentStatuses) {
			return new HashMap<>(mCurrentStatuses);
		}
	}

	/**
	 * The exposure updater gets the first chance at every field; if it takes the field, nothing is
	 * stored here. Otherwise only the keys in mStatusesToMonitor are kept. Blacklists are
	 * recomputed only when the value actually changed and some filter depends on that key.
	 */
	public boolean updateStatusField(String field, int value) {
		if (mExposureSelectUpdater.update(field, value)) {
			return true;
		} else if (mStatusesToMonitor.contains(field) && updateCurrentStatusValue(field, value)) {
			if (mFilterStatusConditions.contains(field)) {
				updateBlackLists();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Handles filter-condition keys whether or not they are in mStatusesToMonitor. It returns true
	 * only when the stored value changed and the blacklists were recomputed.
	 */
	public boolean updateBlacklistsWithStatusChange(String field, int value) {
		if (mFilterStatusConditions.contains(field) && updateCurrentStatusValue(field, value)) {
			updateBlackLists();
			return true;
		}

		return false;
	}

	private boolean updateCurrentStatusValue(String field, int value) {
        // The first value seen for a field always counts as a change, even 0.
        boolean changed = !mCurrentStatuses.containsKey(field) || mCurrentStatuses.get(field).intValue() != value;

        if (changed) {
            mCurrentStatuses.put(field, value);
            return true;
        } else {
            return false;
        }
    }

    public boolean hasBlacklistsForStatusChange() {
        return mFilterStatusConditions.size() > 0;
    }

    /**
     * Merges a batch of setting values into the stored map and returns true only when a change
     * needs the blacklists and protune reset commands refreshed. A key not stored yet always
     * counts as changed. For an existing boolean key the incoming value is first reduced to 0 or
     * 1, so stored 1 and incoming 7 count as unchanged.
     */
    public boolean updateSettings(Map<String, Number> settings, EnumSet<CameraFields> outChangedFields) {
        boolean structureChanged = false;

        for (String setting : settings.keySet()) {
            boolean changed = !mExtendedSettings.containsKey(setting);
            int newValue = settings.get(setting).intValue();
            if (!changed) {
                if (isBooleanSetting(setting)) {
                    newValue = newValue > 0 ? 1 : 0;
                }

                changed |= (mExtendedSettings.get(setting).intValue() != newValue);
            }

            if (changed) {
                Log.d(TAG, "updateSettings: setting changed: " + setting + " from " + mExtendedSettings.get(setting) + " to " + newValue);
                mExtendedSettings.put(setting, newValue);

                // These keys are stored but skipped before the branches below, so they never set
                // structureChanged and never trigger a blacklist refresh.
                if ("43".equals(setting) || "42".equals(setting) ||
                        "41".equals(setting) || "44".equals(setting) ||
                        "46".equals(setting) || "45".equals(setting)) {
                    // stored only, no further handling for these settings
                    continue;
                }

                if (setting.equals("camera/blx")) {
                    setCameraBatteryLevel(newValue);
                    outChangedFields.add(CameraFields.BatteryLevelsAndTime);

                } else if (setting.equals("camera/OM")) {
                    setIsInOtaMode(newValue > 0 ? true : false);
                    return true;

                } else if (setting.equals("ota_cancelled")) {
                    outChangedFields.add(CameraFields.OtaCancelled);

                } else if(setting.equals("secondary_camera_battery_level")) {
                    // The new value is already in mExtendedSettings at this point, so the
                    // secondary battery state reads it through getSecondaryCameraBatteryLevel.
                    mSecondaryBatteryState.update();
                    updateSettingValue(setting, newValue);
                } else {
                    updateSettingValue(setting, newValue);
                    structureChanged = true;
                }
            }
        }

        // Blacklists and protune reset visibility are recomputed once per batch, and only when a
        // setting outside the special cases above changed.
        if(structureChanged) {
            updateBlackLists();
            handleResetProtuneCommand("GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT", "10");
            handleResetProtuneCommand("GPCAMERA_PHOTO_PROTUNE_RESET_TO_DEFAULT", "21");
            handleResetProtuneCommand("GPCAMERA_MULTISHOT_PROTUNE_RESET_TO_DEFAULT", "34");
        }

        return structureChanged;
    }

    private void handleResetProtuneCommand(String commandName, String protuneSetting) {
		GpCommand command = findCommand(commandName);
		if(command == null) {
			return;
		}

		GoProSetting protune = findSetting(protuneSetting);
		if(protune == null) {
			return;
		}

		// The reset command is shown only while its protune setting is both selected (value above
		// 0) and visible.
		command.setVisibility(protune.getSelectedValue() > 0 && protune.isVisible());
    }

	public void setBluetoothAddress(@NonNull String address) {
        // Null and empty both become "", so the stored address is never null.
        if (TextUtils.isEmpty(address)) {
            mBluetoothAddress = "";
        } else {
            mBluetoothAddress = address;
        }
    }

	public boolean isInOtaMode() {
		return mIsInOtaMode;
	}
	public void setIsInOtaMode(boolean isInOtaMode) {
		mIsInOtaMode = isInOtaMode;
	}

	public void setCameraOn(boolean turnedOn) {
		this.mCameraOn = turnedOn;
	}

	public void setCameraReady(boolean ready) {
		mCameraReady = ready;

	}

	public void setPreviewSupported(boolean supported){ mPreviewSupported = supported; }

	public void setBOSSReady(boolean ready) {
		mBOSSReady = ready;
	}

	public void setCameraBusy(boolean cameraBusy) {
		mCameraBusy = cameraBusy;
	}

	public void setShutterOn(boolean shutterOn) {
		this.mShutterOn = shutterOn;
	}

	public void setBacPacBatteryLevel(int batteryLevel) {
		mBacPacBatteryLevel = batteryLevel;
	}

	public void setCameraBatteryLevel(int batteryLevel) {
		mCameraBatteryLevel = batteryLevel;
		// The battery state is re-evaluated on every call, even when the level is unchanged.
		mBatteryState.update();
	}

	public void setCameraBatteryLevelFineGrained(int fineGrained){
		mCameraBatteryLevelFineGrained = fineGrained;
	}

	public void setWifiLevel(int wifiLevel) {
		// The wifi state is re-evaluated only when the level actually changes.
		if (mWifiLevel != wifiLevel) {
			mWifiLevel = wifiLevel;
			mWifiState.update();
		}
	}

	public void setPlayBackPosition(long playbackPosition) {
		mPlaybackPosition = playbackPosition;
	}

	public void setMultiShotCountdown(long multiShotCountdown) {
		mMultiShotCountdown = multiShotCountdown;
	}

	public void setPhotosOnCard(long photos) {
		mPhotosOnCard = photos;
	}

	public void setPhotosAvailable(long photosAvailable) {
		mPhotosAvailable = photosAvailable;
	}

	public void setVideoOnCard(long videos) {
		mVideoOnCard = videos;
	}

	public void setVideoAvailable(long videoAvailable) {
		mVideoAvailable = videoAvailable;
	}

	public void setCameraTime(Date date){
		mCameraTime = date;
	}

	public long getPreviewStreamBufferingThresholdUs() {
		return mPreviewStreamBufferingThresholdUs;
	}

	/**
	 * Notify observers on the camera's handler thread.
	 *
	 * @param changedFields fields that changed
	 */
	public void notifyObservers(final EnumSet<CameraFields> changedFields) {
		// Delivery happens on this camera's own handler thread, in posting order. The observer
		// list is copied under its lock, so a callback may register or unregister observers
		// without disturbing the loop. After finish() quits the thread, posted notifications are
		// not run.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ArrayList<ICameraObserver> arrList;
				synchronized (mObservers) {
					arrList = new ArrayList<>(mObservers);
				}
				for (ICameraObserver observer : arrList) {
					observer.onDataChanged(GoProCamera.this, mCameraFacade, changedFields);
				}
			}
		});
	}

	/**
	 * notify listeners of exposure select changes
	 */
	public void notifyStatusObservers() {
		mExposureSelectUpdater.notifyObservers();
	}

	@Override
	public boolean isCommandSupported(String commandKey) { return mCommandSenderManager.isCommandSupported(commandKey); }

	@Override
	public boolean isCommandAvailable(String commandKey) {
		return mCommandSenderManager.isCommandAvailable(commandKey);
	}

	@Override
	public void restartCommandSender() {

	}

	/**
	 * The port is fixed at 80.
	 */
	int getPort() {

		return 80;
	}

	@Deprecated
	public boolean isObserver(CameraObserver observer) {
		return isObserver(new CameraObserverAdapter(observer));
	}

	public boolean isObserver(ICameraObserver observer) {

		synchronized (mObservers) {
			return mObservers.contains(observer);
		}
	}

	private boolean getBooleanStatus(String key) {

		return mCurrentStatuses.containsKey(key) && mCurrentStatuses.get(key).intValue() > 0;
	}

    private int getIntStatus(String key, int def) {

        if(mCurrentStatuses.containsKey(key)) {
            return mCurrentStatuses.get(key).intValue();

        } else {
            return def;
        }
    }

	/**
	 * @param setting Setting key
	 * @return Is boolean setting
	 */
  private boolean isBooleanSetting(String setting) {

    // Matching ignores case. Keys listed here are reduced to 0 or 1 before comparison in
    // updateSettings.
    return (setting.equalsIgnoreCase("camera_3D_incompatible")
      || setting.equalsIgnoreCase("camera_3D_ready")
      || setting.equalsIgnoreCase("bombie_attached")
      || setting.equalsIgnoreCase("camera/BR")
      || setting.equalsIgnoreCase("is_boradcasting")
      || setting.equalsIgnoreCase("camera/UP")
      || setting.equalsIgnoreCase("camera/OM")
      || setting.equalsIgnoreCase("lcd_attached")
      || setting.equalsIgnoreCase("camera/LL")
      || setting.equalsIgnoreCase("camera/LW")
      || setting.equalsIgnoreCase("camera/VM")
      || setting.equalsIgnoreCase("camera/DS")
      || setting.equalsIgnoreCase("ota_cancelled")
      || setting.equalsIgnoreCase("is_preview_available")
      || setting.equalsIgnoreCase("is_protune_custom")
      || setting.equalsIgnoreCase("camera/PT")
      || setting.equalsIgnoreCase("is_sderror")
      || setting.equalsIgnoreCase("secondary_camera_is_sderror")
      || setting.equalsIgnoreCase("bacpac/SH")
      || setting.equalsIgnoreCase("camera/EX")
      || setting.equalsIgnoreCase("is_uploading")
    );
  }

	private void onCameraThresholdStateChange(CameraLowThresholdState camState) {
		// The broadcast is local to this app. Its action is the action string of the state just
		// entered.
		Intent intent = new Intent(camState.getAction());
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Fills null setting lists in place on the caller's definition, which it mutates rather than
	 * copies. Modes and capabilities are not checked here.
	 */
	private static final CameraDefinition validateCameraDefinition(CameraDefinition cameraDefinition) {
		SettingParser.SettingParseResults results = cameraDefinition.Settings;
		if (results == null) {
			results = new SettingParser.SettingParseResults();
			cameraDefinition.Settings = results;
		}

		if (results.SettingsFlatList == null) {
			results.SettingsFlatList = new ArrayList<>();
		}
		if (results.SettingSections == null) {
			results.SettingSections = new ArrayList<>();
		}
		if (results.Filters == null) {
			results.Filters = new ArrayList<>();
		}
		if (results.Commands == null) {
			results.Commands = new ArrayMap<>();
		}

		return cameraDefinition;
	}

	/**
	 * Identity is the GUID alone, so two instances built from the same GUID are equal and hash
	 * alike in sets and maps.
	 */
	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		result = prime * result + ((mGuid == null) ? 0 : mGuid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		GoProCamera other = (GoProCamera) obj;
		if (mGuid == null) {
			if (other.mGuid != null) {
				return false;
			}
		} else if (!mGuid.equals(other.mGuid)) {
			return false;
		}

		return true;
	}
	private class SecondaryOkayBatteryState implements CameraLowThresholdState {

		@Override
		public void update() {
			if (mCameraBatteryHelper.isSecondaryCameraBatteryLow()) {
				mSecondaryBatteryState = mSecondaryLowBatteryState;
				onCameraThresholdStateChange(mSecondaryBatteryState);
			}
		}

		@Override
		public boolean isLow() {
			return false;
		}

		@Override
		public String getAction() {
			return "gopro.intent.action.SECONDARY_BATTERY_OKAY";
		}

	}

	private class SecondaryLowBatteryState implements CameraLowThresholdState {

		@Override
		public void update() {
			// A hidden or missing secondary battery setting reads as -1, which keeps the state
			// low.
			if (getSecondaryCameraBatteryLevel() >= 2) {
				mSecondaryBatteryState = mSecondaryOkayBatteryState;
				onCameraThresholdStateChange(mSecondaryBatteryState);
			}
		}

		@Override
		public boolean isLow() {
			return true;
		}

		@Override
		public String getAction() {
			return "gopro.intent.action.SECONDARY_BATTERY_LOW";
		}

	}

	private class OkayWifiState implements CameraLowThresholdState {

		@Override
		public void update() {
			if (getWifiLevel() <= 1) {
				mWifiState = mLowWifiState;
				onCameraThresholdStateChange(mWifiState);
			}
		}

		@Override
		public boolean isLow() {
			return false;
		}

		@Override
		public String getAction() {
			return "gopro.intent.action.WIFI_OKAY";
		}

	}

	private class LowWifiState implements CameraLowThresholdState {

		@Override
		public void update() {
			if (getWifiLevel() >= 3) {
				mWifiState = mOkayWifiState;
				onCameraThresholdStateChange(mWifiState);
			}
		}

		@Override
		public boolean isLow() {
			return true;
		}

		@Override
		public String getAction() {
			return "gopro.intent.action.WIFI_LOW";
		}

	}

	/**
	 * A threshold state. update() checks the current level and may swap the owning field to the
	 * other state, and getAction names the intent broadcast on entry.
	 */
	private interface CameraLowThresholdState {

		void update();

		String getAction();

		boolean isLow();

	}

	private class OkayBatteryState implements CameraLowThresholdState {

		@Override
		public void update() {
			if (mCameraBatteryHelper.isCameraBatteryLow()) {
				mBatteryState = mLowBatteryState;
				onCameraThresholdStateChange(mBatteryState);
			}
		}

		@Override
		public boolean isLow() {
			return false;
		}

		@Override
		public String getAction() {
			return "gopro.intent.action.BATTERY_OKAY";
		}

	}

	private class LowBatteryState implements CameraLowThresholdState {

		@Override
		public void update() {
			// Leaving the low state needs 2 or more bars from the battery helper. Entering it is
			// decided by the helper's own low check, so the two thresholds can differ.
			if (mCameraBatteryHelper.getCameraBatteryLevel() >= 2) {
				mBatteryState = mOkayBatteryState;
				onCameraThresholdStateChange(mBatteryState);
			}
		}

		@Override
		public boolean isLow() {
			return true;
		}

		@Override
		public String getAction() {
			return "gopro.intent.action.BATTERY_LOW";
		}

	}

	/**
	 * Forwards setting callbacks by posting them to a handler. Equality and hash depend only on
	 * the delegate, so a fresh wrapper can find and remove the registered one whatever its
	 * handler.
	 */
	private static class RunObserverOnHandler implements ISettingObserver {

		private final ISettingObserver mObserver;
		private final Handler mHandler;

		public RunObserverOnHandler(ISettingObserver delegate, Handler target) {
			mObserver = delegate;
			mHandler = target;
		}

		@Override
		public void onSelectedValueChanged(final String settingKey, final SettingOption newOption) {
			mHandler.post(new Runnable() {
				@Override public void run() {
					mObserver.onSelectedValueChanged(settingKey, newOption);
				}
			});
		}

		@Override
		public void onEnabledChanged(final String settingKey, final boolean isEnabled) {
			mHandler.post(new Runnable() {
				@Override public void run() {
					mObserver.onEnabledChanged(settingKey, isEnabled);
				}
			});
		}

		@Override
		public void onSettingOptionsChanged(final String settingKey, final List<SettingOption> newOptions) {
			mHandler.post(new Runnable() {
				@Override public void run() {
					mObserver.onSettingOptionsChanged(settingKey, newOptions);
				}
			});
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mObserver == null) ? 0 : mObserver.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			if (getClass() != obj.getClass()) {
				return false;
			}

			RunObserverOnHandler other = (RunObserverOnHandler) obj;

			if (mObserver == null) {
				if (other.mObserver != null) {
					return false;
				}

			} else if (!mObserver.equals(other.mObserver)) {
				return false;
			}

			return true;
		}
	}
}
