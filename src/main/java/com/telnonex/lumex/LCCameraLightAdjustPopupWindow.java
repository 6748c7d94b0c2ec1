package com.telnonex.lumex;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telnonex.lumecubesdk.LCBluetoothService;
import com.telnonex.lumecubesdk.LCFlashControl;
import com.telnonex.lumecubesdk.LCPeripheral;
import com.telnonex.lumecubesdk.StrobeFrequency;
import com.telnonex.lumecubesdk.VideoDuration;

import java.util.ArrayList;

/**
 * A custom popup window view class used to adjust the brightness and duration of the camera light.
 */
public class LCCameraLightAdjustPopupWindow extends PopupWindow implements PopupWindow.OnDismissListener {

    /**
     * Receives the caller's dismiss listener. The superclass listener is always this popup, so the
     * lights can be handled before the caller is told.
     */
    private OnDismissListener mOnDismissListener;

    // The context is used for interacting with the global preferences for loading and storing recent settings
    private Context mContext;

    // The main controller for the Lume Cube
    private LCBluetoothService mLCBluetoothService;

    /**
     * Overwritten in setupControlsInView with the stored duration, so Flash only holds until
     * construction finishes.
     */
    private LightDuration mDurationType = LightDuration.Flash;

    /* Controls of the popup layout, assigned in 'setupControlsInView' */
    private TextView mBrightnessValueLabel;
    private SeekBar mBrightnessSeekBar;
    private TextView mDurationValueLabel;
    private ImageButton mFlashDurationButton;
    private ImageButton mConstantDurationButton;
    private ImageButton mStrobe1DurationButton;
    private ImageButton mStrobe2DurationButton;
    private TextView mFlashDurationButtonLabel;
    private TextView mConstantDurationButtonLabel;
    private TextView mStrobe1DurationButtonLabel;
    private TextView mStrobe2DurationButtonLabel;
    private TextView mRedeyeValueLabel;
    private ToggleButton mRedeyeToggleButton;

