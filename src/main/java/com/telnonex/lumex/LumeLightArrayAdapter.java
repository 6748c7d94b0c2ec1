/*
 * Binds a list of LumeLight objects into expandable ListView rows, and turns taps on each row's
 * controls into changes on the matching light. LifeLitePeripheral lights use one layout and every
 * other model uses a Lume Cube layout. getView inflates or reuses a row, keeps its views in a
 * LumeLightViewHolder, tags each interactive view with the row position, and fills the views from
 * the light's state. The shared listener fields read that tag to find the light in
 * mPeripheralList, update the row's own views in place, save the light through LCDatabaseManager
 * and report to the optional callback. Paired helper maps convert between slider steps and
 * LightDuration values, and their ranges switch with the light's optical trigger state. Expansion
 * state lives in mRowExpandState and mUserHasAdjustedInitialView, so every bind lays a recycled
 * row out again.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Both layout resources must contain the ids read for every row, such as group_title,
 * expand_button, on_off_toggle, brightness_slider, duration_value, redeye_layout and row_layout,
 * because the found views are cast and used without null checks. The Lume Cube layout must also
 * hold duration_slider and the LifeLite layout must not, since getView uses that id to tell reused
 * rows apart.
 */
public class LumeLightArrayAdapter extends ArrayAdapter<LumeLight> {

    private static final int SUMO_ROW = 1;
    /**
     * Row type codes returned by getItemViewType: LUME_CUBE_ROW for every model except
     * LifeLitePeripheral, and LUMI_ROW for LifeLitePeripheral.
     */
    private static final int LUME_CUBE_ROW = 2;
    private static final int LUMI_ROW = 3;
    private static final String TAG = LumeLightArrayAdapter.class.getSimpleName();

    // Member variables
    private Context mContext;
    /**
     * The same list object that is handed to the ArrayAdapter superclass, so the superclass count
     * and this adapter's own lookups index the same lights. Views carry their index into it as a
     * tag.
     */
    private ArrayList<LumeLight> mPeripheralList;
    /**
     * Inflated for every row whose light is not LifeLitePeripheral; also passed to the superclass
     * as its resource.
     */
    private int mTelnoNexLayoutResourceId;
    private int mLumiLayoutResourceId;
    /**
     * Optional and null until set; every call site checks it before calling.
     */
    private LumeLightArrayAdapterCallback mLumeLightArrayAdapterCallback;
    /**
     * Stays false until the first tap on any expand button. While false, getView forces row 0
     * expanded and every other row collapsed. Once true, getView lays each row out as
     * mRowExpandState has it.
     */
    private boolean mUserHasAdjustedInitialView;
    /**
     * Expanded state of the rows the user has toggled, by position. A row not in it keeps its
     * initial state: row 0 expanded, the rest collapsed.
     */
    private SparseBooleanArray mRowExpandState = new SparseBooleanArray();

    /**
     * Events the adapter reports outward: the power toggle, slider moves made by the user,
     * LifeLite duration button taps, and the optical trigger and dive toggles of Lume Cube rows.
     * Each of these except power on/off is saved through LCDatabaseManager here as well; on/off is
     * only reported.
     */
    public interface LumeLightArrayAdapterCallback {
        void lumeLightTurnedOn(LumeLight light);
        void lumeLightTurnedOff(LumeLight light);
        void lumeLightStateChanged(LumeLight light);
        void telnoNexOpticalTriggerStateChanged(LumeLight light);
        void telnoNexDiveModeStateChanged(LumeLight light);
    }

    // =================================================================================
    // Constructors
    // =================================================================================
    public LumeLightArrayAdapter(Context context, int telnoNexLayoutResourceId, int lumiLayoutResourceId, ArrayList<LumeLight> data) {
        // ArrayAdapter keeps data as its item list; getView below inflates its own layouts rather
        // than using the superclass row creation.
        super(context, telnoNexLayoutResourceId, data);

        mContext = context;
        mTelnoNexLayoutResourceId = telnoNexLayoutResourceId;
        mLumiLayoutResourceId = lumiLayoutResourceId;
        mPeripheralList = data;
    }

    // =================================================================================
    // Public Instance Methods
    // =================================================================================
    public void setLumeLightArrayAdapterCallback(LumeLightArrayAdapterCallback callback) {
        // Replaces any earlier callback; passing null stops all outward reports.
        mLumeLightArrayAdapterCallback = callback;
    }

    // =================================================================================
    // Overridden Methods
    // =================================================================================
    @Override
    public int getViewTypeCount() {
        boolean foundTelnoNex = false;
        boolean foundLumi = false;
        for (LumeLight light : mPeripheralList) {
            switch (light.getModel()) {
                case TelnoNexPeripheral:
                case SumoPeripheral:
                    foundTelnoNex = true;
                    break;
                case LifeLitePeripheral:
                    foundLumi = true;
                    break;
            }
        }
        // getItemViewType returns the row type codes themselves, so the count covers every code
        // from 0 up to LUMI_ROW.
        return LUMI_ROW + 1;
    }

    /**
     * Every model other than LifeLitePeripheral, including TelnoNexPeripheral and SumoPeripheral,
     * draws as a Lume Cube row. Only codes 2 and 3 are ever returned, both within the count above.
     * A position outside mPeripheralList throws, as List.get does.
     */
    @Override
    public int getItemViewType(int position) {
        if(mPeripheralList.get(position).getModel() == LightModel.LifeLitePeripheral) {
            return LUMI_ROW;
        }
        return LUME_CUBE_ROW;
    }

