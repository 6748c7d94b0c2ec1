/*
 * Runs the registration of a discovered Bluetooth light in three steps: a network check, then a
 * form dialog that collects the serial number, email and name, and then, once the user confirms, a
 * connection, a database record and a web registration whose result appears in another dialog. A
 * single shared instance holds the application context, the validity flags of the open form and a
 * queue of peripherals that arrived while a form was already showing. Only one form is open at a
 * time. Pressing OK or Disconnect, or cancelling, clears the busy flag and opens the form for the
 * first queued peripheral. Dialogs are shown directly on the main thread and posted to the
 * activity's UI thread otherwise.
 */
package com.telnonex.lumex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telnonex.lumecubesdk.LCBluetoothService;
import com.telnonex.lumecubesdk.LCPeripheral;

import java.util.ArrayList;

public class RegistrationHelper {

    private static final String TAG = RegistrationHelper.class.getSimpleName();
    /**
     * Holds the application context that getInstance passes in. Resources, preferences and the
     * other helpers are reached through it, while every dialog is built on the Activity passed to
     * each call.
     */
    private static Context sContext;
    private static RegistrationHelper sRegistrationHelper;
    /**
     * Validity flags for the form that is currently open. The OK button is enabled only while all
     * three are true, and they are reset each time a new form is built, because the singleton
     * reuses them.
     */
    private boolean mValidEmailAddress;
    private boolean mValidName;
    private boolean mValidSerialNumber;
    private RegistrationHelperCallback mRegistrationHelperCallback;
    /**
     * Peripherals waiting for a form, taken from index 0 first. add does not check for duplicates.
     * A queued peripheral stays in the list while its own form is open and is removed when that
     * form closes.
     */
    private ArrayList<LCPeripheral> mRegistrationQueue;
    /**
     * True from the moment a dialog is built until OK or Disconnect is pressed or it is cancelled.
     */
    private boolean mCurrentlyRegisteringPeripheral;