    /**
     * Constructs the popup window with a given context.
     */
    public LCCameraLightAdjustPopupWindow(Context context) {
        super(context);
        // This has to go to super. The override of setOnDismissListener only stores the caller's
        // listener, so routing it through that override would leave onDismiss never called.
        super.setOnDismissListener(this);
        mContext = context;
        setContentView(LayoutInflater.from(context).inflate(R.layout.camera_light_adjust_popup, null));
        setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popup_background));

        // The popup is 50px narrower than the screen and wraps its content vertically
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // For a 1080px wide screen this gives 1030px.
        setWidth(width - 50);
        setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        // With focus and outside touches, a tap outside the popup dismisses it, which runs
        // onDismiss and turns off Flash-mode lights.
        setFocusable(true);
        setOutsideTouchable(true);

        // This does some additional setup for things like button actions and text values
        View layout = getContentView();
        // This must come after setContentView, because the controls are looked up in the inflated
        // content view.
        setupControlsInView(layout);
    }

    /**
     * Help construct the LC popup by accepting a bluetooth service
     * @param context The context (activity) that constructs the object
     * @param lcBluetoothService The LC service to control the lume cube
     */
    public LCCameraLightAdjustPopupWindow(Context context, LCBluetoothService lcBluetoothService) {
        this(context);

        // The service is assigned after this(context) has run setupControlsInView. No light
        // commands are sent during construction; the first one comes from showAtLocation or a
        // control change.
        mLCBluetoothService = lcBluetoothService;
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        // The listener is kept here and not passed to super. It is invoked from onDismiss after
        // the lights have been handled.
        mOnDismissListener = onDismissListener;
    }

    public void setLCBluetoothService(LCBluetoothService lcBluetoothService) {
        mLCBluetoothService = lcBluetoothService;
    }

    /**
     * Show the popup by supplying a parent view and location
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // The current slider value and mode are sent to the lights here, but neither is saved to
        // preferences.
        super.showAtLocation(parent, gravity, x, y);

        // When the popup window is shown, only show the lights temporarily and do not save the mode
        int brightness = mBrightnessSeekBar.getProgress();
        turnOnLightsWithBrightnessAndDuration(brightness, mDurationType);
    }

    // When the popup is dismissed, hide the lights by turning them off if there is a Lume Cube connected
    @Override
    public void onDismiss() {
        // If in flash mode, turn off the lights, else the lights are left in the set state
        if(mDurationType == LightDuration.Flash && null != mLCBluetoothService) {
            // Flash is previewed as an always-on video light, so it has to be switched off when
            // the popup closes. Constant and strobe modes keep running after dismissal.
            for (LCPeripheral peripheral : mLCBluetoothService.getConnectedPeripherals()) {
                LCFlashControl.turnOffVideoLightOnTelnoNex(mLCBluetoothService, peripheral);
            }
        }

        // The caller's listener runs only after the Flash-mode lights were turned off.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    /**
     * Initialize the controls and their values from the stored user defaults
     * Also, setup the callback methods for button presses
     */
    private void setupControlsInView(View layout) {
        /* Copy the controls to iVars for easier access and readability */
        mBrightnessValueLabel = (TextView)layout.findViewById(R.id.brightness_value);
        mBrightnessSeekBar = (SeekBar)layout.findViewById(R.id.brightness_slider);

        mDurationValueLabel = (TextView)layout.findViewById(R.id.duration_value);
        mFlashDurationButton = (ImageButton)layout.findViewById(R.id.flash_button);
        mConstantDurationButton = (ImageButton)layout.findViewById(R.id.constant_button);
        mStrobe1DurationButton = (ImageButton)layout.findViewById(R.id.strobe_one_button);
        mStrobe2DurationButton = (ImageButton)layout.findViewById(R.id.strobe_two_button);

        mFlashDurationButtonLabel = (TextView)layout.findViewById(R.id.flash_button_text);
        mConstantDurationButtonLabel = (TextView)layout.findViewById(R.id.constant_button_text);
        mStrobe1DurationButtonLabel = (TextView)layout.findViewById(R.id.strobe_one_button_text);
        mStrobe2DurationButtonLabel = (TextView)layout.findViewById(R.id.strobe_two_button_text);

        mRedeyeValueLabel = (TextView)layout.findViewById(R.id.redeye_value);
        mRedeyeToggleButton = (ToggleButton)layout.findViewById(R.id.redeye_toggle);

        /* Setup the brightness slider position as last stored in the global preferences */
        setBrightnessSliderPositionForBrightness(LCGlobalPreferences.getCameraFlashBrightness(mContext));

        /* Setup the duration button selection as last stored in the global preferences */
        mDurationType = LCGlobalPreferences.getCameraFlashDuration(mContext);
        // Loaded before showAtLocation can run, so the first preview uses the stored mode.
        setDurationButtonStatusForDuration(mDurationType);

        /* Setup the Red Eye button */
        setRedeyeButtonAppearanceForState(LCGlobalPreferences.getRedEyeState(mContext));
        
        /* Setup the Duration button callbacks to respond to selection changes */
        mFlashDurationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The field is set first so that later slider moves use the new mode. The light,
                // the button visuals and the preference follow in the same click.
                mDurationType  = LightDuration.Flash;
                turnOnLightsWithBrightnessAndDuration(mBrightnessSeekBar.getProgress(), LightDuration.Flash);
                setDurationButtonStatusForDuration(LightDuration.Flash);
                LCGlobalPreferences.saveCameraFlashDuration(mContext, LightDuration.Flash);
            }
        });

        mConstantDurationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDurationType  = LightDuration.Constant;
                turnOnLightsWithBrightnessAndDuration(mBrightnessSeekBar.getProgress(), LightDuration.Constant);
                setDurationButtonStatusForDuration(LightDuration.Constant);
                LCGlobalPreferences.saveCameraFlashDuration(mContext, LightDuration.Constant);
            }
        });

        mStrobe1DurationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDurationType = LightDuration.Strobe1;
                turnOnLightsWithBrightnessAndDuration(mBrightnessSeekBar.getProgress(), LightDuration.Strobe1);
                setDurationButtonStatusForDuration(LightDuration.Strobe1);
                LCGlobalPreferences.saveCameraFlashDuration(mContext, LightDuration.Strobe1);
            }
        });

        mStrobe2DurationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDurationType = LightDuration.Strobe2;
                turnOnLightsWithBrightnessAndDuration(mBrightnessSeekBar.getProgress(), LightDuration.Strobe2);
                setDurationButtonStatusForDuration(LightDuration.Strobe2);
                LCGlobalPreferences.saveCameraFlashDuration(mContext, LightDuration.Strobe2);
            }
        });

        /* Setup the brightness seek bar to respond to slide events */
        mBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A progress of 75 becomes "75%".
                String brightnessValue = String.format("%s%%", progress);
                mBrightnessValueLabel.setText(brightnessValue);

                // Every progress step sends one command per connected peripheral, including
                // changes made in code, since the fromUser flag is ignored.
                turnOnLightsWithBrightnessAndDuration(progress, mDurationType);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Brightness is persisted only when the drag ends, not on every step.
                LCGlobalPreferences.saveCameraFlashBrightness(mContext, seekBar.getProgress());
            }
        });

        /* Setup the Red Eye toggle button to respond to on / off changes */
        mRedeyeToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                // The preference is saved on every toggle. The initial setChecked in
                // setRedeyeButtonAppearanceForState runs before this listener is attached, so
                // loading does not re-save.
                LCGlobalPreferences.saveRedEyeState(mContext, state);
                if(state)
                    mRedeyeValueLabel.setText(R.string.on);
                else
                    mRedeyeValueLabel.setText(R.string.off);
            }
        });

    }

    /**
     * Set the brightness slider position on the screen to represent power from 0 to 100%
     * @param brightness The power value of the light (0 = off, 100 = Max)
     */
    private void setBrightnessSliderPositionForBrightness(int brightness) {
        // This runs during setup before the seek bar listener is attached, so restoring the stored
        // value sends no light command.
        mBrightnessSeekBar.setProgress(brightness);

        String brightnessValue = String.format("%s%%", brightness);
        mBrightnessValueLabel.setText(brightnessValue);
    }

    /**
     * Updates the duration buttons to reflect the state for the given duration mode
     * @param duration The selected light duration mode
     */
    private void setDurationButtonStatusForDuration(LightDuration duration) {
        Resources resources = mContext.getResources();
        // Exactly one button is blue and the other three are gray. A null duration throws
        // NullPointerException at this switch. A value with no case leaves the visuals unchanged.
        switch (duration) {
            case Flash:
                mFlashDurationButton.setImageResource(R.drawable.blue_dot);
                mConstantDurationButton.setImageResource(R.drawable.gray_dot);
                mStrobe1DurationButton.setImageResource(R.drawable.gray_dot);
                mStrobe2DurationButton.setImageResource(R.drawable.gray_dot);
                
                mFlashDurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteBlue));
                mConstantDurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mStrobe1DurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mStrobe2DurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                
                mDurationValueLabel.setText(R.string.flash_duration);
                break;
            case Constant:
                mFlashDurationButton.setImageResource(R.drawable.gray_dot);
                mConstantDurationButton.setImageResource(R.drawable.blue_dot);
                mStrobe1DurationButton.setImageResource(R.drawable.gray_dot);
                mStrobe2DurationButton.setImageResource(R.drawable.gray_dot);
                
                mFlashDurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mConstantDurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteBlue));
                mStrobe1DurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mStrobe2DurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                
                mDurationValueLabel.setText(R.string.constant_duration);
                break;
            case Strobe1:
                mFlashDurationButton.setImageResource(R.drawable.gray_dot);
                mConstantDurationButton.setImageResource(R.drawable.gray_dot);
                mStrobe1DurationButton.setImageResource(R.drawable.blue_dot);
                mStrobe2DurationButton.setImageResource(R.drawable.gray_dot);
                
                mFlashDurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mConstantDurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mStrobe1DurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteBlue));
                mStrobe2DurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                
                mDurationValueLabel.setText(R.string.strobe1_duration);
                break;
            case Strobe2:
                mFlashDurationButton.setImageResource(R.drawable.gray_dot);
                mConstantDurationButton.setImageResource(R.drawable.gray_dot);
                mStrobe1DurationButton.setImageResource(R.drawable.gray_dot);
                mStrobe2DurationButton.setImageResource(R.drawable.blue_dot);
                
                mFlashDurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mConstantDurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mStrobe1DurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mStrobe2DurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteBlue));

                mDurationValueLabel.setText(R.string.strobe2_duration);
                break;
        }


    }

    /**
     * Set the Red Eye toggle state and its value label to reflect the current state (On / Off)
     */
    private void setRedeyeButtonAppearanceForState(boolean state) {
        // If the listener were attached and the state changed, this would also save the
        // preference. At setup it is called before the listener exists.
        mRedeyeToggleButton.setChecked(state);

        if(state)
            mRedeyeValueLabel.setText(R.string.on);
        else
            mRedeyeValueLabel.setText(R.string.off);
    }

    /**
     * Turn ON the Lume Cube lights with given brightness level and duration mode.
     * This method does nothing if there is no bluetooth service (null)
     * @param brightness The power amount of the lights (0 = off, 100 = MAX)
     * @param duration The light duration mode (steady light or strobe frequency)
     */
    public void turnOnLightsWithBrightnessAndDuration(int brightness, LightDuration duration) {
        // A popup built with the single-argument constructor sends nothing until
        // setLCBluetoothService is called.
        if(null == mLCBluetoothService)
            return;

        // With no connected peripherals every loop below is empty and nothing is sent.
        ArrayList<LCPeripheral> peripherals = mLCBluetoothService.getConnectedPeripherals();

        switch (duration) {
        // Flash is previewed as a steady always-on light, the same as Constant. onDismiss turns it
        // off again.
        case Flash:
            for (LCPeripheral peripheral : peripherals) {
                LCFlashControl.turnOnVideoLightOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, VideoDuration.AlwaysOn);
            }
            break;
        case Constant:
            for (LCPeripheral peripheral : peripherals) {
                LCFlashControl.turnOnVideoLightOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, VideoDuration.AlwaysOn);
            }
            break;
        case Strobe1:
            for (LCPeripheral peripheral : peripherals) {
                // Strobe1 uses the 2 Hz strobe frequency.
                LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, brightness, StrobeFrequency.TwoHertz);
            }
            break;
        case Strobe2:
            for (LCPeripheral peripheral : peripherals) {
                // Strobe2 uses the 5 Hz strobe frequency.
                LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, brightness, StrobeFrequency.FiveHertz);
            }
            break;
        default:
            // Any other duration falls back to an always-on light.
            for (LCPeripheral peripheral : peripherals) {
                LCFlashControl.turnOnVideoLightOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, VideoDuration.AlwaysOn);
            }
            break;
        }
    }
}