    /**
     * Binds the light at position into a row in stages: choose or inflate the layout, tag the
     * controls with position, copy power, brightness, duration and toggle states into the
     * controls, then apply expansion. Rows are recycled, so every property that can differ between
     * lights is set on each call rather than only at inflation.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LumeLightViewHolder lumeLightViewHolder = null;

        View row = convertView;
        int cellType = getItemViewType(position);
        // A reused row's type is judged by whether it holds duration_slider, which only the Lume
        // Cube layout has. With it the row counts as LUME_CUBE_ROW, without it as LUMI_ROW, and
        // with no row the value -1 never matches, which forces inflation.
        int storedCellType = (convertView != null) ? ((convertView.findViewById(R.id.duration_slider) != null) ? LUME_CUBE_ROW : LUMI_ROW) : -1;
        // A handed-back row of the other layout is dropped and a fresh one inflated, because its
        // holder's fields for this layout would be null.
        boolean shouldDestroyConvertView = storedCellType != cellType;

        if (convertView == null || shouldDestroyConvertView) {
            LayoutInflater inflater;
            // A new holder per inflation. Fields belonging to the other layout stay null, so the
            // code below touches them only under a matching cellType check.
            lumeLightViewHolder = new LumeLightViewHolder();
            if (cellType == LUMI_ROW) {
                inflater = LayoutInflater.from(mContext);
                // attachToRoot is false because the ListView adds the row itself; parent still
                // supplies the layout params.
                row = inflater.inflate(mLumiLayoutResourceId, parent, false);

                lumeLightViewHolder.durationFrameLayout = (FrameLayout) row.findViewById(R.id.duration_frame_layout);
                lumeLightViewHolder.durationTextLayout = (LinearLayout) row.findViewById(R.id.duration_switch_labels_linearlayout);
                lumeLightViewHolder.flashButton =                 (ImageButton) row.findViewById(R.id.flash_button);
                // Listeners are attached once per inflated row. They are shared adapter fields and
                // find their light through the view's tag at event time, not through a captured
                // position.
                lumeLightViewHolder.flashButton.setOnClickListener(mFlashButtonClickListener);
                lumeLightViewHolder.constantButton =              (ImageButton) row.findViewById(R.id.constant_button);
                lumeLightViewHolder.constantButton.setOnClickListener(mConstantButtonClickListener);
                lumeLightViewHolder.strobe1Button =               (ImageButton) row.findViewById(R.id.strobe_one_button);
                lumeLightViewHolder.strobe1Button.setOnClickListener(mStrobe1ButtonClickListener);
                lumeLightViewHolder.strobe2Button =               (ImageButton) row.findViewById(R.id.strobe_two_button);
                lumeLightViewHolder.strobe2Button.setOnClickListener(mStrobe2ButtonClickListener);
                lumeLightViewHolder.flashText =                   (TextView) row.findViewById(R.id.flash_button_text);
                lumeLightViewHolder.constantText =                (TextView) row.findViewById(R.id.constant_button_text);
                lumeLightViewHolder.strobe1Text =                 (TextView) row.findViewById(R.id.strobe_one_button_text);
                lumeLightViewHolder.strobe2Text =                 (TextView) row.findViewById(R.id.strobe_two_button_text);
            } else {
                inflater = LayoutInflater.from(mContext);
                row = inflater.inflate(mTelnoNexLayoutResourceId, parent, false);

                lumeLightViewHolder.durationSlider =              (SeekBar) row.findViewById(R.id.duration_slider);
                // durationSlider is assigned only in this branch, which is what the reuse check
                // near the top relies on.
                lumeLightViewHolder.durationSlider.setOnSeekBarChangeListener(mDurationSliderChangeListener);
                lumeLightViewHolder.optoLayout = (LinearLayout) row.findViewById(R.id.opto_layout);
                lumeLightViewHolder.optoButton =                  (ToggleButton) row.findViewById(R.id.opto_toggle);
                lumeLightViewHolder.optoButton.setOnCheckedChangeListener(mOptoTriggerButtonCheckedChangeListener);
                lumeLightViewHolder.optoStatusImage =             (ImageView) row.findViewById(R.id.opto_image);
                lumeLightViewHolder.optoStatusText =              (TextView) row.findViewById(R.id.opto_value);
                lumeLightViewHolder.diveLayout = (LinearLayout) row.findViewById(R.id.dive_layout);
                lumeLightViewHolder.diveButton =                  (ToggleButton) row.findViewById(R.id.dive_toggle);
                lumeLightViewHolder.diveButton.setOnCheckedChangeListener(mDiveModeButtonCheckedChangeListener);
                lumeLightViewHolder.diveStatusImage =             (ImageView) row.findViewById(R.id.dive_image);
                lumeLightViewHolder.diveStatusText =              (TextView) row.findViewById(R.id.dive_value);
            }

            // Views common to both layouts, looked up the same way whichever branch inflated the
            // row.
            lumeLightViewHolder.sectionHeaderText =               (TextView) row.findViewById(R.id.group_title);
            lumeLightViewHolder.expandButton =                    (ImageButton) row.findViewById(R.id.expand_button);
            lumeLightViewHolder.expandButton.setOnClickListener(mExpandCellButtonClickListener);
            lumeLightViewHolder.expandButton.setOnLongClickListener(mExpandCellButtonLongClickListener);
            lumeLightViewHolder.titleText =                       (TextView) row.findViewById(R.id.title_text);
            lumeLightViewHolder.batteryButton =                   (Button) row.findViewById(R.id.battery_button);
            lumeLightViewHolder.onOffButton =                     (ToggleButton) row.findViewById(R.id.on_off_toggle);
            // Attached here at inflation; the bind below detaches and reattaches it around
            // setChecked.
            lumeLightViewHolder.onOffButton.setOnCheckedChangeListener(mOnOffButtonCheckedChangeListner);
            lumeLightViewHolder.onOffText =                       (TextView) row.findViewById(R.id.on_off_text);
            lumeLightViewHolder.brightnessLabel =                 (TextView) row.findViewById(R.id.brightness_label);
            lumeLightViewHolder.brightnessValue =                 (TextView) row.findViewById(R.id.brightness_value);
            lumeLightViewHolder.brightnessSlider =                (SeekBar) row.findViewById(R.id.brightness_slider);
            lumeLightViewHolder.brightnessSlider.setOnSeekBarChangeListener(mBrightnessSliderChangeListener);
            lumeLightViewHolder.durationLabel =                   (TextView) row.findViewById(R.id.duration_label);
            lumeLightViewHolder.durationValue =                   (TextView) row.findViewById(R.id.duration_value);
            lumeLightViewHolder.redeyeLayout =                    (LinearLayout) row.findViewById(R.id.redeye_layout);
            lumeLightViewHolder.redeyeButton =                    (ToggleButton) row.findViewById(R.id.redeye_toggle);
            lumeLightViewHolder.redeyeButton.setOnCheckedChangeListener(mRedeyeButtonCheckedChangeListener);
            lumeLightViewHolder.redeyeStatusText =                (TextView) row.findViewById(R.id.redeye_value);

            // Storing the holder as the row tag lets the reuse branch skip every findViewById
            // call.
            row.setTag(lumeLightViewHolder);
        } else {
            lumeLightViewHolder =  (LumeLightViewHolder) row.getTag();
        }

        // Positions are written before any setChecked or setProgress below, because those calls
        // can run listeners that read the tag to pick their light. toggleRowView further down also
        // reads the expand button's tag.
        lumeLightViewHolder.expandButton.setTag(position);
        lumeLightViewHolder.onOffButton.setTag(position);
        lumeLightViewHolder.brightnessSlider.setTag(position);
        lumeLightViewHolder.redeyeButton.setTag(position);
        if(cellType == LUMI_ROW) {
            lumeLightViewHolder.flashButton.setTag(position);
            lumeLightViewHolder.constantButton.setTag(position);
            lumeLightViewHolder.strobe1Button.setTag(position);
            lumeLightViewHolder.strobe2Button.setTag(position);
        } else {
            lumeLightViewHolder.durationSlider.setTag(position);
            lumeLightViewHolder.optoButton.setTag(position);
            lumeLightViewHolder.diveButton.setTag(position);
        }

        LumeLight lightForPosition = mPeripheralList.get(position);

        if(cellType == LUMI_ROW) {
            // Lights are numbered from the first row of their type. Example: with the first
            // LifeLite light at position 3, position 5 is titled Lume Cube AIR 3.
            int firstLumePosition = getIndexOfFirstRowByType(LUMI_ROW);
            String lumeLightTitle = String.format("Lume Cube AIR %s", (position - firstLumePosition + 1));
            lumeLightViewHolder.titleText.setText(lumeLightTitle);
            // Only the first row of each type shows its section header. The else branch hides it
            // again on a recycled row that had shown it.
            if (firstLumePosition == position) {
                lumeLightViewHolder.sectionHeaderText.setVisibility(View.VISIBLE);
            } else {
                lumeLightViewHolder.sectionHeaderText.setVisibility(View.GONE);
            }
        } else {
            // The first-row search matches every model drawn as a Lume Cube row, Sumo included.
            int firstPosition = getIndexOfFirstRowByType(LUME_CUBE_ROW);
            String lumeLightTitle = String.format("Lume Cube %s", (position - firstPosition + 1));
            lumeLightViewHolder.titleText.setText(lumeLightTitle);
            if (firstPosition == position) {
                lumeLightViewHolder.sectionHeaderText.setVisibility(View.VISIBLE);
            } else {
                lumeLightViewHolder.sectionHeaderText.setVisibility(View.GONE);
            }
        }

        // Locale.US keeps the digits Western whatever the device locale; a level of 75 shows as
        // 75%.
        String batteryLevelText = String.format(Locale.US, "%d%%", lightForPosition.getBatteryLevel());
        lumeLightViewHolder.batteryButton.setText(batteryLevelText);

        // Any status other than Connected_ON shows the toggle off. The listener is detached while
        // binding, so setChecked doesn't forward to the callback.
        lumeLightViewHolder.onOffButton.setOnCheckedChangeListener(null);
        if (lightForPosition.getStatus() == LightStatus.Connected_ON) {
            lumeLightViewHolder.onOffButton.setChecked(true);
            lumeLightViewHolder.onOffText.setText(R.string.on);
        } else {
            lumeLightViewHolder.onOffButton.setChecked(false);
            lumeLightViewHolder.onOffText.setText(R.string.off);
        }
        lumeLightViewHolder.onOffButton.setOnCheckedChangeListener(mOnOffButtonCheckedChangeListner);

        // LifeLite rows show flash brightness in Camera mode and video brightness in any other
        // mode, always as a percent.
        if(cellType == LUMI_ROW) {
            if(lightForPosition.getLightMode() == LCMode.Camera) {
                final int currentFlashBrightness = lightForPosition.getFlashBrightness();
                final String brightnessValue = String.format("%s%%", currentFlashBrightness);
                lumeLightViewHolder.brightnessValue.setText(brightnessValue);
                lumeLightViewHolder.brightnessSlider.setProgress(currentFlashBrightness);
            } else {
                final int currentVideoBrightness = lightForPosition.getVideoBrightness();
                final String brightnessValue = String.format("%s%%", currentVideoBrightness);
                lumeLightViewHolder.brightnessValue.setText(brightnessValue);
                lumeLightViewHolder.brightnessSlider.setProgress(currentVideoBrightness);
            }
        } else {
            // With the trigger on and a flash-only duration, a Lume Cube row uses a 0..8 slider
            // labelled in fractions. Flash brightness above 8 is clamped, so 50 shows as step 8,
            // and 3 shows as step 3 with the brightness_1_16 label. Other opto durations use
            // 0..100 video brightness.
            if (lightForPosition.isOptoTriggerOn()) {
                if (lightForPosition.isDurationForOptoTriggerFlashOnly()) {
                    int brightnessProgressValue = Math.min(lightForPosition.getFlashBrightness(), 8);
                    lumeLightViewHolder.brightnessSlider.setMax(8);
                    lumeLightViewHolder.brightnessValue.setText(getOptoTriggerFlashBrightnessValueForProgress(brightnessProgressValue));
                    lumeLightViewHolder.brightnessSlider.setProgress(brightnessProgressValue);
                } else {
                    final int currentVideoBrightness = lightForPosition.getVideoBrightness();
                    final String brightnessValue = String.format("%s%%", currentVideoBrightness);
                    // setMax runs before setProgress, so a value such as 60 is not clamped by a
                    // max of 8 left over from the row's previous light.
                    lumeLightViewHolder.brightnessSlider.setMax(100);
                    lumeLightViewHolder.brightnessValue.setText(brightnessValue);
                    lumeLightViewHolder.brightnessSlider.setProgress(currentVideoBrightness);
                }
            } else {
                // With the trigger off the range is always 0..100, and light mode chooses flash or
                // video brightness as it does for LifeLite rows.
                lumeLightViewHolder.brightnessSlider.setMax(100);
                if (lightForPosition.getLightMode() == LCMode.Camera) {
                    final int currentFlashBrightness = lightForPosition.getFlashBrightness();
                    final String brightnessValue = String.format("%s%%", currentFlashBrightness);
                    lumeLightViewHolder.brightnessValue.setText(brightnessValue);
                    lumeLightViewHolder.brightnessSlider.setProgress(currentFlashBrightness);
                } else {
                    final int currentVideoBrightness = lightForPosition.getVideoBrightness();
                    final String brightnessValue = String.format("%s%%", currentVideoBrightness);
                    lumeLightViewHolder.brightnessValue.setText(brightnessValue);
                    lumeLightViewHolder.brightnessSlider.setProgress(currentVideoBrightness);
                }
            }
        }

        // The dot images and text colours both mark the one selected duration. Any duration other
        // than the four LifeLite choices shows as Flash, as in the default branch.
        if (cellType == LUMI_ROW) {
            switch (lightForPosition.getDuration()) {
                case Flash: {
                    lumeLightViewHolder.flashButton.setImageResource(R.drawable.blue_dot);
                    lumeLightViewHolder.constantButton.setImageResource(R.drawable.gray_dot);
                    lumeLightViewHolder.strobe1Button.setImageResource(R.drawable.gray_dot);
                    lumeLightViewHolder.strobe2Button.setImageResource(R.drawable.gray_dot);
                }
                break;
                case Constant: {
                    lumeLightViewHolder.flashButton.setImageResource(R.drawable.gray_dot);
                    lumeLightViewHolder.constantButton.setImageResource(R.drawable.blue_dot);
                    lumeLightViewHolder.strobe1Button.setImageResource(R.drawable.gray_dot);
                    lumeLightViewHolder.strobe2Button.setImageResource(R.drawable.gray_dot);
                }
                break;
                case Strobe1: {
                    lumeLightViewHolder.flashButton.setImageResource(R.drawable.gray_dot);
                    lumeLightViewHolder.constantButton.setImageResource(R.drawable.gray_dot);
                    lumeLightViewHolder.strobe1Button.setImageResource(R.drawable.blue_dot);
                    lumeLightViewHolder.strobe2Button.setImageResource(R.drawable.gray_dot);
                }
                break;
                case Strobe2: {
                    lumeLightViewHolder.flashButton.setImageResource(R.drawable.gray_dot);
                    lumeLightViewHolder.constantButton.setImageResource(R.drawable.gray_dot);
                    lumeLightViewHolder.strobe1Button.setImageResource(R.drawable.gray_dot);
                    lumeLightViewHolder.strobe2Button.setImageResource(R.drawable.blue_dot);
                }
                break;
                default: {
                    lumeLightViewHolder.flashButton.setImageResource(R.drawable.blue_dot);
                    lumeLightViewHolder.constantButton.setImageResource(R.drawable.gray_dot);
                    lumeLightViewHolder.strobe1Button.setImageResource(R.drawable.gray_dot);
                    lumeLightViewHolder.strobe2Button.setImageResource(R.drawable.gray_dot);
                }
                break;
            }
            Resources res = mContext.getResources();
            LightDuration lumiDuration = lightForPosition.getDuration();
            lumeLightViewHolder.constantText.setTextColor(res.getColor(lumiDuration == LightDuration.Constant ? R.color.lifeLiteBlue : R.color.lifeLiteGray));
            lumeLightViewHolder.strobe1Text.setTextColor(res.getColor(lumiDuration == LightDuration.Strobe1 ? R.color.lifeLiteBlue : R.color.lifeLiteGray));
            lumeLightViewHolder.strobe2Text.setTextColor(res.getColor(lumiDuration == LightDuration.Strobe2 ? R.color.lifeLiteBlue : R.color.lifeLiteGray));
            // Flash is highlighted for Flash itself and for any duration outside the other three,
            // which matches the default image branch above.
            boolean flashHighlighted = lumiDuration != LightDuration.Constant && lumiDuration != LightDuration.Strobe1 && lumiDuration != LightDuration.Strobe2;
            lumeLightViewHolder.flashText.setTextColor(res.getColor(flashHighlighted ? R.color.lifeLiteBlue : R.color.lifeLiteGray));
            // The label follows the same choice: Constant, Strobe1 and Strobe2 have their own
            // strings, and every other duration shows flash_duration.
            lumeLightViewHolder.durationValue.setText(lumiDuration == LightDuration.Constant ? R.string.constant_duration : lumiDuration == LightDuration.Strobe1 ? R.string.strobe1_duration : lumiDuration == LightDuration.Strobe2 ? R.string.strobe2_duration : R.string.flash_duration);
        } else {
            // Lume Cube duration sliders have eight steps (0..7) with the trigger on and nine
            // (0..8) with it off. The light's duration becomes a step using the same opto flag
            // that picks the labels, and the max is set before the progress.
            LightDuration duration = lightForPosition.getDuration();
            if(lightForPosition.isOptoTriggerOn()) {
                int progressValue = getDurationSliderProgressForLightDuration(duration, true);
                lumeLightViewHolder.durationSlider.setMax(7);
                lumeLightViewHolder.durationValue.setText(getTelnoNexDurationValueForProgress(progressValue, true));
                lumeLightViewHolder.durationSlider.setProgress(progressValue);
            } else {
                int progressValue = getDurationSliderProgressForLightDuration(duration, false);
                lumeLightViewHolder.durationSlider.setMax(8);
                lumeLightViewHolder.durationValue.setText(getTelnoNexDurationValueForProgress(progressValue, false));
                lumeLightViewHolder.durationSlider.setProgress(progressValue);
            }
        }

        // The redeye listener stays attached here, so setChecked runs it when the state changes.
        // Its isShown check stops it writing the model and database when the toggle isn't on
        // screen, as in a collapsed row.
        if (lightForPosition.isRedEyeModeOn()) {
            lumeLightViewHolder.redeyeButton.setChecked(true);
            lumeLightViewHolder.redeyeStatusText.setText(R.string.on);
        } else {
            lumeLightViewHolder.redeyeButton.setChecked(false);
            lumeLightViewHolder.redeyeStatusText.setText(R.string.off);
        }

        // Opto and dive toggles exist only in the Lume Cube layout. Their listeners also stay
        // attached, and setChecked runs them only when the checked state actually changes.
        if (cellType != LUMI_ROW) {
            if (lightForPosition.isOptoTriggerOn()) {
                lumeLightViewHolder.durationLabel.setText(R.string.duration_label_opto_trigger);
                lumeLightViewHolder.optoButton.setChecked(true);
                lumeLightViewHolder.optoStatusText.setText(R.string.on);
                lumeLightViewHolder.optoStatusImage.setImageResource(R.drawable.optical_trigger_on);
            } else {
                lumeLightViewHolder.durationLabel.setText(R.string.duration_label);
                lumeLightViewHolder.optoButton.setChecked(false);
                lumeLightViewHolder.optoStatusText.setText(R.string.off);
                lumeLightViewHolder.optoStatusImage.setImageResource(R.drawable.optical_trigger_off);
            }

            if (lightForPosition.isDiveModeOn()) {
                lumeLightViewHolder.diveButton.setChecked(true);
                lumeLightViewHolder.diveStatusText.setText(R.string.on);
                lumeLightViewHolder.diveStatusImage.setImageResource(R.drawable.dive_mode_on);
            } else {
                lumeLightViewHolder.diveButton.setChecked(false);
                lumeLightViewHolder.diveStatusText.setText(R.string.off);
                lumeLightViewHolder.diveStatusImage.setImageResource(R.drawable.dive_mode_off);
            }
        }

        // Until the first expand tap, visibility is forced on every bind, because a recycled row
        // may carry another position's layout. Row 0 shows all detail views and every other row
        // hides them.
        if (! mUserHasAdjustedInitialView) {
            if(position == 0) {
                lumeLightViewHolder.brightnessLabel.setVisibility(View.VISIBLE);
                lumeLightViewHolder.brightnessValue.setVisibility(View.VISIBLE);
                lumeLightViewHolder.brightnessSlider.setVisibility(View.VISIBLE);
                lumeLightViewHolder.durationLabel.setVisibility(View.VISIBLE);
                lumeLightViewHolder.durationValue.setVisibility(View.VISIBLE);
                lumeLightViewHolder.redeyeLayout.setVisibility(View.VISIBLE);
                // The expand button image reflects both the light's colour key and whether the row
                // is open.
                lumeLightViewHolder.expandButton.setImageResource(getExpandButtonImageResourceForColorAndState(lightForPosition.getColorKey(), true));

                if(cellType == LUMI_ROW) {
                    lumeLightViewHolder.durationFrameLayout.setVisibility(View.VISIBLE);
                    lumeLightViewHolder.durationTextLayout.setVisibility(View.VISIBLE);
                } else {
                    lumeLightViewHolder.durationSlider.setVisibility(View.VISIBLE);
                    lumeLightViewHolder.optoLayout.setVisibility(View.VISIBLE);
                    lumeLightViewHolder.diveLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Every detail view is hidden explicitly, including those of the layout-specific
                // group, since a row reused from position 0 arrives open.
                lumeLightViewHolder.brightnessLabel.setVisibility(View.GONE);
                lumeLightViewHolder.brightnessValue.setVisibility(View.GONE);
                lumeLightViewHolder.brightnessSlider.setVisibility(View.GONE);
                lumeLightViewHolder.durationLabel.setVisibility(View.GONE);
                lumeLightViewHolder.durationValue.setVisibility(View.GONE);
                lumeLightViewHolder.redeyeLayout.setVisibility(View.GONE);
                lumeLightViewHolder.expandButton.setImageResource(getExpandButtonImageResourceForColorAndState(lightForPosition.getColorKey(), false));

                if(cellType == LUMI_ROW) {
                    lumeLightViewHolder.durationFrameLayout.setVisibility(View.GONE);
                    lumeLightViewHolder.durationTextLayout.setVisibility(View.GONE);
                } else {
                    lumeLightViewHolder.durationSlider.setVisibility(View.GONE);
                    lumeLightViewHolder.optoLayout.setVisibility(View.GONE);
                    lumeLightViewHolder.diveLayout.setVisibility(View.GONE);
                }
            }
        } else {
            // A reused row may show another light's state and colour.
            boolean expanded = mRowExpandState.get(position, position == 0);
            // The brightness label stands for the whole detail group. When its visibility
            // disagrees with the wanted state, toggleRowView flips the group and stores the new
            // state, which equals expanded. Example: a row that was open for position 0 is reused
            // at position 4 with no stored entry; position 4 wants it collapsed, so it toggles
            // shut.
            if ((lumeLightViewHolder.brightnessLabel.getVisibility() == View.VISIBLE) != expanded) {
                toggleRowView(lumeLightViewHolder.expandButton);
            }
            // Set on every bind because, when no toggle ran, the button still shows the image
            // chosen for the row's previous light.
            lumeLightViewHolder.expandButton.setImageResource(getExpandButtonImageResourceForColorAndState(lightForPosition.getColorKey(), expanded));
        }

        return row;
    }

    // =================================================================================
    // Listeners
    // =================================================================================
    private View.OnClickListener mExpandCellButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A tap flips the row found from the tag position, then leaves the initial layout
            // mode. Nothing in the adapter sets mUserHasAdjustedInitialView back to false.
            Log.i(TAG, "Expand cell button clicked at position: " + v.getTag());
            toggleRowView(v);
            // From now on getView stops forcing the initial layout and lays rows out as
            // mRowExpandState has them.
            mUserHasAdjustedInitialView = true;
        }
    };

    private View.OnLongClickListener mExpandCellButtonLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(final View v) {
            Log.i(TAG, "Expand cell button long clicked at position: " + v.getTag());

            // The light is captured when the popup opens, so the chosen colour goes to the light
            // that held this position at long-press time.
            final LumeLight light = mPeripheralList.get((int) v.getTag());
            // Utilities.locateView gives the button's screen rectangle. When it returns null, no
            // popup appears but the press is still consumed.
            Rect viewRect = Utilities.locateView(v);
            if(viewRect == null) {
                return true;
            }

            final ButtonColorChooserPopupWidget widget = new ButtonColorChooserPopupWidget(mContext, light.getColorKey());
            // The popup is placed 15 pixels up and left of the button's top-left corner; with
            // NO_GRAVITY the offsets count from the top-left.
            widget.showAtLocation(v, Gravity.NO_GRAVITY, viewRect.left - 15, viewRect.top - 15);
            widget.setButtonColorChooserCallback(new ButtonColorChooserPopupWidget.ButtonColorChooserCallback() {

                @Override
                public void colorKeySelected(LCColorKey colorKey) {
                    // The row is found again from the button at selection time. If the button no
                    // longer sits under a row_layout view, nothing is saved and the popup is not
                    // dismissed.
                    View row = findAncestor(v, R.id.row_layout);
                    if(row == null) {
                        return;
                    }

                    TextView brightnessLabel = (TextView) row.findViewById(R.id.brightness_label);
                    // True when the row is currently open, so the button gets the expanded image
                    // in the new colour; otherwise it gets the collapsed one.
                    boolean shouldCollapseCell = brightnessLabel != null && brightnessLabel.getVisibility() == View.VISIBLE;
                    if(shouldCollapseCell) {
                        ((ImageButton)v).setImageResource(getExpandButtonImageResourceForColorAndState(colorKey, true));
                    } else {
                        ((ImageButton)v).setImageResource(getExpandButtonImageResourceForColorAndState(colorKey, false));
                    }

                    // The colour is stored on the light and saved before the popup is dismissed;
                    // later binds read it through getColorKey.
                    light.setColorKey(colorKey);
                    LCDatabaseManager.getInstance(mContext).saveLumeLight(light);
                    widget.dismiss();
                }
            });
            // Returning true marks the long press as handled, so it isn't also delivered as a
            // click that would toggle the row.
            return true;
        }
    };

    private CompoundButton.OnCheckedChangeListener mOnOffButtonCheckedChangeListner = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Log.i(TAG, "On/Off button checked at position: " + compoundButton.getTag());

            // The on/off label must be a sibling of the toggle in the same parent view.
            TextView onOffText = (TextView) ((View) compoundButton.getParent()).findViewById(R.id.on_off_text);
            LumeLight light = mPeripheralList.get((int) compoundButton.getTag());

            // The light itself isn't changed or saved here; the callback receives it to act on the
            // power change.
            if (checked) {
                onOffText.setText(R.string.on);
                if(mLumeLightArrayAdapterCallback != null) {
                    mLumeLightArrayAdapterCallback.lumeLightTurnedOn(light);
                }
            } else {
                onOffText.setText(R.string.off);
                if(mLumeLightArrayAdapterCallback != null) {
                    mLumeLightArrayAdapterCallback.lumeLightTurnedOff(light);
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mBrightnessSliderChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.i(TAG, "Brightness slider adjusted at position: " + seekBar.getTag());
            // Runs both for user drags and for setProgress calls made while binding. The light's
            // brightness fields are written in both cases, but the callback fires only for user
            // moves.
            int position = (int) seekBar.getTag();
            int cellType = getItemViewType(position);
            LumeLight light = mPeripheralList.get(position);

            // For a duration that is neither Flash nor opto flash-only, one slider drives flash
            // and video brightness together. Otherwise only flash brightness changes. Example: in
            // Constant, moving to 40 sets both values to 40.
            if(light.getDuration() != LightDuration.Flash && !light.isDurationForOptoTriggerFlashOnly()) {
                light.setFlashBrightness(seekBar.getProgress());
                light.setVideoBrightness(seekBar.getProgress());
            } else {
                light.setFlashBrightness(seekBar.getProgress());
            }

            // Show the brightness value next to the slider
            String brightnessText = String.format("%s%%", progress);
            // Only Lume Cube rows with the trigger on and a flash-only duration use fraction
            // labels; there progress 3 shows brightness_1_16 instead of 3%.
            if(cellType == LUME_CUBE_ROW && light.isOptoTriggerOn() && light.isDurationForOptoTriggerFlashOnly()) {
                brightnessText = getOptoTriggerFlashBrightnessValueForProgress(progress);
            }
            // The value text is found through the slider's parent, so the layout must keep
            // brightness_value a sibling of the slider.
            TextView brightnessValueTextView = (TextView) ((View) seekBar.getParent()).findViewById(R.id.brightness_value);
            brightnessValueTextView.setText(brightnessText);

            if (mLumeLightArrayAdapterCallback != null && fromUser) {
                mLumeLightArrayAdapterCallback.lumeLightStateChanged(light);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Update light
            LumeLight light = mPeripheralList.get((int) seekBar.getTag());

            // On release the final progress is written again by the same rule, and the light is
            // saved once instead of on every step.
            if(light.getDuration() != LightDuration.Flash && !light.isDurationForOptoTriggerFlashOnly()) {
                light.setFlashBrightness(seekBar.getProgress());
                light.setVideoBrightness(seekBar.getProgress());
            } else {
                light.setFlashBrightness(seekBar.getProgress());
            }

            LCDatabaseManager.getInstance(mContext).saveLumeLight(light);
        }
    };

    private SeekBar.OnSeekBarChangeListener mDurationSliderChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.i(TAG, "Duration slider adjusted at position: " + seekBar.getTag());
           int position = (int) seekBar.getTag();
            LumeLight lumeLight = mPeripheralList.get(position);
            // The step becomes a LightDuration using the current opto flag. Example: step 2 is
            // OneThirtiethSecond with the trigger on and HalfHertz with it off.
            LightDuration duration = getLightDurationForProgress(progress, lumeLight.isOptoTriggerOn());

            // Set on every progress change, including setProgress during binding, where the step
            // came from the light's own duration.
            lumeLight.setDuration(duration);

            String value = getTelnoNexDurationValueForProgress(progress, lumeLight.isOptoTriggerOn());
            TextView durationValueTextView = (TextView) ((View) seekBar.getParent()).findViewById(R.id.duration_value);
            durationValueTextView.setText(value);
            if (mLumeLightArrayAdapterCallback != null && fromUser) {
                mLumeLightArrayAdapterCallback.lumeLightStateChanged(lumeLight);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Update light
            LumeLight telnoNex = mPeripheralList.get((int) seekBar.getTag());
            // The duration is recomputed from the final step and saved. The brightness slider is
            // then rebound, because its range and labels depend on the light's opto flash-only
            // state.
            telnoNex.setDuration(getLightDurationForProgress(seekBar.getProgress(), telnoNex.isOptoTriggerOn()));
            LCDatabaseManager.getInstance(mContext).saveLumeLight(telnoNex);
            View row = (View) seekBar.getParent();
            // The slider's parent is passed in; the helper climbs from it to the row_layout view.
            updateRowBrightnessStateForLumeLight(row, telnoNex);
        }
    };

    private View.OnClickListener mFlashButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "Flash button duration clicked at position: " + v.getTag());
            // Restyles the row first, then sets Camera mode and Flash on the light and saves it,
            // then reports. A click has no drag end, so the save happens at once.
            updateLumiRowDurationStateForDuration(v, LightDuration.Flash);

            LumeLight light = mPeripheralList.get((int) v.getTag());
            updateLumeLightWithDuration(light, LightDuration.Flash);

            if (mLumeLightArrayAdapterCallback != null) {
                mLumeLightArrayAdapterCallback.lumeLightStateChanged(light);
            }
        }
    };

    private View.OnClickListener mConstantButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "Constant button duration clicked at position: " + v.getTag());
            // Same sequence as Flash; updateLumeLightWithDuration puts the light in Video mode for
            // Constant.
            updateLumiRowDurationStateForDuration(v, LightDuration.Constant);

            LumeLight light = mPeripheralList.get((int) v.getTag());
            updateLumeLightWithDuration(light, LightDuration.Constant);

            if (mLumeLightArrayAdapterCallback != null) {
                mLumeLightArrayAdapterCallback.lumeLightStateChanged(light);
            }
        }
    };

    private View.OnClickListener mStrobe1ButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "Strobe1 button duration clicked at position: " + v.getTag());
            // Same sequence as Flash, with Video mode set for Strobe1.
            updateLumiRowDurationStateForDuration(v, LightDuration.Strobe1);

            LumeLight light = mPeripheralList.get((int) v.getTag());
            updateLumeLightWithDuration(light, LightDuration.Strobe1);

            if (mLumeLightArrayAdapterCallback != null) {
                mLumeLightArrayAdapterCallback.lumeLightStateChanged(light);
            }
        }
    };

    private View.OnClickListener mStrobe2ButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "Strobe2 button duration clicked at position: " + v.getTag());
            // Same sequence as Flash, with Video mode set for Strobe2.
            updateLumiRowDurationStateForDuration(v, LightDuration.Strobe2);

            LumeLight light = mPeripheralList.get((int) v.getTag());
            updateLumeLightWithDuration(light, LightDuration.Strobe2);

            if (mLumeLightArrayAdapterCallback != null) {
                mLumeLightArrayAdapterCallback.lumeLightStateChanged(light);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mRedeyeButtonCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Log.i(TAG, "Redeye button checked at position: " + compoundButton.getTag());

            // The label is updated on every change, shown or not, so the text always matches the
            // toggle.
            TextView redEyeValueTextView = (TextView) ((View) compoundButton.getParent()).findViewById(R.id.redeye_value);

            if (checked) {
                redEyeValueTextView.setText(R.string.on);
            } else {
                redEyeValueTextView.setText(R.string.off);
            }

            // isShown is true only when the toggle and all its ancestors are visible and attached,
            // so changes while the redeye group is hidden or the row is off screen only update the
            // label. Redeye makes no callback; the new value reaches the database through the
            // save.
            if (compoundButton.isShown()) {
                LumeLight telnoNex = mPeripheralList.get((int) compoundButton.getTag());
                telnoNex.setRedEyeModeOn(checked);
                LCDatabaseManager.getInstance(mContext).saveLumeLight(telnoNex);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mOptoTriggerButtonCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Log.i(TAG, "Opto trigger button checked at position: " + compoundButton.getTag());

            // The toggle's parent must hold opto_value and opto_image. The helpers below receive
            // this same parent and climb from it to row_layout.
            View row = (View) compoundButton.getParent();
            TextView optoValueTextView = (TextView) row.findViewById(R.id.opto_value);
            ImageView optoImageView = (ImageView) row.findViewById(R.id.opto_image);

            if (checked) {
                optoValueTextView.setText(R.string.on);
                optoImageView.setImageResource(R.drawable.optical_trigger_on);
            } else {
                optoValueTextView.setText(R.string.off);
                optoImageView.setImageResource(R.drawable.optical_trigger_off);
            }

            if (compoundButton.isShown()) {
                LumeLight telnoNex = mPeripheralList.get((int) compoundButton.getTag());

                // The flag is set before the two helpers because both read isOptoTriggerOn to pick
                // ranges: duration switches between 8 and 9 steps, brightness between the fraction
                // scale and percent. Their setProgress calls can run the slider listeners with
                // fromUser false, which write the mapped values onto the light before it is saved.
                telnoNex.setOptoTriggerOn(checked);
                updateTelnoNexRowDurationStateForLumeLight(row, telnoNex);
                updateRowBrightnessStateForLumeLight(row, telnoNex);

                // Saved before the callback, so the receiver sees a light whose stored state
                // already matches the toggle.
                LCDatabaseManager.getInstance(mContext).saveLumeLight(telnoNex);
                if (mLumeLightArrayAdapterCallback != null) {
                    mLumeLightArrayAdapterCallback.telnoNexOpticalTriggerStateChanged(telnoNex);
                }
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mDiveModeButtonCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Log.i(TAG, "Dive mode button checked at position: " + compoundButton.getTag());

            // Same pattern as the opto toggle, without any slider rebinding.
            View rowLayout = (View) compoundButton.getParent();
            TextView diveTextView = (TextView) rowLayout.findViewById(R.id.dive_value);
            ImageView diveImageView = (ImageView) rowLayout.findViewById(R.id.dive_image);

            if (checked) {
                diveTextView.setText(R.string.on);
                diveImageView.setImageResource(R.drawable.dive_mode_on);
            } else {
                diveTextView.setText(R.string.off);
                diveImageView.setImageResource(R.drawable.dive_mode_off);
            }

            if (compoundButton.isShown()) {
                LumeLight telnoNex = mPeripheralList.get((int) compoundButton.getTag());
                telnoNex.setDiveModeOn(checked);
                LCDatabaseManager.getInstance(mContext).saveLumeLight(telnoNex);

                if (mLumeLightArrayAdapterCallback != null) {
                    mLumeLightArrayAdapterCallback.telnoNexDiveModeStateChanged(telnoNex);
                }
            }
        }
    };

    // =================================================================================
    // Instance Methods
    // =================================================================================

    private void toggleRowView(View v) {
        // Flips the detail views of v's row between shown and hidden. v must carry the position as
        // its tag; both callers pass the expand button.
        View row = findAncestor(v, R.id.row_layout);
        if(row == null) {
            return;
        }

        // Collects the layout-specific detail views first, then the six shared ones, so one loop
        // can show or hide them all.
        final ArrayList<View> dynamicCellViewList = new ArrayList<>();
        ImageButton expandButton = (ImageButton) row.findViewById(R.id.expand_button);
        // The row type comes from the expand button's tag, which getView sets for both layouts.
        int cellType = getItemViewType((int) expandButton.getTag());
        TextView brightnessLabel = (TextView) row.findViewById(R.id.brightness_label);
        TextView brightnessValue = (TextView) row.findViewById(R.id.brightness_value);
        SeekBar brightnessSlider = (SeekBar) row.findViewById(R.id.brightness_slider);
        TextView durationLabel = (TextView) row.findViewById(R.id.duration_label);
        TextView durationValue = (TextView) row.findViewById(R.id.duration_value);
        LinearLayout redeyeLayout = (LinearLayout) row.findViewById(R.id.redeye_layout);

        if(cellType == LUMI_ROW) {
            FrameLayout durationFrameLayout = (FrameLayout) row.findViewById(R.id.duration_frame_layout);
            LinearLayout durationTextLayout = (LinearLayout) row.findViewById(R.id.duration_switch_labels_linearlayout);
            dynamicCellViewList.add(durationFrameLayout);
            dynamicCellViewList.add(durationTextLayout);
        } else {
            SeekBar durationLength = (SeekBar) row.findViewById(R.id.duration_slider);
            LinearLayout optoLayout = (LinearLayout) row.findViewById(R.id.opto_layout);
            LinearLayout diveLayout = (LinearLayout) row.findViewById(R.id.dive_layout);
            dynamicCellViewList.add(durationLength);
            dynamicCellViewList.add(optoLayout);
            dynamicCellViewList.add(diveLayout);
        }
        dynamicCellViewList.add(brightnessLabel);
        dynamicCellViewList.add(brightnessValue);
        dynamicCellViewList.add(brightnessSlider);
        dynamicCellViewList.add(durationLabel);
        dynamicCellViewList.add(durationValue);
        dynamicCellViewList.add(redeyeLayout);

        LumeLight light = mPeripheralList.get((int) v.getTag());
        // The stored value is the new state: a visible label means the row is closing, so false is
        // stored. getView reads this entry later, and position 0 defaults to open when it has
        // none.
        mRowExpandState.put((int) v.getTag(), brightnessLabel.getVisibility() != View.VISIBLE);

        // The brightness label alone decides the direction, so the whole group follows it even if
        // other detail views were changed separately.
        if (brightnessLabel.getVisibility() == View.VISIBLE) {
            // Hide the views and update image
            for (View innerView : dynamicCellViewList) {
                innerView.setVisibility(View.GONE);
            }

            expandButton.setImageResource(getExpandButtonImageResourceForColorAndState(light.getColorKey(), false));
        } else {
            // Show the views and update image
            for (View innerView : dynamicCellViewList) {
                innerView.setVisibility(View.VISIBLE);
            }

            expandButton.setImageResource(getExpandButtonImageResourceForColorAndState(light.getColorKey(), true));
        }
    }

    /**
     * Restyles the four LifeLite duration buttons of v's row so only the chosen one is blue, with
     * matching text colour and label. A duration outside the four takes the default branch and
     * looks like Flash, as in getView.
     */
    private void updateLumiRowDurationStateForDuration(View v, LightDuration duration) {
        View rowLayout = findAncestor(v, R.id.row_layout);
        if(rowLayout == null) {
            return;
        }

        Resources res = mContext.getResources();
        ImageButton flashButton = (ImageButton) rowLayout.findViewById(R.id.flash_button);
        ImageButton constantButton = (ImageButton) rowLayout.findViewById(R.id.constant_button);
        ImageButton strobeOneButton = (ImageButton) rowLayout.findViewById(R.id.strobe_one_button);
        ImageButton strobeTwoButton = (ImageButton) rowLayout.findViewById(R.id.strobe_two_button);
        TextView flashText = (TextView)rowLayout.findViewById(R.id.flash_button_text);
        TextView constantText = (TextView)rowLayout.findViewById(R.id.constant_button_text);
        TextView strobeOneText = (TextView)rowLayout.findViewById(R.id.strobe_one_button_text);
        TextView strobeTwoText = (TextView)rowLayout.findViewById(R.id.strobe_two_button_text);
        TextView durationValue = (TextView) rowLayout.findViewById(R.id.duration_value);

        switch (duration) {
            case Flash: {
                flashButton.setImageResource(R.drawable.blue_dot);
                constantButton.setImageResource(R.drawable.gray_dot);
                strobeOneButton.setImageResource(R.drawable.gray_dot);
                strobeTwoButton.setImageResource(R.drawable.gray_dot);
                flashText.setTextColor(res.getColor(R.color.lifeLiteBlue));
                constantText.setTextColor(res.getColor(R.color.lifeLiteGray));
                strobeOneText.setTextColor(res.getColor(R.color.lifeLiteGray));
                strobeTwoText.setTextColor(res.getColor(R.color.lifeLiteGray));
                durationValue.setText(R.string.flash_duration);
            }
            break;
            case Constant: {
                flashButton.setImageResource(R.drawable.gray_dot);
                constantButton.setImageResource(R.drawable.blue_dot);
                strobeOneButton.setImageResource(R.drawable.gray_dot);
                strobeTwoButton.setImageResource(R.drawable.gray_dot);
                flashText.setTextColor(res.getColor(R.color.lifeLiteGray));
                constantText.setTextColor(res.getColor(R.color.lifeLiteBlue));
                strobeOneText.setTextColor(res.getColor(R.color.lifeLiteGray));
                strobeTwoText.setTextColor(res.getColor(R.color.lifeLiteGray));
                durationValue.setText(R.string.constant_duration);
            }
            break;
            case Strobe1: {
                flashButton.setImageResource(R.drawable.gray_dot);
                constantButton.setImageResource(R.drawable.gray_dot);
                strobeOneButton.setImageResource(R.drawable.blue_dot);
                strobeTwoButton.setImageResource(R.drawable.gray_dot);
                flashText.setTextColor(res.getColor(R.color.lifeLiteGray));
                constantText.setTextColor(res.getColor(R.color.lifeLiteGray));
                strobeOneText.setTextColor(res.getColor(R.color.lifeLiteBlue));
                strobeTwoText.setTextColor(res.getColor(R.color.lifeLiteGray));
                durationValue.setText(R.string.strobe1_duration);
            }
            break;
            case Strobe2: {
                flashButton.setImageResource(R.drawable.gray_dot);
                constantButton.setImageResource(R.drawable.gray_dot);
                strobeOneButton.setImageResource(R.drawable.gray_dot);
                strobeTwoButton.setImageResource(R.drawable.blue_dot);
                flashText.setTextColor(res.getColor(R.color.lifeLiteGray));
                constantText.setTextColor(res.getColor(R.color.lifeLiteGray));
                strobeOneText.setTextColor(res.getColor(R.color.lifeLiteGray));
                strobeTwoText.setTextColor(res.getColor(R.color.lifeLiteBlue));
                durationValue.setText(R.string.strobe2_duration);
            }
            break;
            default: {
                flashButton.setImageResource(R.drawable.blue_dot);
                constantButton.setImageResource(R.drawable.gray_dot);
                strobeOneButton.setImageResource(R.drawable.gray_dot);
                strobeTwoButton.setImageResource(R.drawable.gray_dot);
                flashText.setTextColor(res.getColor(R.color.lifeLiteBlue));
                constantText.setTextColor(res.getColor(R.color.lifeLiteGray));
                strobeOneText.setTextColor(res.getColor(R.color.lifeLiteGray));
                strobeTwoText.setTextColor(res.getColor(R.color.lifeLiteGray));
                durationValue.setText(R.string.flash_duration);
            }
            break;
        }
    }

