/*
 * Shows and edits a user's lighting configuration: colour and brightness per mode, weekday and
 * weekend wake-up, wind-down and bedtime times, assistant switches and automation per room.
 * loadSettings fetches the configuration with a GET. applyResponse copies the reply into fields,
 * AppPreferences and the AutomationArea and AutomationMode tables, and refreshViews then paints
 * the widgets from those stores and binds the listeners. A user change updates a field or a
 * database row and calls saveSettings, which clears the listeners, posts the whole configuration
 * built from fields and tables, and sends the server's reply back through applyResponse. Which
 * sections are visible follows flags that applyResponse derives from the keys present in the
 * reply.
 */
package ai.brilevik.home.app.lighting;

import ai.brilevik.home.app.R;
import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;
import ai.brilevik.home.app.models.AutomationArea;
import ai.brilevik.home.app.models.AutomationMode;
import ai.brilevik.home.app.utils.AnalyticsManager;
import ai.brilevik.home.app.utils.AppLogger;
import ai.brilevik.home.app.utils.AppPreferences;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in three places at once: the int and boolean fields that saveSettings sends, the
 * AppPreferences keys that refreshViews reads, and the local AutomationArea and AutomationMode
 * tables. applyResponse is the method that writes all three from a server reply.
 */
public class LightingFragment extends BaseFragment {

    private LinearLayout automationAreaTitle;
    private ListView preferenceList;
    /**
     * refreshViews keeps both adapters filled, but only one is attached to preferenceList, chosen
     * by SHOW_DETAILED_AUTOMATION_AREA_TABLE.
     */
    private AreaAdapter areaAdapter;
    private ModeAdapter modeAdapter;
    private ProgressDialog progressDialog;
    /**
     * Chosen once in onCreate from the device's 12/24-hour setting. refreshViews and the time
     * picker callback reuse it to render every schedule label.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Scratch Calendar. refreshViews replaces it for each label, and showTimePicker's callback
     * overwrites its hour and minute. Only those two fields matter, because only they are
     * formatted.
     */
    private Calendar calendar;

    private SeekBar relaxColorSeek, sleepColorSeek, activityColorSeek, relaxBrightnessSeek,
            sleepBrightnessSeek, activityBrightnessSeek, notificationLevelSeek;
    private RelativeLayout daylightEcoLayout, nightLightsLayout;
    private ToggleButton daylightEcoToggle, nightLightsToggle;
    private CardView preferenceCard, assistantCard, assistantBodyCard;
    private ToggleButton assistantToggle, assistantActivityToggle, assistantRelaxToggle, assistantSleepToggle;
    private ImageView infoIcon;
    /**
     * Schedule times as hour of day and minute, filled by applyResponse from mode_timing, changed
     * by the time picker, and sent back by saveSettings. They also seed the picker's initial time.
     */
    private int weekdayWakeupHour, weekdayWakeupMinute, weekdayWindDownHour, weekdayWindDownMinute, weekdayGoToBedHour,
            weekdayGoToBedMinute;
    private int weekendWakeupHour, weekendWakeupMinute, weekendWindDownHour, weekendWindDownMinute, weekendGoToBedHour,
            weekendGoToBedMinute;
    private TextView weekdayWakeupText, weekdayWindDownText, weekdayGoToBedText, weekendWakeupText, weekendWindDownText,
            weekendGoToBedText;
    /**
     * Help data from light_assistant.areas. It is replaced only when a reply carries that key, so
     * it keeps the last value and stays null until such a reply arrives.
     */
    private JSONObject areasJson;
    private LightingAssistantHelpDialog helpDialog;
    private RelativeLayout rootLayout;

    private boolean daylightEco, nightLights;
    /**
     * Lowest brightness value. Seek progress 0..100 maps onto 15..100 through a span of 85, which
     * is 100 minus this value.
     */
    private final int minBrightness = 15;
    /**
     * These start at 0 until applyResponse fills them from the reply. The colour fields hold raw
     * seek progress, while the brightness fields hold the mapped 15..100 value.
     */
    private int relaxColor = 0, sleepColor = 0, activityColor = 0, relaxBrightness = 0, sleepBrightness = 0,
            activityBrightness = 0;
    private boolean assistantAutomated = false;
    /**
     * One of "Low", "Medium" or "High" when the level seek bar sets it. A reply replaces it with
     * whatever string light_assistant.level holds.
     */
    private String automationLevel = "Low";
    private boolean assistantActivity = false, assistantRelax = false, assistantSleep = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        // "hh:mm a" is used for 12-hour locales. In the 24-hour pattern "HH" counts hours 0..23,
        // so midnight renders as 00:00.
        if (!DateFormat.is24HourFormat(getContext())) {
            timeFormat = new SimpleDateFormat("hh:mm a");
        } else {
            timeFormat = new SimpleDateFormat("HH:mm");
        }
        // Logged once each time the fragment is created, not on every resume.
        AnalyticsManager.getInstance().logScreenView("Prefs Lighting");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again on every resume, in addition to the fetch started in onCreateView, so the
        // screen reflects the server each time the user returns.
        loadSettings();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // the container.
        View v = inflater.inflate(R.layout.fragment_lighting, null);
        // The info icon is looked up in the activity's view tree, not in this fragment's, so the
        // host screen shares it. refreshViews may show it and onPause hides it.
        infoIcon = (ImageView) getActivity().findViewById(R.id.info_icon);
        
        // Created once per view. refreshViews hands it the latest areasJson, and a tap on the info
        // icon shows it.
        helpDialog = new LightingAssistantHelpDialog();

