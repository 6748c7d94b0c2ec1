/*
 * Drives a flash across every connected light, either as one sync flash or as a red-eye sequence
 * of pre-flashes followed by the sync flash. fireFlashSequenceOnAllLights picks the mode from
 * global preferences or per-light database records, then schedules the steps on one Handler: a
 * pre-flash now, a second pre-flash at 400 ms and the sync flash at 800 ms. The sync flash turns
 * the lights on and sets how many writes must be acknowledged. setLumeLightWritten counts those
 * acknowledgements, and the callback fires 500 ms after the last one, or when the 3-second timeout
 * runs out first. The two counters are reset only when the sync flash is sent.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.telnonex.lumecubesdk.FlashBrightness;
import com.telnonex.lumecubesdk.FlashDuration;
import com.telnonex.lumecubesdk.LCBluetoothService;
import com.telnonex.lumecubesdk.LCFlashControl;
import com.telnonex.lumecubesdk.LCPeripheral;
import com.telnonex.lumecubesdk.StrobeFrequency;
import com.telnonex.lumecubesdk.VideoDuration;

import java.util.ArrayList;

public class FlashSequencer {
    private static final String TAG = FlashSequencer.class.getSimpleName();
    /**
     * Delays in milliseconds for Handler.postDelayed. The 400 ms pre-flash and the 800 ms sync
     * flash are both measured from the start of the sequence, not chained one after the other.
     */
    private static final int PREFLASH_DELAY = 400;
    private static final int FLASH_DELAY = 800;
    /**
     * Longest wait in ms for all acknowledgements before completion is reported anyway.
     */
    private static final int ACKNOWLEDGEMENT_TIMEOUT = 3000;
    /**
     * Gap in ms between the last acknowledgement and the completion callback.
     */
    private static final int NOTIFICATION_DELAY = 500;

    private Context mContext;
    private LCBluetoothService mLCBluetoothService;
    private FlashSequencerCallback mFlashSequencerCallback;
    private boolean mUseGlobalLightSettings;
    /**
     * Bound to the Looper of the thread that builds this object, so every timer runnable below
     * runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Number of acknowledgements the current sync flash waits for; it is set from the connected
     * count and lowered by one for each light skipped because its opto trigger is on.
     */
    private int mLumeLightsToWrite;
    /**
     * Acknowledgements counted so far; the timeout pushes it past mLumeLightsToWrite so that late
     * acknowledgements never match the target.
     */
    private int mLumeLightsWritten;


    /**
     * When useGlobalLightSettings is true, brightness and red-eye come from LCGlobalPreferences
     * for every light; otherwise each light's own LumeLight record is looked up by its Bluetooth
     * device name.
     */
    public FlashSequencer(LCBluetoothService lcBluetoothService, Context context, boolean useGlobalLightSettings) {
        mLCBluetoothService = lcBluetoothService;
        mContext = context;
        mUseGlobalLightSettings = useGlobalLightSettings;
    }

    public interface FlashSequencerCallback {
        void flashSequenceCompleted();
    }

    public void setFlashSequencerCallback(FlashSequencerCallback flashSequencerCallback) {
        mFlashSequencerCallback = flashSequencerCallback;
    }

    /**
     * Counts one acknowledged write, and completes only on an exact match. For example, with 3
     * lights the third call cancels the timeout and posts the notification 500 ms later. Any extra
     * calls, or calls after the timeout has set the count above the target, do nothing.
     */
    public void setLumeLightWritten() {
        mLumeLightsWritten++;
        if (mLumeLightsWritten == mLumeLightsToWrite) {
            Log.i(TAG, "Completed flash sequence");
            mHandler.removeCallbacks(mAcknowledgementTimeoutTimer);
            mHandler.postDelayed(mNotificationTimer, NOTIFICATION_DELAY);
        }
    }

    /**
     * With no service or no connected lights, nothing is sent and no callback fires.
     */
    public void fireFlashSequenceOnAllLights() {
        if (mLCBluetoothService != null) {
            ArrayList<LCPeripheral> connectedPeripherals = mLCBluetoothService.getConnectedPeripherals();

            if (connectedPeripherals.size() > 0) {
                // Each branch below overwrites this default, because the list is known to be
                // non-empty.
                boolean redEyeModeOn = true;

                if (mUseGlobalLightSettings) {
                    redEyeModeOn = LCGlobalPreferences.getRedEyeState(mContext);
                } else {
                    LCDatabaseManager lcDatabaseManager = LCDatabaseManager.getInstance(mContext);

                    // Red-eye mode is used if any light has it on: the loop stops at the first
                    // such light, and otherwise ends holding the last light's false.
                    for (LCPeripheral peripheral : connectedPeripherals) {
                        LumeLight lumeLight = lcDatabaseManager.getOrCreateLumeLightForIdentifier(peripheral.getBluetoothDeviceName());
                        redEyeModeOn = lumeLight.isRedEyeModeOn();
                        if (redEyeModeOn) {
                            break;
                        }
                    }
                }

                if (redEyeModeOn) {
                    Log.i(TAG, "Firing pre-flash");
                    // Sends the first pre-flash now; the timers then repeat it at 400 ms and send
                    // the sync flash at 800 ms.
                    firePreflashOnSelectedLights();
                    mHandler.postDelayed(mRedeyeFlashSequenceTimer, PREFLASH_DELAY);
                    mHandler.postDelayed(mFlashSequenceTimer, FLASH_DELAY);    //Fire flash after pre-flash delay

                } else {
                    Log.i(TAG, "Firing standard sync-flash");
                    turnOnAllLightsWithAcknowledgement();
                }
            }
        }
    }

    /**
     * Sends a quarter-second flash. With global settings, every connected light fires at the
     * mapped global brightness; per light, only lights with red-eye on and opto trigger off fire,
     * each at its own mapped brightness.
     */
    private void firePreflashOnSelectedLights() {
        if (mLCBluetoothService == null) {
            return;
        }
        ArrayList<LCPeripheral> connectedPeripherals = mLCBluetoothService.getConnectedPeripherals();

        if (connectedPeripherals.size() > 0) {
            if (mUseGlobalLightSettings) {
                int cameraFlashBrightness = LCGlobalPreferences.getCameraFlashBrightness(mContext);
                FlashBrightness flashBrightness = getFlashBrightnessForPercentageBrightness(cameraFlashBrightness);
                //Fire flash light on connected lumelights
                for (LCPeripheral peripheral : connectedPeripherals) {
                    LCFlashControl.fireFlashOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, flashBrightness, FlashDuration.QuarterSecond);
                }

            } else {
                //Fire flash light on connected lumelights (if Red-Eye ON)
                LCDatabaseManager lcDatabaseManager = LCDatabaseManager.getInstance(mContext);

                for (LCPeripheral peripheral : connectedPeripherals) {
                    LumeLight lumeLight = lcDatabaseManager.getOrCreateLumeLightForIdentifier(peripheral.getBluetoothDeviceName());

                    if (lumeLight.isRedEyeModeOn() && !lumeLight.isOptoTriggerOn()) {
                        int lumeLightFlashBrightness = lumeLight.getFlashBrightness();
                        FlashBrightness flashBrightness = getFlashBrightnessForPercentageBrightness(lumeLightFlashBrightness);

                        LCFlashControl.fireFlashOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, flashBrightness, FlashDuration.QuarterSecond);
                    }
                }
            }
        }
    }

    /**
     * Sends the sync flash and sets up acknowledgement tracking; with no service, the callback is
     * called at once instead.
     */
    private void turnOnAllLightsWithAcknowledgement() {
        if (mLCBluetoothService == null) {
            if (mFlashSequencerCallback != null) {
                mFlashSequencerCallback.flashSequenceCompleted();
            }
            return;
        }
        ArrayList<LCPeripheral> connectedPeripherals = mLCBluetoothService.getConnectedPeripherals();
        // The counters are reset and the timeout armed before any write is sent, so the target is
        // in place before any acknowledgement can be counted.
        mLumeLightsWritten = 0;
        mLumeLightsToWrite = connectedPeripherals.size();
        mHandler.postDelayed(mAcknowledgementTimeoutTimer, ACKNOWLEDGEMENT_TIMEOUT);


        if (connectedPeripherals.size() > 0) {
            if (mUseGlobalLightSettings) {
                int cameraFlashBrightness = LCGlobalPreferences.getCameraFlashBrightness(mContext);

                //Turn on lights to set brightness level in all connected LumeLights
                for (LCPeripheral peripheral : connectedPeripherals) {
                    // Global mode passes the brightness percentage through as is, not mapped to a
                    // FlashBrightness step, and leaves the light on steadily.
                    LCFlashControl.turnOnVideoLightOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, cameraFlashBrightness, VideoDuration.AlwaysOn);
                }

            } else {
                //Turn on connected lumelights with their own settings (skipped if opto trigger is ON)
                LCDatabaseManager lcDatabaseManager = LCDatabaseManager.getInstance(mContext);
                LumeLight lumeLight;
                int lumeLightFlashBrightness;
                for (LCPeripheral peripheral : connectedPeripherals) {
                    lumeLight = lcDatabaseManager.getOrCreateLumeLightForIdentifier(peripheral.getBluetoothDeviceName());

                    if (!lumeLight.isOptoTriggerOn()) {
                        // The stored duration picks the mode: Strobe1 and Strobe2 give 2 Hz and 5
                        // Hz, each named rate gives the matching StrobeFrequency, and any other
                        // value turns the light on steadily at its flash brightness.
                        switch (lumeLight.getDuration()) {
                            case Strobe1:
                                LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, lumeLight.getFlashBrightness(), StrobeFrequency.TwoHertz);
                                break;
                            case Strobe2:
                                LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, lumeLight.getFlashBrightness(), StrobeFrequency.FiveHertz);
                                break;
                            case HalfHertz:
                                LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, lumeLight.getFlashBrightness(), StrobeFrequency.HalfHertz);
                                break;
                            case OneHertz:
                                LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, lumeLight.getFlashBrightness(), StrobeFrequency.OneHertz);
                                break;
                            case OneAndHalfHertz:
                                LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, lumeLight.getFlashBrightness(), StrobeFrequency.OneAndHalfHertz);
                                break;
                            case TwoHertz:
                                LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, lumeLight.getFlashBrightness(), StrobeFrequency.TwoHertz);
                                break;
                            case ThreeHertz:
                                LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, lumeLight.getFlashBrightness(), StrobeFrequency.ThreeHertz);
                                break;
                            case FiveHertz:
                                LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, lumeLight.getFlashBrightness(), StrobeFrequency.FiveHertz);
                                break;
                            case TenHertz:
                                LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, lumeLight.getFlashBrightness(), StrobeFrequency.TenHertz);
                                break;
                            default:
                                lumeLightFlashBrightness = lumeLight.getFlashBrightness();
                                LCFlashControl.turnOnVideoLightOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, lumeLightFlashBrightness, VideoDuration.AlwaysOn);
                        }
                    } else {
                        // A skipped light sends no write, so it is taken out of the
                        // acknowledgements to wait for.
                        mLumeLightsToWrite--;
                    }
                }
            }
        }

        // Nothing to wait for (no lights, or every light skipped): cancel the timeout and notify
        // after the usual 500 ms.
        if (mLumeLightsToWrite == 0) {
            mHandler.removeCallbacks(mAcknowledgementTimeoutTimer);
            mHandler.postDelayed(mNotificationTimer, NOTIFICATION_DELAY);
        }
    }

    /**
     * Posted 400 ms into a red-eye sequence to repeat the pre-flash.
     */
    private Runnable mRedeyeFlashSequenceTimer = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Firing delayed pre-flash");
            firePreflashOnSelectedLights();
        }
    };

    /**
     * Posted 800 ms into a red-eye sequence to send the sync flash and start counting
     * acknowledgements.
     */
    private Runnable mFlashSequenceTimer = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Firing delayed sync-flash");
            turnOnAllLightsWithAcknowledgement();
        }
    };

    /**
     * Runs if acknowledgements are still missing 3 s after the sync flash, and reports completion
     * anyway.
     */
    private Runnable mAcknowledgementTimeoutTimer = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Timeout waiting for acknowledgement");
            // One above the target means later setLumeLightWritten calls only move the count
            // further away, so completion is not reported a second time.
            mLumeLightsWritten = mLumeLightsToWrite + 1;
            if (mFlashSequencerCallback != null) {
                mFlashSequencerCallback.flashSequenceCompleted();
            }
        }
    };

    /**
     * Reports completion once the short delay after the last acknowledgement, or after an empty
     * write set, has passed.
     */
    private Runnable mNotificationTimer = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Notifying flash sequence completed");
            if (mFlashSequencerCallback != null) {
                mFlashSequencerCallback.flashSequenceCompleted();
            }
        }
    };

    /**
     * Maps a percentage onto four steps by upper bounds: 25 or less (negatives included) gives
     * quarter, 26 to 50 gives half, 51 to 75 gives three-quarter (so 60 gives three-quarter), and
     * anything above 75 gives full.
     */
    private FlashBrightness getFlashBrightnessForPercentageBrightness(int brightness) {
        FlashBrightness flashBrightness;

        if (brightness <= 25) {
            flashBrightness = FlashBrightness.QuarterBrightness;

        } else if (brightness <= 50) {
            flashBrightness = FlashBrightness.HalfBrightness;

        } else if (brightness <= 75) {
            flashBrightness = FlashBrightness.ThreeQuarterBrightness;

        } else {
            flashBrightness = FlashBrightness.FullBrightness;
        }

        return flashBrightness;
    }
}
