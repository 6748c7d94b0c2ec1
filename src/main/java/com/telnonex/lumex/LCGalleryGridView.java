/*
 * Shows the app's media files in a grid and opens the tapped one in LCViewPagerActivity with the
 * full path list and its position. It binds LCBluetoothService while started, between onStart and
 * onStop, and registers itself as the service's listener. It then connects discovered lights
 * already stored in the settings database, or hands unknown ones to RegistrationHelper. The path
 * array in mPaths is shared by the adapter, the click handler and the scroll-to-bottom posts, and
 * onResume replaces it when the file count changes. Most of the other Bluetooth callbacks only
 * log.
 */
package com.telnonex.lumex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telnonex.lumecubesdk.LCBluetoothListener;
import com.telnonex.lumecubesdk.LCBluetoothService;
import com.telnonex.lumecubesdk.LCPeripheral;

public class LCGalleryGridView extends LCBaseAppCompatActivity implements ServiceConnection, LCBluetoothListener {

    private static final String TAG = "LCGalleryGridView";

    private LCGalleryImageAdapter mLCGalleryImageAdapter;
    private GridView mGridView;

    private LCBluetoothService mLCBluetoothService;
    /**
     * True only between onServiceConnected and the next disconnect or onStop. Discovery handling
     * checks it before using the service.
     */
    private boolean mBound;
    /**
     * Holds the result of bindService, so that onStop unbinds only after a bind that the system
     * accepted.
     */
    private boolean mBindRequested;

    /**
     * The same array is given to the adapter and sent with each click intent.
     */
    private String[] mPaths;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lc_gallery_grid_view);

        // Set the action bar title
        setTitle(Html.fromHtml("<font color='#000000'>Lume Gallery</font>"));

        // Get the paths (absolute path to file) to all content
        mPaths = FileManager.getTelnoNexMediaPaths();

        mGridView = (GridView) findViewById(R.id.lc_gallery);
        mLCGalleryImageAdapter = new LCGalleryImageAdapter(this, mPaths);
        mGridView.setAdapter(mLCGalleryImageAdapter);

        // Handle user selecting an item
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.i(TAG, "Selected image: " + position);

                Intent i = new Intent(LCGalleryGridView.this, LCViewPagerActivity.class);
                // The whole path list and the index go to the pager, so it can page through all
                // items starting at the tapped one.
                i.putExtra("MEDIA_PATHS", mPaths);
                i.putExtra("SELECTED_ITEM", position);
                startActivity(i);
            }
        });

        // Open up grid view to bottom
        mGridView.post(new Runnable() {
            @Override
            public void run() {
                mGridView.setSelection(mPaths.length - 1);
                // The selection is laid out first, so the children are those around the last item
                mGridView.post(new Runnable() {
                    @Override
                    public void run() {
                        // getChildAt counts only visible children, so the adapter position is
                        // offset by the first visible position. Example: with 40 paths and the
                        // first visible at 30, child 9 is item 39.
                        View v = mGridView.getChildAt(mPaths.length - 1 - mGridView.getFirstVisiblePosition());
                        if (v != null) {
                            v.requestFocus();
                        }
                    }
                });
            }
        });
    }

    @Override protected void onStart() {
        super.onStart();
        Log.i(TAG, "Binding service to activity");

        // Bind the LCBluetoothService
        Intent intent = new Intent(this, LCBluetoothService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The callbacks arrive later in
        // onServiceConnected.
        mBindRequested = bindService(intent, this, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    }

    @Override protected void onResume() {
        super.onResume();
        // If paths change notify the data set
        String[] newPaths = FileManager.getTelnoNexMediaPaths();
        // Only a change in the number of paths causes a refresh. The new array reaches the adapter
        // through setPaths before notifyDataSetChanged redraws the grid.
        if (newPaths.length != mPaths.length) {
            mPaths = newPaths;
            mLCGalleryImageAdapter.setPaths(mPaths);
            mLCGalleryImageAdapter.notifyDataSetChanged();
        }
    }

    @Override protected void onStop() {
        super.onStop();

        // Unbind from service
        if (mBindRequested) {
            Log.i(TAG, "Unbinding service from activity");
            unbindService(this);
            mBindRequested = false;
        }
        // Cleared even if no bind was made, so discoveries are ignored until the next connection.
        mBound = false;
    }

    /**
     * Called once the LCBluetoothService is bound; registers this activity as its Bluetooth listener.
     *
     * @param name The component name of the connected service.
     * @param service The IBinder used to reach the LCBluetoothService.
     */
    @Override public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "Service connected");
        // The cast relies on the service returning its LocalBinder, which is possible only within
        // the same process.
        LCBluetoothService.LocalBinder binder = (LCBluetoothService.LocalBinder) service;
        mLCBluetoothService = binder.getService();
        // From here on, the LCBluetoothListener callbacks below are delivered to this activity.
        mLCBluetoothService.setBluetoothListener(this);
        mBound = true;
    }

    @Override public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "Service disconnected");
        mLCBluetoothService = null;
        mBound = false;
    }

    @Override
    public void bluetoothPoweredOff() {
        Log.i(TAG, "Bluetooth powered off");
    }

    @Override
    public void telnoNexLightDiscovered(LCPeripheral peripheral) {
        Log.i(TAG, peripheral.getBluetoothDeviceName() + " discovered");

        // Discoveries that arrive before the bind completes, or after onStop, are ignored.
        if (mBound && mLCBluetoothService != null) {
            // Check if this new light is currently registered.  If not, initiate the
            // registration process.
            boolean isRegistered = LCDatabaseManager.getInstance(this).isRegisteredLight(peripheral.getBluetoothDeviceName());

            if (isRegistered) {
                mLCBluetoothService.connectTelnoNexPeripheral(peripheral);
            }
            else {
                // Not registered.  Present modal to start registration process.
                RegistrationHelper registrationHelper = RegistrationHelper.getInstance(this);
                // Passes the activity and the bound service so that registration can show its
                // dialog and then use the service for the peripheral.
                registrationHelper.initiatePeripheralRegistrationWithActivityAndService(peripheral, this, mLCBluetoothService);
            }
        }

    }

    @Override
    public void telnoNexLightConnected(LCPeripheral telnoNexPeripheral) {
        Log.i(TAG, telnoNexPeripheral.getBluetoothDeviceName() + " connected");
    }

    @Override
    public void telnoNexLightReady(LCPeripheral telnoNexPeripheral) {
        Log.i(TAG, telnoNexPeripheral.getBluetoothDeviceName() + " ready");
    }

    @Override
    public void telnoNexLightDisconnected(LCPeripheral telnoNexPeripheral) {
        Log.i(TAG, telnoNexPeripheral.getBluetoothDeviceName() + " disconnected(" + telnoNexPeripheral.getConnectionState() + ")");
    }

    @Override
    public void telnoNexLightBatteryLevelUpdated(int batteryLevel, LCPeripheral telnoNexPeripheral) {
        Log.i(TAG, telnoNexPeripheral.getBluetoothDeviceName() + " battery level: " + batteryLevel);
    }

    @Override
    public void telnoNexLightSignalStrengthUpdated(int rssi, LCPeripheral telnoNexPeripheral) {
        Log.i(TAG, telnoNexPeripheral.getBluetoothDeviceName() + " signal strength: " + rssi);
    }

    @Override
    public void telnoNexLightWritten(LCPeripheral telnoNexPeripheral, boolean success) {
        // Only failed writes are logged.
        if (!success) {
            Log.i(TAG, "ERROR: " + "Failure to write command to " + telnoNexPeripheral.getBluetoothDeviceName());
        }
    }
}
