/*
 * Popup for adjusting the video light, with a brightness slider and three duration buttons
 * (constant and two strobe rates) that drive every connected peripheral live. The constructor
 * inflates the layout, sizes the window and restores the saved brightness and duration from
 * LCGlobalPreferences before any listener is attached. Showing the popup, moving the slider and
 * tapping a duration button all call turnOnLightsWithBrightnessAndDuration. That method does
 * nothing until a service is supplied through the second constructor or setLCBluetoothService. A
 * duration is saved on every tap, but brightness only when the slider is released.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnonex.lumecubesdk.LCBluetoothService;
import com.telnonex.lumecubesdk.LCFlashControl;
import com.telnonex.lumecubesdk.LCPeripheral;
import com.telnonex.lumecubesdk.StrobeFrequency;
import com.telnonex.lumecubesdk.VideoDuration;

import java.util.ArrayList;

public class LCVideoLightAdjustPopupWindow extends PopupWindow implements PopupWindow.OnDismissListener {
    private Context mContext;
    private LCBluetoothService mLCBluetoothService;
    private PopupWindow.OnDismissListener mOnDismissListener;
    private TextView mBrightnessValueLabel;
    private SeekBar mBrightnessSeekBar;

    /**
     * Duration used by slider moves and by showAtLocation; it starts as Constant and is replaced
     * with the saved value during control setup.
     */
    private LightDuration mDurationType = LightDuration.Constant;
    private TextView mDurationValueLabel;
    private ImageButton mConstantDurationButton;
    private ImageButton mStrobe1DurationButton;
    private ImageButton mStrobe2DurationButton;
    private TextView mConstantDurationButtonLabel;
    private TextView mStrobe1DurationButtonLabel;
    private TextView mStrobe2DurationButtonLabel;

    public LCVideoLightAdjustPopupWindow(Context context) {
        super(context);
        // Registers this object through super, because the override below only stores an outside
        // listener; the popup's own onDismiss then forwards to that listener.
        super.setOnDismissListener(this);
        mContext = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.video_light_adjust_popup, null);
        setContentView(view);

        setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popup_background));

        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // Full screen width minus 50 raw pixels, not dp; for example, 1080 becomes 1030.
        setWidth(width -50);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Focusable together with outside-touchable makes a touch outside the window dismiss the
        // popup.
        setFocusable(true);
        setOutsideTouchable(true);

        setupControlsInView(getContentView());
    }

    public LCVideoLightAdjustPopupWindow(Context context, LCBluetoothService bluetoothService) {
        // this(context) sets up the controls before the service is assigned, so restoring saved
        // values sends no light commands; the lights first turn on in showAtLocation.
        this(context);
        mLCBluetoothService = bluetoothService;
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        // We will override onDismiss method
        mOnDismissListener = onDismissListener;
    }

    public void setLCBluetoothService(LCBluetoothService bluetoothService){
        mLCBluetoothService = bluetoothService;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Turns the lights on with the current slider value and duration as soon as the popup
        // appears; only this show overload does that, not showAsDropDown.
        turnOnLightsWithBrightnessAndDuration(mBrightnessSeekBar.getProgress(), mDurationType);
    }

    @Override
    public void onDismiss() {
        // Dismissal is ignored quietly when no outside listener was set.
        if (mOnDismissListener != null)
            mOnDismissListener.onDismiss();
    }

    private void setupControlsInView(View contentView)
    {
        mBrightnessValueLabel = (TextView) contentView.findViewById(R.id.brightness_value);
        mBrightnessSeekBar = (SeekBar) contentView.findViewById(R.id.brightness_slider);

        mDurationValueLabel = (TextView) contentView.findViewById(R.id.duration_value);
        mConstantDurationButton = (ImageButton) contentView.findViewById(R.id.constant_button);
        mStrobe1DurationButton = (ImageButton) contentView.findViewById(R.id.strobe_one_button);
        mStrobe2DurationButton = (ImageButton) contentView.findViewById(R.id.strobe_two_button);
        mConstantDurationButtonLabel = (TextView) contentView.findViewById(R.id.constant_button_text);
        mStrobe1DurationButtonLabel = (TextView) contentView.findViewById(R.id.strobe_one_button_text);
        mStrobe2DurationButtonLabel = (TextView) contentView.findViewById(R.id.strobe_two_button_text);

        // Setup Brightness slider
        setBrightnessSliderPositionForBrightness(LCGlobalPreferences.getVideoLightBrightness(mContext));

        // Setup Duration buttons
        mDurationType = LCGlobalPreferences.getVideoLightDuration(mContext);
        // Styles the button for the restored duration; a saved Flash value matches no case there
        // and leaves the default styling.
        setDurationButtonStatusForDuration(mDurationType);
        mConstantDurationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the field first so later slider moves use the new duration, then sends the
                // command, restyles the buttons and saves the choice; the two strobe buttons below
                // follow the same order.
                mDurationType = LightDuration.Constant;
                turnOnLightsWithBrightnessAndDuration(mBrightnessSeekBar.getProgress(), LightDuration.Constant);
                setDurationButtonStatusForDuration(LightDuration.Constant);
                LCGlobalPreferences.saveVideoLightDuration(mContext, LightDuration.Constant);
            }
        });
        mStrobe1DurationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDurationType = LightDuration.Strobe1;
                turnOnLightsWithBrightnessAndDuration(mBrightnessSeekBar.getProgress(), LightDuration.Strobe1);
                setDurationButtonStatusForDuration(LightDuration.Strobe1);
                LCGlobalPreferences.saveVideoLightDuration(mContext, LightDuration.Strobe1);
            }
        });
        mStrobe2DurationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDurationType = LightDuration.Strobe2;
                turnOnLightsWithBrightnessAndDuration(mBrightnessSeekBar.getProgress(), LightDuration.Strobe2);
                setDurationButtonStatusForDuration(LightDuration.Strobe2);
                LCGlobalPreferences.saveVideoLightDuration(mContext, LightDuration.Strobe2);
            }
        });
        // Attached after the saved brightness was applied, so that initial setProgress neither
        // sends commands nor reaches this listener; from now on every progress change, including
        // ones made in code, sends a command.
        mBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 40 shows as "40%"; the raw progress is sent as brightness, so the
                // SeekBar's maximum sets the brightness range.
                String newValueString = String.format("%s%%", progress);
                mBrightnessValueLabel.setText(newValueString);
                // Fires on each step of a drag, sending one command per connected peripheral each
                // time.
                turnOnLightsWithBrightnessAndDuration(progress, mDurationType);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving only on release avoids a preferences write for every step of a drag.
                LCGlobalPreferences.saveVideoLightBrightness(mContext, seekBar.getProgress());
            }
        });
    }

    private void setBrightnessSliderPositionForBrightness(int brightness)
    {
        // Called before the change listener exists, so this sets the slider and label without
        // sending any light command.
        mBrightnessSeekBar.setProgress(brightness);
        String newValueString = String.format("%s%%", brightness);
        mBrightnessValueLabel.setText(newValueString);
    }

    private void setDurationButtonStatusForDuration(LightDuration duration)
    {
        Resources resources = mContext.getResources();
        // Constant, Strobe1 and Strobe2 each highlight one button blue and gray the other two; any
        // other value changes nothing.
        switch (duration){
            case Constant:
                mConstantDurationButton.setImageResource(R.drawable.blue_dot);
                mStrobe1DurationButton.setImageResource(R.drawable.gray_dot);
                mStrobe2DurationButton.setImageResource(R.drawable.gray_dot);
                mConstantDurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteBlue));
                mStrobe1DurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mStrobe2DurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mDurationValueLabel.setText(R.string.constant_duration);
                break;
            case Strobe1:
                mConstantDurationButton.setImageResource(R.drawable.gray_dot);
                mStrobe1DurationButton.setImageResource(R.drawable.blue_dot);
                mStrobe2DurationButton.setImageResource(R.drawable.gray_dot);
                mConstantDurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mStrobe1DurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteBlue));
                mStrobe2DurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mDurationValueLabel.setText(R.string.strobe1_duration);
                break;
            case Strobe2:
                mConstantDurationButton.setImageResource(R.drawable.gray_dot);
                mStrobe1DurationButton.setImageResource(R.drawable.gray_dot);
                mStrobe2DurationButton.setImageResource(R.drawable.blue_dot);
                mConstantDurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mStrobe1DurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteGray));
                mStrobe2DurationButtonLabel.setTextColor(resources.getColor(R.color.lifeLiteBlue));
                mDurationValueLabel.setText(R.string.strobe2_duration);
                break;
        }
    }

    /**
     * Public, so callers can also resend the light state; it returns without effect while no
     * service is set.
     */
    public void turnOnLightsWithBrightnessAndDuration(int brightness, LightDuration duration)
    {
        if (mLCBluetoothService == null)
            return;

        // With an empty list the loops below send nothing.
        ArrayList<LCPeripheral> connectedPeripherals = mLCBluetoothService.getConnectedPeripherals();
        // Strobe1 sends a 2 Hz strobe and Strobe2 a 5 Hz strobe; Constant and any other value,
        // such as Flash, send an always-on video light.
        switch (duration){
            case Strobe1:
                for (LCPeripheral peripheral : connectedPeripherals) {
                    LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, brightness, StrobeFrequency.TwoHertz);
                }
                break;
            case Strobe2:
                for (LCPeripheral peripheral : connectedPeripherals) {
                    LCFlashControl.turnOnStrobeLightOnTelnoNex(mLCBluetoothService, peripheral, brightness, StrobeFrequency.FiveHertz);
                }
                break;
            case Constant:
            default:
                for (LCPeripheral peripheral : connectedPeripherals) {
                    LCFlashControl.turnOnVideoLightOnTelnoNexWithBrightnessAndDuration(mLCBluetoothService, peripheral, brightness, VideoDuration.AlwaysOn);
                }
                break;
        }
    }
}
