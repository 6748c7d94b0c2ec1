/*
 * Shows the known light peripherals in a RecyclerView and turns user actions on that list into
 * commands for the lights. onStart binds to LCBluetoothService. Once it connects, the activity
 * registers itself as the Bluetooth listener, builds its rows from the service's connected and
 * user-disconnected peripherals, and starts a scan after the permission and location checks pass.
 * Discovered lights are connected or sent to RegistrationHelper, and the ready, disconnect and
 * battery callbacks update the LumeLight objects and refresh their rows. Adapter callbacks and the
 * all on/off menu item find the connected peripheral whose name matches a light and send
 * LCFlashControl commands built from that light's duration and brightness. Every command path
 * needs the service reference, which is null before the first connection and after
 * onServiceDisconnected.
 */
package com.telnonex.lumex;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.telnonex.lumecubesdk.FlashBrightness;
import com.telnonex.lumecubesdk.FlashDuration;
import com.telnonex.lumecubesdk.LCBluetoothListener;
import com.telnonex.lumecubesdk.LCBluetoothService;
import com.telnonex.lumecubesdk.LCFlashControl;
import com.telnonex.lumecubesdk.LCPeripheral;
import com.telnonex.lumecubesdk.StrobeFrequency;
import com.telnonex.lumecubesdk.VideoDuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own ServiceConnection, Bluetooth listener and adapter callback, so the service and
 * the adapter call straight into the methods below. The Bluetooth callbacks post their adapter
 * notifications through runOnUiThread.
 */
public class PeripheralListActivity extends LCBaseAppCompatActivity implements ServiceConnection, LCBluetoothListener, LumeLightRecyclerViewAdapter.LumeLightRecyclerViewAdapterCallback {

    private static final String TAG = "PeripheralListActivity";

    private RecyclerView mRecyclerView;
    private LumeLightRecyclerViewAdapter mLumeLightRecyclerViewAdapter;
    private MenuItem mAllOnButton;
    /**
     * Records what the menu button did last, not the measured state of the lights, and flips on
     * every press of the all on/off item.
     */
    private boolean mAllLightsOn = false; //assume all the lights are off at app launch

    /**
     * Groups lights by model for building the display order. Each model's list holds at most one
     * light per identifier, which addLumeLightToConnectionsForPeripheralWithKey enforces.
     */
    private Map<LightModel, ArrayList<LumeLight>> mLumeLightConnectionsDict;
    /**
     * Display order handed to the adapter in onCreate. This activity only inserts into it and
     * never removes or clears entries.
     */
    private ArrayList<LumeLight> mLumeLightConnectionsList;

    private LCBluetoothService mLCBluetoothService;
    /**
     * Set from bindService's return value in onStart, set true in onServiceConnected, and cleared
     * after unbinding or in onServiceDisconnected. It guards unbindService and the handling of
     * discoveries.
     */
    private boolean mBound;
    /**
     * True while a permission request is outstanding, so repeated discovery attempts do not stack
     * requests. It is reset in onRequestPermissionsResult.
     */
    private boolean mRequestingPermissions;