    /**
     * Rebinds a Lume Cube duration slider after the opto flag changes. The light's duration maps
     * to a step in the range for the flag, the max is set first, and the label switches between
     * the opto and normal duration labels.
     */
    private void updateTelnoNexRowDurationStateForLumeLight(View row, LumeLight telnoNex) {
        View rowLayout = findAncestor(row, R.id.row_layout);
        if(rowLayout == null) {
            return;
        }

        SeekBar durationSlider = (SeekBar) rowLayout.findViewById(R.id.duration_slider);
        TextView durationValue = (TextView) rowLayout.findViewById(R.id.duration_value);
        TextView durationLabel = (TextView) rowLayout.findViewById(R.id.duration_label);

        LightDuration duration = telnoNex.getDuration();
        // A stored duration that isn't one of the eight opto values lands on step 5 when the
        // trigger turns on, through the default in getDurationSliderProgressForLightDuration.
        if(telnoNex.isOptoTriggerOn()) {
            int progressValue = getDurationSliderProgressForLightDuration(duration, true);
            durationSlider.setMax(7);
            durationValue.setText(getTelnoNexDurationValueForProgress(progressValue, true));
            durationSlider.setProgress(progressValue);
            durationLabel.setText(R.string.duration_label_opto_trigger);
        } else {
            int progressValue = getDurationSliderProgressForLightDuration(duration, false);
            durationSlider.setMax(8);
            durationValue.setText(getTelnoNexDurationValueForProgress(progressValue, false));
            durationSlider.setProgress(progressValue);
            durationLabel.setText(R.string.duration_label);
        }
    }