        rootLayout = (RelativeLayout) v.findViewById(R.id.fragment_parent_rl);
        // Setting a click listener makes the root clickable, so taps on empty space are consumed
        // here instead of being passed on.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing
            }
        });

        assistantCard = (CardView) v.findViewById(R.id.light_assistant_cv);
        assistantBodyCard = (CardView) v.findViewById(R.id.light_assistant_body_cv);

        assistantToggle = (ToggleButton) v.findViewById(R.id.lighting_assistant_toggle);
        notificationLevelSeek = (SeekBar) v.findViewById(R.id.notifications_level_seekbar);
        assistantActivityToggle = (ToggleButton) v.findViewById(R.id.lighting_assistant_activity_toggle);
        assistantRelaxToggle = (ToggleButton) v.findViewById(R.id.lighting_assistant_relax_toggle);
        assistantSleepToggle = (ToggleButton) v.findViewById(R.id.lighting_assistant_sleep_toggle);

        daylightEcoLayout = (RelativeLayout) v.findViewById(R.id.daylight_eco_RL);
        nightLightsLayout = (RelativeLayout) v.findViewById(R.id.night_lights_RL);

        weekdayWakeupText = (TextView) v.findViewById(R.id.weekday_wakeup_tv);
        weekdayWindDownText = (TextView) v.findViewById(R.id.weekday_winddown_tv);
        weekdayGoToBedText = (TextView) v.findViewById(R.id.weekday_gotobed_tv);

        weekendWakeupText = (TextView) v.findViewById(R.id.weekend_wakeup_tv);
        weekendWindDownText = (TextView) v.findViewById(R.id.weekend_winddown_tv);
        weekendGoToBedText = (TextView) v.findViewById(R.id.weekend_gotobed_tv);

        relaxColorSeek = (SeekBar) v.findViewById(R.id.relax_color_sb);
        sleepColorSeek = (SeekBar) v.findViewById(R.id.sleep_color_sb);
        activityColorSeek = (SeekBar) v.findViewById(R.id.activity_color_sb);

        relaxBrightnessSeek = (SeekBar) v.findViewById(R.id.relax_brightness_sb);
        sleepBrightnessSeek = (SeekBar) v.findViewById(R.id.sleep_brightness_sb);
        activityBrightnessSeek = (SeekBar) v.findViewById(R.id.activity_brightness_sb);

        daylightEcoToggle = (ToggleButton) v.findViewById(R.id.daylight_eco_toggle);
        nightLightsToggle = (ToggleButton) v.findViewById(R.id.night_lights_toggle);

        preferenceCard = (CardView) v.findViewById(R.id.light_automation_preference_cv);
        preferenceList = (ListView) v.findViewById(R.id.light_automation_preference_lv);

        // Each adapter starts with its own empty ArrayList, which replaceItems clears and refills
        // in place, so an adapter keeps the same list object for its whole life.
        areaAdapter = new AreaAdapter(new ArrayList<AutomationArea>());
        modeAdapter = new ModeAdapter(new ArrayList<AutomationMode>());

        automationAreaTitle = (LinearLayout) v.findViewById(R.id.automation_area_title);

        // The widgets are looked up before this call because a successful reply ends in
        // refreshViews, which uses all of them.
        loadSettings();
        return v;
    }

    /**
     * Pushes stored state onto every widget. Flags and values come from AppPreferences, the
     * assistant toggles and level come from fields, and the list rows come from the database
     * tables. It ends by hiding the loader and binding listeners, so a listener is attached only
     * after its widget already holds the stored value.
     */
    private void refreshViews() {

        helpDialog.setData(areasJson);
        // The match ignores case. Any level other than high or medium, including an unknown
        // string, shows as Low at progress 0. Example: "MEDIUM" sets progress 50.
        if (automationLevel.equalsIgnoreCase("high")) {
            notificationLevelSeek.setProgress(100);
        } else if (automationLevel.equalsIgnoreCase("medium")) {
            notificationLevelSeek.setProgress(50);
        } else {
            notificationLevelSeek.setProgress(0);
        }
        if (!AppPreferences.getInstance().getBoolean("SHOW_DAYLIGHT_ECO")) {
            daylightEcoLayout.setVisibility(View.GONE);
        } else {
            daylightEcoLayout.setVisibility(View.VISIBLE);
        }

        if (!AppPreferences.getInstance().getBoolean("SHOW_NIGHT_LIGHTS_ENABLED")) {
            nightLightsLayout.setVisibility(View.GONE);
        } else {
            nightLightsLayout.setVisibility(View.VISIBLE);
        }

        assistantToggle.setChecked(assistantAutomated);
        assistantActivityToggle.setChecked(assistantActivity);
        assistantRelaxToggle.setChecked(assistantRelax);
        assistantSleepToggle.setChecked(assistantSleep);

        // The colour bars show the stored raw progress. The brightness bars below read values that
        // applyResponse has already converted back from brightness to progress.
        relaxColorSeek.setProgress(AppPreferences.getInstance()
                .getInt("COLOR_RELAX"));
        sleepColorSeek.setProgress(AppPreferences.getInstance()
                .getInt("COLOR_SLEEP"));
        activityColorSeek.setProgress(AppPreferences.getInstance()
                .getInt("COLOR_ACTIVITY"));

        relaxBrightnessSeek.setProgress(AppPreferences.getInstance()
                .getInt("BRIGHTNESS_RELAX"));
        sleepBrightnessSeek.setProgress(AppPreferences.getInstance()
                .getInt("BRIGHTNESS_SLEEP"));
        activityBrightnessSeek.setProgress(AppPreferences.getInstance()
                .getInt("BRIGHTNESS_ACTIVITY"));

        // SHOW_ASSISTANT controls the whole card and SHOW_ASSISTANT_BODY the inner card. The info
        // icon is made visible only together with the body and hidden only when the whole
        // assistant is off; otherwise it keeps its current visibility.
        if (AppPreferences.getInstance().getBoolean("SHOW_ASSISTANT")) {
            assistantCard.setVisibility(View.VISIBLE);
            if (AppPreferences.getInstance().getBoolean("SHOW_ASSISTANT_BODY")) {
                assistantBodyCard.setVisibility(View.VISIBLE);
                infoIcon.setVisibility(View.VISIBLE);
            } else {
                assistantBodyCard.setVisibility(View.GONE);
            }
        } else {
            infoIcon.setVisibility(View.GONE);
            assistantCard.setVisibility(View.GONE);
            assistantBodyCard.setVisibility(View.GONE);
        }

        // setChecked fires a checked-change listener that is still attached whenever the state
        // changes. That is why listeners are attached only at the end of this method and why
        // saveSettings clears them before a reply arrives.
        daylightEcoToggle.setChecked(
                AppPreferences.getInstance().getBoolean(
                        "DAYLIGHT_ECO"));
        nightLightsToggle.setChecked(
                AppPreferences.getInstance().getBoolean(
                        "NIGHT_LIGHTS_ENABLED"));

        if (AppPreferences.getInstance().getBoolean(
                "SHOW_AUTOMATION_AREA")) {
            preferenceCard.setVisibility(View.VISIBLE);
        } else {
            preferenceCard.setVisibility(View.GONE);
        }

        // Each label gets a fresh Calendar for today with only hour and minute replaced from
        // prefs, then formatted with timeFormat. Example: hour 22 and minute 5 show 22:05 in
        // 24-hour mode, or 10:05 PM in an English locale otherwise.
        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,
                AppPreferences.getInstance().getInt("WEEKDAY_WAKEUP_HOUR"));
        calendar.set(Calendar.MINUTE, AppPreferences.getInstance().getInt("WEEKDAY_WAKEUP_MIN"));
        weekdayWakeupText.setText(timeFormat.format(new Date(
                calendar.getTimeInMillis())));

        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,
                AppPreferences.getInstance().getInt("WEEKDAY_WINDDOWN_HOUR"));
        calendar.set(Calendar.MINUTE, AppPreferences.getInstance().getInt("WEEKDAY_WINDDOWN_MIN"));
        weekdayWindDownText.setText(timeFormat.format(new Date(
                calendar.getTimeInMillis())));

        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,
                AppPreferences.getInstance().getInt("WEEKDAY_GOTOBED_HOUR"));
        calendar.set(Calendar.MINUTE,
                AppPreferences.getInstance().getInt("WEEKDAY_GOTOBED_MIN"));
        weekdayGoToBedText.setText(timeFormat.format(new Date(
                calendar.getTimeInMillis())));

        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,
                AppPreferences.getInstance().getInt("WEEKEND_WAKEUP_HOUR"));
        calendar.set(Calendar.MINUTE, AppPreferences.getInstance().getInt("WEEKEND_WAKEUP_MIN"));
        weekendWakeupText.setText(timeFormat.format(new Date(
                calendar.getTimeInMillis())));

        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,
                AppPreferences.getInstance().getInt("WEEKEND_WINDDOWN_HOUR"));
        calendar.set(Calendar.MINUTE,
                AppPreferences.getInstance().getInt("WEEKEND_WINDDOWN_MIN"));
        weekendWindDownText.setText(timeFormat.format(new Date(
                calendar.getTimeInMillis())));

        // The last Calendar built here stays in the field, and the time picker callback reuses it.
        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,
                AppPreferences.getInstance().getInt("WEEKEND_GOTOBED_HOUR"));
        calendar.set(Calendar.MINUTE,
                AppPreferences.getInstance().getInt("WEEKEND_GOTOBED_MIN"));
        weekendGoToBedText.setText(timeFormat.format(new Date(
                calendar.getTimeInMillis())));

        // An adapter is picked only while none is attached. Later refreshes keep the first choice
        // even if the detailed-table flag changes, until the view is recreated. Detailed mode also
        // hides the area column title.
        if (preferenceList.getAdapter() == null) {
            if (AppPreferences.getInstance().getBoolean("SHOW_DETAILED_AUTOMATION_AREA_TABLE")) {
                automationAreaTitle.setVisibility(View.GONE);
                preferenceList.setAdapter(modeAdapter);
            } else {
                automationAreaTitle.setVisibility(View.VISIBLE);
                preferenceList.setAdapter(areaAdapter);
            }
        }

        // Both lists are reloaded from the database on every call, whichever adapter is attached.
        List<AutomationArea> automationAreaList = AutomationArea.listAll(AutomationArea.class);
        areaAdapter.replaceItems(automationAreaList);

        List<AutomationMode> automationModeList = AutomationMode.listAll(AutomationMode.class);
        // Modes are sorted by AutomationMode's own ordering, while areas keep the order listAll
        // returns.
        Collections.sort(automationModeList);
        modeAdapter.replaceItems(automationModeList);

        // Called after replaceItems, so the height is measured from the new rows.
        resizeListView(preferenceList, preferenceCard);

        hideLoading();

        // Binding last means the setChecked and setProgress calls above cannot start a save.
        bindListeners();


    }


    /**
     * Attaches every widget listener. Each one updates one field or one schedule time and calls
     * saveSettings. saveSettings clears all listeners again until the reply's refreshViews or an
     * error path calls this method.
     */
    private void bindListeners() {

        // Only the release of a drag is acted on and movement events are ignored, so one drag
        // sends one request.
        notificationLevelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snaps to three stops: progress 0..32 is Low at 0, 33..65 is Medium at 50, and
                // 66..100 is High at 100. Example: releasing at 40 gives Medium and the bar jumps
                // to 50.
                if (seekBar.getProgress() < 33) {
                    automationLevel = "Low";
                    seekBar.setProgress(0);
                } else if (seekBar.getProgress() < 66) {
                    automationLevel = "Medium";
                    seekBar.setProgress(50);
                } else {
                    seekBar.setProgress(100);
                    automationLevel = "High";
                }
                AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                        "Automation Level Changed", null);
                saveSettings();

            }
        });

        relaxColorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Colour is kept as the raw progress value, with no range mapping, unlike
                // brightness.
                relaxColor = seekBar.getProgress();
                AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                        "Relax Color Changed", null);
                saveSettings();
            }
        });


        sleepColorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sleepColor = seekBar.getProgress();
                AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                        "Sleep Color Changed", null);
                saveSettings();
            }
        });

        activityColorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                activityColor = seekBar.getProgress();
                AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                        "Activity Color Changed", null);
                saveSettings();
            }
        });

        relaxBrightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Worked values for the mapping below: progress 50 gives (int)(0.5 × 85) = 42, plus
            // 15, which is 57. Progress 0 gives 15 and progress 100 gives 100.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Map progress 0..100 onto brightness minBrightness..100
                relaxBrightness = (int) ((seekBar.getProgress() / 100.0) * 85) + minBrightness;
                AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                        "Relax Brightness Changed", null);
                saveSettings();
            }
        });


        sleepBrightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same mapping as relax. For example, progress 40 gives (int)(0.4 × 85) = 34, plus
                // 15, which is 49.
                sleepBrightness = (int) ((seekBar.getProgress() / 100.0) * 85) + minBrightness;
                AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                        "Sleep Brightness Changed", null);
                saveSettings();
            }
        });

        activityBrightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same mapping again. Progress 100 gives exactly 100, the top of the range.
                activityBrightness = (int) ((seekBar.getProgress() / 100.0) * 85) + minBrightness;
                AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                        "Activity Brightness Changed", null);
                saveSettings();
            }
        });


        // This is a checked-change listener, unlike the click listeners on the assistant toggles,
        // so it also fires on a programmatic setChecked. It is bound only after refreshViews has
        // set the state.
        daylightEcoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                daylightEco = b;
                AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                        "Daylight Eco Toggled", null);
                saveSettings();
            }
        });

        nightLightsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                nightLights = b;
                AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                        "Nightlight Toggled", null);
                saveSettings();
            }
        });

        // Opens the help dialog through the activity's support FragmentManager. The cast requires
        // the host to be a FragmentActivity.
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpDialog.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "LightingAssistantHelpDialog");
            }
        });

        // The assistant toggles use click listeners, which fire only on user taps, not on the
        // setChecked calls in refreshViews.
        assistantToggle.setOnClickListener(assistantClickListener);
        assistantActivityToggle.setOnClickListener(activityClickListener);
        assistantRelaxToggle.setOnClickListener(relaxClickListener);
        assistantSleepToggle.setOnClickListener(sleepClickListener);

        // All six schedule labels share one listener, which tells them apart by view id.
        weekdayWakeupText.setOnClickListener(timingClickListener);
        weekdayWindDownText.setOnClickListener(timingClickListener);
        weekdayGoToBedText.setOnClickListener(timingClickListener);

        weekendWakeupText.setOnClickListener(timingClickListener);
        weekendWindDownText.setOnClickListener(timingClickListener);
        weekendGoToBedText.setOnClickListener(timingClickListener);

    }

    /**
     * Held in fields so bindListeners can reattach the same instances after each unbind.
     */
    private View.OnClickListener assistantClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // isChecked already reflects the new state when onClick runs, because the toggle flips
            // before its click listener is called.
            assistantAutomated = assistantToggle.isChecked();
            AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                    "Automation Assistant Toggled", null);
            saveSettings();
        }
    };

    private View.OnClickListener activityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            assistantActivity = assistantActivityToggle.isChecked();
            AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                    "Automation Activity Toggled", null);
            saveSettings();
        }
    };

    private View.OnClickListener relaxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            assistantRelax = assistantRelaxToggle.isChecked();
            AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                    "Automation Relax Toggled", null);
            saveSettings();
        }
    };

    private View.OnClickListener sleepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            assistantSleep = assistantSleepToggle.isChecked();
            AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                    "Automation Sleep Toggled", null);
            saveSettings();
        }
    };

    /**
     * Maps each label to a picker type code: 0 weekday wake-up, 1 weekday wind-down, 2 weekday
     * bedtime, 3 weekend wake-up, 4 weekend wind-down, 5 weekend bedtime. The same codes select
     * the branch in showTimePicker's callback. Example: tapping weekend_winddown_tv opens type 4,
     * seeded with the weekend wind-down hour and minute.
     */
    private View.OnClickListener timingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.weekday_gotobed_tv:
                    showTimePicker(2, weekdayGoToBedHour, weekdayGoToBedMinute);
                    break;
                case R.id.weekday_wakeup_tv:
                    showTimePicker(0, weekdayWakeupHour, weekdayWakeupMinute);
                    break;
                case R.id.weekday_winddown_tv:
                    showTimePicker(1, weekdayWindDownHour, weekdayWindDownMinute);
                    break;
                case R.id.weekend_gotobed_tv:
                    showTimePicker(5, weekendGoToBedHour, weekendGoToBedMinute);
                    break;
                case R.id.weekend_wakeup_tv:
                    showTimePicker(3, weekendWakeupHour, weekendWakeupMinute);
                    break;
                case R.id.weekend_winddown_tv:
                    showTimePicker(4, weekendWindDownHour, weekendWindDownMinute);
                    break;
            }
        }
    };

    /**
     * Clears every listener that bindListeners sets, so that while a save is in flight neither
     * user changes nor the programmatic updates in refreshViews start another request. The row
     * toggles inside the list adapters are set in getView and are not touched here.
     */
    private void unbindListeners() {
        assistantToggle.setOnClickListener(null);
        notificationLevelSeek.setOnSeekBarChangeListener(null);
        assistantActivityToggle.setOnClickListener(null);
        assistantRelaxToggle.setOnClickListener(null);
        assistantSleepToggle.setOnClickListener(null);

        relaxColorSeek.setOnSeekBarChangeListener(null);
        sleepColorSeek.setOnSeekBarChangeListener(null);
        activityColorSeek.setOnSeekBarChangeListener(null);
        relaxBrightnessSeek.setOnSeekBarChangeListener(null);
        sleepBrightnessSeek.setOnSeekBarChangeListener(null);
        activityBrightnessSeek.setOnSeekBarChangeListener(null);
        daylightEcoToggle.setOnCheckedChangeListener(null);
        nightLightsToggle.setOnCheckedChangeListener(null);

        weekdayWakeupText.setOnClickListener(null);
        weekdayWindDownText.setOnClickListener(null);
        weekdayGoToBedText.setOnClickListener(null);
        weekendWakeupText.setOnClickListener(null);
        weekendWindDownText.setOnClickListener(null);
        weekendGoToBedText.setOnClickListener(null);
        infoIcon.setOnClickListener(null);
    }

    /**
     * Opens a TimePickerDialog seeded with the given time, in the device's 12/24-hour mode. On
     * confirmation the callback stores the picked time into the field pair chosen by type,
     * reformats that label and saves. A type outside 0..5 changes nothing, but the analytics event
     * is still logged.
     */
    private void showTimePicker(final int type, int hour, int minute) {
        boolean is24HourView = DateFormat.is24HourFormat(getActivity());
        TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Logged before the switch, so it is recorded for every confirmed pick.
                AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                        "Sleep Schedule Modified", null);
                switch (type) {
                    case 0:
                        weekdayWakeupHour = selectedHour;
                        weekdayWakeupMinute = selectedMinute;
                        // The shared calendar serves only as input to the formatter. It is
                        // non-null here because refreshViews creates it before the labels get
                        // their listeners.
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        weekdayWakeupText.setText(timeFormat.format(new Date(
                                calendar.getTimeInMillis())));
                        // Each branch saves at once, so one pick sends one full configuration
                        // request.
                        saveSettings();
                        break;

                    case 1:
                        weekdayWindDownHour = selectedHour;
                        weekdayWindDownMinute = selectedMinute;
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        weekdayWindDownText.setText(timeFormat.format(new Date(
                                calendar.getTimeInMillis())));
                        saveSettings();
                        break;

                    case 2:
                        weekdayGoToBedHour = selectedHour;
                        weekdayGoToBedMinute = selectedMinute;
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        weekdayGoToBedText.setText(timeFormat.format(new Date(
                                calendar.getTimeInMillis())));
                        saveSettings();
                        break;

                    case 3:
                        weekendWakeupHour = selectedHour;
                        weekendWakeupMinute = selectedMinute;
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        weekendWakeupText.setText(timeFormat.format(new Date(
                                calendar.getTimeInMillis())));
                        saveSettings();
                        break;
                    case 4:
                        weekendWindDownHour = selectedHour;
                        weekendWindDownMinute = selectedMinute;
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        weekendWindDownText.setText(timeFormat.format(new Date(
                                calendar.getTimeInMillis())));
                        saveSettings();
                        break;
                    case 5:
                        weekendGoToBedHour = selectedHour;
                        weekendGoToBedMinute = selectedMinute;
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        weekendGoToBedText.setText(timeFormat.format(new Date(
                                calendar.getTimeInMillis())));
                        saveSettings();
                        break;
                }

            }
        }, hour, minute, is24HourView);
        // Clears the title and relabels both buttons with app strings while keeping the dialog
        // itself as their handler, so OK still delivers onTimeSet and Cancel still dismisses.
        mTimePicker.setTitle("");
        mTimePicker.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.ok),
                mTimePicker);
        mTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.cancel), mTimePicker);
        mTimePicker.show();
    }

    /**
     * Builds the full lighting configuration from fields and database rows and posts it. What ends
     * up in prefs and on screen is the server's reply, applied by applyResponse, not the local
     * values. Listeners are cleared first. They return through refreshViews on success or through
     * bindListeners on failure, in both cases only while the fragment is resumed.
     */
    private void saveSettings() {
        showLoading();
        unbindListeners();

        try {
            JSONObject requestJson = new JSONObject();


            // The assistant block is sent only while prefs say the assistant is shown. Its level
            // and three switches come from fields.
            if (AppPreferences.getInstance().getBoolean("SHOW_ASSISTANT")) {
                JSONObject assistantJson = new JSONObject();
                assistantJson.put("automated", assistantAutomated);
                assistantJson.put("level", automationLevel);
                assistantJson.put("activity", assistantActivity);
                assistantJson.put("relax", assistantRelax);
                assistantJson.put("sleep", assistantSleep);

                // In detailed mode the table of rooms is rebuilt from every stored AutomationMode,
                // keyed by user area. If two rows share an area key, the one read last wins,
                // because put replaces. Only the activity, relax and sleep blocks and display_name
                // are written for each room.
                if (AppPreferences.getInstance().getBoolean("SHOW_DETAILED_AUTOMATION_AREA_TABLE")) {
                    JSONObject automationModesJson = new JSONObject();
                    List<AutomationMode> modeList = AutomationMode.listAll(AutomationMode.class);
                    for (AutomationMode item : modeList) {
                        JSONObject activityJson = new JSONObject();
                        JSONObject relaxJson = new JSONObject();
                        JSONObject sleepJson = new JSONObject();

                        activityJson.put("automated", item.getActivityAutomated());
                        activityJson.put("enabled", item.getActivityEnabled());
                        relaxJson.put("automated", item.getRelaxAutomated());
                        relaxJson.put("enabled", item.getRelaxEnabled());
                        sleepJson.put("automated", item.getSleepAutomated());
                        sleepJson.put("enabled", item.getSleepEnabled());

                        JSONObject areaJson = new JSONObject();
                        areaJson.put("activity", activityJson);
                        areaJson.put("relax", relaxJson);
                        areaJson.put("sleep", sleepJson);
                        areaJson.put("display_name", item.getDisplayName());
                        automationModesJson.put(item.getUserArea(), areaJson);
                    }
                    assistantJson.put("automation_modes", automationModesJson);
                }
                requestJson.put("light_assistant", assistantJson);
            }
            // flux is sent on every save: colour as raw progress 0..100 and brightness as the
            // mapped 15..100 value.
            JSONObject fluxJson = new JSONObject();

            JSONObject colorTempJson = new JSONObject();
            colorTempJson.put("relax", relaxColor);
            colorTempJson.put("sleep", sleepColor);
            colorTempJson.put("activity", activityColor);
            fluxJson.put("color_temp", colorTempJson);

            JSONObject brightnessJson = new JSONObject();
            brightnessJson.put("relax", relaxBrightness);
            brightnessJson.put("sleep", sleepBrightness);
            brightnessJson.put("activity", activityBrightness);
            fluxJson.put("brightness", brightnessJson);

            requestJson.put("flux", fluxJson);

            // mode_timing is sent on every save as weekday and weekend objects, each with
            // go_to_sleep, wind_down and wake_up hour and minute pairs, the same shape
            // applyResponse parses.
            JSONObject modeTimingJson = new JSONObject();

            JSONObject weekdayJson = new JSONObject();

            JSONObject gotoJson = new JSONObject();
            gotoJson.put("hour", weekdayGoToBedHour);
            gotoJson.put("minute", weekdayGoToBedMinute);
            weekdayJson.put("go_to_sleep", gotoJson);

            JSONObject windDownJson = new JSONObject();
            windDownJson.put("hour", weekdayWindDownHour);
            windDownJson.put("minute", weekdayWindDownMinute);
            weekdayJson.put("wind_down", windDownJson);

            JSONObject wakeUpJson = new JSONObject();
            wakeUpJson.put("hour", weekdayWakeupHour);
            wakeUpJson.put("minute", weekdayWakeupMinute);
            weekdayJson.put("wake_up", wakeUpJson);

            modeTimingJson.put("weekday", weekdayJson);

            JSONObject weekendJson = new JSONObject();

            JSONObject gotoJson2 = new JSONObject();
            gotoJson2.put("hour", weekendGoToBedHour);
            gotoJson2.put("minute", weekendGoToBedMinute);
            weekendJson.put("go_to_sleep", gotoJson2);

            JSONObject windDownJson2 = new JSONObject();
            windDownJson2.put("hour", weekendWindDownHour);
            windDownJson2.put("minute", weekendWindDownMinute);
            weekendJson.put("wind_down", windDownJson2);

            JSONObject wakeUpJson2 = new JSONObject();
            wakeUpJson2.put("hour", weekendWakeupHour);
            wakeUpJson2.put("minute", weekendWakeupMinute);
            weekendJson.put("wake_up", wakeUpJson2);

            modeTimingJson.put("weekend", weekendJson);

            requestJson.put("mode_timing", modeTimingJson);

            // These two keys go out only while their sections are shown, to match applyResponse,
            // which sets each SHOW flag from whether the key is present.
            if (AppPreferences.getInstance().getBoolean("SHOW_DAYLIGHT_ECO")) {
                requestJson.put("daylight_economy", daylightEco);
            }

            if (AppPreferences.getInstance().getBoolean("SHOW_NIGHT_LIGHTS_ENABLED")) {
                requestJson.put("night_light_enabled", nightLights);
            }
            // The simple area list goes out only in non-detailed mode. It reads rows from the
            // database, so a changed area must be saved before this method runs. An empty table
            // sends no automation_areas key at all.
            if (AppPreferences.getInstance().getBoolean("SHOW_AUTOMATION_AREA")) {
                if (!AppPreferences.getInstance().getBoolean("SHOW_DETAILED_AUTOMATION_AREA_TABLE")) {
                    JSONArray jsonArray = new JSONArray();
                    List<AutomationArea> areas = AutomationArea.listAll(AutomationArea.class);
                    for (int i = 0; i < areas.size(); i++) {
                        JSONObject roomJson = new JSONObject();
                        roomJson.put("user_area", areas.get(i).getUserArea());
                        roomJson.put("automated", areas.get(i).isAutomated());
                        jsonArray.put(roomJson);
                        AppLogger.log("checked : sending : " + roomJson.toString());
                    }
                    if (jsonArray.length() != 0) {
                        requestJson.put("automation_areas", jsonArray);
                    }
                }
            }

            AppLogger.log("lighting request : " + requestJson.toString());

            // The POST is asynchronous, and the callback may run after the fragment has paused, so
            // UI work below is guarded by the inherited resumed flag.
            ApiClient.getInstance(getContext()).postJson(
                    ApiClient.baseUrl + "/user/config/lighting",
                    requestJson, new ResponseCallback(getContext()) {
                        @Override
                        public void onResponse(ApiClient.ApiResponse response) {
                            // Success means a non-null response with code 100. applyResponse then
                            // takes over hiding the loader and, through refreshViews, rebinding
                            // the listeners.
                            if (response != null
                                    && response.code == 100) {
                                AppLogger.log("settings response : "
                                        + response.body);
                                applyResponse(response.body);
                            } else {
                                // On failure the loader is hidden. Listeners return only if the
                                // fragment is resumed; otherwise they stay cleared until a later
                                // refreshViews.
                                hideLoading();
                                if (resumed) {
                                    showToast(getResources().getString(
                                            R.string.network_error_message));
                                    bindListeners();
                                }
                            }

                        }
                    });
        } catch (JSONException e) {
            // A JSONException while building the request is handled the same way as a failed
            // response.
            e.printStackTrace();
            hideLoading();
            if (resumed) {
                showToast(getResources().getString(
                        R.string.network_error_message));
                bindListeners();
            }
        }
    }

    /**
     * Parses a lighting reply into fields, AppPreferences and the two tables, then refreshes the
     * screen if the fragment is resumed. Required keys are read with the get methods, so a missing
     * flux, mode_timing or nested value throws JSONException. Anything written before that point
     * stays, refreshViews is skipped, and only the error toast shows.
     */
    private void applyResponse(String responseBody) {
        try {
            JSONObject responseJson = new JSONObject(responseBody);
            JSONObject fluxJson = responseJson.getJSONObject("flux");
            JSONObject colorTempJson = fluxJson.getJSONObject("color_temp");
            // Colour values are stored unchanged, which matches how the colour seek bars use them.
            relaxColor = colorTempJson.getInt("relax");
            sleepColor = colorTempJson.getInt("sleep");
            activityColor = colorTempJson.getInt("activity");

            AppPreferences.getInstance().setInt("COLOR_RELAX", relaxColor);
            AppPreferences.getInstance().setInt("COLOR_SLEEP", sleepColor);
            AppPreferences.getInstance().setInt("COLOR_ACTIVITY", activityColor);

            // The fields keep the server's 15..100 brightness for the next save, while prefs get
            // the matching progress. Example: brightness 32 is stored as (int)((17 / 85.0) × 100)
            // = 20; 15 stores 0 and 100 stores 100.
            JSONObject brightnessJson = fluxJson.getJSONObject("brightness");
            relaxBrightness = brightnessJson.getInt("relax");
            sleepBrightness = brightnessJson.getInt("sleep");
            activityBrightness = brightnessJson.getInt("activity");

            // Stored as seek bar progress: brightness minBrightness..100 back onto 0..100
            AppPreferences.getInstance().setInt("BRIGHTNESS_RELAX",
                    (int) (((relaxBrightness - minBrightness) / 85.0) * 100));
            AppPreferences.getInstance().setInt("BRIGHTNESS_SLEEP",
                    (int) (((sleepBrightness - minBrightness) / 85.0) * 100));
            AppPreferences.getInstance().setInt("BRIGHTNESS_ACTIVITY"
                    , (int) (((activityBrightness - minBrightness) / 85.0) * 100));

            // Whether the key is present, not its value, decides whether the section is shown. The
            // light_assistant block further down runs later and can overwrite these flags.
            if (responseJson.has("daylight_economy")) {
                AppPreferences.getInstance().setBoolean(
                        "SHOW_DAYLIGHT_ECO", true);
                daylightEco = responseJson.getBoolean("daylight_economy");
                AppPreferences.getInstance().setBoolean(
                        "DAYLIGHT_ECO", daylightEco);
            } else {
                AppPreferences.getInstance().setBoolean(
                        "SHOW_DAYLIGHT_ECO", false);
            }

            if (responseJson.has("night_light_enabled")) {
                AppPreferences.getInstance().setBoolean(
                        "SHOW_NIGHT_LIGHTS_ENABLED", true);
                nightLights = responseJson.getBoolean("night_light_enabled");
                AppPreferences.getInstance().setBoolean(
                        "NIGHT_LIGHTS_ENABLED", nightLights);
            } else {
                AppPreferences.getInstance().setBoolean(
                        "SHOW_NIGHT_LIGHTS_ENABLED", false);
            }


            // Schedule times go both to fields, used by saves and pickers, and to prefs, which
            // refreshViews reads for the labels. A missing mode_timing or any part of it throws
            // before the area and assistant blocks are reached.
            JSONObject modeTimingJson = responseJson
                    .getJSONObject("mode_timing");

            JSONObject weekendJson = modeTimingJson.getJSONObject("weekend");
            JSONObject goToSleepWeekendJson = weekendJson
                    .getJSONObject("go_to_sleep");
            weekendGoToBedHour = goToSleepWeekendJson.getInt("hour");
            weekendGoToBedMinute = goToSleepWeekendJson.getInt("minute");

            AppPreferences.getInstance().setInt(
                    "WEEKEND_GOTOBED_HOUR", weekendGoToBedHour);
            AppPreferences.getInstance().setInt(
                    "WEEKEND_GOTOBED_MIN", weekendGoToBedMinute);

            JSONObject windDownWeekendJson = weekendJson
                    .getJSONObject("wind_down");
            weekendWindDownHour = windDownWeekendJson.getInt("hour");
            weekendWindDownMinute = windDownWeekendJson.getInt("minute");
            AppPreferences.getInstance().setInt(
                    "WEEKEND_WINDDOWN_HOUR", weekendWindDownHour);
            AppPreferences.getInstance().setInt(
                    "WEEKEND_WINDDOWN_MIN", weekendWindDownMinute);

            JSONObject wakeUpWeekendJson = weekendJson.getJSONObject("wake_up");
            weekendWakeupHour = wakeUpWeekendJson.getInt("hour");
            weekendWakeupMinute = wakeUpWeekendJson.getInt("minute");
            AppPreferences.getInstance().setInt(
                    "WEEKEND_WAKEUP_HOUR", weekendWakeupHour);
            AppPreferences.getInstance().setInt(
                    "WEEKEND_WAKEUP_MIN", weekendWakeupMinute);

            JSONObject weekdayJson = modeTimingJson.getJSONObject("weekday");
            JSONObject goToSleepWeekdayJson = weekdayJson
                    .getJSONObject("go_to_sleep");
            weekdayGoToBedHour = goToSleepWeekdayJson.getInt("hour");
            weekdayGoToBedMinute = goToSleepWeekdayJson.getInt("minute");

            AppPreferences.getInstance().setInt(
                    "WEEKDAY_GOTOBED_HOUR", weekdayGoToBedHour);
            AppPreferences.getInstance().setInt(
                    "WEEKDAY_GOTOBED_MIN", weekdayGoToBedMinute);

            JSONObject windDownWeekdayJson = weekdayJson
                    .getJSONObject("wind_down");
            weekdayWindDownHour = windDownWeekdayJson.getInt("hour");
            weekdayWindDownMinute = windDownWeekdayJson.getInt("minute");

            AppPreferences.getInstance().setInt(
                    "WEEKDAY_WINDDOWN_HOUR", weekdayWindDownHour);
            AppPreferences.getInstance().setInt(
                    "WEEKDAY_WINDDOWN_MIN", weekdayWindDownMinute);

            JSONObject wakeUpWeekdayJson = weekdayJson.getJSONObject("wake_up");
            weekdayWakeupHour = wakeUpWeekdayJson.getInt("hour");
            weekdayWakeupMinute = wakeUpWeekdayJson.getInt("minute");
            AppPreferences.getInstance().setInt(
                    "WEEKDAY_WAKEUP_HOUR", weekdayWakeupHour);
            AppPreferences.getInstance().setInt(
                    "WEEKDAY_WAKEUP_MIN", weekdayWakeupMinute);


            // Areas are upserted by user_area. The first matching row is reused or a new one is
            // created, and display_name and enabled change only when present. Rows for areas the
            // reply omits stay in the table.
            if (responseJson.has("automation_areas")) {
                AppPreferences.getInstance().setBoolean(
                        "SHOW_AUTOMATION_AREA", true);
                JSONArray areasArray = responseJson.getJSONArray("automation_areas");
                for (int i = 0; i < areasArray.length(); i++) {
                    JSONObject areaJson = areasArray.getJSONObject(i);

                    // The user_area string is bound as a query argument, not concatenated into the
                    // SQL.
                    List<AutomationArea> area = AutomationArea.findWithQuery(AutomationArea.class,
                            "select * from automation_area where user_area = ? ", areaJson
                                    .getString("user_area"));
                    AutomationArea automationArea;
                    if (area == null || area.size() <= 0) {
                        automationArea = new AutomationArea();
                    } else {
                        automationArea = area.get(0);
                    }
                    automationArea.setUserArea(areaJson.getString("user_area"));
                    automationArea.setAutomated(areaJson.getBoolean("automated"));
                    if (areaJson.has("display_name")) {
                        automationArea.setDisplayName(areaJson
                                .getString("display_name"));
                    }
                    if (areaJson.has("enabled")) {
                        automationArea.setEnabled(areaJson.getBoolean("enabled"));
                    }
                    automationArea.save();
                }

            } else {
                AppPreferences.getInstance().setBoolean(
                        "SHOW_AUTOMATION_AREA", false);
            }

            // Runs after the daylight, night-light and area flags above and overwrites them:
            // automated true shows all three sections, false hides all three. Example: a reply
            // with daylight_economy and automated false ends with SHOW_DAYLIGHT_ECO false.
            if (responseJson.has("light_assistant")) {
                AppPreferences.getInstance().setBoolean(
                        "SHOW_ASSISTANT", true);
                // The body flag is reset to false whenever a light_assistant block arrives, and
                // nothing in this class sets it true.
                AppPreferences.getInstance().setBoolean(
                        "SHOW_ASSISTANT_BODY", false);
                JSONObject assistantJson = responseJson.getJSONObject("light_assistant");
                assistantAutomated = assistantJson.getBoolean("automated");
                if (assistantAutomated) {
                    AppPreferences.getInstance().setBoolean(
                            "SHOW_AUTOMATION_AREA", true);
                    AppPreferences.getInstance().setBoolean(
                            "SHOW_DAYLIGHT_ECO", true);
                    AppPreferences.getInstance().setBoolean(
                            "SHOW_NIGHT_LIGHTS_ENABLED", true);

                } else {
                    AppPreferences.getInstance().setBoolean(
                            "SHOW_AUTOMATION_AREA", false);
                    AppPreferences.getInstance().setBoolean(
                            "SHOW_DAYLIGHT_ECO", false);
                    AppPreferences.getInstance().setBoolean(
                            "SHOW_NIGHT_LIGHTS_ENABLED", false);
                }

                automationLevel = assistantJson.getString("level");
                assistantActivity = assistantJson.getBoolean("activity");
                assistantRelax = assistantJson.getBoolean("relax");
                assistantSleep = assistantJson.getBoolean("sleep");

                if (assistantJson.has("areas")) {
                    areasJson = assistantJson.getJSONObject("areas");
                }

                // Detailed mode replaces the whole mode table: all rows are deleted, then one row
                // is saved for each key in automation_modes. The daylight and night-light sections
                // are hidden whatever automated value was applied just above. post_sleep and away
                // are optional, while display_name and the activity, relax and sleep blocks are
                // required.
                if (assistantJson.has("automation_modes")) {
                    AutomationMode.deleteAll(AutomationMode.class);
                    AppPreferences.getInstance().setBoolean(
                            "SHOW_DETAILED_AUTOMATION_AREA_TABLE", true);
                    AppPreferences.getInstance().setBoolean(
                            "SHOW_DAYLIGHT_ECO", false);
                    AppPreferences.getInstance().setBoolean(
                            "SHOW_NIGHT_LIGHTS_ENABLED", false);
                    JSONObject modesJson = assistantJson.getJSONObject("automation_modes");
                    Iterator<String> iterator = modesJson.keys();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        JSONObject areaJson = modesJson.getJSONObject(key);
                        AutomationMode mode = new AutomationMode();
                        mode.setUserArea(key);
                        mode.setDisplayName(areaJson.getString("display_name"));
                        mode.setActivityAutomated(areaJson.getJSONObject("activity").getBoolean("automated"));
                        mode.setActivityEnabled(areaJson.getJSONObject("activity").getBoolean("enabled"));
                        mode.setRelaxAutomated(areaJson.getJSONObject("relax").getBoolean("automated"));
                        mode.setRelaxEnabled(areaJson.getJSONObject("relax").getBoolean("enabled"));
                        mode.setSleepAutomated(areaJson.getJSONObject("sleep").getBoolean("automated"));
                        mode.setSleepEnabled(areaJson.getJSONObject("sleep").getBoolean("enabled"));
                        if (areaJson.has("post_sleep")) {
                            mode.setPostSleepAutomated(areaJson.getJSONObject("post_sleep").getBoolean("automated"));
                            mode.setPostSleepEnabled(areaJson.getJSONObject("post_sleep").getBoolean("enabled"));
                        }
                        if (areaJson.has("away")) {
                            mode.setAwayAutomated(areaJson.getJSONObject("away").getBoolean("automated"));
                            mode.setAwayEnabled(areaJson.getJSONObject("away").getBoolean("enabled"));
                        }
                        mode.save();
                    }
                } else {
                    AppPreferences.getInstance().setBoolean(
                            "SHOW_DETAILED_AUTOMATION_AREA_TABLE", false);
                }
            } else {
                AppPreferences.getInstance().setBoolean(
                        "SHOW_ASSISTANT", false);
            }

            // The UI is refreshed only while resumed. The stores are updated either way, so the
            // load on the next onResume shows the new state.
            if (resumed) {
                refreshViews();
            }


        } catch (JSONException e) {
            e.printStackTrace();
            if (resumed) {
                showToast(getResources().getString(
                        R.string.network_error_message));
            }
        }
        // Runs after both success and a parse failure, after any refresh.
        hideLoading();

    }

    /**
     * Fetches the configuration with a GET and no body. It does not clear listeners, so a failure
     * has nothing to rebind. On success it hands off to applyResponse, which hides the loader.
     */
    private void loadSettings() {
        showLoading();
        ApiClient.getInstance(getContext()).sendRequest(
                ApiClient.baseUrl + "/user/config/lighting",
                null, ApiClient.METHOD_GET, new ResponseCallback(getContext()) {
                    @Override
                    public void onResponse(ApiClient.ApiResponse response) {
                        if (response != null
                                && response.code == 100) {
                            AppLogger.log("lights response : " + response.body);
                            applyResponse(response.body);

                        } else {
                            if (resumed) {
                                showToast(getResources().getString(
                                        R.string.network_error_message));
                            }
                            hideLoading();
                        }
                    }
                });
    }

    /**
     * Sizes the list to show every row at once: it measures each adapter row with unspecified
     * height, then adds the gaps between rows. Example: three rows of 48 px with 1 px dividers
     * give 144 + 1 × 2 = 146. One scratch view is passed back as convertView, so each row is bound
     * into that same view before it is measured.
     */
    public void resizeListView(ListView listView, CardView cardView) {

        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            view = adapter.getView(i, view, listView);
            if (i == 0) {
                // Rows inflated with a null parent have no LayoutParams, so the first view gets
                // some before measuring; later iterations reuse that view.
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Rows for simple mode: one toggle per AutomationArea showing whether the room is automated.
     * Rows for disabled areas are greyed, unchecked and cannot be toggled.
     */
    private class AreaAdapter extends BaseAdapter {
        List<AutomationArea> items;

        AreaAdapter(List<AutomationArea> areas) {
            items = areas;
        }

        /**
         * Copies into the adapter's own list rather than keeping the caller's list, then asks the
         * list to redraw.
         */
        public void replaceItems(List<AutomationArea> areas) {
            this.items.clear();
            this.items.addAll(areas);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from each stored record's getId.
            return items.get(position).getId();
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final AreaViewHolder holder;

            // Usual view-holder reuse: the widgets are looked up once per inflated row and cached
            // in the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.listitem_lighting_automation, null);
                holder = new AreaViewHolder();
                holder.toggle = (ToggleButton) convertView.findViewById(R.id.lighting_toggle);
                holder.label = (TextView) convertView.findViewById(R.id.lighting_place);
                convertView.setTag(holder);
            } else {
                holder = (AreaViewHolder) convertView.getTag();
            }

            holder.position = position;

            holder.label.setText(items.get(position).getDisplayName());
            // enabled decides whether the toggle can be used. automated only sets its checked
            // state, and only for enabled areas.
            if (items.get(position).isEnabled()) {
                holder.label.setTextColor(getResources().getColor(R.color.text_color_home_headers));
                holder.toggle.setEnabled(true);
                holder.toggle.setAlpha(1.0f);
                if (items.get(position).isAutomated()) {
                    holder.toggle.setChecked(true);
                } else {
                    holder.toggle.setChecked(false);
                }
            } else {
                holder.label.setTextColor(getResources().getColor(R.color.darker_gray));
                holder.toggle.setEnabled(false);
                holder.toggle.setChecked(false);
                holder.toggle.setAlpha(0.5f);
            }
            // A new listener is attached on every bind, replacing the one left from the row's
            // previous position.
            holder.toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key = items.get(position).getUserArea();
                    ToggleButton toggle = (ToggleButton) v;
                    AppLogger.log("checked : " + key + ","
                            + toggle.isChecked());
                    AutomationArea automationArea = items.get(position);
                    // The row is saved to the database before saveSettings, because saveSettings
                    // reads the areas back from the table to build automation_areas.
                    automationArea.setAutomated(toggle.isChecked());
                    automationArea.save();
                    saveSettings();
                    AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                            "Automation room state modified", null);
                }
            });

            return convertView;
        }

        class AreaViewHolder {
            ToggleButton toggle;
            TextView label;
            int position;
        }

    }

    /**
     * Rows for detailed mode: three toggles per AutomationMode, day for activity, evening for
     * relax and night for sleep. Each toggle is enabled by its period's enabled flag and checked
     * by its automated flag.
     */
    private class ModeAdapter extends BaseAdapter {
        List<AutomationMode> items;

        ModeAdapter(List<AutomationMode> areas) {
            items = areas;
        }

        public void replaceItems(List<AutomationMode> areas) {
            this.items.clear();
            this.items.addAll(areas);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final ModeViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.listitem_lighting_automation_table, null);
                holder = new ModeViewHolder();
                holder.dayToggle = (ToggleButton) convertView.findViewById(R.id.lighting_day);
                holder.eveningToggle = (ToggleButton) convertView.findViewById(R.id.lighting_evening);
                holder.nightToggle = (ToggleButton) convertView.findViewById(R.id.lighting_night);
                holder.label = (TextView) convertView.findViewById(R.id.lighting_place);
                convertView.setTag(holder);
            } else {
                holder = (ModeViewHolder) convertView.getTag();
            }

            holder.position = position;

            holder.label.setText(items.get(position).getDisplayName());
            // All three toggles follow the same pattern: a disabled period is greyed at half
            // opacity and shown unchecked whatever its automated value.
            if (items.get(position).getActivityEnabled()) {
                holder.dayToggle.setEnabled(true);
                holder.dayToggle.setAlpha(1.0f);
                if (items.get(position).getActivityAutomated()) {
                    holder.dayToggle.setChecked(true);
                } else {
                    holder.dayToggle.setChecked(false);
                }
            } else {
                holder.dayToggle.setEnabled(false);
                holder.dayToggle.setChecked(false);
                holder.dayToggle.setAlpha(0.5f);
            }

            if (items.get(position).getRelaxEnabled()) {
                holder.eveningToggle.setEnabled(true);
                holder.eveningToggle.setAlpha(1.0f);
                if (items.get(position).getRelaxAutomated()) {
                    holder.eveningToggle.setChecked(true);
                } else {
                    holder.eveningToggle.setChecked(false);
                }
            } else {
                holder.eveningToggle.setEnabled(false);
                holder.eveningToggle.setChecked(false);
                holder.eveningToggle.setAlpha(0.5f);
            }

            if (items.get(position).getSleepEnabled()) {
                holder.nightToggle.setEnabled(true);
                holder.nightToggle.setAlpha(1.0f);
                if (items.get(position).getSleepAutomated()) {
                    holder.nightToggle.setChecked(true);
                } else {
                    holder.nightToggle.setChecked(false);
                }
            } else {
                holder.nightToggle.setEnabled(false);
                holder.nightToggle.setChecked(false);
                holder.nightToggle.setAlpha(0.5f);
            }

            holder.dayToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key = items.get(position).getUserArea();
                    ToggleButton toggle = (ToggleButton) v;
                    AppLogger.log("checked : " + key + ","
                            + toggle.isChecked());
                    AutomationMode mode = items.get(position);
                    mode.setActivityAutomated(toggle.isChecked());
                    // Saved before saveSettings, which rebuilds automation_modes from the table
                    // when the detailed flag is set.
                    mode.save();
                    saveSettings();
                    AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                            "Automation in day time is modified", null);
                }
            });

            holder.eveningToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key = items.get(position).getUserArea();
                    ToggleButton toggle = (ToggleButton) v;
                    AppLogger.log("checked : " + key + ","
                            + toggle.isChecked());
                    AutomationMode mode = items.get(position);
                    mode.setRelaxAutomated(toggle.isChecked());
                    // Same order as the day toggle: the relax flag is stored first, so the request
                    // built next includes it.
                    mode.save();
                    saveSettings();
                    AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                            "Automation in day time is modified", null);
                }
            });

            holder.nightToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key = items.get(position).getUserArea();
                    ToggleButton toggle = (ToggleButton) v;
                    AppLogger.log("checked : " + key + ","
                            + toggle.isChecked());
                    AutomationMode mode = items.get(position);
                    mode.setSleepAutomated(toggle.isChecked());
                    // Same order again: the sleep flag reaches the table before saveSettings reads
                    // it back.
                    mode.save();
                    saveSettings();
                    AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting",
                            "Automation in day time is modified", null);
                }
            });

            return convertView;
        }

        class ModeViewHolder {
            ToggleButton dayToggle, eveningToggle, nightToggle;
            TextView label;
            int position;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The info icon belongs to the activity's layout, so it is hidden here to keep it off
        // other screens. refreshViews may show it again after the next load.
        infoIcon.setVisibility(View.GONE);
    }
}
