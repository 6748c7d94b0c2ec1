/*
 * Shows a list of lights in a RecyclerView, grouped into up to three sections that each open with
 * a header row and hold one expandable control row per light. Row positions are turned into list
 * indexes by counting the headers before them, which relies on the light list holding all
 * TelnoNexPeripheral lights first, then TelnoNexV2Peripheral, then LifeLitePeripheral. Each
 * control row is built once in onCreateViewHolder with shared listener instances. Binding tags the
 * row's controls with the adapter position and stores the holder in mViewHolders, so a listener
 * can use the tag to find both the row's views and its light. User changes are written to the
 * LumeLight, most are saved through LCDatabaseManager, and some go to the optional callback.
 * Expansion state and typed names are kept only in the adapter's own maps.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LumeLightRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = LumeLightRecyclerViewAdapter.class.getSimpleName();
    /**
     * View type ids. getItemViewType returns them, onCreateViewHolder inflates by them and
     * onBindViewHolder configures by them. LUME_CUBE_ROW has no case of its own in either switch,
     * so the default branch of each builds and binds a TelnoNexViewHolder for it.
     */
    private static final int SECTION_HEADER = 0;
    private static final int SUMO_ROW = 1;
    private static final int LUME_CUBE_ROW = 2;
    private static final int LUMI_ROW = 3;
    private static final int LUME_CUBEV2_ROW = 4;

    /**
     * Used to inflate row layouts, read strings, colours and display metrics, reach the input
     * method service and get the LCDatabaseManager instance that saves lights.
     */
    private Context mContext;
    /**
     * Set in onAttachedToRecyclerView. updateRowDimensions measures every row against this list's
     * width, so it must be set before any row is bound.
     */
    private RecyclerView mRecyclerView;
    /**
     * The caller's list, kept by reference and not copied. Every row mapping reads it afresh, so
     * it must keep the grouping order that getLightFromTablePosition relies on whenever it
     * changes.
     */
    private ArrayList<LumeLight> mPeripheralList;
    /**
     * Holders indexed by adapter position, filled by onBindViewHolder and read by every listener
     * through a control's position tag. A slot for a position not yet bound holds null, and each
     * slot keeps the last holder bound at that position.
     */
    private ArrayList<RecyclerView.ViewHolder> mViewHolders;
    /**
     * Null until setLumeLightRecyclerViewAdapterCallback is called, and each listener checks it
     * before use. Without a callback, connect clicks do nothing. The other controls still change
     * the light, and all of them except the on/off toggle still save it.
     */
    private LumeLightRecyclerViewAdapterCallback mLumeLightRecyclerViewAdapterCallback;
    // Expanded state of the list rows by position. Rows default to collapsed, except the first
    // light row (position 1), which defaults to expanded.
    private SparseBooleanArray mRowExpandState;
    // Hash for remembering edit text state in cells
    private HashMap<String, String> mEditTextState;

    /**
     * Holder for header rows. It has no listeners, and configureSectionHeader sets its single
     * title from the header's position.
     */
    public static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView sectionHeaderText;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);
            sectionHeaderText = (TextView) itemView.findViewById(R.id.group_title);
        }
    }

    // Generic Lume Cube View Holder base
    public static class LCViewHolder extends RecyclerView.ViewHolder {
        public LumeLight light;
        public SwipeRevealLayout rootLayout;
        public FrameLayout frameLayoutTop;
        public FrameLayout frameLayoutBottom;
        public LinearLayout underlayLayout;
        public Button connectButton;
        public RelativeLayout rowLayout;
        public LinearLayout alwaysVisibleLayout;
        public ImageButton expandButton;
        public EditText titleText;
        public Button batteryButton;
        public ToggleButton onOffButton;
        public TextView onOffText;
        public TextView brightnessLabel;
        public TextView brightnessValue;
        public SeekBar brightnessSlider;
        public TextView durationLabel;
        public TextView durationValue;
        public LinearLayout redeyeLayout;
        public ToggleButton redeyeButton;
        public TextView redeyeStatusText;

        /**
         * Finds the controls common to all three light row kinds once per inflated view, and the
         * subclass constructors then add their own controls. Listeners never search the view tree
         * again; they reach these fields through mViewHolders.
         */
        public LCViewHolder(View itemView) {
            super(itemView);
            rootLayout = (SwipeRevealLayout) itemView.findViewById(R.id.swipe_reveal_root_layout);
            frameLayoutTop = (FrameLayout) itemView.findViewById(R.id.swipe_reveal_frame_layout_top);
            frameLayoutBottom = (FrameLayout) itemView.findViewById(R.id.swipe_reveal_frame_layout_bottom);
            underlayLayout = (LinearLayout) itemView.findViewById(R.id.underlay);
            connectButton = (Button) itemView.findViewById(R.id.connect_button);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.row_layout);
            alwaysVisibleLayout = (LinearLayout) itemView.findViewById(R.id.always_visible);
            expandButton = (ImageButton) itemView.findViewById(R.id.expand_button);
            titleText = (EditText) itemView.findViewById(R.id.title_text);
            batteryButton = (Button) itemView.findViewById(R.id.battery_button);
            onOffButton = (ToggleButton) itemView.findViewById(R.id.on_off_toggle);
            onOffText = (TextView) itemView.findViewById(R.id.on_off_text);
            brightnessLabel = (TextView) itemView.findViewById(R.id.brightness_label);
            brightnessValue = (TextView) itemView.findViewById(R.id.brightness_value);
            brightnessSlider = (SeekBar) itemView.findViewById(R.id.brightness_slider);
            durationLabel = (TextView) itemView.findViewById(R.id.duration_label);
            durationValue = (TextView) itemView.findViewById(R.id.duration_value);
            redeyeLayout = (LinearLayout) itemView.findViewById(R.id.redeye_layout);
            redeyeButton = (ToggleButton) itemView.findViewById(R.id.redeye_toggle);
            redeyeStatusText = (TextView) itemView.findViewById(R.id.redeye_value);

        }
    }
    // Lume Cube View Holder for Lume Cube 2.0
    public static class TelnoNexV2ViewHolder extends LCViewHolder {
        /**
         * A Lume Cube 2.0 row has a duration slider and optical trigger controls but no dive
         * controls, so the dive listener is never attached to this holder type.
         */
        public SeekBar durationSlider;
        public LinearLayout optoLayout;
        public ToggleButton optoButton;
        public ImageView optoStatusImage;
        public TextView optoStatusText;

        public TelnoNexV2ViewHolder(View itemView) {
            super(itemView);
            durationSlider = (SeekBar) itemView.findViewById(R.id.duration_slider);
            optoLayout = (LinearLayout) itemView.findViewById(R.id.opto_layout);
            optoButton = (ToggleButton) itemView.findViewById(R.id.opto_toggle);
            optoStatusImage = (ImageView) itemView.findViewById(R.id.opto_image);
            optoStatusText = (TextView) itemView.findViewById(R.id.opto_value);
        }
    }

    // Lume Cube View Holder for Lume Cube 1.0
    public static class TelnoNexViewHolder extends LCViewHolder {
        public SeekBar durationSlider;
        public LinearLayout optoLayout;
        public ToggleButton optoButton;
        public ImageView optoStatusImage;
        public TextView optoStatusText;
        public LinearLayout diveLayout;
        public ToggleButton diveButton;
        public ImageView diveStatusImage;
        public TextView diveStatusText;

        /**
         * Built by the default branch of onCreateViewHolder, so it serves LUME_CUBE_ROW and any
         * other non-header type that has no case of its own. It is the only holder with dive mode
         * controls, which is why the dive listener casts straight to it.
         */
        public TelnoNexViewHolder(View itemView) {
            super(itemView);
            durationSlider = (SeekBar) itemView.findViewById(R.id.duration_slider);
            optoLayout = (LinearLayout) itemView.findViewById(R.id.opto_layout);
            optoButton = (ToggleButton) itemView.findViewById(R.id.opto_toggle);
            optoStatusImage = (ImageView) itemView.findViewById(R.id.opto_image);
            optoStatusText = (TextView) itemView.findViewById(R.id.opto_value);
            diveLayout = (LinearLayout) itemView.findViewById(R.id.dive_layout);
            diveButton = (ToggleButton) itemView.findViewById(R.id.dive_toggle);
            diveStatusImage = (ImageView) itemView.findViewById(R.id.dive_image);
            diveStatusText = (TextView) itemView.findViewById(R.id.dive_value);
        }
    }

    /**
     * Lumi rows replace the duration slider with four buttons: flash, constant and two strobes.
     * Dot images and label colours mark the chosen one. durationFrameLayout, which holds the
     * buttons, is what expanding and collapsing the row shows and hides.
     */
    public static class LumiViewHolder extends LCViewHolder {
        public FrameLayout durationFrameLayout;
        public ImageButton flashButton;
        public ImageButton constantButton;
        public ImageButton strobe1Button;
        public ImageButton strobe2Button;
        public TextView flashText;
        public TextView constantText;
        public TextView strobe1Text;
        public TextView strobe2Text;

        public LumiViewHolder(View itemView) {
            super(itemView);
            durationFrameLayout = (FrameLayout) itemView.findViewById(R.id.duration_frame_layout);
            flashButton = (ImageButton) itemView.findViewById(R.id.flash_button);
            constantButton = (ImageButton) itemView.findViewById(R.id.constant_button);
            strobe1Button = (ImageButton) itemView.findViewById(R.id.strobe_one_button);
            strobe2Button = (ImageButton) itemView.findViewById(R.id.strobe_two_button);
            flashText = (TextView) itemView.findViewById(R.id.flash_button_text);
            constantText = (TextView) itemView.findViewById(R.id.constant_button_text);
            strobe1Text = (TextView) itemView.findViewById(R.id.strobe_one_button_text);
            strobe2Text = (TextView) itemView.findViewById(R.id.strobe_two_button_text);
        }
    }

    /**
     * Starts with no holders stored, no expansion recorded and no cached names. The RecyclerView
     * itself is only known once onAttachedToRecyclerView runs.
     */
    public LumeLightRecyclerViewAdapter(Context context, ArrayList<LumeLight> peripheralList) {
        mContext = context;
        mPeripheralList = peripheralList;
        mViewHolders = new ArrayList<>();
        mRowExpandState = new SparseBooleanArray();
        mEditTextState = new HashMap<>();
    }

    // Optionally set the peripheral callback delegate object
    public void setLumeLightRecyclerViewAdapterCallback(LumeLightRecyclerViewAdapterCallback callback) {
        mLumeLightRecyclerViewAdapterCallback = callback;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored for updateRowDimensions, which builds its exact-width measure spec from this
        // view's width.
        mRecyclerView = recyclerView;
    }

    // The onClick handler for the connect button. Determines if it's a connect or disconnect request
    // by the light's connection status and calls the peripheral callback as appropriate
    private View.OnClickListener mConnectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the adapter position that the row's configure method set. It is the key
            // both for getLightFromTablePosition and for mViewHolders.
            int position = (Integer) view.getTag();
            Log.i(TAG, "Connect/disconnect button clicked at position: " + position);

            if (mLumeLightRecyclerViewAdapterCallback != null) {
                LumeLight light = getLightFromTablePosition(position);

                // Any of the three connected states counts as connected and asks for
                // disconnection. Every other status asks for a connection.
                if (light.getStatus() == LightStatus.Connected || light.getStatus() == LightStatus.Connected_OFF || light.getStatus() == LightStatus.Connected_ON) {
                    Log.i(TAG, "...request disconnect for light: " + light.getLumeLightIdentifier());
                    mLumeLightRecyclerViewAdapterCallback.userRequestedDisconnection(light);

                } else {
                    Log.i(TAG, "...request connect for light: " + light.getLumeLightIdentifier());
                    mLumeLightRecyclerViewAdapterCallback.userRequestedConnection(light);
                }
            }
        }
    };

    // The onClick handler that expands/shrinks the list cells.
    private View.OnClickListener mExpandCellButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position comes from the tag set at bind time. toggleRowView works out the row's
            // current state from its views, so repeated clicks alternate between collapsed and
            // expanded.
            int position = (Integer) v.getTag();
            Log.i(TAG, "Expand cell button clicked at position: " + position);

            toggleRowView(position);
        }
    };

    // The onLongClick handler for selecting a color in a color picker dialog
    private View.OnLongClickListener mExpandCellButtonLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            // The position is final because the colour callback below uses it after this method
            // has returned, to look up the row's holder again.
            final int position = (Integer) v.getTag();
            Log.i(TAG, "Expand cell button long clicked at position: " + position);

            // Find the global location of the view in the window
            Rect location = Utilities.locateView(v);
            // Utilities.locateView can give null. In that case no popup is shown, but returning
            // true still consumes the long press, so the expand click does not fire as well.
            if (location == null) {
                return true;
            }

            // The light is captured now, so the colour chosen later applies to the light that was
            // under the button when the popup opened.
            final LumeLight light = LumeLightRecyclerViewAdapter.this.getLightFromTablePosition(position);

            // Instantiate the color selection popup window and position it relative to the passed in view
            final ButtonColorChooserPopupWidget popup = new ButtonColorChooserPopupWidget(mContext, light.getColorKey());
            // Places the popup's corner 15 pixels left of and above the button's window location,
            // so it overlaps the button it was opened from.
            popup.showAtLocation(v, Gravity.NO_GRAVITY, location.left - 15, location.top - 15);

            // Set a callback for when a color is picked. Setting the color uses a knowledge of different
            // pairs of colors, and depending on expanded view will use one or the other.
            popup.setButtonColorChooserCallback(new ButtonColorChooserPopupWidget.ButtonColorChooserCallback() {
                @Override
                public void colorKeySelected(LCColorKey key) {
                    // The holder is fetched again at selection time. A row counts as expanded when
                    // its brightness label is visible, the same test the configure methods and
                    // toggleRowView use.
                    LCViewHolder holder = (LCViewHolder) mViewHolders.get(position);
                    boolean expanded = holder.brightnessLabel != null && holder.brightnessLabel.getVisibility() == View.VISIBLE;
                    // The new colour's shrink or expand artwork is chosen to match the row's
                    // current state, so the icon changes colour without appearing to toggle the
                    // row.
                    if (expanded) {
                        ((ImageButton) v).setImageResource(getExpandButtonImageResourceForColorAndState(key, true));
                    } else {
                        ((ImageButton) v).setImageResource(getExpandButtonImageResourceForColorAndState(key, false));
                    }

                    // Save the color
                    light.setColorKey(key);

                    // Save the state in the database for persistence across sessions
                    LCDatabaseManager.getInstance(mContext).saveLumeLight(light);

                    // Hide the popup window
                    popup.dismiss();
                }
            });

            // Consumes the long press so the button's click handler does not also expand or
            // collapse the row.
            return true;
        }
    };

    // The onLongClick handler that turns the cell's text field into an edit text field
    private View.OnLongClickListener mRenameLumeLightClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The title's tag is the row position set by the configure method. It selects the
            // holder whose title enters editing mode.
            int position = (Integer) v.getTag();
            Log.i(TAG, "EditText long clicked at position: " + position);

            // Editing starts here: the cursor appears and the long-press handler is removed.
            // mRenameLumeLightActionListener ends editing, hides the keyboard and attaches this
            // listener again.
            LCViewHolder holder = (LCViewHolder) mViewHolders.get(position);
            // Show the cursor in the cell title text field
            holder.titleText.setCursorVisible(true);

            // While editing, we don't care for long clicks on the title, so get rid of the click event.
            // Will add back in later when we end editing.
            holder.titleText.setOnLongClickListener(null);

            // Bring up the soft keyboard to allow data entry
            InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED asks for the keyboard to stay up. The editor action listener below
            // closes it with hideSoftInputFromWindow when editing ends.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            return true;
        }
    };

    // This listener catches the "enter" key when entering text in the cell title text field. We
    // want to use enter as a "done" and not a new line. In this case, we save the new name in the
    // light and in the database for persistence across instances
    private TextView.OnEditorActionListener mRenameLumeLightActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Runs for any editor action, because actionId and event are not examined. The row and
            // light are found from the title's position tag.
            int position = (Integer) v.getTag();
            Log.i(TAG, "EditText ending at position: " + position);

            LCViewHolder holder = (LCViewHolder) mViewHolders.get(position);
            // Turn off the text field cursor since they are done editing
            holder.titleText.setCursorVisible(false);

            LumeLight light = getLightFromTablePosition(position);
            // A non-empty title becomes the custom name and is saved, and the text cached in
            // mEditTextState stays there. An empty title leaves the stored custom name as it was
            // and only drops the cached text, so the next bind shows the stored custom name or, if
            // there is none, the numbered default.
            if (!v.getText().toString().isEmpty()) {
                light.setCustomName(v.getText().toString());

                // Saving puts the new name in the database as well as on the light in memory.
                // mEditTextState is only a map kept by this adapter.
                LCDatabaseManager databaseManager = LCDatabaseManager.getInstance(mContext);
                databaseManager.saveLumeLight(light);
            } else {
                // Remove from the edit text hash
                mEditTextState.remove(light.getLumeLightIdentifier());
            }

            // Closes the keyboard opened by the long-press handler, using the window token of this
            // row's title.
            InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(holder.titleText.getWindowToken(), 0);

            // Since we are no longer editing, add back in the long click event for renaming the cell title
            holder.titleText.setOnLongClickListener(mRenameLumeLightClickListener);

            // Return false so the event propagates up
            return false;
        }
    };

    private CompoundButton.OnCheckedChangeListener mOnOffButtonCheckedChangeListner = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unlike the other toggles, this listener has no isShown check. The configure methods
            // detach it around their setChecked calls, so binding does not call lumeLightTurnedOn
            // or lumeLightTurnedOff.
            int position = (Integer) buttonView.getTag();
            Log.i(TAG, "On/Off button checked at position: " + position);

            // The label changes first, then the request goes to the callback. The light's status
            // is not changed here, so on the next bind the toggle and label follow the light
            // again, and only Connected_ON shows as on.
            LCViewHolder holder = (LCViewHolder) mViewHolders.get(position);
            LumeLight light = getLightFromTablePosition(position);
            if (isChecked) {
                holder.onOffText.setText(R.string.on);
                if (mLumeLightRecyclerViewAdapterCallback != null) {
                    mLumeLightRecyclerViewAdapterCallback.lumeLightTurnedOn(light);
                }
            } else {
                holder.onOffText.setText(R.string.off);
                if (mLumeLightRecyclerViewAdapterCallback != null) {
                    mLumeLightRecyclerViewAdapterCallback.lumeLightTurnedOff(light);
                }
            }
        }
    };

    // This brightness slider handler updates the light object's values as the slider moves and
    // notifies the callback only for changes made by the user. The values are saved to the
    // database when the adjustment is finished.
    private SeekBar.OnSeekBarChangeListener mBrightnessSliderChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int position = (Integer) seekBar.getTag();
            Log.i(TAG, "Brightness slider adjusted at position: " + position);

            // isShown is false while the slider or any of its ancestors is hidden, or the row is
            // not attached to a window. So setMax or setProgress calls made while binding, or by
            // the refresh helpers on a collapsed or off-screen row, leave the light unchanged.
            if (!seekBar.isShown()) {
                return;
            }

            // The row type and holder set the scale the slider uses. V2 rows run 0..120, opto
            // flash-only mode uses steps 0..8, and all other rows use a plain 0..100 percentage.
            int itemViewType = getItemViewType(position);
            LumeLight light = getLightFromTablePosition(position);
            LCViewHolder holder = (LCViewHolder) mViewHolders.get(position);
            boolean isV2 = holder instanceof TelnoNexV2ViewHolder;

            // The light's value is read from seekBar.getProgress(), while the label further down
            // uses the progress argument. Both carry the slider's current position.
            int adjustedProgress = seekBar.getProgress();

            // A Lume Cube 2.0 slider runs 0..120, while the light stores 0..100. Above 100,
            // subtract 20. Otherwise scale by 0.8 and truncate. Examples: 110 → 90, 100 → 80, 50 →
            // 40, 3 → 2. This is the inverse of the mapping in configureTelnoNexV2Row. It is
            // skipped in opto flash-only mode, where the slider holds a 0..8 step instead.
            if (isV2 && !light.isDurationForOptoTriggerFlashOnly()) {
                if (adjustedProgress > 100) {
                    adjustedProgress -= 20;
                } else {
                    adjustedProgress = (int) (adjustedProgress * 0.8);
                }
            }

            // In flash duration or opto flash-only mode only the flash brightness changes. With
            // any other duration the same value is stored as both flash and video brightness, so
            // switching mode later starts from the same level.
            if (light.getDuration() == LightDuration.Flash || light.isDurationForOptoTriggerFlashOnly()) {
                light.setFlashBrightness(adjustedProgress);
            } else {
                light.setFlashBrightness(adjustedProgress);
                light.setVideoBrightness(adjustedProgress);
            }

            // The label is built from the raw slider value, not the stored one. In opto flash-only
            // mode on a Lume Cube row the step is shown as a fraction label, a value above 100
            // shows Super Mode, and anything else shows a percentage. So a V2 slider at 50 reads
            // 50% while the light stores 40.
            if ((itemViewType == LUME_CUBE_ROW || itemViewType == LUME_CUBEV2_ROW) && light.isOptoTriggerOn() && light.isDurationForOptoTriggerFlashOnly()) {
                holder.brightnessValue.setText(getOptoTriggerFlashBrightnessValueForProgress(progress));
            } else {
                if (seekBar.getProgress() > 100) {
                    holder.brightnessValue.setText("Super Mode");
                } else {
                    String text = String.format("%s%%", progress);
                    holder.brightnessValue.setText(text);
                }
            }

            // Invoke the state changed callback delegate to make changes only after a touch by the user
            if (mLumeLightRecyclerViewAdapterCallback != null && fromUser) {
                mLumeLightRecyclerViewAdapterCallback.lumeLightStateChanged(light);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Does the same conversion as onProgressChanged and then saves, so the database is
            // written once when a drag ends rather than at every step.
            int position = (Integer) seekBar.getTag();
            LumeLight light = getLightFromTablePosition(position);

            // The same rule as in onProgressChanged: on a V2 row, 120 is stored as 100 and 63 is
            // stored as 50, except in opto flash-only mode.
            int adjustedProgress = seekBar.getProgress();

            LCViewHolder holder = (LCViewHolder) mViewHolders.get(position);
            boolean isV2 = holder instanceof TelnoNexV2ViewHolder;
            if (isV2 && !light.isDurationForOptoTriggerFlashOnly()) {
                if (adjustedProgress > 100) {
                    adjustedProgress -= 20;
                } else {
                    adjustedProgress = (int) (adjustedProgress * 0.8);
                }
            }

            if (light.getDuration() == LightDuration.Flash || light.isDurationForOptoTriggerFlashOnly()) {
                light.setFlashBrightness(adjustedProgress);
            } else {
                light.setFlashBrightness(adjustedProgress);
                light.setVideoBrightness(adjustedProgress);
            }

            // The save happens here instead of in onProgressChanged. Programmatic setProgress
            // calls from binding or refreshes therefore never write to the database through this
            // listener.
            LCDatabaseManager databaseManager = LCDatabaseManager.getInstance(mContext);
            databaseManager.saveLumeLight(light);
         }
    };


    // This duration slider handler updates the light object's duration as the slider moves and
    // notifies the callback only for changes made by the user. The duration is saved to the
    // database when the adjustment is finished.
    private SeekBar.OnSeekBarChangeListener mDurationSliderChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int position = (Integer) seekBar.getTag();
            Log.i(TAG, "Duration slider adjusted at position: " + position);

            // The same visibility rule as the brightness slider: a bind-time setMax or setProgress
            // on a hidden or detached row does not change the light's duration.
            if (!seekBar.isShown()) {
                return;
            }

            LumeLight light = getLightFromTablePosition(position);
            // The step is turned into a duration using the table for the light's current opto
            // state, and the label is built from the same step, so the two always agree. For
            // example, with opto off, step 3 stores OneHertz and shows duration_one_hertz.
            light.setDuration(getLightDurationForProgress(progress, light.isOptoTriggerOn()));

            LCViewHolder holder = (LCViewHolder) mViewHolders.get(position);
            String text = getTelnoNexDurationValueForProgress(progress, light.isOptoTriggerOn());
            holder.durationValue.setText(text);

            // fromUser keeps programmatic changes from binding and refreshes from reaching the
            // callback. The light object may still have been changed by them.
            if (mLumeLightRecyclerViewAdapterCallback != null && fromUser) {
                mLumeLightRecyclerViewAdapterCallback.lumeLightStateChanged(light);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int position = (Integer) seekBar.getTag();
            LumeLight light = getLightFromTablePosition(position);
            // Sets the duration again from the final position before saving. It then refreshes the
            // brightness slider, because that slider's range and label depend on
            // isDurationForOptoTriggerFlashOnly and the light mode, both of which can follow the
            // new duration.
            light.setDuration(getLightDurationForProgress(seekBar.getProgress(), light.isOptoTriggerOn()));

            LCDatabaseManager databaseManager = LCDatabaseManager.getInstance(mContext);
            databaseManager.saveLumeLight(light);

            updateRowBrightnessStateForLumeLight(position, light);
        }
    };

    // Click handlers for Lifelite duration buttons.
    private View.OnClickListener mFlashButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            Log.i(TAG, "Flash button duration clicked at position: " + position);

            // Marks the button first, then changes and saves the light, then notifies. Unlike the
            // sliders, these buttons call the callback on every click without a fromUser test.
            updateLumiRowDurationStateForDuration(position, LightDuration.Flash);

            LumeLight light = getLightFromTablePosition(position);
            updateLumeLightWithDuration(light, LightDuration.Flash);
            if (mLumeLightRecyclerViewAdapterCallback != null) {
                mLumeLightRecyclerViewAdapterCallback.lumeLightStateChanged(light);
            }
        }
    };

    private View.OnClickListener mConstantButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            Log.i(TAG, "Constant button duration clicked at position: " + position);

            // Same sequence as the flash button. Constant puts the light in video mode inside
            // updateLumeLightWithDuration.
            updateLumiRowDurationStateForDuration(position, LightDuration.Constant);

            LumeLight light = getLightFromTablePosition(position);
            updateLumeLightWithDuration(light, LightDuration.Constant);
            if (mLumeLightRecyclerViewAdapterCallback != null) {
                mLumeLightRecyclerViewAdapterCallback.lumeLightStateChanged(light);            }
        }
    };

    private View.OnClickListener mStrobe1ButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            Log.i(TAG, "Strobe1 button duration clicked at position: " + position);

            // Strobe1 also puts the light in video mode, as every duration except Flash does.
            updateLumiRowDurationStateForDuration(position, LightDuration.Strobe1);

            LumeLight light = getLightFromTablePosition(position);
            updateLumeLightWithDuration(light, LightDuration.Strobe1);
            if (mLumeLightRecyclerViewAdapterCallback != null) {
                mLumeLightRecyclerViewAdapterCallback.lumeLightStateChanged(light);            }
        }
    };

    private View.OnClickListener mStrobe2ButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            Log.i(TAG, "Strobe2 button duration clicked at position: " + position);

            // Same as Strobe1, with Strobe2 marked and stored.
            updateLumiRowDurationStateForDuration(position, LightDuration.Strobe2);

            LumeLight light = getLightFromTablePosition(position);
            updateLumeLightWithDuration(light, LightDuration.Strobe2);
            if (mLumeLightRecyclerViewAdapterCallback != null) {
                mLumeLightRecyclerViewAdapterCallback.lumeLightStateChanged(light);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mRedeyeButtonCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = (Integer) buttonView.getTag();
            Log.i(TAG, "Redeye button checked at position: " + position);

            // The label always follows the toggle, even during binding, so a freshly bound row
            // shows the light's red-eye state.
            LCViewHolder holder = (LCViewHolder) mViewHolders.get(position);
            if (isChecked) {
                holder.redeyeStatusText.setText(R.string.on);
            } else {
                holder.redeyeStatusText.setText(R.string.off);
            }

            // The isShown check skips the model update and save while the toggle is not visible,
            // as when a configure method sets it on a detached or collapsed row. A user tap, which
            // needs a visible toggle, does save.
            if (buttonView.isShown()) {
                LumeLight light = getLightFromTablePosition(position);
                light.setRedEyeModeOn(isChecked);

                LCDatabaseManager databaseManager = LCDatabaseManager.getInstance(mContext);
                databaseManager.saveLumeLight(light);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mOptoTriggerButtonCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = (Integer) buttonView.getTag();
            Log.i(TAG, "Opto trigger button checked at position: " + position);

            LCViewHolder holder = (LCViewHolder) mViewHolders.get(position);
            // Both Lume Cube holder types get the same label and image change. Lumi rows have no
            // opto toggle, so this listener is never attached to them.
            if (holder instanceof TelnoNexV2ViewHolder) {
                TelnoNexV2ViewHolder telnoNexV2ViewHolder = (TelnoNexV2ViewHolder) holder;
                if (isChecked) {
                    telnoNexV2ViewHolder.optoStatusText.setText(R.string.on);
                    telnoNexV2ViewHolder.optoStatusImage.setImageResource(R.drawable.optical_trigger_on);
                } else {
                    telnoNexV2ViewHolder.optoStatusText.setText(R.string.off);
                    telnoNexV2ViewHolder.optoStatusImage.setImageResource(R.drawable.optical_trigger_off);
                }
            } else if (holder instanceof TelnoNexViewHolder) {
                TelnoNexViewHolder telnoNexViewHolder = (TelnoNexViewHolder) holder;
                if (isChecked) {
                    telnoNexViewHolder.optoStatusText.setText(R.string.on);
                    telnoNexViewHolder.optoStatusImage.setImageResource(R.drawable.optical_trigger_on);
                } else {
                    telnoNexViewHolder.optoStatusText.setText(R.string.off);
                    telnoNexViewHolder.optoStatusImage.setImageResource(R.drawable.optical_trigger_off);
                }
            }

            // Only a visible toggle changes the light. A bind-time setChecked therefore refreshes
            // just the label and image.
            if (buttonView.isShown()) {
                LumeLight light = getLightFromTablePosition(position);
                // The flag is set before the two refreshes because both read isOptoTriggerOn. The
                // duration slider switches between 8 steps (max 7) and 9 steps (max 8), and the
                // brightness slider between the flash-only 0..8 scale and the percentage scales.
                light.setOptoTriggerOn(isChecked);
                // Its setMax and setProgress can call mDurationSliderChangeListener while the row
                // is visible, which writes the duration matching the slider step back to the light
                // with fromUser false. A stored duration with no entry in the new table lands on
                // the default step. For example, Flash with opto turned on becomes step 5,
                // OneQuarterSecond, when the slider's value actually changes.
                updateTelnoNexRowDurationStateForLumeLight(position, light);
                updateRowBrightnessStateForLumeLight(position, light);

                // Saved after both refreshes, so any duration or brightness that the slider
                // listeners wrote back is saved as well.
                LCDatabaseManager databaseManager = LCDatabaseManager.getInstance(mContext);
                databaseManager.saveLumeLight(light);

                // The callback sees the light after the flag, sliders and database have been
                // updated.
                if (mLumeLightRecyclerViewAdapterCallback != null) {
                    mLumeLightRecyclerViewAdapterCallback.telnoNexOpticalTriggerStateChanged(light);
                }
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mDiveModeButtonCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = (Integer) buttonView.getTag();
            Log.i(TAG, "Dive mode button checked at position: " + position);

            // Casts straight to TelnoNexViewHolder because this listener is attached only to rows
            // built by the default branch of onCreateViewHolder.
            TelnoNexViewHolder holder = (TelnoNexViewHolder) mViewHolders.get(position);
            if (isChecked) {
                holder.diveStatusText.setText(R.string.on);
                holder.diveStatusImage.setImageResource(R.drawable.dive_mode_on);
            } else {
                holder.diveStatusText.setText(R.string.off);
                holder.diveStatusImage.setImageResource(R.drawable.dive_mode_off);
            }

            // As with the other toggles, a bind-time setChecked on a hidden or detached row
            // changes only the label and image. Only a visible toggle updates the light, saves it
            // and calls the callback.
            if (buttonView.isShown()) {
                LumeLight light = getLightFromTablePosition(position);
                light.setDiveModeOn(isChecked);

                LCDatabaseManager databaseManager = LCDatabaseManager.getInstance(mContext);
                databaseManager.saveLumeLight(light);

                if (mLumeLightRecyclerViewAdapterCallback != null) {
                    mLumeLightRecyclerViewAdapterCallback.telnoNexDiveModeStateChanged(light);
                }
            }
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header rows get a plain holder. Every light row is built here with its listeners already
        // attached, and binding only sets tags and values, so one listener instance serves all
        // rows of all types.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case SECTION_HEADER: {
                View view = LayoutInflater.from(mContext).inflate(R.layout.peripheral_list_activity_section_header, parent, false);
                viewHolder = new SectionHeaderViewHolder(view);
                break;
            }
            // Handles LUME_CUBE_ROW and any other type without its own case. Its place before
            // LUMI_ROW does not affect matching, because Java picks the matching case wherever
            // default is written.
            default: {
                View view = LayoutInflater.from(mContext).inflate(R.layout.peripheral_list_activity_row_telnonex_underlay, parent, false);
                TelnoNexViewHolder telnoNexViewHolder = new TelnoNexViewHolder(view);
                viewHolder = telnoNexViewHolder;

                // Set click listeners, which will work for all of the list view's rows
                telnoNexViewHolder.titleText.setOnLongClickListener(mRenameLumeLightClickListener);
                telnoNexViewHolder.titleText.setOnEditorActionListener(mRenameLumeLightActionListener);

                // Stores the title text under the light's identifier on every change. The
                // configure methods set the title tag before calling setText, so this also runs
                // during binding and caches the displayed name, and later binds of that light read
                // it back from mEditTextState.
                telnoNexViewHolder.titleText.addTextChangedListener(new LCTextWatcher(telnoNexViewHolder.titleText) {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Update the temp edit text storage hashmap
                        int position = (Integer) getEditTextView().getTag();
                        LumeLight light = getLightFromTablePosition(position);
                        mEditTextState.put(light.getLumeLightIdentifier(), s.toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                // Disable text selection action bar
                telnoNexViewHolder.titleText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Returning false cancels the action mode before a menu is created, so
                        // selecting text brings up no toolbar and long presses stay with the
                        // rename handler.
                        return false;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                });

                // Listener instances are shared by all rows. The position tags set at bind time
                // are what tie an event to its row.
                telnoNexViewHolder.connectButton.setOnClickListener(mConnectButtonClickListener);
                telnoNexViewHolder.expandButton.setOnClickListener(mExpandCellButtonClickListener);
                telnoNexViewHolder.expandButton.setOnLongClickListener(mExpandCellButtonLongClickListener);
                telnoNexViewHolder.onOffButton.setOnCheckedChangeListener(mOnOffButtonCheckedChangeListner);
                telnoNexViewHolder.brightnessSlider.setOnSeekBarChangeListener(mBrightnessSliderChangeListener);
                telnoNexViewHolder.redeyeButton.setOnCheckedChangeListener(mRedeyeButtonCheckedChangeListener);
                telnoNexViewHolder.durationSlider.setOnSeekBarChangeListener(mDurationSliderChangeListener);
                telnoNexViewHolder.optoButton.setOnCheckedChangeListener(mOptoTriggerButtonCheckedChangeListener);
                telnoNexViewHolder.diveButton.setOnCheckedChangeListener(mDiveModeButtonCheckedChangeListener);

                // Both sliders get the same touch handling so that a horizontal drag is not taken
                // over by the list's vertical scrolling.
                final ArrayList<SeekBar> recyclerViewDisallowTouchList = new ArrayList<>(2);
                recyclerViewDisallowTouchList.add(telnoNexViewHolder.brightnessSlider);
                recyclerViewDisallowTouchList.add(telnoNexViewHolder.durationSlider);
                for (SeekBar seekBar : recyclerViewDisallowTouchList) {
                    seekBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // ACTION_DOWN is consumed by returning true, so the SeekBar's own
                            // handler never receives it. For every later event of the gesture the
                            // parent chain is told not to intercept, and returning false passes
                            // the event on to the SeekBar.
                            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                                // Disallow RecyclerView to intercept touch events.
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                return false;
                            }

                            return true;
                        }
                    });
                }
                break;
            }
            // Lumi rows share the title, connect, expand, on/off, brightness and red-eye wiring.
            // They have no duration slider and no opto or dive toggles; four duration buttons
            // stand in for the slider.
            case LUMI_ROW: {
                View view = LayoutInflater.from(mContext).inflate(R.layout.peripheral_list_activity_row_lumi_underlay, parent, false);
                LumiViewHolder lumiViewHolder = new LumiViewHolder(view);
                viewHolder = lumiViewHolder;

                // Set click listeners, which will work for all of the list view's rows
                lumiViewHolder.titleText.setOnLongClickListener(mRenameLumeLightClickListener);
                lumiViewHolder.titleText.setOnEditorActionListener(mRenameLumeLightActionListener);

                // The same name caching as in the Lume Cube row: the cache is filled both while
                // typing and when binding sets the title.
                lumiViewHolder.titleText.addTextChangedListener(new LCTextWatcher(lumiViewHolder.titleText) {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Update the temp edit text storage hashmap
                        int position = (Integer) getEditTextView().getTag();
                        LumeLight light = getLightFromTablePosition(position);
                        mEditTextState.put(light.getLumeLightIdentifier(), s.toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                // Disable text selection action bar
                lumiViewHolder.titleText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                });

                lumiViewHolder.connectButton.setOnClickListener(mConnectButtonClickListener);
                lumiViewHolder.expandButton.setOnClickListener(mExpandCellButtonClickListener);
                lumiViewHolder.expandButton.setOnLongClickListener(mExpandCellButtonLongClickListener);
                lumiViewHolder.onOffButton.setOnCheckedChangeListener(mOnOffButtonCheckedChangeListner);
                lumiViewHolder.brightnessSlider.setOnSeekBarChangeListener(mBrightnessSliderChangeListener);
                lumiViewHolder.redeyeButton.setOnCheckedChangeListener(mRedeyeButtonCheckedChangeListener);
                lumiViewHolder.flashButton.setOnClickListener(mFlashButtonClickListener);
                lumiViewHolder.constantButton.setOnClickListener(mConstantButtonClickListener);
                lumiViewHolder.strobe1Button.setOnClickListener(mStrobe1ButtonClickListener);
                lumiViewHolder.strobe2Button.setOnClickListener(mStrobe2ButtonClickListener);

                // Only the brightness slider needs the non-intercepting touch handling here, since
                // durations are chosen with buttons.
                final ArrayList<SeekBar> recyclerViewDisallowTouchList = new ArrayList<>(1);
                recyclerViewDisallowTouchList.add(lumiViewHolder.brightnessSlider);
                for (SeekBar seekBar : recyclerViewDisallowTouchList) {
                    seekBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                                // Disallow RecyclerView to intercept touch events.
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                return false;
                            }

                            return true;
                        }
                    });
                }
                break;
            }
            // Wired like a Lume Cube 1.0 row except that there is no dive toggle, so
            // mDiveModeButtonCheckedChangeListener is not attached.
            case LUME_CUBEV2_ROW: {
                View view = LayoutInflater.from(mContext).inflate(R.layout.peripheral_list_activity_row_lumecubev2_underlay, parent, false);
                TelnoNexV2ViewHolder telnoNexV2ViewHolder = new TelnoNexV2ViewHolder(view);
                viewHolder = telnoNexV2ViewHolder;

                // Set click listeners, which will work for all of the list view's rows
                telnoNexV2ViewHolder.titleText.setOnLongClickListener(mRenameLumeLightClickListener);
                telnoNexV2ViewHolder.titleText.setOnEditorActionListener(mRenameLumeLightActionListener);

                telnoNexV2ViewHolder.titleText.addTextChangedListener(new LCTextWatcher(telnoNexV2ViewHolder.titleText) {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Update the temp edit text storage hashmap
                        int position = (Integer) getEditTextView().getTag();
                        LumeLight light = getLightFromTablePosition(position);
                        mEditTextState.put(light.getLumeLightIdentifier(), s.toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                // Disable text selection action bar
                telnoNexV2ViewHolder.titleText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                });

                telnoNexV2ViewHolder.connectButton.setOnClickListener(mConnectButtonClickListener);
                telnoNexV2ViewHolder.expandButton.setOnClickListener(mExpandCellButtonClickListener);
                telnoNexV2ViewHolder.expandButton.setOnLongClickListener(mExpandCellButtonLongClickListener);
                telnoNexV2ViewHolder.onOffButton.setOnCheckedChangeListener(mOnOffButtonCheckedChangeListner);
                telnoNexV2ViewHolder.brightnessSlider.setOnSeekBarChangeListener(mBrightnessSliderChangeListener);
                telnoNexV2ViewHolder.redeyeButton.setOnCheckedChangeListener(mRedeyeButtonCheckedChangeListener);
                telnoNexV2ViewHolder.durationSlider.setOnSeekBarChangeListener(mDurationSliderChangeListener);
                telnoNexV2ViewHolder.optoButton.setOnCheckedChangeListener(mOptoTriggerButtonCheckedChangeListener);

                final ArrayList<SeekBar> recyclerViewDisallowTouchList = new ArrayList<>(2);
                recyclerViewDisallowTouchList.add(telnoNexV2ViewHolder.brightnessSlider);
                recyclerViewDisallowTouchList.add(telnoNexV2ViewHolder.durationSlider);
                for (SeekBar seekBar : recyclerViewDisallowTouchList) {
                    seekBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                                // Disallow RecyclerView to intercept touch events.
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                return false;
                            }

                            return true;
                        }
                    });
                }
                break;
            }
        }

        // Every view type reaches the header branch, a named case or default, so the returned
        // holder is never null.
        return viewHolder;
    }

    // Keep a reference to each bound holder by position so the listeners can reach the row's views.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // mViewHolders has one slot per adapter position, and the listeners reach a row's views
        // through mViewHolders.get(tag). Missing slots before this position are filled with null
        // so that ArrayList.set always has an existing index.
        while (mViewHolders.size() < position) {
            mViewHolders.add(null);
        }
        // Example: with three slots filled and position 5 being bound, the loop adds two nulls,
        // the size becomes 5 and the holder is appended at index 5. Binding position 1 later
        // replaces slot 1 in place.
        if (mViewHolders.size() != position) {
            mViewHolders.set(position, holder);
        } else {
            mViewHolders.add(holder);
        }

        // Dispatches on the holder's own view type. The light-row configure methods stop early
        // when the list holds null at the mapped index.
        int itemViewType = holder.getItemViewType();
        switch (itemViewType) {
            case SECTION_HEADER:
                configureSectionHeader(holder, position);
                break;
            case LUMI_ROW:
                configureLumiRow(holder, position);
                break;
            case LUME_CUBEV2_ROW:
                configureTelnoNexV2Row(holder, position);
                break;
            default:
                configureTelnoNexRow(holder, position);
                break;
        }
    }

    /**
     * Example: two Lume Cube 1.0 lights and three Lumi lights give 2 types plus 5 lights, which is
     * 7 rows: a header, two Lume Cube rows, a header and three Lumi rows. An empty list gives zero
     * rows.
     */
    @Override
    public int getItemCount() {
        // The item count is the number of peripherals plus one header for each of the different light types. Note, we
        // currently don't support Sumo lights.
        return getNumberOfTypes() + mPeripheralList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Whether each model is present is tested with getIndexOfFirstRowByType, which scans the
        // light list. Sections always come in the order Lume Cube 1.0, Lume Cube 2.0, Lumi, so
        // each branch needs only the light counts of the earlier sections to place headers.
        boolean hasLumi = getIndexOfFirstRowByType(LUMI_ROW) != -1;
        boolean hasTelnoNex = getIndexOfFirstRowByType(LUME_CUBE_ROW) != -1;
        boolean hasTelnoNexV2 = getIndexOfFirstRowByType(LUME_CUBEV2_ROW) != -1;

        // The branches cover every combination of models present. The final else handles all three
        // together, and also the empty list, for which no position is ever asked for.
        if (!hasTelnoNexV2 && !hasTelnoNex && hasLumi) {
            return position == 0 ? SECTION_HEADER : LUMI_ROW;
        } else if (!hasTelnoNexV2 && hasTelnoNex && !hasLumi) {
            return position == 0 ? SECTION_HEADER : LUME_CUBE_ROW;
        } else if (!hasTelnoNexV2 && hasTelnoNex && hasLumi) {
            // With Lume Cube 1.0 and Lumi lights only: for two Lume Cubes, headers are at 0 and 3,
            // positions 1 and 2 are Lume Cube rows and positions from 4 on are Lumi rows.
            return (position == 0 || position == getNumberOfLightsByType(LightModel.TelnoNexPeripheral) + 1) ? SECTION_HEADER :
                    (position > getNumberOfLightsByType(LightModel.TelnoNexPeripheral) ? LUMI_ROW : LUME_CUBE_ROW);
        } else if (hasTelnoNexV2 && !hasTelnoNex && !hasLumi) {
            return position == 0 ? SECTION_HEADER : LUME_CUBEV2_ROW;
        } else if (hasTelnoNexV2 && !hasTelnoNex && hasLumi) {
            // With V2 and Lumi lights only, the second header follows the V2 lights. For one V2
            // light, headers are at 0 and 2, position 1 is the V2 row and positions from 3 on are
            // Lumi rows.
            return (position == 0 || position == getNumberOfLightsByType(LightModel.TelnoNexV2Peripheral) + 1) ? SECTION_HEADER :
                    (position > getNumberOfLightsByType(LightModel.TelnoNexV2Peripheral) ? LUMI_ROW : LUME_CUBEV2_ROW);
        } else if (hasTelnoNexV2 && hasTelnoNex && !hasLumi) {
            // With both Lume Cube kinds and no Lumi lights, the second header follows the Lume
            // Cube 1.0 lights, and every later position is a V2 row.
            return (position == 0 || position == getNumberOfLightsByType(LightModel.TelnoNexPeripheral) + 1) ? SECTION_HEADER :
                    (position > getNumberOfLightsByType(LightModel.TelnoNexPeripheral) ? LUME_CUBEV2_ROW : LUME_CUBE_ROW);
        } else {
            // Example with two Lume Cube 1.0, one V2 and three Lumi lights: headers are at 0, 3
            // and 5, positions 1 and 2 are LUME_CUBE_ROW, position 4 is LUME_CUBEV2_ROW, and
            // positions 6 to 8 are LUMI_ROW.
            return (position == 0 || position == getNumberOfLightsByType(LightModel.TelnoNexPeripheral) + 1 ||
                    position == getNumberOfLightsByType(LightModel.TelnoNexPeripheral) + getNumberOfLightsByType(LightModel.TelnoNexV2Peripheral) + 2) ? SECTION_HEADER :
                    (position > getNumberOfLightsByType(LightModel.TelnoNexPeripheral) + getNumberOfLightsByType(LightModel.TelnoNexV2Peripheral) + 1 ? LUMI_ROW :
                            (position > getNumberOfLightsByType(LightModel.TelnoNexPeripheral) + 1 ? LUME_CUBEV2_ROW : LUME_CUBE_ROW));
        }
    }

    // We need to know the row type in order to pick out the right sub-header type for the row.
    private void configureSectionHeader(RecyclerView.ViewHolder holder, int position) {
        SectionHeaderViewHolder sectionHeaderViewHolder = (SectionHeaderViewHolder) holder;
        // Presence is tested the same way as in getItemViewType, and the header positions checked
        // below are the ones that method produces, so each header row finds its own title.
        boolean hasLumi = getIndexOfFirstRowByType(LUMI_ROW) != -1;
        boolean hasTelnoNex = getIndexOfFirstRowByType(LUME_CUBE_ROW) != -1;
        boolean hasTelnoNexV2 = getIndexOfFirstRowByType(LUME_CUBEV2_ROW) != -1;

        // Default header titles, refined below for each combination of light types present.
        if (!hasTelnoNexV2 && !hasTelnoNex && hasLumi && position == 0) {
            sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cube_air);
        } else if (!hasTelnoNexV2 && hasTelnoNex && !hasLumi && position == 0) {
            sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cube);
        } else if (position == 0) {
            sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cube);
        } else {
            sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cube_air);
        }

        // The second chain gives the exact title for each header position in each combination,
        // replacing the first chain's fallback wherever they differ.
        if (!hasTelnoNexV2 && !hasTelnoNex && hasLumi) {
            if (position == 0) {
                sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cube_air);
            }
        } else if (!hasTelnoNexV2 && hasTelnoNex && !hasLumi) {
            if (position == 0) {
                sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cube);
            }
        } else if (!hasTelnoNexV2 && hasTelnoNex && hasLumi) {
            // For two Lume Cube 1.0 lights, the header at 3 opens the Lumi section.
            if (position == 0) {
                sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cube);
            } else if (position == getNumberOfLightsByType(LightModel.TelnoNexPeripheral) + 1) {
                sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cube_air);
            }
        } else if (hasTelnoNexV2 && !hasTelnoNex && !hasLumi) {
            if (position == 0) {
                sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cubev2);
            }
        } else if (hasTelnoNexV2 && !hasTelnoNex && hasLumi) {
            if (position == 0) {
                sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cubev2);
            } else if (position == getNumberOfLightsByType(LightModel.TelnoNexV2Peripheral) + 1) {
                sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cube_air);
            }
        } else if (hasTelnoNexV2 && hasTelnoNex && !hasLumi) {
            if (position == 0) {
                sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cube);
            } else if (position == getNumberOfLightsByType(LightModel.TelnoNexPeripheral) + 1) {
                sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cubev2);
            }
        } else {
            // With all three models, for two Lume Cube 1.0 lights and one V2 light: position 0
            // gets lume_cube, position 3 gets lume_cubev2 and position 5 gets lume_cube_air.
            if (position == 0) {
                sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cube);
            } else if (position == getNumberOfLightsByType(LightModel.TelnoNexPeripheral) + 1) {
                sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cubev2);
            } else if (position == getNumberOfLightsByType(LightModel.TelnoNexPeripheral) + getNumberOfLightsByType(LightModel.TelnoNexV2Peripheral) + 2) {
                sectionHeaderViewHolder.sectionHeaderText.setText(R.string.lume_cube_air);
            }
        }
    }

    /**
     * Binds a Lume Cube 1.0 row from its light. Tags come first so that any listener fired by the
     * setChecked and setProgress calls below already resolves to this row's position. Expansion
     * and row height are set last because they depend on the visibility set just before.
     */
    private void configureTelnoNexRow(RecyclerView.ViewHolder holder, int position) {
        TelnoNexViewHolder telnoNexViewHolder = (TelnoNexViewHolder) holder;
        LumeLight light = getLightFromTablePosition(position);
        // A null light leaves the holder as it was, including tags and values from an earlier
        // bind.
        if (light == null) {
            return;
        }

        // Save the light for the view. We can use this to get a reference to the light in the callback
        telnoNexViewHolder.light = light;

        // Tag the controls with the row position so the listeners can find the row's light
        telnoNexViewHolder.titleText.setTag(position);
        telnoNexViewHolder.connectButton.setTag(position);
        telnoNexViewHolder.expandButton.setTag(position);
        telnoNexViewHolder.onOffButton.setTag(position);
        telnoNexViewHolder.brightnessSlider.setTag(position);
        telnoNexViewHolder.redeyeButton.setTag(position);

        // Set the battery level button info
        String batteryLevel = String.format(Locale.US, "%d%%", light.getBatteryLevel());
        // The percentage was formatted with Locale.US, so the digits do not follow the device
        // locale; a level of 57 shows as 57%.
        telnoNexViewHolder.batteryButton.setText(batteryLevel);

        // Set the on/off state from the light
        telnoNexViewHolder.onOffButton.setOnCheckedChangeListener(null);
        // Only Connected_ON checks the toggle. Connected and Connected_OFF both show it as off.
        if (light.getStatus() == LightStatus.Connected_ON) {
            telnoNexViewHolder.onOffButton.setChecked(true);
            telnoNexViewHolder.onOffText.setText(R.string.on);
        } else {
            telnoNexViewHolder.onOffButton.setChecked(false);
            telnoNexViewHolder.onOffText.setText(R.string.off);
        }
        telnoNexViewHolder.onOffButton.setOnCheckedChangeListener(mOnOffButtonCheckedChangeListner);

        // Set the title text color and the connect button state based on the light's connection status
        if (light.getStatus() == LightStatus.Connected_OFF || light.getStatus() == LightStatus.Connected_ON || light.getStatus() == LightStatus.Connected) {
            // All three connected states give a black title, a red Disconnect button and an
            // enabled on/off toggle. Any other status greys the title and disables only that
            // toggle; the other controls stay enabled.
            telnoNexViewHolder.titleText.setTextColor(Color.BLACK);
            telnoNexViewHolder.connectButton.setText(R.string.disconnect);
            telnoNexViewHolder.connectButton.setBackgroundColor(Color.RED);
            telnoNexViewHolder.onOffButton.setEnabled(true); // Only enable controls if connected
        } else {
            telnoNexViewHolder.titleText.setTextColor(Color.GRAY);
            telnoNexViewHolder.connectButton.setText(R.string.connect);
            telnoNexViewHolder.connectButton.setBackgroundColor(Color.BLUE);
            telnoNexViewHolder.onOffButton.setEnabled(false); // Only enable controls if connected
        }

        // Set the red eye mode
        if (light.isRedEyeModeOn()) {
            // setChecked fires mRedeyeButtonCheckedChangeListener only when the checked state
            // changes, and its isShown check keeps a bind on a detached or collapsed row from
            // saving the light.
            telnoNexViewHolder.redeyeButton.setChecked(true);
            telnoNexViewHolder.redeyeStatusText.setText(R.string.on);
        } else {
            telnoNexViewHolder.redeyeButton.setChecked(false);
            telnoNexViewHolder.redeyeStatusText.setText(R.string.off);
        }

        // Capture tags for the custom Lume Cube UI elements
        telnoNexViewHolder.durationSlider.setTag(position);
        telnoNexViewHolder.optoButton.setTag(position);
        telnoNexViewHolder.diveButton.setTag(position);

        // Set the cell name using the edit text field caching hash. If there is nothing in that
        // then use the light name, and if not that, the numbered alternative string.
        int telnoNex_N = position - getIndexOfFirstRowByType(LUME_CUBE_ROW);
        // The numbered default subtracts the list index of the first Lume Cube 1.0 light from the
        // position. With that light at index 0, position 1 becomes Lume Cube 1 and position 2
        // becomes Lume Cube 2.
        String editedName =  mEditTextState.get(light.getLumeLightIdentifier());
        if (editedName != null) {
            telnoNexViewHolder.titleText.setText(editedName);
        } else {
            if (light.getCustomName() == null || light.getCustomName().isEmpty()) {
                editedName = String.format("Lume Cube %s", telnoNex_N);
                telnoNexViewHolder.titleText.setText(editedName);
            } else {
                telnoNexViewHolder.titleText.setText(light.getCustomName());
            }
        }

        // Set the brightness slider value
        if (light.isOptoTriggerOn()) {
            // Opto flash-only mode uses a slider of steps 0..8 whose label comes from
            // getOptoTriggerFlashBrightnessValueForProgress. A stored flash brightness above 8 is
            // capped, so a stored 40 shows as step 8.
            if (light.isDurationForOptoTriggerFlashOnly()) {
                int flashBrightness = Math.min(light.getFlashBrightness(), 8);
                telnoNexViewHolder.brightnessSlider.setMax(8);
                String text = getOptoTriggerFlashBrightnessValueForProgress(flashBrightness);
                telnoNexViewHolder.brightnessValue.setText(text);
                telnoNexViewHolder.brightnessSlider.setProgress(flashBrightness);
            } else {
                // Opto on with any other duration shows the video brightness on a 0..100 scale.
                int videoBrightness = light.getVideoBrightness();
                String text = String.format("%s%%", videoBrightness);
                // setMax runs before setProgress so that a value above the previous maximum, such
                // as 60 after an 8-step scale, is not cut back to the old range.
                telnoNexViewHolder.brightnessSlider.setMax(100);
                telnoNexViewHolder.brightnessValue.setText(text);
                telnoNexViewHolder.brightnessSlider.setProgress(videoBrightness);
            }
        } else {
            // Without opto, camera mode shows the flash brightness and any other mode the video
            // brightness, both on a 0..100 scale with no conversion.
            telnoNexViewHolder.brightnessSlider.setMax(100);
            if (light.getLightMode() == LCMode.Camera) {
                int flashBrightness = light.getFlashBrightness();
                String text = String.format("%s%%", flashBrightness);
                telnoNexViewHolder.brightnessValue.setText(text);
                telnoNexViewHolder.brightnessSlider.setProgress(flashBrightness);
            } else {
                int videoBrightness = light.getVideoBrightness();
                String text = String.format("%s%%", videoBrightness);
                telnoNexViewHolder.brightnessValue.setText(text);
                telnoNexViewHolder.brightnessSlider.setProgress(videoBrightness);
            }
        }

        //  Set duration slider value
        LightDuration duration = light.getDuration();
        // With opto on, the slider has 8 steps (max 7) running from OneOneTwentyFifthSecond to
        // OneSecond. Without it, the slider has 9 steps (max 8) running from Flash to TenHertz. A
        // stored duration that is not in the active table shows the helper's default step.
        if (light.isOptoTriggerOn()) {
            int durationProgress = getDurationSliderProgressForLightDuration(duration, true);
            telnoNexViewHolder.durationSlider.setMax(7);
            String durationString = getTelnoNexDurationValueForProgress(durationProgress, true);
            telnoNexViewHolder.durationValue.setText(durationString);
            telnoNexViewHolder.durationSlider.setProgress(durationProgress);
        } else {
            int durationProgress = getDurationSliderProgressForLightDuration(duration, false);
            telnoNexViewHolder.durationSlider.setMax(8);
            String durationString = getTelnoNexDurationValueForProgress(durationProgress, false);
            telnoNexViewHolder.durationValue.setText(durationString);
            telnoNexViewHolder.durationSlider.setProgress(durationProgress);
        }

        // Set the opto trigger info
        if (light.isOptoTriggerOn()) {
            telnoNexViewHolder.durationLabel.setText(R.string.duration_label_opto_trigger);
            // setChecked fires mOptoTriggerButtonCheckedChangeListener only when the state
            // changes. That listener repeats this label and image change, and it changes the light
            // only when the toggle is visible.
            telnoNexViewHolder.optoButton.setChecked(true);
            telnoNexViewHolder.optoStatusText.setText(R.string.on);
            telnoNexViewHolder.optoStatusImage.setImageResource(R.drawable.optical_trigger_on);
        } else {
            telnoNexViewHolder.durationLabel.setText(R.string.duration_label);
            telnoNexViewHolder.optoButton.setChecked(false);
            telnoNexViewHolder.optoStatusText.setText(R.string.off);
            telnoNexViewHolder.optoStatusImage.setImageResource(R.drawable.optical_trigger_off);
        }

        // Set the dive mode status
        if (light.isDiveModeOn()) {
            telnoNexViewHolder.diveButton.setChecked(true);
            telnoNexViewHolder.diveStatusText.setText(R.string.on);
            telnoNexViewHolder.diveStatusImage.setImageResource(R.drawable.dive_mode_on);
        } else {
            telnoNexViewHolder.diveButton.setChecked(false);
            telnoNexViewHolder.diveStatusText.setText(R.string.off);
            telnoNexViewHolder.diveStatusImage.setImageResource(R.drawable.dive_mode_off);
        }

        // Determine if the row is expanded using the position for the first item. Otherwise use the saved state
        // from the expanded status array
        boolean expanded = position == 1 ? mRowExpandState.get(position, true) : mRowExpandState.get(position, false);

        // Set the hidden visible state depending on the view size
        if (expanded) {
            // Every extra is shown or hidden together with the brightness label, because
            // toggleRowView and the colour popup read that label's visibility as the row's
            // expansion state.
            telnoNexViewHolder.brightnessLabel.setVisibility(View.VISIBLE);
            telnoNexViewHolder.brightnessValue.setVisibility(View.VISIBLE);
            telnoNexViewHolder.brightnessSlider.setVisibility(View.VISIBLE);
            telnoNexViewHolder.durationLabel.setVisibility(View.VISIBLE);
            telnoNexViewHolder.durationValue.setVisibility(View.VISIBLE);
            telnoNexViewHolder.redeyeLayout.setVisibility(View.VISIBLE);
            telnoNexViewHolder.durationSlider.setVisibility(View.VISIBLE);
            telnoNexViewHolder.optoLayout.setVisibility(View.VISIBLE);
            telnoNexViewHolder.diveLayout.setVisibility(View.VISIBLE);

            // The row height is worked out after the visibility change, because
            // updateRowDimensions measures the row as it is now laid out.
            updateRowDimensions(telnoNexViewHolder, true);
        } else {
            telnoNexViewHolder.brightnessLabel.setVisibility(View.GONE);
            telnoNexViewHolder.brightnessValue.setVisibility(View.GONE);
            telnoNexViewHolder.brightnessSlider.setVisibility(View.GONE);
            telnoNexViewHolder.durationLabel.setVisibility(View.GONE);
            telnoNexViewHolder.durationValue.setVisibility(View.GONE);
            telnoNexViewHolder.redeyeLayout.setVisibility(View.GONE);
            telnoNexViewHolder.durationSlider.setVisibility(View.GONE);
            telnoNexViewHolder.optoLayout.setVisibility(View.GONE);
            telnoNexViewHolder.diveLayout.setVisibility(View.GONE);

            updateRowDimensions(telnoNexViewHolder, false);
        }

        // Set the expander button state and color in the image button
        expanded = telnoNexViewHolder.brightnessLabel.getVisibility() == View.VISIBLE;
        telnoNexViewHolder.expandButton.setImageResource(getExpandButtonImageResourceForColorAndState(light.getColorKey(), expanded));
    }

    /**
     * Binds a Lume Cube 2.0 row in the same order as configureTelnoNexRow, without dive controls.
     * Outside opto flash-only mode the brightness slider spans 0..120, and values above 100 are
     * labelled Super Mode.
     */
    private void configureTelnoNexV2Row(RecyclerView.ViewHolder holder, int position) {
        TelnoNexV2ViewHolder telnoNexV2ViewHolder = (TelnoNexV2ViewHolder) holder;
        LumeLight light = getLightFromTablePosition(position);
        if (light == null) {
            return;
        }

        // Save the light for the view. We can use this to get a reference to the light in the callback
        telnoNexV2ViewHolder.light = light;

        // Tag the controls with the row position so the listeners can find the row's light
        telnoNexV2ViewHolder.titleText.setTag(position);
        telnoNexV2ViewHolder.connectButton.setTag(position);
        telnoNexV2ViewHolder.expandButton.setTag(position);
        telnoNexV2ViewHolder.onOffButton.setTag(position);
        telnoNexV2ViewHolder.brightnessSlider.setTag(position);
        telnoNexV2ViewHolder.redeyeButton.setTag(position);

        // Set the battery level button info
        String batteryLevel = String.format(Locale.US, "%d%%", light.getBatteryLevel());
        telnoNexV2ViewHolder.batteryButton.setText(batteryLevel);

        // Set the on/off state from the light
        telnoNexV2ViewHolder.onOffButton.setOnCheckedChangeListener(null);
        // Same rule as the Lume Cube 1.0 row: only Connected_ON shows the toggle as on, and the
        // listener is detached around this change.
        if (light.getStatus() == LightStatus.Connected_ON) {
            telnoNexV2ViewHolder.onOffButton.setChecked(true);
            telnoNexV2ViewHolder.onOffText.setText(R.string.on);
        } else {
            telnoNexV2ViewHolder.onOffButton.setChecked(false);
            telnoNexV2ViewHolder.onOffText.setText(R.string.off);
        }
        telnoNexV2ViewHolder.onOffButton.setOnCheckedChangeListener(mOnOffButtonCheckedChangeListner);

        // Set the title text color and the connect button state based on the light's connection status
        if (light.getStatus() == LightStatus.Connected_OFF || light.getStatus() == LightStatus.Connected_ON || light.getStatus() == LightStatus.Connected) {
            telnoNexV2ViewHolder.titleText.setTextColor(Color.BLACK);
            telnoNexV2ViewHolder.connectButton.setText(R.string.disconnect);
            telnoNexV2ViewHolder.connectButton.setBackgroundColor(Color.RED);
            telnoNexV2ViewHolder.onOffButton.setEnabled(true); // Only enable controls if connected
        } else {
            telnoNexV2ViewHolder.titleText.setTextColor(Color.GRAY);
            telnoNexV2ViewHolder.connectButton.setText(R.string.connect);
            telnoNexV2ViewHolder.connectButton.setBackgroundColor(Color.BLUE);
            telnoNexV2ViewHolder.onOffButton.setEnabled(false); // Only enable controls if connected
        }

        // Set the red eye mode
        if (light.isRedEyeModeOn()) {
            telnoNexV2ViewHolder.redeyeButton.setChecked(true);
            telnoNexV2ViewHolder.redeyeStatusText.setText(R.string.on);
        } else {
            telnoNexV2ViewHolder.redeyeButton.setChecked(false);
            telnoNexV2ViewHolder.redeyeStatusText.setText(R.string.off);
        }

        // Capture tags for the custom Lume Cube UI elements
        telnoNexV2ViewHolder.durationSlider.setTag(position);
        telnoNexV2ViewHolder.optoButton.setTag(position);

        // Set the cell name using the edit text field caching hash. If there is nothing in that
        // then use the light name, and if not that, the numbered alternative string.
        int telnoNexV2_N = position - getIndexOfFirstRowByType(LUME_CUBEV2_ROW);
        // Account for the Lume Cube 1.0 section when present
        if (getIndexOfFirstRowByType(LUME_CUBE_ROW) != -1) {
            telnoNexV2_N--;
        }
        String editedName =  mEditTextState.get(light.getLumeLightIdentifier());
        if (editedName != null) {
            telnoNexV2ViewHolder.titleText.setText(editedName);
        } else {
            if (light.getCustomName() == null || light.getCustomName().isEmpty()) {
                editedName = String.format("Lume Cube 2.0 %s", telnoNexV2_N);
                telnoNexV2ViewHolder.titleText.setText(editedName);
            } else {
                telnoNexV2ViewHolder.titleText.setText(light.getCustomName());
            }
        }

        // Set the brightness slider value
        if (light.isOptoTriggerOn()) {
            if (light.isDurationForOptoTriggerFlashOnly()) {
                // In opto flash-only mode a V2 row uses the same 8-step scale as a Lume Cube 1.0
                // row, and the stored flash brightness is capped at 8.
                int flashBrightness = Math.min(light.getFlashBrightness(), 8);
                telnoNexV2ViewHolder.brightnessSlider.setMax(8);
                String text = getOptoTriggerFlashBrightnessValueForProgress(flashBrightness);
                telnoNexV2ViewHolder.brightnessValue.setText(text);
                telnoNexV2ViewHolder.brightnessSlider.setProgress(flashBrightness);
            } else {
                // Set max value to 120 so we can use Super Mode
                telnoNexV2ViewHolder.brightnessSlider.setMax(120);
                int videoBrightness = light.getVideoBrightness();
                // The stored value is limited to 0..100 and then spread over the 0..120 slider. Up
                // to 80 it is multiplied by 1.25 and rounded up; above 80 it gains 20. So 40
                // becomes 50, 50 becomes 63, 80 becomes 100, 81 becomes 101 and 100 becomes 120.
                videoBrightness = Math.min(Math.max(videoBrightness, 0), 100);
                if (videoBrightness > 80) {
                    videoBrightness += 20;
                } else {
                    videoBrightness = (int) Math.ceil(videoBrightness * 1.25);
                }

                // A slider value above 100 can only come from a stored value above 80, and it
                // reads Super Mode instead of a percentage.
                if (videoBrightness > 100) {
                    telnoNexV2ViewHolder.brightnessValue.setText("Super Mode");
                } else {
                    String text = String.format("%s%%", videoBrightness);
                    telnoNexV2ViewHolder.brightnessValue.setText(text);
                }
                telnoNexV2ViewHolder.brightnessSlider.setProgress(videoBrightness);
            }
        } else {
            // Set max value to 120 so we can use Super Mode
            telnoNexV2ViewHolder.brightnessSlider.setMax(120);
            // Without opto, camera mode uses the flash brightness and any other mode the video
            // brightness, limited and spread in the same way as above.
            int brightness;
            if (light.getLightMode() == LCMode.Camera) {
                brightness = light.getFlashBrightness();
                brightness = Math.min(Math.max(brightness, 0), 100);
            } else {
                brightness = light.getVideoBrightness();
                brightness = Math.min(Math.max(brightness, 0), 100);
            }
            // For example, a stored 90 becomes 110 and shows Super Mode, while a stored 20 becomes
            // 25 and shows 25%.
            if (brightness > 80) {
                brightness += 20;
            } else {
                brightness = (int) Math.ceil(brightness * 1.25);
            }
            telnoNexV2ViewHolder.brightnessSlider.setProgress(brightness);
            if (brightness > 100) {
                telnoNexV2ViewHolder.brightnessValue.setText("Super Mode");
            } else {
                String text = String.format("%s%%", brightness);
                telnoNexV2ViewHolder.brightnessValue.setText(text);
            }
        }

        //  Set duration slider value
        LightDuration duration = light.getDuration();
        if (light.isOptoTriggerOn()) {
            int durationProgress = getDurationSliderProgressForLightDuration(duration, true);
            telnoNexV2ViewHolder.durationSlider.setMax(7);
            String durationString = getTelnoNexDurationValueForProgress(durationProgress, true);
            telnoNexV2ViewHolder.durationValue.setText(durationString);
            telnoNexV2ViewHolder.durationSlider.setProgress(durationProgress);
        } else {
            int durationProgress = getDurationSliderProgressForLightDuration(duration, false);
            telnoNexV2ViewHolder.durationSlider.setMax(8);
            String durationString = getTelnoNexDurationValueForProgress(durationProgress, false);
            telnoNexV2ViewHolder.durationValue.setText(durationString);
            telnoNexV2ViewHolder.durationSlider.setProgress(durationProgress);
        }

        // Set the opto trigger info
        if (light.isOptoTriggerOn()) {
            telnoNexV2ViewHolder.durationLabel.setText(R.string.duration_label_opto_trigger);
            telnoNexV2ViewHolder.optoButton.setChecked(true);
            telnoNexV2ViewHolder.optoStatusText.setText(R.string.on);
            telnoNexV2ViewHolder.optoStatusImage.setImageResource(R.drawable.optical_trigger_on);
        } else {
            telnoNexV2ViewHolder.durationLabel.setText(R.string.duration_label);
            telnoNexV2ViewHolder.optoButton.setChecked(false);
            telnoNexV2ViewHolder.optoStatusText.setText(R.string.off);
            telnoNexV2ViewHolder.optoStatusImage.setImageResource(R.drawable.optical_trigger_off);
        }

        // Determine if the row is expanded using the position for the first item. Otherwise use the saved state
        // from the expanded status array
        boolean expanded = position == 1 ? mRowExpandState.get(position, true) : mRowExpandState.get(position, false);

        // Set the hidden visible state depending on the view size
        if (expanded) {
            // The same set of extras as a Lume Cube 1.0 row, without the dive layout.
            telnoNexV2ViewHolder.brightnessLabel.setVisibility(View.VISIBLE);
            telnoNexV2ViewHolder.brightnessValue.setVisibility(View.VISIBLE);
            telnoNexV2ViewHolder.brightnessSlider.setVisibility(View.VISIBLE);
            telnoNexV2ViewHolder.durationLabel.setVisibility(View.VISIBLE);
            telnoNexV2ViewHolder.durationValue.setVisibility(View.VISIBLE);
            telnoNexV2ViewHolder.redeyeLayout.setVisibility(View.VISIBLE);
            telnoNexV2ViewHolder.durationSlider.setVisibility(View.VISIBLE);
            telnoNexV2ViewHolder.optoLayout.setVisibility(View.VISIBLE);

            updateRowDimensions(telnoNexV2ViewHolder, true);
        } else {
            telnoNexV2ViewHolder.brightnessLabel.setVisibility(View.GONE);
            telnoNexV2ViewHolder.brightnessValue.setVisibility(View.GONE);
            telnoNexV2ViewHolder.brightnessSlider.setVisibility(View.GONE);
            telnoNexV2ViewHolder.durationLabel.setVisibility(View.GONE);
            telnoNexV2ViewHolder.durationValue.setVisibility(View.GONE);
            telnoNexV2ViewHolder.redeyeLayout.setVisibility(View.GONE);
            telnoNexV2ViewHolder.durationSlider.setVisibility(View.GONE);
            telnoNexV2ViewHolder.optoLayout.setVisibility(View.GONE);

            updateRowDimensions(telnoNexV2ViewHolder, false);
        }

        // Set the expander button state and color in the image button
        expanded = telnoNexV2ViewHolder.brightnessLabel.getVisibility() == View.VISIBLE;
        telnoNexV2ViewHolder.expandButton.setImageResource(getExpandButtonImageResourceForColorAndState(light.getColorKey(), expanded));
    }

    /**
     * Binds a Lumi row: the shared fields as on the Lume Cube rows, a brightness slider whose
     * maximum is not set here, and four duration buttons in place of a duration slider.
     */
    private void configureLumiRow(RecyclerView.ViewHolder holder, int position) {
        LumiViewHolder lumiViewHolder = (LumiViewHolder) holder;
        LumeLight light = getLightFromTablePosition(position);
        if (light == null) {
            return;
        }

        // Save the light for the view. We can use this to get a reference to the light in the callback
        lumiViewHolder.light = light;

        // Tag the controls with the row position so the listeners can find the row's light
        lumiViewHolder.titleText.setTag(position);
        lumiViewHolder.connectButton.setTag(position);
        lumiViewHolder.expandButton.setTag(position);
        lumiViewHolder.onOffButton.setTag(position);
        lumiViewHolder.brightnessSlider.setTag(position);
        lumiViewHolder.redeyeButton.setTag(position);

        // Set the battery level button info
        String batteryLevel = String.format(Locale.US, "%d%%", light.getBatteryLevel());
        // Same Locale.US percentage formatting as the other rows.
        lumiViewHolder.batteryButton.setText(batteryLevel);

        // Set the on/off state from the light
        lumiViewHolder.onOffButton.setOnCheckedChangeListener(null);
        if (light.getStatus() == LightStatus.Connected_ON) {
            lumiViewHolder.onOffButton.setChecked(true);
            lumiViewHolder.onOffText.setText(R.string.on);
        } else {
            lumiViewHolder.onOffButton.setChecked(false);
            lumiViewHolder.onOffText.setText(R.string.off);
        }
        lumiViewHolder.onOffButton.setOnCheckedChangeListener(mOnOffButtonCheckedChangeListner);

        // Set the title text color and the connect button state based on the light's connection status
        if (light.getStatus() == LightStatus.Connected_OFF || light.getStatus() == LightStatus.Connected_ON || light.getStatus() == LightStatus.Connected) {
            lumiViewHolder.titleText.setTextColor(Color.BLACK);
            lumiViewHolder.connectButton.setText(R.string.disconnect);
            lumiViewHolder.connectButton.setBackgroundColor(Color.RED);
            lumiViewHolder.onOffButton.setEnabled(true); // Only enable controls if connected
        } else {
            lumiViewHolder.titleText.setTextColor(Color.GRAY);
            lumiViewHolder.connectButton.setText(R.string.connect);
            lumiViewHolder.connectButton.setBackgroundColor(Color.BLUE);
            lumiViewHolder.onOffButton.setEnabled(false); // Only enable controls if connected
        }

        // Set the red eye mode
        if (light.isRedEyeModeOn()) {
            lumiViewHolder.redeyeButton.setChecked(true);
            lumiViewHolder.redeyeStatusText.setText(R.string.on);
        } else {
            lumiViewHolder.redeyeButton.setChecked(false);
            lumiViewHolder.redeyeStatusText.setText(R.string.off);
        }

        // Capture tags for the custom Lifelite UI components
        lumiViewHolder.flashButton.setTag(position);
        lumiViewHolder.constantButton.setTag(position);
        lumiViewHolder.strobe1Button.setTag(position);
        lumiViewHolder.strobe2Button.setTag(position);

        // Set the cell name using the edit text field caching hash. If there is nothing in that
        // then use the light name, and if not that, the numbered alternative string.
        int lumi_N = position - getIndexOfFirstRowByType(LUMI_ROW);
        // The Lumi section comes after the other two, so one header is subtracted for each section
        // present before it. Example: two Lume Cube 1.0 lights, one V2 light, and the first Lumi
        // light at list index 3 and position 6. 6 minus 3 is 3, less 2 gives Lume Cube AIR 1.
        if (getIndexOfFirstRowByType(LUME_CUBEV2_ROW) != -1) {
            lumi_N--;
        }
        if (getIndexOfFirstRowByType(LUME_CUBE_ROW) != -1) {
            lumi_N--;
        }
        // Same name order as the other rows: cached text, then custom name, then the numbered
        // default.
        String editedName =  mEditTextState.get(light.getLumeLightIdentifier());
        if (editedName != null) {
            lumiViewHolder.titleText.setText(editedName);
        } else {
            if (light.getCustomName() == null || light.getCustomName().isEmpty()) {
                editedName = String.format("Lume Cube AIR %s", lumi_N);
                lumiViewHolder.titleText.setText(editedName);
            } else {
                lumiViewHolder.titleText.setText(light.getCustomName());
            }
        }

        // Set the brightness slider value
        if (light.getLightMode() == LCMode.Camera) {
            // Camera mode shows the flash brightness and any other mode the video brightness, with
            // no scaling.
            int brightness = light.getFlashBrightness();
            String brightnessString = String.format("%s%%", brightness);
            lumiViewHolder.brightnessValue.setText(brightnessString);
            lumiViewHolder.brightnessSlider.setProgress(brightness);
        } else {
            int brightness = light.getVideoBrightness();
            String brightnessString = String.format("%s%%", brightness);
            lumiViewHolder.brightnessValue.setText(brightnessString);
            lumiViewHolder.brightnessSlider.setProgress(brightness);
        }

        // Set the four duration settings
        if (light.getDuration() == LightDuration.Constant) {
            // Any duration other than Constant, Strobe1 and Strobe2 marks the flash button.
            // updateLumiRowDurationStateForDuration below sets the same images again and also sets
            // the label colours and duration text.
            lumiViewHolder.flashButton.setImageResource(R.drawable.gray_dot);
            lumiViewHolder.constantButton.setImageResource(R.drawable.blue_dot);
            lumiViewHolder.strobe1Button.setImageResource(R.drawable.gray_dot);
            lumiViewHolder.strobe2Button.setImageResource(R.drawable.gray_dot);
        } else if (light.getDuration() == LightDuration.Strobe1) {
            lumiViewHolder.flashButton.setImageResource(R.drawable.gray_dot);
            lumiViewHolder.constantButton.setImageResource(R.drawable.gray_dot);
            lumiViewHolder.strobe1Button.setImageResource(R.drawable.blue_dot);
            lumiViewHolder.strobe2Button.setImageResource(R.drawable.gray_dot);
        } else if (light.getDuration() == LightDuration.Strobe2) {
            lumiViewHolder.flashButton.setImageResource(R.drawable.gray_dot);
            lumiViewHolder.constantButton.setImageResource(R.drawable.gray_dot);
            lumiViewHolder.strobe1Button.setImageResource(R.drawable.gray_dot);
            lumiViewHolder.strobe2Button.setImageResource(R.drawable.blue_dot);
        } else {
            lumiViewHolder.flashButton.setImageResource(R.drawable.blue_dot);
            lumiViewHolder.constantButton.setImageResource(R.drawable.gray_dot);
            lumiViewHolder.strobe1Button.setImageResource(R.drawable.gray_dot);
            lumiViewHolder.strobe2Button.setImageResource(R.drawable.gray_dot);
        }
        // Needs the holder to already be in mViewHolders at this position, which onBindViewHolder
        // ensures before calling this method.
        updateLumiRowDurationStateForDuration(position, light.getDuration());

        // Determine if the cell is expanded using the position for the first item. Otherwise use the saved state
        // from the expanded status array
        boolean expanded = position == 1 ? mRowExpandState.get(position, true) : mRowExpandState.get(position, false);

        // Set the hidden visible state depending on the view size
        if (expanded) {
            // Lumi rows show durationFrameLayout, which holds the four buttons, in place of a
            // duration slider.
            lumiViewHolder.brightnessLabel.setVisibility(View.VISIBLE);
            lumiViewHolder.brightnessValue.setVisibility(View.VISIBLE);
            lumiViewHolder.brightnessSlider.setVisibility(View.VISIBLE);
            lumiViewHolder.durationLabel.setVisibility(View.VISIBLE);
            lumiViewHolder.durationValue.setVisibility(View.VISIBLE);
            lumiViewHolder.redeyeLayout.setVisibility(View.VISIBLE);
            lumiViewHolder.durationFrameLayout.setVisibility(View.VISIBLE);

            updateRowDimensions(lumiViewHolder, true);
        } else {
            lumiViewHolder.brightnessLabel.setVisibility(View.GONE);
            lumiViewHolder.brightnessValue.setVisibility(View.GONE);
            lumiViewHolder.brightnessSlider.setVisibility(View.GONE);
            lumiViewHolder.durationLabel.setVisibility(View.GONE);
            lumiViewHolder.durationValue.setVisibility(View.GONE);
            lumiViewHolder.redeyeLayout.setVisibility(View.GONE);
            lumiViewHolder.durationFrameLayout.setVisibility(View.GONE);

            updateRowDimensions(lumiViewHolder, false);
        }

        // Set the expander button state and color in the image button
        expanded = lumiViewHolder.brightnessLabel.getVisibility() == View.VISIBLE;
        lumiViewHolder.expandButton.setImageResource(getExpandButtonImageResourceForColorAndState(light.getColorKey(), expanded));
    }

    // Expand or collapse the extra views based on the cell's state
    private void toggleRowView(int position) {
        // The view type decides which holder subclass the cast below expects, so it has to agree
        // with the holder stored at this position.
        int itemViewType = getItemViewType(position);
        LumeLight light = getLightFromTablePosition(position);

        LCViewHolder holder = (LCViewHolder) mViewHolders.get(position);
        // The current state is read from the brightness label's visibility, not from
        // mRowExpandState, so a click always flips what is on screen. The new state is then stored
        // under the position for later binds.
        boolean showExtras = holder.brightnessLabel.getVisibility() == View.VISIBLE;

        if (showExtras) {
            holder.brightnessLabel.setVisibility(View.GONE);
            holder.brightnessValue.setVisibility(View.GONE);
            holder.brightnessSlider.setVisibility(View.GONE);
            holder.durationLabel.setVisibility(View.GONE);
            holder.durationValue.setVisibility(View.GONE);
            holder.redeyeLayout.setVisibility(View.GONE);

            // The extras differ by type: Lumi rows hide the duration buttons, V2 rows hide the
            // duration slider and opto layout, and every other row also hides the dive layout.
            if (itemViewType == LUMI_ROW) {
                LumiViewHolder lumiViewHolder = (LumiViewHolder) holder;
                lumiViewHolder.durationFrameLayout.setVisibility(View.GONE);
            } else if (itemViewType == LUME_CUBEV2_ROW) {
                TelnoNexV2ViewHolder telnoNexV2ViewHolder = (TelnoNexV2ViewHolder) holder;
                telnoNexV2ViewHolder.durationSlider.setVisibility(View.GONE);
                telnoNexV2ViewHolder.optoLayout.setVisibility(View.GONE);
            } else {
                TelnoNexViewHolder telnoNexViewHolder = (TelnoNexViewHolder) holder;
                telnoNexViewHolder.durationSlider.setVisibility(View.GONE);
                telnoNexViewHolder.diveLayout.setVisibility(View.GONE);
                telnoNexViewHolder.optoLayout.setVisibility(View.GONE);
            }

            // Set the expander button state and color in the image button
            holder.expandButton.setImageResource(getExpandButtonImageResourceForColorAndState(light.getColorKey(), false));

            // Storing false overrides the expanded default that position 1 gets in the configure
            // methods, so the first row stays collapsed once it has been closed.
            mRowExpandState.put(position, false);
        } else {
            holder.brightnessLabel.setVisibility(View.VISIBLE);
            holder.brightnessValue.setVisibility(View.VISIBLE);
            holder.brightnessSlider.setVisibility(View.VISIBLE);
            holder.durationLabel.setVisibility(View.VISIBLE);
            holder.durationValue.setVisibility(View.VISIBLE);
            holder.redeyeLayout.setVisibility(View.VISIBLE);

            if (itemViewType == LUMI_ROW) {
                LumiViewHolder lumiViewHolder = (LumiViewHolder) holder;
                lumiViewHolder.durationFrameLayout.setVisibility(View.VISIBLE);
            } else if (itemViewType == LUME_CUBEV2_ROW) {
                TelnoNexV2ViewHolder telnoNexV2ViewHolder = (TelnoNexV2ViewHolder) holder;
                telnoNexV2ViewHolder.durationSlider.setVisibility(View.VISIBLE);
                telnoNexV2ViewHolder.optoLayout.setVisibility(View.VISIBLE);
            } else {
                TelnoNexViewHolder telnoNexViewHolder = (TelnoNexViewHolder) holder;
                telnoNexViewHolder.durationSlider.setVisibility(View.VISIBLE);
                telnoNexViewHolder.diveLayout.setVisibility(View.VISIBLE);
                telnoNexViewHolder.optoLayout.setVisibility(View.VISIBLE);
            }

            // Set the expander button state and color in the image button
            holder.expandButton.setImageResource(getExpandButtonImageResourceForColorAndState(light.getColorKey(), true));

            // Stored so that a rebind of this position, after scrolling or a data change, restores
            // the expansion.
            mRowExpandState.put(position, true);
        }

        // Update the swipe view sizes to match the amount of information displayed in the row
        updateRowDimensions(holder, !showExtras);
    }

    /**
     * Sizes every swipe-reveal layer to the row's content: the full row height when expanded, or
     * the always-visible strip plus 20dp when collapsed. Every layer gets the same height so the
     * underlay behind the row matches it when swiped.
     */
    private void updateRowDimensions(LCViewHolder holder, boolean isExpanded) {
        // Measure the critical height variables in the view
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mRecyclerView.getWidth(), View.MeasureSpec.EXACTLY);
        // Measuring at the list's exact width with unbounded height gives each layout's natural
        // height for the current visibility of its children.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        holder.rowLayout.measure(widthSpec, heightSpec);
        holder.alwaysVisibleLayout.measure(widthSpec, heightSpec);

        // Get the sizes of the always visible and entire views
        int expandedViewHeight = holder.rowLayout.getMeasuredHeight();
        int nonExpandedViewHeight = holder.alwaysVisibleLayout.getMeasuredHeight();

        // Convert dp to pixels. The density factor has units in pixels/dp
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int collapsedViewHeight = 0;
        if (isExpanded) {
            collapsedViewHeight = expandedViewHeight;
        } else {
            // 10dp times 2, converted with the density factor. At density 2.0 that adds 40 pixels,
            // so a 96-pixel strip gives a 136-pixel collapsed row.
            collapsedViewHeight = nonExpandedViewHeight + (int) (10.0f * 2.0f * displayMetrics.density);
        }

        // Resize all of the container views and buttons
        ViewGroup.LayoutParams underlayLayoutParams = holder.underlayLayout.getLayoutParams();
        // Passing the params back through setLayoutParams is what requests a new layout; changing
        // the height field alone does not.
        underlayLayoutParams.height = collapsedViewHeight;
        holder.underlayLayout.setLayoutParams(underlayLayoutParams);

        ViewGroup.LayoutParams layoutParams = holder.rowLayout.getLayoutParams();
        layoutParams.height = collapsedViewHeight;
        holder.rowLayout.setLayoutParams(layoutParams);

        layoutParams = (ViewGroup.LayoutParams) holder.frameLayoutTop.getLayoutParams();
        layoutParams.height = collapsedViewHeight;
        holder.frameLayoutTop.setLayoutParams(layoutParams);

        layoutParams = (ViewGroup.LayoutParams) holder.frameLayoutBottom.getLayoutParams();
        layoutParams.height = collapsedViewHeight;
        holder.frameLayoutBottom.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams swipeRevealLayoutParams = holder.rootLayout.getLayoutParams();
        swipeRevealLayoutParams.height = collapsedViewHeight;
        holder.rootLayout.setLayoutParams(swipeRevealLayoutParams);

        layoutParams = holder.connectButton.getLayoutParams();
        // The connect button in the underlay takes a quarter of the screen width, for example 270
        // pixels on a display 1080 pixels wide, whatever the row's state.
        layoutParams.width = displayMetrics.widthPixels / 4;
        holder.connectButton.setLayoutParams(layoutParams);
    }

    // Update UI elements and state when Lifelight selected a duration button
    private void updateLumiRowDurationStateForDuration(int position, LightDuration duration) {
        // Marks the chosen duration in a Lumi row: a blue dot and lifeLiteBlue label for the
        // selected button, grey for the other three, and the matching duration text.
        Resources resources = mContext.getResources();
        // The holder stored at this position must be a LumiViewHolder. The callers are the four
        // Lumi button listeners and configureLumiRow.
        LumiViewHolder lumiViewHolder = (LumiViewHolder) mViewHolders.get(position);
        switch (duration) {
            case Flash:
                lumiViewHolder.flashButton.setImageResource(R.drawable.blue_dot);
                lumiViewHolder.constantButton.setImageResource(R.drawable.gray_dot);
                lumiViewHolder.strobe1Button.setImageResource(R.drawable.gray_dot);
                lumiViewHolder.strobe2Button.setImageResource(R.drawable.gray_dot);

                lumiViewHolder.flashText.setTextColor(resources.getColor(R.color.lifeLiteBlue));
                lumiViewHolder.constantText.setTextColor(resources.getColor(R.color.lifeLiteGray));
                lumiViewHolder.strobe1Text.setTextColor(resources.getColor(R.color.lifeLiteGray));
                lumiViewHolder.strobe2Text.setTextColor(resources.getColor(R.color.lifeLiteGray));

                lumiViewHolder.durationValue.setText(R.string.flash_duration);
                break;

            case Constant:
                lumiViewHolder.flashButton.setImageResource(R.drawable.gray_dot);
                lumiViewHolder.constantButton.setImageResource(R.drawable.blue_dot);
                lumiViewHolder.strobe1Button.setImageResource(R.drawable.gray_dot);
                lumiViewHolder.strobe2Button.setImageResource(R.drawable.gray_dot);

                lumiViewHolder.flashText.setTextColor(resources.getColor(R.color.lifeLiteGray));
                lumiViewHolder.constantText.setTextColor(resources.getColor(R.color.lifeLiteBlue));
                lumiViewHolder.strobe1Text.setTextColor(resources.getColor(R.color.lifeLiteGray));
                lumiViewHolder.strobe2Text.setTextColor(resources.getColor(R.color.lifeLiteGray));

                lumiViewHolder.durationValue.setText(R.string.constant_duration);
                break;

            case Strobe1:
                lumiViewHolder.flashButton.setImageResource(R.drawable.gray_dot);
                lumiViewHolder.constantButton.setImageResource(R.drawable.gray_dot);
                lumiViewHolder.strobe1Button.setImageResource(R.drawable.blue_dot);
                lumiViewHolder.strobe2Button.setImageResource(R.drawable.gray_dot);

                lumiViewHolder.flashText.setTextColor(resources.getColor(R.color.lifeLiteGray));
                lumiViewHolder.constantText.setTextColor(resources.getColor(R.color.lifeLiteGray));
                lumiViewHolder.strobe1Text.setTextColor(resources.getColor(R.color.lifeLiteBlue));
                lumiViewHolder.strobe2Text.setTextColor(resources.getColor(R.color.lifeLiteGray));

                lumiViewHolder.durationValue.setText(R.string.strobe1_duration);
                break;

            case Strobe2:
                lumiViewHolder.flashButton.setImageResource(R.drawable.gray_dot);
                lumiViewHolder.constantButton.setImageResource(R.drawable.gray_dot);
                lumiViewHolder.strobe1Button.setImageResource(R.drawable.gray_dot);
                lumiViewHolder.strobe2Button.setImageResource(R.drawable.blue_dot);

                lumiViewHolder.flashText.setTextColor(resources.getColor(R.color.lifeLiteGray));
                lumiViewHolder.constantText.setTextColor(resources.getColor(R.color.lifeLiteGray));
                lumiViewHolder.strobe1Text.setTextColor(resources.getColor(R.color.lifeLiteGray));
                lumiViewHolder.strobe2Text.setTextColor(resources.getColor(R.color.lifeLiteBlue));

                lumiViewHolder.durationValue.setText(R.string.strobe2_duration);
                break;

            // Any other duration, including the values only the slider tables use, is shown as
            // Flash.
            default:
                lumiViewHolder.flashButton.setImageResource(R.drawable.blue_dot);
                lumiViewHolder.constantButton.setImageResource(R.drawable.gray_dot);
                lumiViewHolder.strobe1Button.setImageResource(R.drawable.gray_dot);
                lumiViewHolder.strobe2Button.setImageResource(R.drawable.gray_dot);

                lumiViewHolder.flashText.setTextColor(resources.getColor(R.color.lifeLiteBlue));
                lumiViewHolder.constantText.setTextColor(resources.getColor(R.color.lifeLiteGray));
                lumiViewHolder.strobe1Text.setTextColor(resources.getColor(R.color.lifeLiteGray));
                lumiViewHolder.strobe2Text.setTextColor(resources.getColor(R.color.lifeLiteGray));

                lumiViewHolder.durationValue.setText(R.string.flash_duration);
                break;
        }
    }

    // Update the duration slider for the row's TelnoNex, as well as the label and range depending on whether or not opto-trigger is on
    private void updateTelnoNexRowDurationStateForLumeLight(int position, LumeLight light) {
        // Called by the opto toggle after the flag has changed, to switch the duration slider's
        // table, range, value and label.
        LightDuration duration = light.getDuration();

        // The two holder branches differ only in the cast. A holder of any other type is left as
        // it is.
        LCViewHolder holder = (LCViewHolder) mViewHolders.get(position);
        if (holder instanceof TelnoNexV2ViewHolder) {
            TelnoNexV2ViewHolder telnoNexV2ViewHolder = (TelnoNexV2ViewHolder) holder;
            if (light.isOptoTriggerOn()) {
                int durationProgress = getDurationSliderProgressForLightDuration(duration, true);
                // setMax runs before setProgress, and on a visible row both can fire
                // mDurationSliderChangeListener, which sets the light's duration again from the
                // slider step.
                telnoNexV2ViewHolder.durationSlider.setMax(7);
                String durationString = getTelnoNexDurationValueForProgress(durationProgress, true);
                telnoNexV2ViewHolder.durationValue.setText(durationString);
                telnoNexV2ViewHolder.durationSlider.setProgress(durationProgress);
                telnoNexV2ViewHolder.durationLabel.setText(R.string.duration_label_opto_trigger);
            } else {
                int durationProgress = getDurationSliderProgressForLightDuration(duration, false);
                telnoNexV2ViewHolder.durationSlider.setMax(8);
                String durationString = getTelnoNexDurationValueForProgress(durationProgress, false);
                telnoNexV2ViewHolder.durationValue.setText(durationString);
                telnoNexV2ViewHolder.durationSlider.setProgress(durationProgress);
                telnoNexV2ViewHolder.durationLabel.setText(R.string.duration_label);
            }
        } else if (holder instanceof TelnoNexViewHolder) {
            TelnoNexViewHolder telnoNexViewHolder = (TelnoNexViewHolder) holder;
            if (light.isOptoTriggerOn()) {
                int durationProgress = getDurationSliderProgressForLightDuration(duration, true);
                telnoNexViewHolder.durationSlider.setMax(7);
                String durationString = getTelnoNexDurationValueForProgress(durationProgress, true);
                telnoNexViewHolder.durationValue.setText(durationString);
                telnoNexViewHolder.durationSlider.setProgress(durationProgress);
                telnoNexViewHolder.durationLabel.setText(R.string.duration_label_opto_trigger);
            } else {
                int durationProgress = getDurationSliderProgressForLightDuration(duration, false);
                telnoNexViewHolder.durationSlider.setMax(8);
                String durationString = getTelnoNexDurationValueForProgress(durationProgress, false);
                telnoNexViewHolder.durationValue.setText(durationString);
                telnoNexViewHolder.durationSlider.setProgress(durationProgress);
                telnoNexViewHolder.durationLabel.setText(R.string.duration_label);
            }
        }
    }

    // Update the brightness slider and value for the row's TelnoNex, depending on whether or not opto-trigger is on
    private void updateRowBrightnessStateForLumeLight(int position, LumeLight light) {
        // Rebuilds the brightness slider's range, value and label after an opto or duration
        // change, using the stored brightness instead of the slider's previous position.
        LCViewHolder holder = (LCViewHolder) mViewHolders.get(position);

        boolean isV2 = holder instanceof TelnoNexV2ViewHolder;

        if (light.isOptoTriggerOn()) {
            if (light.isDurationForOptoTriggerFlashOnly()) {
                // In opto flash-only mode every row type uses steps 0..8, and the stored flash
                // brightness is capped at 8.
                int flashBrightness = Math.min(light.getFlashBrightness(), 8);
                holder.brightnessSlider.setMax(8);
                String text = getOptoTriggerFlashBrightnessValueForProgress(flashBrightness);
                holder.brightnessValue.setText(text);
                holder.brightnessSlider.setProgress(flashBrightness);
            } else {
                int videoBrightness = light.getVideoBrightness();
                // V2 rows spread the value over 0..120 as configureTelnoNexV2Row does; for
                // example, 90 becomes 110 and reads Super Mode. Other rows use the value as it is
                // on 0..100.
                if (isV2) {
                    holder.brightnessSlider.setMax(120);
                    if (videoBrightness > 80) {
                        videoBrightness += 20;
                    } else {
                        videoBrightness = (int) Math.ceil(videoBrightness * 1.25);
                    }
                } else {
                    holder.brightnessSlider.setMax(100);
                }
                if (videoBrightness > 100) {
                    holder.brightnessValue.setText("Super Mode");
                } else {
                    String text = String.format("%s%%", videoBrightness);
                    holder.brightnessValue.setText(text);
                }
                // On a visible row, setProgress can call mBrightnessSliderChangeListener, which
                // converts the slider value back (a V2 110 becomes 90) and stores it with fromUser
                // false, so no callback is made.
                holder.brightnessSlider.setProgress(videoBrightness);
            }
        } else {
            // Without opto, camera mode uses the flash brightness and any other mode the video
            // brightness, just as in the configure methods.
            int brightness;
            if (light.getLightMode() == LCMode.Camera) {
                brightness = light.getFlashBrightness();
            } else {
                brightness = light.getVideoBrightness();
            }
            if (isV2) {
                holder.brightnessSlider.setMax(120);
                if (brightness > 80) {
                    brightness += 20;
                } else {
                    brightness = (int) Math.ceil(brightness * 1.25);
                }
            } else {
                holder.brightnessSlider.setMax(100);
            }

            if (brightness > 100) {
                holder.brightnessValue.setText("Super Mode");
            } else {
                String text = String.format("%s%%", brightness);
                holder.brightnessValue.setText(text);
            }
            holder.brightnessSlider.setProgress(brightness);
        }
    }

    /**
     * Turns a flash-only brightness step from 0 to 8 into its label string. Step 8 and any value
     * outside 0..8 share the brightness_1_1 label.
     */
    private String getOptoTriggerFlashBrightnessValueForProgress(int progress) {
        String brightness;

        switch (progress) {
            case 0:
                brightness = mContext.getResources().getString(R.string.brightness_1_128);
                break;
            case 1:
                brightness = mContext.getResources().getString(R.string.brightness_1_64);
                break;
            case 2:
                brightness = mContext.getResources().getString(R.string.brightness_1_32);
                break;
            case 3:
                brightness = mContext.getResources().getString(R.string.brightness_1_16);
                break;
            case 4:
                brightness = mContext.getResources().getString(R.string.brightness_1_8);
                break;
            case 5:
                brightness = mContext.getResources().getString(R.string.brightness_1_4);
                break;
            case 6:
                brightness = mContext.getResources().getString(R.string.brightness_1_2);
                break;
            case 7:
                brightness = mContext.getResources().getString(R.string.brightness_3_4);
                break;
            case 8:
                brightness = mContext.getResources().getString(R.string.brightness_1_1);
                break;
            default:
                brightness = mContext.getResources().getString(R.string.brightness_1_1);
                break;
        }

        return brightness;
    }

    /**
     * Turns a duration slider step into its label using the table for the opto state. Out-of-range
     * steps get the step 5 label with opto on and the step 1 label with opto off, which matches
     * the defaults of the two conversion helpers below.
     */
    private String getTelnoNexDurationValueForProgress(int progress, boolean optoTriggerOn) {
        String duration;

        // The opto table is 8 entries long, steps 0..7, to match the setMax(7) calls made when
        // opto is on.
        if (optoTriggerOn) {
            switch (progress) {
                case 0:
                    duration = mContext.getResources().getString(R.string.duration_1_125);
                    break;
                case 1:
                    duration = mContext.getResources().getString(R.string.duration_1_60);
                    break;
                case 2:
                    duration = mContext.getResources().getString(R.string.duration_1_30);
                    break;
                case 3:
                    duration = mContext.getResources().getString(R.string.duration_1_15);
                    break;
                case 4:
                    duration = mContext.getResources().getString(R.string.duration_1_8);
                    break;
                case 5:
                    duration = mContext.getResources().getString(R.string.duration_1_4);
                    break;
                case 6:
                    duration = mContext.getResources().getString(R.string.duration_1_2);
                    break;
                case 7:
                    duration = mContext.getResources().getString(R.string.duration_1);
                    break;
                default:
                    duration = mContext.getResources().getString(R.string.duration_1_4);
                    break;
            }
        } else {
            // The normal table is 9 entries long, steps 0..8, to match setMax(8), with Flash and
            // Constant on the two lowest steps.
            switch (progress) {
                case 0:
                    duration = mContext.getResources().getString(R.string.flash_duration);
                    break;
                case 1:
                    duration = mContext.getResources().getString(R.string.constant_duration);
                    break;
                case 2:
                    duration = mContext.getResources().getString(R.string.duration_half_hertz);
                    break;
                case 3:
                    duration = mContext.getResources().getString(R.string.duration_one_hertz);
                    break;
                case 4:
                    duration = mContext.getResources().getString(R.string.duration_one_and_half_hertz);
                    break;
                case 5:
                    duration = mContext.getResources().getString(R.string.duration_two_hertz);
                    break;
                case 6:
                    duration = mContext.getResources().getString(R.string.duration_three_hertz);
                    break;
                case 7:
                    duration = mContext.getResources().getString(R.string.duration_five_hertz);
                    break;
                case 8:
                    duration = mContext.getResources().getString(R.string.duration_ten_hertz);
                    break;
                default:
                    duration = mContext.getResources().getString(R.string.constant_duration);
                    break;
            }
        }

        return duration;
    }

    // Get the duration slider value for the light
    private int getDurationSliderProgressForLightDuration(LightDuration duration, boolean optoTriggerOn) {
        // The inverse of getLightDurationForProgress: each LightDuration gets its step in the
        // active table. A duration from the other table falls to the default, which is
        // OneQuarterSecond's step 5 with opto on and Constant's step 1 with opto off, so Flash
        // shown with opto on sits at step 5.
        int progress;

        if (optoTriggerOn) {
            switch (duration) {
                case OneOneTwentyFifthSecond:
                    progress = 0;
                    break;
                case OneSixtiethSecond:
                    progress = 1;
                    break;
                case OneThirtiethSecond:
                    progress = 2;
                    break;
                case OneFifteenthSecond:
                    progress = 3;
                    break;
                case OneEighthSecond:
                    progress = 4;
                    break;
                case OneQuarterSecond:
                    progress = 5;
                    break;
                case OneHalfSecond:
                    progress = 6;
                    break;
                case OneSecond:
                    progress = 7;
                    break;
                default:
                    progress = 5;
                    break;
            }
        } else {
            switch (duration) {
                case Flash:
                    progress = 0;
                    break;
                case Constant:
                    progress = 1;
                    break;
                case HalfHertz:
                    progress = 2;
                    break;
                case OneHertz:
                    progress = 3;
                    break;
                case OneAndHalfHertz:
                    progress = 4;
                    break;
                case TwoHertz:
                    progress = 5;
                    break;
                case ThreeHertz:
                    progress = 6;
                    break;
                case FiveHertz:
                    progress = 7;
                    break;
                case TenHertz:
                    progress = 8;
                    break;
                default:
                    progress = 1;
                    break;
            }
        }

        return progress;
    }

    // Get the light duration value for the slider's progress
    private LightDuration getLightDurationForProgress(int progress, boolean optoTriggerOn) {
        // Turns a slider step back into a LightDuration. Step 8 with opto on is outside the 0..7
        // table and gives OneQuarterSecond; any step above 8 with opto off gives Constant.
        LightDuration duration;

        if (optoTriggerOn) {
            switch (progress) {
                case 0:
                    duration = LightDuration.OneOneTwentyFifthSecond;
                    break;
                case 1:
                    duration = LightDuration.OneSixtiethSecond;
                    break;
                case 2:
                    duration = LightDuration.OneThirtiethSecond;
                    break;
                case 3:
                    duration = LightDuration.OneFifteenthSecond;
                    break;
                case 4:
                    duration = LightDuration.OneEighthSecond;
                    break;
                case 5:
                    duration = LightDuration.OneQuarterSecond;
                    break;
                case 6:
                    duration = LightDuration.OneHalfSecond;
                    break;
                case 7:
                    duration = LightDuration.OneSecond;
                    break;
                default:
                    duration = LightDuration.OneQuarterSecond;
                    break;
            }
        } else {
            switch (progress) {
                case 0:
                    duration = LightDuration.Flash;
                    break;
                case 1:
                    duration = LightDuration.Constant;
                    break;
                case 2:
                    duration = LightDuration.HalfHertz;
                    break;
                case 3:
                    duration = LightDuration.OneHertz;
                    break;
                case 4:
                    duration = LightDuration.OneAndHalfHertz;
                    break;
                case 5:
                    duration = LightDuration.TwoHertz;
                    break;
                case 6:
                    duration = LightDuration.ThreeHertz;
                    break;
                case 7:
                    duration = LightDuration.FiveHertz;
                    break;
                case 8:
                    duration = LightDuration.TenHertz;
                    break;
                default:
                    duration = LightDuration.Constant;
                    break;
            }
        }

        return duration;
    }

    /**
     * Returns the drawable itself rather than its resource id, using the same colour-to-artwork
     * table as getExpandButtonImageResourceForColorAndState. BlackColor and unlisted keys get the
     * grey artwork.
     */
    private Drawable getExpandButtonBackgroundDrawableForColorAndState(LCColorKey key, boolean isExpanded) {
        Drawable background;

        switch (key) {
            case BlackColor:
                background = isExpanded ? mContext.getDrawable(R.drawable.shrink_cell_gray) : mContext.getDrawable(R.drawable.expand_cell_gray);
                break;
            case BlueColor:
                background = isExpanded ? mContext.getDrawable(R.drawable.shrink_cell_blue) : mContext.getDrawable(R.drawable.expand_cell_blue);
                break;
            case GreenColor:
                background = isExpanded ? mContext.getDrawable(R.drawable.shrink_cell_green) : mContext.getDrawable(R.drawable.expand_cell_green);
                break;
            case RedColor:
                background = isExpanded ? mContext.getDrawable(R.drawable.shrink_cell_red) : mContext.getDrawable(R.drawable.expand_cell_red);
                break;
            case OrangeColor:
                background = isExpanded ? mContext.getDrawable(R.drawable.shrink_cell_orange) : mContext.getDrawable(R.drawable.expand_cell_orange);
                break;
            case YellowColor:
                background = isExpanded ? mContext.getDrawable(R.drawable.shrink_cell_yellow) : mContext.getDrawable(R.drawable.expand_cell_yellow);
                break;
            default:
                background = isExpanded ? mContext.getDrawable(R.drawable.shrink_cell_gray) : mContext.getDrawable(R.drawable.expand_cell_gray);
                break;
        }

        return background;
    }

    /**
     * Picks shrink artwork for an expanded row and expand artwork for a collapsed one, in the
     * colour of the light's key. BlackColor and any unlisted key get grey. A null key throws
     * NullPointerException at the enum switch.
     */
    private int getExpandButtonImageResourceForColorAndState(LCColorKey key, boolean isExpanded) {
        int image;

        switch (key) {
            case BlackColor:
                image = isExpanded ? R.drawable.shrink_cell_gray : R.drawable.expand_cell_gray;
                break;
            case BlueColor:
                image = isExpanded ? R.drawable.shrink_cell_blue : R.drawable.expand_cell_blue;
                break;
            case GreenColor:
                image = isExpanded ? R.drawable.shrink_cell_green : R.drawable.expand_cell_green;
                break;
            case RedColor:
                image = isExpanded ? R.drawable.shrink_cell_red : R.drawable.expand_cell_red;
                break;
            case OrangeColor:
                image = isExpanded ? R.drawable.shrink_cell_orange : R.drawable.expand_cell_orange;
                break;
            case YellowColor:
                image = isExpanded ? R.drawable.shrink_cell_yellow : R.drawable.expand_cell_yellow;
                break;
            default:
                image = isExpanded ? R.drawable.shrink_cell_gray : R.drawable.expand_cell_gray;
                break;
        }

        return image;
    }

    // Returns the number of different types (Lume Cube, Lifelite, Lume Cube 2.0) of TelnoNex lights
    private int getNumberOfTypes() {
        // Counts how many of the three known models appear, each at most once. Lights of any other
        // model add nothing. Example: Lume Cube, Lume Cube, Lumi gives 2.
        int numberOfTypes = 0;
        int containsLifelite = 0;
        int containsTelnoNex = 0;
        int containsTelnoNexV2 = 0;

        for (int i = 0; i < mPeripheralList.size(); i++) {
            LumeLight light = mPeripheralList.get(i);
            if (light.getModel() == LightModel.TelnoNexPeripheral && containsTelnoNex == 0) {
                numberOfTypes++;
                containsTelnoNex = 1;
            } else if (light.getModel() == LightModel.LifeLitePeripheral && containsLifelite == 0) {
                numberOfTypes++;
                containsLifelite = 1;
            } else if (light.getModel() == LightModel.TelnoNexV2Peripheral && containsTelnoNexV2 == 0) {
                numberOfTypes++;
                containsTelnoNexV2 = 1;
            }

            // Once all three models have been seen, no later light can raise the count, so the
            // scan stops early.
            if (numberOfTypes == 3) {
                return numberOfTypes;
            }
        }

        return numberOfTypes;
    }

    // Get the number of lights of a given type
    private int getNumberOfLightsByType(LightModel model) {
        // A full scan on every call. getItemViewType and getLightFromTablePosition call it up to
        // three times per position.
        int count = 0;
        for (int i = 0; i < mPeripheralList.size(); i++) {
            if (mPeripheralList.get(i).getModel() == model) {
                count++;
            }
        }

        return count;
    }

    // Find the index of the first instance of the given row type
    private int getIndexOfFirstRowByType(int rowType) {
        // Returns the index in the light list, not an adapter position, of the first light of the
        // matching model, or -1 if there is none. Callers use -1 to test for absence and use the
        // index to number default names. SECTION_HEADER, SUMO_ROW and any other value search for
        // Lume Cube 1.0 lights, the same as LUME_CUBE_ROW.
        int index = -1;

        switch (rowType) {
            case LUME_CUBEV2_ROW:
                for (int i = 0; i < mPeripheralList.size(); i++) {
                    if (mPeripheralList.get(i).getModel() == LightModel.TelnoNexV2Peripheral) {
                        index = i;
                        break;
                    }
                }
                break;

            case LUME_CUBE_ROW:
                for (int i = 0; i < mPeripheralList.size(); i++) {
                    if (mPeripheralList.get(i).getModel() == LightModel.TelnoNexPeripheral) {
                        index = i;
                        break;
                    }
                }
                break;

            case LUMI_ROW:
                for (int i = 0; i < mPeripheralList.size(); i++) {
                    if (mPeripheralList.get(i).getModel() == LightModel.LifeLitePeripheral) {
                        index = i;
                        break;
                    }
                }
                break;

            default:
                for (int i = 0; i < mPeripheralList.size(); i++) {
                    if (mPeripheralList.get(i).getModel() == LightModel.TelnoNexPeripheral) {
                        index = i;
                        break;
                    }
                }
                break;
        }

        return index;
    }

    /**
     * Turns the adapter position of a light row into its index in the light list by removing the
     * first header and each later header that comes before the position. This needs the list to
     * hold all Lume Cube 1.0 lights first, then Lume Cube 2.0, then Lumi, in the section order
     * getItemViewType uses. A header position gives a neighbouring index, and position 0 gives -1,
     * which ArrayList.get rejects.
     */
    private LumeLight getLightFromTablePosition(int position) {
        boolean hasLumi = getIndexOfFirstRowByType(LUMI_ROW) != -1;
        boolean hasTelnoNex = getIndexOfFirstRowByType(LUME_CUBE_ROW) != -1;
        boolean hasTelnoNexV2 = getIndexOfFirstRowByType(LUME_CUBEV2_ROW) != -1;
        // Up to three header positions, where -1 means that slot has no header. The first header
        // is always at 0 and is removed by the position minus one below, so only the other two
        // need checking.
        int[] headerIndices = {-1, -1, -1};

        if (!hasTelnoNexV2 && !hasTelnoNex && hasLumi) {
            headerIndices[0] = 0;
        } else if (!hasTelnoNexV2 && hasTelnoNex && !hasLumi) {
            headerIndices[0] = 0;
        } else if (!hasTelnoNexV2 && hasTelnoNex && hasLumi) {
            headerIndices[0] = 0;
            headerIndices[1] = getNumberOfLightsByType(LightModel.TelnoNexPeripheral) + 1;
        } else if (hasTelnoNexV2 && !hasTelnoNex && !hasLumi) {
            headerIndices[0] = 0;
        } else if (hasTelnoNexV2 && !hasTelnoNex && hasLumi) {
            headerIndices[0] = 0;
            headerIndices[1] = getNumberOfLightsByType(LightModel.TelnoNexV2Peripheral) + 1;
        } else if (hasTelnoNexV2 && hasTelnoNex && !hasLumi) {
            headerIndices[0] = 0;
            headerIndices[1] = getNumberOfLightsByType(LightModel.TelnoNexPeripheral) + 1;
        } else {
            headerIndices[0] = 0;
            headerIndices[1] = getNumberOfLightsByType(LightModel.TelnoNexPeripheral) + 1;
            headerIndices[2] = getNumberOfLightsByType(LightModel.TelnoNexPeripheral) + getNumberOfLightsByType(LightModel.TelnoNexV2Peripheral) + 2;
        }

        // Skip the section headers that come before this position
        int index = position - 1;
        // Example with two Lume Cube 1.0, one V2 and three Lumi lights (headers at 0, 3 and 5):
        // position 6 gives 5, minus 1 for header 3 and 1 for header 5, which is index 3, the first
        // Lumi light. Position 4 gives index 2, the V2 light.
        if (headerIndices[1] != -1 && position > headerIndices[1]) {
            index--;
        }
        if (headerIndices[2] != -1 && position > headerIndices[2]) {
            index--;
        }

        Log.i(TAG, "Getting Lume light from peripheral list at index: " + index + " using position: " + position);

        return mPeripheralList.get(index);
    }

    // Apply a change for the duration to the light in memory and in the data base
    private void updateLumeLightWithDuration(LumeLight light, LightDuration duration) {
        // Flash puts the light in camera mode and every other duration puts it in video mode. The
        // configure methods later choose flash or video brightness for display from this mode.
        if (duration == LightDuration.Flash) {
            light.setLightMode(LCMode.Camera);
        } else {
            light.setLightMode(LCMode.Video);
        }
        light.setDuration(duration);

        // Saved straight away; the listeners that call this method send the callback themselves
        // afterwards.
        LCDatabaseManager databaseManager = LCDatabaseManager.getInstance(mContext);
        databaseManager.saveLumeLight(light);
    }

    /**
     * Implemented by the list's owner to act on user changes. The adapter only updates the light
     * in memory, saves it, and leaves any further action to the implementation.
     */
    public interface LumeLightRecyclerViewAdapterCallback {
        /**
         * Called by the brightness and duration sliders only for moves the user makes, and by
         * every click on a Lumi duration button.
         */
        void lumeLightStateChanged(LumeLight light);
        /**
         * Called when the on/off toggle becomes checked, after the label changes. The light's
         * status has not changed at that point.
         */
        void lumeLightTurnedOn(LumeLight light);
        /**
         * Called when the on/off toggle becomes unchecked, including when it is unchecked as part
         * of handling a light that was on.
         */
        void lumeLightTurnedOff(LumeLight light);
        /**
         * Called from the connect button when the light is in none of Connected, Connected_OFF and
         * Connected_ON.
         */
        void userRequestedConnection(LumeLight light);
        /**
         * Called from the connect button when the light is Connected, Connected_OFF or
         * Connected_ON.
         */
        void userRequestedDisconnection(LumeLight light);

        /**
         * Called after a visible opto toggle changes, once the flag, both sliders and the saved
         * light have been updated.
         */
        void telnoNexOpticalTriggerStateChanged(LumeLight light);
        /**
         * Called after a visible dive toggle on a Lume Cube 1.0 row changes and the light has been
         * saved.
         */
        void telnoNexDiveModeStateChanged(LumeLight light);
    }
}