    /**
     * Rebinds brightness by the same rules as getView's Lume Cube branch. Opto flash-only
     * durations use the 0..8 fraction scale, other opto durations use 0..100 video brightness, and
     * with the trigger off light mode picks 0..100 flash or video brightness.
     */
    private void updateRowBrightnessStateForLumeLight(View row, LumeLight telnoNex) {
        View rowLayout = findAncestor(row, R.id.row_layout);
        if(rowLayout == null) {
            return;
        }

        SeekBar brightnessSlider = (SeekBar) rowLayout.findViewById(R.id.brightness_slider);
        TextView brightnessValueText = (TextView) rowLayout.findViewById(R.id.brightness_value);

        if(telnoNex.isOptoTriggerOn()) {
            if(telnoNex.isDurationForOptoTriggerFlashOnly()) {
                int brightnessProgressValue = Math.min(telnoNex.getFlashBrightness(), 8);
                brightnessSlider.setMax(8);
                brightnessValueText.setText(getOptoTriggerFlashBrightnessValueForProgress(brightnessProgressValue));
                brightnessSlider.setProgress(brightnessProgressValue);
            } else {
                final int currentVideoBrightness = telnoNex.getVideoBrightness();
                final String brightnessValue = String.format("%s%%", currentVideoBrightness);
                brightnessSlider.setMax(100);
                brightnessValueText.setText(brightnessValue);
                brightnessSlider.setProgress(currentVideoBrightness);
            }
        } else {
            brightnessSlider.setMax(100);
            if(telnoNex.getLightMode() == LCMode.Camera) {
                final int currentFlashBrightness = telnoNex.getFlashBrightness();
                brightnessValueText.setText(String.format("%s%%", currentFlashBrightness));
                brightnessSlider.setProgress(currentFlashBrightness);
            } else {
                final int currentVideoBrightness = telnoNex.getVideoBrightness();
                brightnessValueText.setText(String.format("%s%%", currentVideoBrightness));
                brightnessSlider.setProgress(currentVideoBrightness);
            }
        }
    }