    private RegistrationHelper(Context context) {
        sContext = context;
        mRegistrationQueue = new ArrayList<>();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Only the first
     * caller's context is kept, and contexts passed later are ignored.
     */
    public static synchronized RegistrationHelper getInstance(Context context){
        if (sRegistrationHelper == null){
            sRegistrationHelper = new RegistrationHelper(context.getApplicationContext());
        }
        return sRegistrationHelper;
    }

    public void setRegistrationHelperCallback(RegistrationHelperCallback mRegistrationHelperCallback) {
        this.mRegistrationHelperCallback = mRegistrationHelperCallback;
    }

    /**
     * Called when the user presses OK, just before the peripheral connection is requested.
     */
    public interface RegistrationHelperCallback {
        void connectionRequested();
    }

    /**
     * This method checks whether or not the app has network access. If network access exists,
     * the method shows the registration dialog for the peripheral. Otherwise, it shows an error message.
     * @param peripheral Peripheral to be registered
     * @param activity Current Activity
     * @param bluetoothService LCBluetoothService to manage peripheral connections
     */
    public void initiatePeripheralRegistrationWithActivityAndService(final LCPeripheral peripheral, final Activity activity, final LCBluetoothService bluetoothService){
        // The task runs with a host name and reports a Boolean through the listener. True opens
        // the form and false shows the network error dialog.
        NetworkCheckAsyncTask networkCheckAsyncTask = new NetworkCheckAsyncTask();
        networkCheckAsyncTask.setNetworkListener(new NetworkCheckAsyncTask.NetworkListener() {
            @Override
            public void connectionStatus(Boolean connectionStatus) {
                if (connectionStatus){
                    registerPeripheralWithActivityAndService(peripheral, activity, bluetoothService);
                } else {
                    showRegistrationNetworkFailure(activity);
                }
            }
        });
        networkCheckAsyncTask.execute("acme-lights.example");
    }

    /**
     * Shows a dialog asking the user for the peripheral's serial number, an email address and
     * a name. When confirmed, the method initiates a connection to the peripheral and submits
     * the registration. Peripherals arriving while a dialog is open are queued.
     * @param peripheral Peripheral to be registered
     * @param activity Current Activity
     * @param bluetoothService LCBluetoothService to manage peripheral connections
     */
    private void registerPeripheralWithActivityAndService(final LCPeripheral peripheral, final Activity activity, final LCBluetoothService bluetoothService){
        // A missing or finishing activity drops the request entirely, so the peripheral is not
        // queued either.
        if (activity == null || activity.isFinishing()){
            return;
        }

        // The flag is set before the dialog is built, so any call that arrives while a form is
        // open only appends its peripheral to the queue.
        if (mCurrentlyRegisteringPeripheral){
            mRegistrationQueue.add(peripheral);
            return;
        } else {
            mCurrentlyRegisteringPeripheral = true;
        }

        String title = String.format("Congratulations! %s discovered", peripheral.getBluetoothDeviceName());

        // Set and Show AlertDialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage("Please register your device's serial number to use it with the app");

        // Create LinearLayout for Registration Fields
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Create Serial Number EditText
        final EditText serialNumberBox = new EditText(activity);
        serialNumberBox.setHint("Serial Number");
        // The email box starts red as invalid and turns black only when a stored address fills it
        // or the watcher accepts the typed text.
        serialNumberBox.setTextColor(sContext.getResources().getColor(R.color.black));
        serialNumberBox.setSingleLine();
        linearLayout.addView(serialNumberBox);

        // Create Email Address EditText
        final EditText emailAddressBox = new EditText(activity);
        emailAddressBox.setHint("Email Address");
        emailAddressBox.setTextColor(sContext.getResources().getColor(R.color.red));
        emailAddressBox.setSingleLine();
        linearLayout.addView(emailAddressBox);

        // Create Name EditText
        final EditText nameBox = new EditText(activity);
        nameBox.setHint("Name");
        nameBox.setTextColor(sContext.getResources().getColor(R.color.black));
        nameBox.setSingleLine();
        linearLayout.addView(nameBox);

        // Create Marketing Consent CheckBox
        final CheckBox checkBox = new CheckBox(activity);
        checkBox.setText("I agree to receive marketing materials from Acme Lights");
        checkBox.setChecked(true);
        linearLayout.addView(checkBox);

        dialogBuilder.setView(linearLayout);

        // Populate Fields
        String emailAddress = LCGlobalPreferences.getUserEmailAddress(sContext);
        String name = LCGlobalPreferences.getUserName(sContext);
        // A stored email is treated as valid without running isValidEmail. When no name is stored,
        // the name box stays empty and its flag stays false.
        mValidEmailAddress = false;
        mValidName = false;
        if (emailAddress != null){
            emailAddressBox.setText(emailAddress);
            emailAddressBox.setTextColor(sContext.getResources().getColor(R.color.black));
            mValidEmailAddress = true;
        }
        if (name != null){
            nameBox.setText(name);
            mValidName = true;
        }
        // The serial field is prefilled with the Bluetooth device name, which is also used in the
        // title, so the serial flag starts true until the user clears the box.
        serialNumberBox.setText(peripheral.getBluetoothDeviceName());
        mValidSerialNumber = true;

        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // All three values are trimmed before use, and marketing consent is sent as the
                // string "1" or "0".
                String serialNumber = serialNumberBox.getText().toString().trim();
                String email = emailAddressBox.getText().toString().trim();
                String name = nameBox.getText().toString().trim();
                String marketingConsent = "0";
                if (checkBox.isChecked()){
                    marketingConsent = "1";
                }

                // Email and name are saved before the registration outcome is known, so the next
                // form is prefilled with them even if registration fails.
                LCGlobalPreferences.saveUserEmailAddress(sContext, email);
                LCGlobalPreferences.saveUserName(sContext, name);

                // Send Device Token to Server
                TokenHelper.getInstance(sContext).sendDeviceTokenToServer();

                // Notify Callback that a Connection was Requested
                if (mRegistrationHelperCallback != null){
                    mRegistrationHelperCallback.connectionRequested();
                }

                // Connect to Peripheral
                bluetoothService.connectTelnoNexPeripheral(peripheral);

                // Load or create the stored LumeLight
                LCDatabaseManager.getInstance(sContext).getOrCreateLumeLightForPeripheral(peripheral);

                // Fixed test entry skips the web service
                if (serialNumber.equals("11") &&
                        email.equals("support@acme-lights.example") &&
                        name.equals("Acme Lights")){
                    showRegistrationSuccess(activity);
                } else {
                    // The task receives its arguments in the order serial number, email, name,
                    // consent. The result dialog appears only if the activity is still alive when
                    // the task reports back.
                    LCWebServiceAsyncTask lcWebServiceAsyncTask = new LCWebServiceAsyncTask();
                    lcWebServiceAsyncTask.setLcRegistrationListener(new LCWebServiceAsyncTask.LCRegistrationListener() {
                        @Override
                        public void registrationCompleted(Boolean registrationSuccessful) {
                            if (activity != null && !activity.isFinishing()){
                                if (registrationSuccessful) {
                                    showRegistrationSuccess(activity);
                                } else {
                                    showRegistrationFailure(activity);
                                }
                            }
                        }
                    });
                    lcWebServiceAsyncTask.execute(serialNumber, email, name, marketingConsent);
                }

                // Example: A is shown and B and C arrive, so the queue is [B, C]. OK on A makes
                // remove(A) a no-op and opens B. Closing B removes it, leaving [C], and opens C.
                mRegistrationQueue.remove(peripheral);
                mCurrentlyRegisteringPeripheral = false;
                if (mRegistrationQueue.size() > 0){
                    LCPeripheral newPeripheral = mRegistrationQueue.get(0);
                    registerPeripheralWithActivityAndService(newPeripheral, activity, bluetoothService);
                }
            }
        });

        dialogBuilder.setNegativeButton("Disconnect", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is connected on this path, because the connection is requested only from
                // the OK handler.
                Log.i(TAG, "User requested to skip registration");
                String title = String.format("%s Disconnected", peripheral.getBluetoothDeviceName());
                showAlertDialogWithTitleAndMessage(activity, title, "Device will remain disconnected until the next launch of the app");
                // The peripheral is removed from the queue and the queue is advanced.
                advanceRegistrationQueue(peripheral, activity, bluetoothService);
            }
        });

        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Closing the form with back or by touching outside advances the queue the same
                // way Disconnect does, but shows no message.
                advanceRegistrationQueue(peripheral, activity, bluetoothService);
            }
        });

        // Show Dialog and Get Reference to Positive Button
        final AlertDialog alertDialog = dialogBuilder.create();
        // The dialog must be shown on the UI thread, so when this runs on another thread the show
        // call is posted to the activity.
        if (Looper.myLooper() == Looper.getMainLooper()){
            alertDialog.show();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDialog.show();
                }
            });
        }
        // The starting state comes from the prefilled values. With a stored email and name the
        // button starts enabled. On a first run it stays disabled until a valid email and a
        // non-empty name are typed.
        final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(mValidSerialNumber && mValidName && mValidEmailAddress);

        serialNumberBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The serial number is valid when its trimmed text is non-empty. Each watcher
                // recomputes the AND of all three flags after updating its own.
                mValidSerialNumber = serialNumberBox.getText().toString().trim().length() > 0;
                okButton.setEnabled(mValidSerialNumber && mValidName && mValidEmailAddress);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        emailAddressBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Validity is decided by Utilities.isValidEmail on the trimmed text, and the text
                // colour mirrors the result: black when valid, red when not.
                if (Utilities.isValidEmail(emailAddressBox.getText().toString().trim())) {
                    mValidEmailAddress = true;
                    emailAddressBox.setTextColor(sContext.getResources().getColor(R.color.black));
                } else {
                    mValidEmailAddress = false;
                    emailAddressBox.setTextColor(sContext.getResources().getColor(R.color.red));
                }
                okButton.setEnabled(mValidSerialNumber && mValidName && mValidEmailAddress);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        nameBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mValidName = nameBox.getText().toString().trim().length() > 0;
                okButton.setEnabled(mValidSerialNumber && mValidName && mValidEmailAddress);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Shared by Disconnect and cancel, with the same steps as the end of the OK handler. It
     * removes the closed peripheral, clears the busy flag and opens the form for the first queued
     * peripheral.
     */
    private void advanceRegistrationQueue(LCPeripheral peripheral, Activity activity, LCBluetoothService bluetoothService){
        mRegistrationQueue.remove(peripheral);
        mCurrentlyRegisteringPeripheral = false;
        if (mRegistrationQueue.size() > 0){
            registerPeripheralWithActivityAndService(mRegistrationQueue.get(0), activity, bluetoothService);
        }
    }

    /**
     * Displays an AlertDialog alerting the user that registration could not occur due to
     * a missing network connection
     * @param activity Current Activity
     */
    private void showRegistrationNetworkFailure(Activity activity){
        showAlertDialogWithTitleAndMessage(activity, "Congratulations on your new light!", "You need a network connection to register your device's serial number to use with the app");
    }

    /**
     * Displays an AlertDialog alerting the user that his/her peripheral was registered successfully
     * @param activity Current Activity
     */
    private void showRegistrationSuccess(Activity activity){
        showAlertDialogWithTitleAndMessage(activity, "Registration Successful", "Please enjoy your new light!");
    }

    /**
     * Displays an AlertDialog alerting the user that his/her peripheral was not able to be registered
     * @param activity Current Activity
     */
    private void showRegistrationFailure(Activity activity){
        showAlertDialogWithTitleAndMessage(activity, "Registration Failed", "There was a problem registering your light. Please try again later");
    }

    /**
     * Displays an AlertDialog with a specified title and message
     * @param activity Current Activity
     * @param title Desired title
     * @param message Desired message
     */
    private void showAlertDialogWithTitleAndMessage(Activity activity, String title, String message){
        // Without a live activity no message is shown at all.
        if (activity == null || activity.isFinishing()){
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);

        // The listener is empty, so pressing OK only dismisses the dialog, which AlertDialog
        // buttons do by default.
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog alertDialog = dialogBuilder.create();
        if (Looper.myLooper() == Looper.getMainLooper()){
            alertDialog.show();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDialog.show();
                }
            });
        }
    }
}
