package com.telnonex.lumecubesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * This is a special utility class to help deal with the fact that managing
 * and prompting for Bluetooth permissions is not as easy as just prompting
 * the user and waiting for the result from the onActivityResult() callback.
 * Instead, follow this process to get Lume Cube integrated into your project.
 * First, add the following import to your MainActivity.java:
 *
 *      import com.telnonex.lumecubesdk.LCPermissions;
 *
 * Next, add the following variable at the top of your MainActivity.java:
 *
 *      private LCPermissions mLCPermissions = new LCPermissions(MainActivity.this);
 *
 * Finally, in your onCreate() method, add the following:
 *
 *      mLCPermissions.checkAndRequestPermissions();
 *
 * Then to check if permissions have already been requested or granted,
 * call mLCPermissions.permissionsEnabled(). If this returns false, prompt
 * the user to change their setting, or prompt them as we do with
 * mLCPermissions.requestPermissions().
 *
 * Check for / handle the results of the permission request in your
 * onRequestPermissionsResult() method:
 *
 *      @Override
 *      public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
 *          if (requestCode == LCPermissions.LOCATION_PERMISSION_REQUEST_CODE) {
 *              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
 *                  // permission was granted
 *              } else {
 *                  // permission denied
 *              }
 *          }
 *      }
 */

public class LCPermissions implements DialogInterface.OnClickListener {
        /**
         * Static, so the most recently constructed instance decides the activity for every
         * instance, and the activity is held until replaced.
         */
        private static Activity activity;
        private static final String TAG = LCPermissions.class.getSimpleName();
        /**
         * Must match the requestCode checked in onRequestPermissionsResult.
         */
        public static final int LOCATION_PERMISSION_REQUEST_CODE = 11;

        public LCPermissions(Activity activity) {
                LCPermissions.activity = activity;
        }

        public void checkAndRequestPermissions() {
                if (!permissionsEnabled()) {
                        requestPermissions();
                }
        }

        /**
         * Only ACCESS_COARSE_LOCATION is checked.
         */
        public boolean permissionsEnabled() {
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        return true;
                }
                return false;
        }

        public void requestPermissions() {
                // shouldShowRequestPermissionRationale is false on a first request and after the
                // user chose not to be asked again, and true after a plain denial. The dialog path
                // requests only once OK is pressed; the other path shows the system prompt
                // directly.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String permissionsMessage = "Location permission is now required by the Android OS for Bluetooth scanning. " +
                                "Please grant permission if you wish to connect to Lume Cube lights via Bluetooth.";
                        showMessageOKCancel(permissionsMessage, activity, this, this);
                } else {
                        activityRequestPermission();
                }
        }

        /**
         * Only a positive button is set, so dismissing the dialog requests nothing.
         */
        private static void showMessageOKCancel(String message,
                                                Activity activity,
                                                DialogInterface.OnClickListener onClickLambda,
                                                DialogInterface.OnClickListener onCancelLambda) {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton("OK", onClickLambda)
                        .create()
                        .show();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
                // Any other button leaves the permission unrequested.
                if(which == DialogInterface.BUTTON_POSITIVE) {
                        activityRequestPermission();
                }
        }

        private void activityRequestPermission() {
                ActivityCompat.requestPermissions(activity, new String[]{ android.Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSION_REQUEST_CODE);
        }
}