    /**
     * Maps a 0..8 opto flash step to one of nine string resources, in order from brightness_1_128
     * up to brightness_1_1. This matches the slider max of 8 set during binding; any other value
     * also gives brightness_1_1.
     */
    private String getOptoTriggerFlashBrightnessValueForProgress(int progress) {
        switch(progress) {
            case 0:
                return mContext.getResources().getString(R.string.brightness_1_128);
            case 1:
                return mContext.getResources().getString(R.string.brightness_1_64);
            case 2:
                return mContext.getResources().getString(R.string.brightness_1_32);
            case 3:
                return mContext.getResources().getString(R.string.brightness_1_16);
            case 4:
                return mContext.getResources().getString(R.string.brightness_1_8);
            case 5:
                return mContext.getResources().getString(R.string.brightness_1_4);
            case 6:
                return mContext.getResources().getString(R.string.brightness_1_2);
            case 7:
                return mContext.getResources().getString(R.string.brightness_3_4);
            case 8:
                return mContext.getResources().getString(R.string.brightness_1_1);
        }

        return mContext.getResources().getString(R.string.brightness_1_1);
    }

    /**
     * Two label scales. With the trigger on, steps 0..7 pick duration_1_125 through duration_1.
     * With it off, steps 0..8 pick flash, constant and then the hertz strings.
     */
    private String getTelnoNexDurationValueForProgress(int progress, boolean isOptoTriggerDuration) {
        String durationString;

        if(isOptoTriggerDuration) {
            switch (progress) {
                case 0:
                    durationString = mContext.getResources().getString(R.string.duration_1_125);
                    break;
                case 1:
                    durationString = mContext.getResources().getString(R.string.duration_1_60);
                    break;
                case 2:
                    durationString = mContext.getResources().getString(R.string.duration_1_30);
                    break;
                case 3:
                    durationString = mContext.getResources().getString(R.string.duration_1_15);
                    break;
                case 4:
                    durationString = mContext.getResources().getString(R.string.duration_1_8);
                    break;
                case 5:
                    durationString = mContext.getResources().getString(R.string.duration_1_4);
                    break;
                case 6:
                    durationString = mContext.getResources().getString(R.string.duration_1_2);
                    break;
                case 7:
                    durationString = mContext.getResources().getString(R.string.duration_1);
                    break;
                // Falls back to the step-5 label, matching the OneQuarterSecond default of
                // getLightDurationForProgress, so text and stored duration agree.
                default:
                    durationString = mContext.getResources().getString(R.string.duration_1_4);
                    break;
            }
        } else {
            switch (progress) {
                case 0: {
                    durationString = mContext.getResources().getString(R.string.flash_duration);
                }
                break;
                case 1: {
                    durationString = mContext.getResources().getString(R.string.constant_duration);
                }
                break;
                case 2: {
                    durationString = mContext.getResources().getString(R.string.duration_half_hertz);
                }
                break;
                case 3: {
                    durationString = mContext.getResources().getString(R.string.duration_one_hertz);
                }
                break;
                case 4: {
                    durationString = mContext.getResources().getString(R.string.duration_one_and_half_hertz);
                }
                break;
                case 5: {
                    durationString = mContext.getResources().getString(R.string.duration_two_hertz);
                }
                break;
                case 6: {
                    durationString = mContext.getResources().getString(R.string.duration_three_hertz);
                }
                break;
                case 7: {
                    durationString = mContext.getResources().getString(R.string.duration_five_hertz);
                }
                break;
                case 8: {
                    durationString = mContext.getResources().getString(R.string.duration_ten_hertz);
                }
                break;
                // Falls back to the step-1 label, matching the Constant default of
                // getLightDurationForProgress.
                default: {
                    durationString = mContext.getResources().getString(R.string.constant_duration);
                }
                break;
            }
        }

        return durationString;
    }

