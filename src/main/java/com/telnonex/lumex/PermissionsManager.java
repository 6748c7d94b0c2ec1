/*
 * Checks and requests, for one Activity, five runtime permissions: coarse location, camera, record
 * audio, and external storage write and read. It also offers dialogs that send the user to the
 * location or Bluetooth settings screens. checkAndRequestPermissions calls requestPermissions only
 * when at least one of the five is missing. requestPermissions either asks the system right away
 * or first shows an explaining dialog whose OK button asks. Either way the request goes through
 * activityRequestPermission with LC_PERMISSIONS_REQUEST_CODE, so the Activity's result callback
 * has to match that code.
 */
package com.telnonex.lumex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {

    /**
     * Serves as the context for permission checks and dialogs and as the target of
     * requestPermissions and startActivity.
     */
    private final Activity mActivity;
    /**
     * Passed with every permission request; compare against it in the Activity's
     * onRequestPermissionsResult.
     */
    public static final int LC_PERMISSIONS_REQUEST_CODE = 11;

    public PermissionsManager(Activity activity) {
        super();
        mActivity = activity;
    }

    public void checkAndRequestPermissions() {
        if (!permissionsEnabled()) {
            requestPermissions();
        }
    }

    /**
     * True only if all five are granted; evaluation stops at the first missing one.
     */
    public boolean permissionsEnabled() {
        return (locationPermissionEnabled()
                && cameraPermissionEnabled()
                && recordAudioPermissionEnabled()
                && writePermissionEnabled()
                && readPermissionEnabled());
    }

    public boolean locationPermissionEnabled() {
        return (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean cameraPermissionEnabled() {
        return (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean recordAudioPermissionEnabled() {
        return (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean writePermissionEnabled() {
        return (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean readPermissionEnabled() {
        return (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True when either the GPS or the network provider is on. An IllegalArgumentException from
     * either check is swallowed, and that provider then counts as off.
     */
    public boolean locationServicesEnabled() {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException e) {
        }

        boolean networkEnabled = false;
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (IllegalArgumentException e) {
        }

        return (gpsEnabled || networkEnabled);
    }

    /**
     * The system prompt appears immediately only when shouldShowRequestPermissionRationale is true
     * for every permission tested in the branch taken. In every other case a dialog comes first,
     * and its OK button makes the request.
     */
    public void requestPermissions() {

        if (!locationPermissionEnabled()) {

            // shouldShowRequestPermissionRationale is false before the first request and after
            // "don't ask again", so those users get the longer message that explains the
            // Bluetooth-scanning need.
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CAMERA)
                        && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.RECORD_AUDIO)
                        && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    this.activityRequestPermission();
                } else {
                    showMessageWithOKButton("Please allow Lume-X to access all requested features. Disabling permissions will limit functionality");
                }
            } else {
                String message = "Please allow Lume-X to access all requested features. Disabling permissions will limit functionality. Note that location permission is now required by the Android OS for Bluetooth scanning which is required to connect your Lume Cube lights and GoPro. Please note however that user location is not accessed by the Lume-X app";

                showMessageWithOKButton(message);
            }
        } else {
            // That call also returns false for permissions already granted. For example, with
            // location and camera granted and the other three missing, CAMERA yields false and the
            // short dialog is shown. Its OK then asks only for record audio, write and read.
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CAMERA)
                    && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.RECORD_AUDIO)
                    && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                this.activityRequestPermission();
            } else {
                showMessageWithOKButton("Please allow Lume-X to access all requested features. Disabling permissions will limit functionality");
            }
        }

    }


    /**
     * Only opens the system location-source settings and does not observe the outcome. Call
     * locationServicesEnabled again afterwards to learn the new state.
     */
    public void requestEnableLocationServices() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setMessage("Location services need to be enabled for Bluetooth scanning");

        builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mActivity.startActivity(callGPSSettingIntent);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Works like requestEnableLocationServices but opens the Bluetooth settings screen; Cancel
     * just closes the dialog.
     */
    public void requestEnableBluetooth() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setMessage("Bluetooth needs to be enabled to connect to Lume lights");

        builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent enableBTIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                mActivity.startActivity(enableBTIntent);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Only the OK button triggers the request. Dismissing the dialog any other way requests
     * nothing.
     */
    private void showMessageWithOKButton(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                activityRequestPermission();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Rebuilds the list at request time, so permissions granted while a dialog was open are not
     * asked for again.
     */
    private void activityRequestPermission() {
        List<String> permissionsToRequest = new ArrayList<>();

        if (!locationPermissionEnabled()) {
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!cameraPermissionEnabled()) {
            permissionsToRequest.add(Manifest.permission.CAMERA);
        }

        if (!recordAudioPermissionEnabled()) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
        }

        if (!writePermissionEnabled()) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!readPermissionEnabled()) {
            permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        String[] permissionsToRequestArray = new String[permissionsToRequest.size()];
        permissionsToRequest.toArray(permissionsToRequestArray);

        // Skips the system call when nothing is missing.
        if (permissionsToRequestArray.length > 0) {
            ActivityCompat.requestPermissions(mActivity, permissionsToRequestArray, LC_PERMISSIONS_REQUEST_CODE);
        }
    }

}