    private PermissionsManager mPermissionsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.peripheral_list_activity);
        this.setTitle(Html.fromHtml("<font color='#000000'>MISSION CONTROL</font>"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mLumeLightConnectionsDict = new HashMap<>();
        mLumeLightConnectionsList = new ArrayList<>();

        // mLCBluetoothService is still null here because only onServiceConnected sets it, so this
        // call adds nothing. The rows are filled once the service connects.
        populateTableDataWithConnectedPeripherals();

        // The adapter gets the list and this activity as its callback, which routes row actions
        // into the LumeLightRecyclerViewAdapterCallback methods further down.
        mLumeLightRecyclerViewAdapter = new LumeLightRecyclerViewAdapter(this, mLumeLightConnectionsList);
        mLumeLightRecyclerViewAdapter.setLumeLightRecyclerViewAdapterCallback(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.peripheral_list);

        // Layout setup is skipped when the inflated layout has no view with this id.
        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            mRecyclerView.addItemDecoration(new ListItemDivider(this));
            mRecyclerView.setAdapter(mLumeLightRecyclerViewAdapter);
            new ItemTouchHelper(new SwipeHelper()).attachToRecyclerView(mRecyclerView);
        }

        mPermissionsManager = new PermissionsManager(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The callback is replaced on each start, and each connection request the helper reports
        // shows a toast on this screen.
        RegistrationHelper.getInstance(this).setRegistrationHelperCallback(new RegistrationHelper.RegistrationHelperCallback() {
            @Override
            public void connectionRequested() {
                showToast(getString(R.string.registration_connecting));
            }
        });
        Log.i(TAG, "Binding service to activity");
        Intent intent = new Intent(this, LCBluetoothService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. mBound only records that the
        // bind request was accepted; the service reference arrives later in onServiceConnected.
        mBound = bindService(intent, this, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    /**
     * Unbinds only when bound, because unbinding a connection that is not bound throws. Every
     * listed light is marked Disconnected, whether its row is attached or not.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mBound) {
            Log.i(TAG, "Unbinding service from activity");
            unbindService(this);
            mBound = false;
        }

        //set all lights to 'disconnected' state
        for (LumeLight light : mLumeLightConnectionsList) {
            light.setStatus(LightStatus.Disconnected);
        }
        // A full refresh is used because every row's status may have changed.
        mLumeLightRecyclerViewAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.peripheral_list_item, menu);
        // Kept so onOptionsItemSelected can swap this item's icon.
        mAllOnButton = menu.findItem(R.id.all_on_button);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.all_on_button) {
            Log.i(TAG, "All On/Off button pressed");

            // The icon shows the action the next press will take: after turning all lights off it
            // shows the all-on icon, and the reverse after turning them on.
            if (mAllLightsOn) {
                turnOffAllConnectedLights();

                mAllOnButton.setIcon(R.drawable.all_on_icon_large);
                mAllLightsOn = false;
            }
            else {
                turnOnAllConnectedLights();

                mAllOnButton.setIcon(R.drawable.all_off_icon_large);
                mAllLightsOn = true;
            }
        }

        // Returns true for every item, so no selection reaches the superclass handler.
        return true;
    }

    private void populateTableDataWithConnectedPeripherals() {
        // Does nothing until the service is bound.
        if (mLCBluetoothService != null) {
            //first connected devices
            for (LCPeripheral peripheral : mLCBluetoothService.getConnectedPeripherals()) {
                LightModel model = LumeLight.getLightModelForPeripheralName(peripheral.getBluetoothDeviceName());
                // Only the four listed models get a row; any other model returned for the name is
                // ignored.
                switch(model) {
                    case LifeLitePeripheral:
                    case TelnoNexPeripheral:
                    case TelnoNexV2Peripheral:
                    case SumoPeripheral: {
                        addLumeLightToConnectionsForPeripheralWithKey(peripheral, model, LightStatus.Connected);
                    }
                    break;
                    default: break;
                }
            }

            //then disconnected devices
            for (LCPeripheral peripheral : mLCBluetoothService.getUserDisconnectedPeripherals()) {
                LightModel model = LumeLight.getLightModelForPeripheralName(peripheral.getBluetoothDeviceName());
                switch(model) {
                    case LifeLitePeripheral:
                    case TelnoNexPeripheral:
                    case TelnoNexV2Peripheral:
                    case SumoPeripheral: {
                        addLumeLightToConnectionsForPeripheralWithKey(peripheral, model, LightStatus.Disconnected);
                    }
                    break;
                    default: break;
                }
            }

            // Merges the dictionary into the display list and leaves lights that are already
            // listed where they are.
            createLumeLightConnectionsList();
        }
    }

    /**
     * Adds a light for the peripheral under its model key unless that model's list already holds a
     * light with the same identifier. The LumeLight comes from LCDatabaseManager, and the status
     * is set only on newly added lights, so an existing light keeps its current status.
     */
    private void addLumeLightToConnectionsForPeripheralWithKey(LCPeripheral peripheral, LightModel key, LightStatus status) {
        ArrayList<LumeLight> lightsForKey;
        lightsForKey = mLumeLightConnectionsDict.get(key);
        if (lightsForKey != null) {
            //if the light is already in the connections dictionary, don't add it again
            LumeLight existingLight = findLumeLightInListWithIdentifier(lightsForKey, peripheral.getBluetoothDeviceName());
            if (existingLight == null) {
                LumeLight light = LCDatabaseManager.getInstance(this).getOrCreateLumeLightForPeripheral(peripheral);
                light.setStatus(status);
                lightsForKey.add(light);
                mLumeLightConnectionsDict.put(key, lightsForKey);
            }
        }
        else {
            // First light of this model, so a new list is created and stored under the key.
            lightsForKey = new ArrayList<LumeLight>();
            LumeLight light = LCDatabaseManager.getInstance(this).getOrCreateLumeLightForPeripheral(peripheral);
            light.setStatus(status);
            lightsForKey.add(light);
            mLumeLightConnectionsDict.put(key, lightsForKey);
        }
    }

    /**
     * Rebuilds the display order as TelnoNex lights, then TelnoNexV2, then LifeLite. A light whose
     * identifier is already in the list is skipped, so repeated calls only insert new lights. Each
     * new light goes right after the last light of its own model, or after the nearest earlier
     * model group, or at index 0. For example, with [CubeA, V2B], a new LifeLite C goes to index
     * 2, and a new Cube D then goes to index 1, giving [CubeA, CubeD, V2B, CubeC].
     */
    private void createLumeLightConnectionsList() {
        //order is TelnoNexPeripheral, TelnoNexV2Peripheral, LifeLitePeripheral

        //look at TelnoNexPeripherals first
        ArrayList<LumeLight> telnoNexLights = mLumeLightConnectionsDict.get(LightModel.TelnoNexPeripheral);
        if (telnoNexLights != null) {
            for (LumeLight newLight : telnoNexLights) {
                LumeLight existingLumeLight = findLumeLightInListWithIdentifier(mLumeLightConnectionsList, newLight.getLumeLightIdentifier());
                if (existingLumeLight == null) {
                    //add the new light after the last light of its type
                    int indexOfLastPeripheralType = getIndexOfLastLumeLightOfType(LightModel.TelnoNexPeripheral);
                    if (indexOfLastPeripheralType == -1) {
                        //this is the first light of this type - add at the beginning of the list
                        mLumeLightConnectionsList.add(0, newLight);
                    }
                    else {
                        // Inserting right after the last light of this model keeps each model's
                        // lights in the order they appear in the dictionary list.
                        mLumeLightConnectionsList.add(indexOfLastPeripheralType + 1, newLight);
                    }
                }
            }
        }

        //look at TelnoNexV2Peripherals second
        ArrayList<LumeLight> telnoNexV2Lights = mLumeLightConnectionsDict.get(LightModel.TelnoNexV2Peripheral);
        if (telnoNexV2Lights != null) {
            for (LumeLight newLight : telnoNexV2Lights) {
                LumeLight existingLumeLight = findLumeLightInListWithIdentifier(mLumeLightConnectionsList, newLight.getLumeLightIdentifier());
                if (existingLumeLight == null) {
                    //add the new light after the last light of its type
                    int indexOfLastPeripheralType = getIndexOfLastLumeLightOfType(LightModel.TelnoNexV2Peripheral);
                    // No V2 light is listed yet, so it goes after the last TelnoNex light and V2
                    // lights never land ahead of them.
                    if (indexOfLastPeripheralType == -1) {
                        //check if we have any of type 1, don't add at the beginning of list
                        indexOfLastPeripheralType = getIndexOfLastLumeLightOfType(LightModel.TelnoNexPeripheral);
                        if (indexOfLastPeripheralType == -1) {
                            //this is the first light of this type - add at the beginning of the list
                            mLumeLightConnectionsList.add(0, newLight);
                        } else {
                            mLumeLightConnectionsList.add(indexOfLastPeripheralType + 1, newLight);
                        }
                    }
                    else {
                        mLumeLightConnectionsList.add(indexOfLastPeripheralType + 1, newLight);
                    }
                }
            }
        }

        //look at LifeLitePeripherals third
        ArrayList<LumeLight> lifeLiteLights = mLumeLightConnectionsDict.get(LightModel.LifeLitePeripheral);
        if (lifeLiteLights != null) {
            for (LumeLight newLight : lifeLiteLights) {
                LumeLight existingLumeLight = findLumeLightInListWithIdentifier(mLumeLightConnectionsList, newLight.getLumeLightIdentifier());
                if (existingLumeLight == null) {
                    //add the new light after the last light of its type
                    int indexOfLastPeripheralType = getIndexOfLastLumeLightOfType(LightModel.LifeLitePeripheral);
                    // No LifeLite light is listed yet, so the nearest earlier group is tried, V2
                    // first and then TelnoNex, before falling back to index 0.
                    if (indexOfLastPeripheralType == -1) {
                        //check if we have any of type 2, don't add at the beginning of the list
                        indexOfLastPeripheralType = getIndexOfLastLumeLightOfType(LightModel.TelnoNexV2Peripheral);
                        if (indexOfLastPeripheralType == -1) {
                            //check if we have any of type 1, don't add at the beginning of list
                            indexOfLastPeripheralType = getIndexOfLastLumeLightOfType(LightModel.TelnoNexPeripheral);
                            if (indexOfLastPeripheralType == -1) {
                                //this is the first light of this type - add at the beginning of the list
                                mLumeLightConnectionsList.add(0, newLight);
                            } else {
                                mLumeLightConnectionsList.add(indexOfLastPeripheralType + 1, newLight);
                            }
                        } else {
                            mLumeLightConnectionsList.add(indexOfLastPeripheralType + 1, newLight);
                        }
                    }
                    else {
                        mLumeLightConnectionsList.add(indexOfLastPeripheralType + 1, newLight);
                    }
                }
            }
        }
    }

    /**
     * Linear scan that returns the first light whose identifier equals the given one. It returns
     * null for no match or an empty list. Callers pass Bluetooth device names as identifiers.
     */
    private LumeLight findLumeLightInListWithIdentifier(ArrayList<LumeLight> lightList, String identifier) {
        for (LumeLight light : lightList) {
            if (light.getLumeLightIdentifier().equals(identifier)) {
                return light;
            }
        }

        return null;
    }

    /**
     * Scans from the end, so the first hit is the last light of that model. For [Cube, Cube, V2]
     * and the TelnoNex model it returns 1. With no light of the model it returns -1, which callers
     * test for.
     */
    private int getIndexOfLastLumeLightOfType(LightModel lightModel) {
        for (int i = mLumeLightConnectionsList.size() - 1; i >= 0; i--) {
            if (mLumeLightConnectionsList.get(i).getModel() == lightModel) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Searches only the row views currently attached to the RecyclerView and returns the adapter
     * position of the match. A light whose row is not attached gives -1, and callers then skip the
     * row refresh.
     */
    private int getIndexForPeripheral(String identifier) {
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View v = mRecyclerView.getChildAt(i);
            if (v != null) {
                RecyclerView.ViewHolder vh = mRecyclerView.getChildViewHolder(v);
                // Holders of other types are skipped, and the light is read from each
                // LCViewHolder's light field.
                if (vh != null && vh instanceof LumeLightRecyclerViewAdapter.LCViewHolder) {
                    if (((LumeLightRecyclerViewAdapter.LCViewHolder) vh).light.getLumeLightIdentifier().equals(identifier)) {
                        // getAdapterPosition gives RecyclerView.NO_POSITION, which is -1, for a
                        // holder pending layout, so callers treat that case the same as no
                        // attached row.
                        return vh.getAdapterPosition();
                    }
                }
            }
        }

        return -1;
    }

    ///////////////////////////////////////////////////////////
    // ServiceConnection
    ///////////////////////////////////////////////////////////

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.i(TAG, "Service connected");
        // The cast holds only for the LocalBinder returned by the in-process service.
        LCBluetoothService.LocalBinder binder = (LCBluetoothService.LocalBinder) service;
        mLCBluetoothService = binder.getService();
        // The listener is set before the list is built, so discovery and status callbacks from the
        // service reach this activity.
        mLCBluetoothService.setBluetoothListener(this);
        mBound = true;

        // With the service present, this fills the dictionary and the list, and the full refresh
        // shows the new rows.
        populateTableDataWithConnectedPeripherals();
        mLumeLightRecyclerViewAdapter.notifyDataSetChanged();

        // Scanning starts last, after rows exist for the peripherals the service already knows.
        discoverLumeCubes();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.i(TAG, "Service disconnected");
        // Clearing the reference makes every command path skip its work until the service connects
        // again.
        mLCBluetoothService = null;
        mBound = false;
    }

    /**
     * Runs its checks in a fixed order: location permission, location services, the service
     * reference, Bluetooth initialization and Bluetooth power, and only then starts a scan if none
     * is running. A missing permission triggers one request at a time. Location services being off
     * asks the user to enable them. A failed initialization or Bluetooth being off only shows a
     * toast. With no service bound, nothing happens.
     */
    private void discoverLumeCubes() {
        if (mPermissionsManager.locationPermissionEnabled()) {
            Log.d(TAG, "Location permissions enabled");

            if (mPermissionsManager.locationServicesEnabled()) {
                Log.d(TAG, "Location services ON");

                if (mLCBluetoothService != null) {
                    if (mLCBluetoothService.initializeBluetooth()) {
                        if (mLCBluetoothService.isBluetoothEnabled()) {
                            if (!mLCBluetoothService.isScanning()) {
                                Log.i(TAG, "Starting scan");
                                mLCBluetoothService.startScan();
                            }
                        }
                        else {
                            showToast("Bluetooth off - unable to connect Lume Cubes");
                        }
                    }
                    else {
                        showToast("Bluetooth failure - please restart device");
                    }
                }
            }
            else {
                Log.i(TAG, "Location services OFF");
                mPermissionsManager.requestEnableLocationServices();
            }
        }
        else {
            // Skipped while a request is outstanding. A granted location result calls this method
            // again.
            if (!mRequestingPermissions) {
                mRequestingPermissions = true;
                mPermissionsManager.requestPermissions();
            }
        }
    }

    ///////////////////////////////////////////////////////////
    // LCBluetoothListener
    ///////////////////////////////////////////////////////////

    @Override
    public void bluetoothPoweredOff() {
        // Only logs, and rows keep their current status.
        Log.i(TAG, "Bluetooth powered off");
    }

    @Override
    public void telnoNexLightDiscovered(LCPeripheral peripheral) {
        Log.i(TAG, peripheral.getBluetoothDeviceName() + " discovered");
        // Discoveries are ignored while unbound.
        if (mBound && mLCBluetoothService != null) {
            // Registered names connect straight away. Unknown ones are handed to
            // RegistrationHelper together with this activity and the service.
            if (LCDatabaseManager.getInstance(this).isRegisteredLight(peripheral.getBluetoothDeviceName())) {
                mLCBluetoothService.connectTelnoNexPeripheral(peripheral);
            }
            else {
                RegistrationHelper.getInstance(this).initiatePeripheralRegistrationWithActivityAndService(peripheral, this, mLCBluetoothService);
            }
        }
    }

    @Override
    public void telnoNexLightConnected(LCPeripheral peripheral) {
        Log.i(TAG, peripheral.getBluetoothDeviceName() + " connected");
    }

    @Override
    public void telnoNexLightReady(LCPeripheral peripheral) {
        Log.i(TAG, peripheral.getBluetoothDeviceName() + " ready");

        // Looks the light up by device name, since a light's identifier is compared against the
        // peripheral's Bluetooth name throughout this class.
        final LumeLight light = findLumeLightInListWithIdentifier(mLumeLightConnectionsList, peripheral.getBluetoothDeviceName());

        if (light != null) {
            // Sets plain Connected, which is distinct from Connected_ON and Connected_OFF; only
            // the command methods in this class set those two.
            light.setStatus(LightStatus.Connected);

            final int tableIndex = getIndexForPeripheral(light.getLumeLightIdentifier());
            if (tableIndex != -1) {
                // Adapter notifications go through runOnUiThread, which runs at once on the UI
                // thread and posts the work otherwise, so this callback may arrive on any thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mLumeLightRecyclerViewAdapter.notifyItemChanged(tableIndex);
                    }
                });
            }
        }
        else {
            // Unknown light: the list is rebuilt from the service lists, which inserts the light
            // at its model position, and then all rows are refreshed.
            populateTableDataWithConnectedPeripherals();

            runOnUiThread(new Runnable() {
                public void run() {
                    mLumeLightRecyclerViewAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void telnoNexLightDisconnected(LCPeripheral peripheral) {
        Log.i(TAG, peripheral.getBluetoothDeviceName() + " disconnected(" + peripheral.getConnectionState() + ")");

        // Follows the same pattern as telnoNexLightReady, but sets Disconnected and refreshes the
        // matching row if it is attached.
        final LumeLight light = findLumeLightInListWithIdentifier(mLumeLightConnectionsList, peripheral.getBluetoothDeviceName());

        if (light != null) {
            light.setStatus(LightStatus.Disconnected);

            final int tableIndex = getIndexForPeripheral(light.getLumeLightIdentifier());
            if (tableIndex != -1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mLumeLightRecyclerViewAdapter.notifyItemChanged(tableIndex);
                    }
                });
            }
        }
        else {
            populateTableDataWithConnectedPeripherals();

            runOnUiThread(new Runnable() {
                public void run() {
                    mLumeLightRecyclerViewAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void telnoNexLightBatteryLevelUpdated(int batteryLevel, LCPeripheral peripheral) {
        Log.i(TAG, peripheral.getBluetoothDeviceName() + " battery level: " + batteryLevel);

        // Stays -1 when no light changed or the changed light's row is not attached, and then no
        // refresh is posted.
        int updateItem = -1; //only update the adapter if we changed something

        //loop through and update the adapter
        for (LumeLight light : mLumeLightConnectionsList) {
            // Example: a stored level of 80 with a reported 80 leaves the light untouched, while a
            // reported 75 stores 75 and looks up its row. If several lights match, the row of the
            // last one is refreshed.
            if (light.getLumeLightIdentifier().equals(peripheral.getBluetoothDeviceName()) && light.getBatteryLevel() != batteryLevel) {
                light.setBatteryLevel(batteryLevel);
                updateItem = getIndexForPeripheral(light.getLumeLightIdentifier());
            }
        }

        if (updateItem != -1) {
            // Copied to a final local so the Runnable can capture it.
            final int updateItemFinal = updateItem;
            runOnUiThread(new Runnable() {
                public void run() {
                    mLumeLightRecyclerViewAdapter.notifyItemChanged(updateItemFinal);
                }
            });
        }
    }

    @Override
    public void telnoNexLightSignalStrengthUpdated(int signalStrength, LCPeripheral peripheral) {
        Log.i(TAG, peripheral.getBluetoothDeviceName() + " signal strength: " + signalStrength);
    }

    @Override
    public void telnoNexLightWritten(LCPeripheral peripheral, boolean success) {
        // Successful writes are not logged, and failures are only logged, with no retry.
        if (!success) {
            Log.i(TAG, "ERROR: Failure to write command to " + peripheral.getBluetoothDeviceName());
        }
    }

    ///////////////////////////////////////////////////////////
    // LumeLightRecyclerViewAdapterCallback
    ///////////////////////////////////////////////////////////

    @Override
    public void lumeLightTurnedOn(LumeLight light) {
        // Sends the on-command that matches the light's saved duration and brightness.
        setLightStateOnWithSettings(light);
    }

    @Override
    public void lumeLightTurnedOff(LumeLight light) {
        // Without a connected peripheral, nothing is sent and the status is left as it is.
        LCPeripheral peripheral = getLCPeripheralForLumeLight(light);
        if (peripheral != null) {
            LCFlashControl.turnOffVideoLightOnTelnoNex(mLCBluetoothService, peripheral);
            light.setStatus(LightStatus.Connected_OFF);
        }
    }

    @Override
    public void lumeLightStateChanged(LumeLight light) {
        // The single flash goes out first. If the light is on, its settings are sent after it.
        if (light.isOptoTriggerOn()) {
            setLightStateForOpticalTrigger(light);
        }

        // Lights not in Connected_ON get no on-command, so changing settings does not switch an
        // off light on.
        if (light.getStatus() == LightStatus.Connected_ON) {
            //if the light is on update settings
            setLightStateOnWithSettings(light);
        }
    }

    @Override
    public void telnoNexOpticalTriggerStateChanged(LumeLight light) {
        LCPeripheral peripheral = getLCPeripheralForLumeLight(light);
        if (peripheral != null) {
            // Enabling fires one flash with the current settings before the trigger is enabled on
            // the device. Disabling sends only the disable command.
            if (light.isOptoTriggerOn()) {
                setLightStateForOpticalTrigger(light);
                LCFlashControl.enableOptoTriggerOnTelnoNex(mLCBluetoothService, peripheral);
            }
            else {
                LCFlashControl.disableOptoTriggerOnTelnoNex(mLCBluetoothService, peripheral);
            }
        }
    }

    @Override
    public void telnoNexDiveModeStateChanged(LumeLight light) {
        LCPeripheral peripheral = getLCPeripheralForLumeLight(light);
        if (peripheral != null) {
            // The command follows the flag already set on the light.
            if (light.isDiveModeOn()) {
                LCFlashControl.enableDiveModeOnTelnoNex(mLCBluetoothService, peripheral);
            }
            else {
                LCFlashControl.disableDiveModeOnTelnoNex(mLCBluetoothService, peripheral);
            }
        }
    }

    @Override
    public void userRequestedDisconnection(LumeLight light) {
        // Only a connected peripheral can be disconnected. The log prints null when no peripheral
        // matched.
        LCPeripheral peripheral = getLCPeripheralForLumeLight(light);
        Log.i(TAG, "TelnoNex peripheral: " + peripheral);

        if (mLCBluetoothService != null && peripheral != null) {
            mLCBluetoothService.disconnectTelnoNexPeripheral(peripheral);
        }
    }

    @Override
    public void userRequestedConnection(LumeLight light) {
        // Reconnection searches only the user-disconnected peripherals, so a light absent from
        // that list gets no connect call.
        LCPeripheral peripheral = getDisconnectedLCPeripheralForLumeLight(light);
        Log.i(TAG, "TelnoNex peripheral: " + peripheral);

        if (mLCBluetoothService != null && peripheral != null) {
            mLCBluetoothService.connectTelnoNexPeripheral(peripheral);
        }
    }

    //turn on all connected lights with current settings
    private void turnOnAllConnectedLights() {
        // While unbound, nothing is sent and no row is refreshed, yet the menu icon still flips in
        // onOptionsItemSelected.
        if (mLCBluetoothService != null) {
            //iterate over the lights and turn each on with its settings
            for (LumeLight light : mLumeLightConnectionsList) {
                // Lights without a connected peripheral are skipped inside
                // setLightStateOnWithSettings and keep their status.
                setLightStateOnWithSettings(light);
            }

            //update view holders with new state
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                View v = mRecyclerView.getChildAt(i);
                if (v != null) {
                    RecyclerView.ViewHolder vh = mRecyclerView.getChildViewHolder(v);
                    if (vh != null && vh instanceof LumeLightRecyclerViewAdapter.LCViewHolder && vh.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mLumeLightRecyclerViewAdapter.notifyItemChanged(vh.getAdapterPosition());
                    }
                }
            }
        }
    }

    //turn off all connected lights
    private void turnOffAllConnectedLights() {
        if (mLCBluetoothService != null) {
            //iterate over the lights and turn off each connected one
            for (LumeLight light : mLumeLightConnectionsList) {
                // Only connected lights get the off command and Connected_OFF; disconnected ones
                // keep their status.
                LCPeripheral peripheral = getLCPeripheralForLumeLight(light);
                if (peripheral != null) {
                    LCFlashControl.turnOffVideoLightOnTelnoNex(mLCBluetoothService, peripheral);
                    light.setStatus(LightStatus.Connected_OFF);
                }
            }

            //update view holders with new state
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                View v = mRecyclerView.getChildAt(i);
                if (v != null) {
                    RecyclerView.ViewHolder vh = mRecyclerView.getChildViewHolder(v);
                    if (vh != null && vh instanceof LumeLightRecyclerViewAdapter.LCViewHolder && vh.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mLumeLightRecyclerViewAdapter.notifyItemChanged(vh.getAdapterPosition());
                    }
                }
            }
        }
    }

    /**
     * Matches the light's identifier against the Bluetooth names of the service's connected
     * peripherals. It returns null when unbound or not connected, and every caller treats null as
     * nothing to send.
     */
    private LCPeripheral getLCPeripheralForLumeLight(LumeLight light) {
        if (mLCBluetoothService != null) {
            for (LCPeripheral peripheral : mLCBluetoothService.getConnectedPeripherals()) {
                if (peripheral.getBluetoothDeviceName().equals(light.getLumeLightIdentifier())) {
                    return peripheral;
                }
            }
        }

        return null;
    }

    /**
     * Same match against the user-disconnected peripherals, used only to reconnect.
     */
    private LCPeripheral getDisconnectedLCPeripheralForLumeLight(LumeLight light) {
        if (mLCBluetoothService != null) {
            for (LCPeripheral peripheral : mLCBluetoothService.getUserDisconnectedPeripherals()) {
                if (peripheral.getBluetoothDeviceName().equals(light.getLumeLightIdentifier())) {
                    return peripheral;
                }
            }
        }

        return null;
    }

    /**
     * Fires one flash whose brightness comes from getFlashBrightnessForInt and whose length comes
     * from the light's duration. Example: flash level 6 with OneEighthSecond fires HalfBrightness
     * for EighthSecond. Any other duration, such as Constant, falls to the default and fires for
     * one second.
     */
    private void setLightStateForOpticalTrigger(LumeLight light) {
        LCPeripheral peripheral = getLCPeripheralForLumeLight(light);
        if (mLCBluetoothService != null && peripheral != null) {
            FlashBrightness brightness = getFlashBrightnessForInt(light.getFlashBrightness());

            //fire once with flash brightness and flash duration
            switch (light.getDuration()) {
                case OneOneTwentyFifthSecond: {
                    LCFlashControl.fireFlashOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, FlashDuration.OneTwenthFifthSecond);
                } break;
                case OneSixtiethSecond: {
                    LCFlashControl.fireFlashOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, FlashDuration.SixtiethSecond);
                } break;
                case OneThirtiethSecond: {
                    LCFlashControl.fireFlashOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, FlashDuration.ThirtiethSecond);
                } break;
                case OneFifteenthSecond: {
                    LCFlashControl.fireFlashOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, FlashDuration.FifteenthSecond);
                } break;
                case OneEighthSecond: {
                    LCFlashControl.fireFlashOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, FlashDuration.EighthSecond);
                } break;
                case OneQuarterSecond: {
                    LCFlashControl.fireFlashOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, FlashDuration.QuarterSecond);
                } break;
                case OneHalfSecond: {
                    LCFlashControl.fireFlashOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, FlashDuration.HalfSecond);
                } break;
                case OneSecond: {
                    LCFlashControl.fireFlashOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, FlashDuration.OneSecond);
                } break;
                default: {
                    LCFlashControl.fireFlashOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, FlashDuration.OneSecond);
                } break;
            }
        }
    }

    private void setLightStateOnWithSettings(LumeLight light) {
        if (mLCBluetoothService == null) {
            return;
        }

        LCPeripheral peripheral = getLCPeripheralForLumeLight(light);
        if (peripheral != null) {
            int videoBrightness = light.getVideoBrightness();
            int flashBrightness = light.getFlashBrightness();
            // Chosen by mode: Camera uses the flash level and other modes use the video level.
            // Only the default branch sends this value unchanged, and the optical branch
            // overwrites it.
            int brightness = light.getLightMode() == LCMode.Camera ? light.getFlashBrightness() : light.getVideoBrightness();

            //switch on current duration
            switch (light.getDuration()) {
                // Constant sends AlwaysOn at the video level.
                case Constant: {
                    LCFlashControl.turnOnVideoLightOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, videoBrightness, VideoDuration.AlwaysOn);
                }
                break;
                // Strobe1 and Strobe2 reuse the 2 Hz and 5 Hz frequencies that the named rates
                // below also send.
                case Strobe1: {
                    LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, videoBrightness, StrobeFrequency.TwoHertz);
                }
                break;
                case Strobe2: {
                    LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, videoBrightness, StrobeFrequency.FiveHertz);
                }
                break;
                // Flash mode lights constantly at the flash level rather than flashing.
                case Flash: {
                    LCFlashControl.turnOnVideoLightOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, flashBrightness, VideoDuration.AlwaysOn);
                }
                break;
                case OneMinute:
                case TwoMinutes:
                case FiveMinutes:
                case TenMinutes:
                case FifteenMinutes:
                case TwentyMinutes:
                case ThirtyMinutes: {
                    // The minute durations also send AlwaysOn at the video level; no time limit is
                    // passed to the device here.
                    LCFlashControl.turnOnVideoLightOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, videoBrightness, VideoDuration.AlwaysOn);
                }
                break;
                case HalfHertz: {
                    LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, videoBrightness, StrobeFrequency.HalfHertz);
                }
                break;
                case OneHertz: {
                    LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, videoBrightness, StrobeFrequency.OneHertz);
                }
                break;
                case OneAndHalfHertz: {
                    LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, videoBrightness, StrobeFrequency.OneAndHalfHertz);
                }
                break;
                case TwoHertz: {
                    LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, videoBrightness, StrobeFrequency.TwoHertz);
                }
                break;
                case ThreeHertz: {
                    LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, videoBrightness, StrobeFrequency.ThreeHertz);
                }
                break;
                case FiveHertz: {
                    LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, videoBrightness, StrobeFrequency.FiveHertz);
                }
                break;
                case TenHertz: {
                    LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, videoBrightness, StrobeFrequency.TenHertz);
                }
                break;
                case OneOneTwentyFifthSecond:
                case OneSixtiethSecond:
                case OneThirtiethSecond:
                case OneFifteenthSecond:
                case OneEighthSecond:
                case OneQuarterSecond:
                case OneHalfSecond:
                case OneSecond: {
                    //optical durations turn the light on constantly with the flash level mapped to a percentage
                    brightness = getPercentageBrightnessForOpticalBrightness(flashBrightness);
                    // Example: flash level 4 becomes 13 percent and level 8 becomes 100.
                    LCFlashControl.turnOnVideoLightOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, VideoDuration.AlwaysOn);
                }
                break;
                default: {
                    LCFlashControl.turnOnVideoLightOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, VideoDuration.AlwaysOn);
                }
                break;
            }

            //update the status in the light model
            light.setStatus(LightStatus.Connected_ON);
        }
    }

    /**
     * Maps levels 0 to 8 to halving steps, from 1/128 up to full. Anything else, such as 9 or -1,
     * gives FullBrightness.
     */
    private FlashBrightness getFlashBrightnessForInt(int brightness) {
        switch (brightness) {
            case 0: return FlashBrightness.OneTwentyEighthBrightness;
            case 1: return FlashBrightness.SixtyFourthBrightness;
            case 2: return FlashBrightness.ThirtySecondBrightness;
            case 3: return FlashBrightness.SixteenthBrightness;
            case 4: return FlashBrightness.EighthBrightness;
            case 5: return FlashBrightness.QuarterBrightness;
            case 6: return FlashBrightness.HalfBrightness;
            case 7: return FlashBrightness.ThreeQuarterBrightness;
            case 8: return FlashBrightness.FullBrightness;
            default: return  FlashBrightness.FullBrightness;
        }
    }

    /**
     * Dropped when the activity is finishing. show runs on the main thread, directly when already
     * there and otherwise posted through runOnUiThread.
     */
    private void showToast(final String string) {
        if (!isFinishing()) {
            final Toast toast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
            // Placed bottom-centre with a 350-pixel upward offset.
            toast.setGravity(Gravity.BOTTOM, 0, 350);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                toast.show();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast.show();
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Only the request code from PermissionsManager is handled.
        switch(requestCode) {
            case PermissionsManager.LC_PERMISSIONS_REQUEST_CODE: {
                // Cleared whatever the outcome, so a later discovery may ask again.
                mRequestingPermissions = false;
                // Walks permissions and grantResults in step by index. Only a granted coarse
                // location restarts discovery; other grants are only logged, and denials do
                // nothing.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "Location permission granted");
                        discoverLumeCubes();
                    }
                    else if (permissions[i].equals(Manifest.permission.CAMERA) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "Camera permission granted");
                    }
                    else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "Record audio permission granted");
                    }
                    else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "Write permission granted");
                    }
                    else if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "Read permission granted");
                    }
                }
            }
            break;
            default: break;
        }
    }

    /**
     * Turns the flash level into a percentage that tracks the FlashBrightness steps of
     * getFlashBrightnessForInt. 0 gives 1, which is 1/128 rounded up; 4 gives 13, which is 12.5
     * rounded up; 7 gives 75. Levels above 7 and negative levels give 100.
     */
    private int getPercentageBrightnessForOpticalBrightness(int opticalBrightness) {
        switch (opticalBrightness) {
            case 0: return 1;
            case 1: return 2;
            case 2: return 3;
            case 3: return 6;
            case 4: return 13;
            case 5: return 25;
            case 6: return 50;
            case 7: return 75;
            default: return 100;
        }
    }
}