    /**
     * Inverse of getLightDurationForProgress, used to place the slider from a stored duration.
     * With the trigger on, a duration outside the eight opto values shows at step 5; with it off,
     * anything unmatched shows at step 1.
     */
    private int getDurationSliderProgressForLightDuration(LightDuration duration, boolean isOptoTriggerDuration) {
        if(isOptoTriggerDuration) {
            switch(duration) {
                case OneOneTwentyFifthSecond:
                    return 0;
                case OneSixtiethSecond:
                    return 1;
                case OneThirtiethSecond:
                    return 2;
                case OneFifteenthSecond:
                    return 3;
                case OneEighthSecond:
                    return 4;
                case OneQuarterSecond:
                    return 5;
                case OneHalfSecond:
                    return 6;
                case OneSecond:
                    return 7;
                default:
                    return 5;
            }
        } else {
            // Matched by position within LightDuration
            switch(duration.ordinal()) {
                // This branch keys on ordinal, so inserting or reordering constants in
                // LightDuration changes which values land on steps 2..8 (ordinals 19..25).
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 19:
                    return 2;
                case 20:
                    return 3;
                case 21:
                    return 4;
                case 22:
                    return 5;
                case 23:
                    return 6;
                case 24:
                    return 7;
                case 25:
                    return 8;
                default:
                    return 1;
            }
        }
    }

    /**
     * Turns a slider step into the duration stored on the light. The opto scale has 8 steps and
     * the normal scale 9. The defaults, OneQuarterSecond and Constant, equal what steps 5 and 1
     * give.
     */
    private LightDuration getLightDurationForProgress(int progress, boolean isOptoTriggerDuration) {
        LightDuration duration;
        if(isOptoTriggerDuration) {
            switch (progress) {
                case 0: {
                    duration = LightDuration.OneOneTwentyFifthSecond;
                }
                break;
                case 1: {
                    duration = LightDuration.OneSixtiethSecond;
                }
                break;
                case 2: {
                    duration = LightDuration.OneThirtiethSecond;
                }
                break;
                case 3: {
                    duration = LightDuration.OneFifteenthSecond;
                }
                break;
                case 4: {
                    duration = LightDuration.OneEighthSecond;
                }
                break;
                case 5: {
                    duration = LightDuration.OneQuarterSecond;
                }
                break;
                case 6: {
                    duration = LightDuration.OneHalfSecond;
                }
                break;
                case 7: {
                    duration = LightDuration.OneSecond;
                }
                break;
                default: {
                    duration = LightDuration.OneQuarterSecond;
                }
                break;
            }
        } else {
            switch (progress) {
                case 0: {
                    duration = LightDuration.Flash;
                }
                break;
                case 1: {
                    duration = LightDuration.Constant;
                }
                break;
                case 2: {
                    duration = LightDuration.HalfHertz;
                }
                break;
                case 3: {
                    duration = LightDuration.OneHertz;
                }
                break;
                case 4: {
                    duration = LightDuration.OneAndHalfHertz;
                }
                break;
                case 5: {
                    duration = LightDuration.TwoHertz;
                }
                break;
                case 6: {
                    duration = LightDuration.ThreeHertz;
                }
                break;
                case 7: {
                    duration = LightDuration.FiveHertz;
                }
                break;
                case 8: {
                    duration = LightDuration.TenHertz;
                }
                break;
                default: {
                    duration = LightDuration.Constant;
                }
                break;
            }
        }
        return duration;
    }

    private Drawable getExpandButtonBackgroundDrawableForColorAndState(LCColorKey colorKey, boolean isExpanded) {
        switch(colorKey) {
            case BlackColor: {
                if(isExpanded) {
                    return mContext.getDrawable(R.drawable.shrink_cell_gray);
                }
                return mContext.getDrawable(R.drawable.expand_cell_gray);
            }
            case BlueColor: {
                if(isExpanded) {
                    return mContext.getDrawable(R.drawable.shrink_cell_blue);
                }
                return mContext.getDrawable(R.drawable.expand_cell_blue);
            }
            case GreenColor: {
                if(isExpanded) {
                    return mContext.getDrawable(R.drawable.shrink_cell_green);
                }
                return mContext.getDrawable(R.drawable.expand_cell_green);
            }
            case RedColor: {
                if(isExpanded) {
                    return mContext.getDrawable(R.drawable.shrink_cell_red);
                }
                return mContext.getDrawable(R.drawable.expand_cell_red);
            }
            case OrangeColor: {
                if(isExpanded) {
                    return mContext.getDrawable(R.drawable.shrink_cell_orange);
                }
                return mContext.getDrawable(R.drawable.expand_cell_orange);
            }
            case YellowColor: {
                if(isExpanded) {
                    return mContext.getDrawable(R.drawable.shrink_cell_yellow);
                }
                return mContext.getDrawable(R.drawable.expand_cell_yellow);
            }
            default: {
                if(isExpanded) {
                    return mContext.getDrawable(R.drawable.shrink_cell_gray);
                }
                return mContext.getDrawable(R.drawable.expand_cell_gray);
            }
        }
    }

    /**
     * Expanded rows get a shrink_cell image and collapsed rows an expand_cell image. BlackColor
     * and any colour without a case share the gray pair. Example: BlueColor expanded gives
     * shrink_cell_blue.
     */
    private int getExpandButtonImageResourceForColorAndState(LCColorKey colorKey, boolean isExpanded) {
        switch(colorKey) {
            case BlackColor: {
                if(isExpanded) {
                    return R.drawable.shrink_cell_gray;
                }
                return R.drawable.expand_cell_gray;
            }
            case BlueColor: {
                if(isExpanded) {
                    return R.drawable.shrink_cell_blue;
                }
                return R.drawable.expand_cell_blue;
            }
            case GreenColor: {
                if(isExpanded) {
                    return R.drawable.shrink_cell_green;
                }
                return R.drawable.expand_cell_green;
            }
            case RedColor: {
                if(isExpanded) {
                    return R.drawable.shrink_cell_red;
                }
                return R.drawable.expand_cell_red;
            }
            case OrangeColor: {
                if(isExpanded) {
                    return R.drawable.shrink_cell_orange;
                }
                return R.drawable.expand_cell_orange;
            }
            case YellowColor: {
                if(isExpanded) {
                    return R.drawable.shrink_cell_yellow;
                }
                return R.drawable.expand_cell_yellow;
            }
            default: {
                if(isExpanded) {
                    return R.drawable.shrink_cell_gray;
                }
                return R.drawable.expand_cell_gray;
            }
        }
    }

    /**
     * Returns -1 when nothing matches. LUME_CUBE_ROW and any unknown type search for every
     * model other than LifeLitePeripheral.
     */
    private int getIndexOfFirstRowByType(int lightType) {
       // Example: for lights [LifeLite, TelnoNex, LifeLite], LUMI_ROW gives 0 and LUME_CUBE_ROW
       // gives 1. Each scan is linear over the list and runs once for every bound row.
       switch(lightType) {
           case LUME_CUBE_ROW:
           default:
               for(int i = 0; i < mPeripheralList.size(); i++) {
                   if(mPeripheralList.get(i).getModel() != LightModel.LifeLitePeripheral) {
                       return i;
                   }
               }
               // break leaves the switch, so the -1 return is reached only when no light matched.
               break;
           case LUMI_ROW:
               for(int i = 0; i < mPeripheralList.size(); i++) {
                   if(mPeripheralList.get(i).getModel() == LightModel.LifeLitePeripheral) {
                       return i;
                   }
               }
               break;
       }
        return -1;
    }

    private View findAncestor(View v, int viewId) {
        // v itself is checked before its parents, so a view that is the row_layout is returned as
        // is.
        if(v.getId() == viewId) {
            return v;
        }

        View parent = (View) v.getParent();
        // The walk stops with null at a view with no parent, such as a freshly inflated row root
        // that lacks the id.
        if(parent == null) {
            return null;
        }

        return findAncestor(parent, viewId);
    }

    /**
     * Flash puts the light in Camera mode and every other duration in Video mode, then the
     * duration is set and saved. getView later uses that mode to choose flash or video brightness
     * for LifeLite rows.
     */
    private void updateLumeLightWithDuration(LumeLight light, LightDuration duration) {
        if(duration == LightDuration.Flash) {
            light.setLightMode(LCMode.Camera);
        } else {
            light.setLightMode(LCMode.Video);
        }
        light.setDuration(duration);
        LCDatabaseManager.getInstance(mContext).saveLumeLight(light);
    }

    // =================================================================================
    // View Holder
    // =================================================================================
    static class LumeLightViewHolder
    {
        /**
         * Holds views for both layouts. The four duration buttons, their texts, and the duration
         * frame and label layouts are set only in LifeLite rows. durationSlider and the opto and
         * dive views are set only in Lume Cube rows, and each holder's fields for the other layout
         * stay null.
         */
        TextView  titleText;
        TextView  onOffText;
        Button    batteryButton;
        ToggleButton onOffButton;
        ImageView optoStatusImage;
        TextView optoStatusText;
        TextView diveStatusText;
        ImageButton expandButton;
        TextView  brightnessLabel;
        TextView  brightnessValue;
        SeekBar   brightnessSlider;
        TextView  durationLabel;
        SeekBar   durationSlider;
        TextView  durationValue;
        ImageButton flashButton;
        ImageButton constantButton;
        ImageButton strobe1Button;
        ImageButton strobe2Button;
        TextView flashText;
        TextView constantText;
        TextView strobe1Text;
        TextView strobe2Text;
        TextView redeyeStatusText;
        ToggleButton redeyeButton;
        ToggleButton optoButton;
        ToggleButton diveButton;
        ImageView diveStatusImage;
        TextView sectionHeaderText;
        FrameLayout durationFrameLayout;
        LinearLayout durationTextLayout;
        LinearLayout redeyeLayout;
        LinearLayout optoLayout;
        LinearLayout diveLayout;
    }
}
