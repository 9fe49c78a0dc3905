/*
 * Edits the schedule and lighting settings of one house mode: when the mode starts in a day range,
 * its brightness and color temperature, and which rooms it automates. The mode, time and day range
 * arrive as fragment arguments. The full configuration is fetched from /user/config/mode_timing,
 * copied by applyConfig into the local ModeTiming and LightingPrefs tables and AppPreferences, and
 * drawn by refreshViews. Each user change is written locally first and then posted to the same
 * endpoint as a small JSON fragment holding only the changed part. The time and mode fields hold
 * the select_time and select_mode strings until real values are picked.
 */
package ai.brilevik.home.app.lighting;

import ai.brilevik.home.app.R;
import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;
import ai.brilevik.home.app.models.LightingPrefs;
import ai.brilevik.home.app.models.ModeTiming;
import ai.brilevik.home.app.utils.AnalyticsManager;
import ai.brilevik.home.app.utils.AppLogger;
import ai.brilevik.home.app.utils.AppPreferences;
import ai.brilevik.home.app.views.NonScrollListView;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests, local queries and views all read the mode, time and day range fields at the moment
 * they run, so a reply that arrives after the user switched modes is applied to the mode selected
 * by then.
 */
public class LightingPrefsFragment extends BaseFragment {

    /**
     * Lowest brightness sent to the server. Slider 0 maps to 15 and slider 100 maps to 100, so the
     * scale factor paired with it in both directions is 100 - 15 = 85.
     */
    private final int minBrightness = 15;
    private final String lightAssistantKey = "MODE_TIMING_LIGHT_ASSISTANT";
    /**
     * AppPreferences keys for the timings.weekday_max and timings.weekend_max values copied by
     * applyConfig, next to the light_assistant flag key above.
     */
    private final String weekdayMaxKey = "MODE_TIMING_WEEKDAY_MAX";
    private final String weekendMaxKey = "MODE_TIMING_WEEKEND_MAX";

    private AppCompatTextView timeText;
    private AppCompatTextView modeText;
    private TextView currentModeText;
    private SeekBar brightnessBar;
    private SeekBar colorBar;
    private NonScrollListView automationList;
    /**
     * Adapter over the rooms of houseMode; refreshViews swaps in a fresh list for it.
     */
    private AutomationAdapter automationAdapter;
    private ProgressDialog progressDialog;

    private LinearLayout modeBody;
    private RelativeLayout timeRow;
    private RelativeLayout modeRow;

    private SimpleDateFormat timeFormat;

    /**
     * Start time as zero-padded HH:mm when set by the picker, for example 07:05, or the
     * select_time string until one is chosen. It is both the label text and the lookup key into
     * mode_timing.
     */
    private String time;
    /**
     * Mode identifier, which is the key under lighting_prefs in the server config, or the
     * select_mode string while none is chosen. The label shows its display_name from
     * AppPreferences instead.
     */
    private String houseMode;
    /**
     * Day range of the schedule. applyConfig writes rows tagged weekday or weekend, and saveTiming
     * sends this value as the key inside timings.
     */
    private String dayRange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are required: time, mode and dayRange are read without a fallback, and
        // later code calls equals on time and houseMode.
        Bundle bundle = getArguments();

        time = bundle.getString("time");
        houseMode = bundle.getString("mode");
        dayRange = bundle.getString("dayRange");

        // Built once, before any view exists; the back key cannot dismiss it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        if (!DateFormat.is24HourFormat(getContext())) {
            timeFormat = new SimpleDateFormat("hh:mm a");
        } else {
            timeFormat = new SimpleDateFormat("kk:mm");
        }

        //Analytics
        AnalyticsManager.getInstance().logScreenView("Prefs Lighting Edit");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetches the configuration again each time the fragment starts, so the local tables are
        // rebuilt from the server state.
        loadConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_light_prefs, null);

        modeBody = (LinearLayout) view.findViewById(R.id.mode_setting_body_ll);

        timeRow = (RelativeLayout) view.findViewById(R.id.light_prefs_time);
        timeText = (AppCompatTextView) view.findViewById(R.id.light_prefs_time_tv);
        modeRow = (RelativeLayout) view.findViewById(R.id.light_prefs_mode);
        modeText = (AppCompatTextView) view.findViewById(R.id.light_prefs_mode_tv);
        currentModeText = (TextView) view.findViewById(R.id.current_mode_tv);
        brightnessBar = (SeekBar) view.findViewById(R.id.light_prefs_brightness_sb);
        colorBar = (SeekBar) view.findViewById(R.id.light_prefs_color_sb);

        // Fills the adapter from local rows for the starting mode so the list shows something
        // before the network reply arrives.
        List<LightingPrefs> prefs = LightingPrefs.findWithQuery(
                LightingPrefs.class,
                "select * from lighting_prefs where house_mode = ?",
                houseMode
        );
        automationAdapter = new AutomationAdapter(prefs);
        automationList = (NonScrollListView) view.findViewById(R.id.automation_area_lv);
        automationList.setAdapter(automationAdapter);

        // Listeners are attached before refreshViews sets the slider progress. A programmatic
        // setProgress only reaches the empty onProgressChanged, so drawing does not trigger a
        // save.
        setupClickListeners();

        refreshViews();

        loadConfig();

        return view;
    }

    /**
     * Wires three editing paths. The time row opens the picker, the mode row opens a menu of known
     * modes, and releasing either slider posts both slider values.
     */
    private void setupClickListeners() {
        timeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A chosen time is split on the colon to preset the picker; 07:05 gives hour 7 and
                // minute 5. With no time chosen yet, the picker opens at 00:00.
                if (!time.equals(getString(R.string.select_time))) {
                    int hour = Integer.parseInt(time.split(":")[0]);
                    int minute = Integer.parseInt(time.split(":")[1]);
                    showTimePicker(hour, minute);
                } else {
                    showTimePicker(0, 0);
                }
            }
        });

        modeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu offers the distinct house_mode values of the local lighting_prefs
                // table, so only modes present in the last applied config appear.
                final PopupMenu popupMenu = new PopupMenu(getContext(), v);
                final List<LightingPrefs> areas = LightingPrefs.listAll(LightingPrefs.class);
                Set<String> keys = new HashSet<String>();
                for (LightingPrefs area : areas) {
                    keys.add(area.getHouseMode());
                }
                // Sorting the identifiers fixes the menu order. The menu shows display names, and
                // the map turns a tapped title back into its identifier; two modes sharing a
                // display name share one map entry, the later one in sort order.
                List<String> values = new ArrayList<String>(keys);
                Collections.sort(values);
                final Map<String, String> modes = new HashMap<>();
                for (String mode : values) {
                    String displayName = AppPreferences
                            .getInstance()
                            .getApartmentString(mode, "display_name");
                    popupMenu.getMenu().add(displayName);
                    modes.put(displayName, mode);
                }
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String selectedMode = modes.get(item.getTitle().toString());

                        // Picking the current mode again, in any letter case, changes nothing and
                        // sends no request.
                        if (houseMode.equalsIgnoreCase(selectedMode)) {
                            return true;
                        }

                        // With no time chosen there is no timing to attach the mode to, so only
                        // the field changes and nothing is stored or sent.
                        if(time.equals(getString(R.string.select_time))) {
                            houseMode = selectedMode;
                        } else {
                            // Looks the timing up by day range and current time. An existing row
                            // keeps its time and only changes mode, and it is posted without an
                            // old timing, so no delete follows.
                            List<ModeTiming> timings = ModeTiming.findWithQuery(
                                    ModeTiming.class,
                                    "select * from mode_timing where day_range = ? and time = ?",
                                    dayRange,
                                    time
                            );
                            if (timings.size() > 0) {
                                ModeTiming timing = timings.get(0);
                                houseMode = selectedMode;
                                timing.setMode(houseMode);
                                timing.save();
                                saveTiming(timing, null, false);
                            } else {
                                // With no row at this time, a new one is stored and posted with
                                // isNew true, which selects the create-schedule toast.
                                ModeTiming timing = new ModeTiming();
                                houseMode = selectedMode;
                                timing.setTime(time);
                                timing.setMode(houseMode);
                                timing.setDayRange(dayRange);
                                timing.save();
                                saveTiming(timing, null, true);
                            }
                        }
                        refreshViews();
                        return true;
                    }
                });
            }
        });

        // One listener serves both sliders, so releasing either one posts the current brightness
        // and color together.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = brightnessBar.getProgress();
                // Map the 0..100 slider onto the 15..100 brightness range
                double brightness = progress / 100.0 * 85.0 + minBrightness;
                // For example, slider 50 gives 50 / 100 * 85 + 15 = 57.5, cast down to 57; slider
                // 0 gives 15. Color is sent as the raw slider value.
                saveLightingPrefs(houseMode, (int) brightness, colorBar.getProgress());
            }
        };
        brightnessBar.setOnSeekBarChangeListener(listener);
        colorBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * Redraws only from local state: the lighting_prefs rows for houseMode and the per-mode
     * AppPreferences values. It returns early when the fragment is detached, because network
     * callbacks can arrive after the user has left, and getString and the views need an attached
     * fragment.
     */
    private void refreshViews() {
        if (!isAdded()) {
            return;
        }

        List<LightingPrefs> prefs = LightingPrefs.findWithQuery(
                LightingPrefs.class,
                "select * from lighting_prefs where house_mode = ?",
                houseMode
        );

        timeText.setText(time);
        // The body holding the sliders and room list stays hidden until a real mode is chosen.
        if (!houseMode.equals(getString(R.string.select_mode))) {
            currentModeText
                    .setText(AppPreferences.getInstance()
                            .getApartmentString(houseMode, "display_name"));
            modeText.setText(AppPreferences.getInstance()
                    .getApartmentString(houseMode, "display_name"));
            modeBody.setVisibility(View.VISIBLE);
        } else {
            currentModeText.setText("");
            modeText.setText(getString(R.string.select_mode));
            modeBody.setVisibility(View.GONE);
        }

        // Stored brightness is already on the 0..100 slider scale, because applyConfig and the
        // save reply convert it before storing.
        brightnessBar.setProgress(AppPreferences.getInstance().getApartmentInt(houseMode, "brightness"));
        colorBar.setProgress(AppPreferences.getInstance().getApartmentInt(houseMode, "color_temp"));
        automationAdapter.setItems(prefs);
        // Ends the loading indicator that loadConfig starts; every loadConfig reply reaches this
        // point through refreshViews when the fragment is attached.
        hideLoading();
    }

    /**
     * hour and minute are the values the picker opens with, and onTimeSet compares against them to
     * detect an unchanged confirmation.
     */
    private void showTimePicker(final int hour, final int minute) {
        boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
                // Confirming the picker without changing a chosen time does nothing: no local save
                // and no request. With no time chosen yet, confirming 0:00 picks midnight.
                if (hour == hourOfDay && minute == minuteOfHour && !LightingPrefsFragment.this.time.equals(getString(R.string.select_time))) {
                    return;
                }
                // Pads both parts to two digits, so 7 and 5 give 07:05. This matches the form the
                // time row splits and mode_timing is queried by.
                String pickedTime = (hourOfDay < 10 ? "0" : "") + hourOfDay + ":" + (minuteOfHour < 10 ? "0" : "") + minuteOfHour;
                // Without a mode, only the time field is kept. Nothing is stored or sent until a
                // mode is picked, and that pick stores and posts a timing at this time.
                if (houseMode.equals(getString(R.string.select_mode))) {
                    LightingPrefsFragment.this.time = pickedTime;
                    return;
                } else {
                    AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting", "Mode schedule Modified", null);
                    // Finds the row for the time being replaced, which the field still holds here;
                    // the field is overwritten only after this lookup.
                    List<ModeTiming> timings = ModeTiming.findWithQuery(
                            ModeTiming.class,
                            "select * from mode_timing where day_range = ? and time = ?",
                            dayRange,
                            LightingPrefsFragment.this.time
                    );
                    if (timings.size() > 0) {
                        final ModeTiming timing = timings.get(0);
                        // Snapshot of the row before the edit, kept in memory only. saveTiming
                        // sends a delete for it only after the new time has been posted
                        // successfully, so a failed post sends no delete.
                        final ModeTiming oldTiming = new ModeTiming();
                        oldTiming.setDayRange(timing.getDayRange());
                        oldTiming.setTime(timing.getTime());
                        oldTiming.setMode(timing.getMode());
                        LightingPrefsFragment.this.time = pickedTime;
                        timing.setTime(LightingPrefsFragment.this.time);
                        timing.save();
                        saveTiming(timing, oldTiming, false);
                    } else {
                        // No row matches the previous time, for example when none was chosen. A
                        // new row is created for the current mode and day range.
                        ModeTiming timing = new ModeTiming();
                        LightingPrefsFragment.this.time = pickedTime;
                        timing.setTime(LightingPrefsFragment.this.time);
                        timing.setMode(houseMode);
                        timing.setDayRange(dayRange);
                        timing.save();
                        saveTiming(timing, null, true);
                    }
                }
                refreshViews();
            }
        };
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), listener, hour, minute, is24HourFormat);
        timePickerDialog.setTitle("");
        // The dialog is passed as its own button listener, so OK delivers onTimeSet with the
        // picked values and Cancel closes it without calling the listener.
        timePickerDialog.setButton(TimePickerDialog.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.ok), timePickerDialog);
        timePickerDialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.cancel), timePickerDialog);
        timePickerDialog.show();
    }

    /**
     * Lists the rooms of the current mode, one row per LightingPrefs entry, each with a toggle
     * that switches automation for that room.
     */
    private class AutomationAdapter extends BaseAdapter {

        List<LightingPrefs> items;

        AutomationAdapter(List<LightingPrefs> items) {
            this.items = items;
        }

        /**
         * Replaces the whole list; callers pass a fresh query result, and notifyDataSetChanged
         * makes the list rebind every row.
         */
        public void setItems(List<LightingPrefs> items) {
            this.items = items;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a row and caches its two child views only when there is nothing to recycle;
            // recycled rows reuse the holder kept in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_lighting_automation, null);

                ViewHolder holder = new ViewHolder();
                holder.toggle = (ToggleButton) convertView.findViewById(R.id.lighting_toggle);
                holder.place = (TextView) convertView.findViewById(R.id.lighting_place);

                convertView.setTag(holder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.place.setText(items.get(position).getDisplayName());

            // Areas that are not enabled are greyed, half transparent, forced unchecked whatever
            // their automated flag, and their toggle cannot be tapped.
            if (items.get(position).getEnabled()) {
                viewHolder.toggle.setEnabled(true);
                viewHolder.toggle.setAlpha(1.0f);
                viewHolder.place.setTextColor(getResources().getColor(R.color.text_color_home_headers));
                if (items.get(position).getAutomated()) {
                    viewHolder.toggle.setChecked(true);
                } else {
                    viewHolder.toggle.setChecked(false);
                }
            } else {
                viewHolder.place.setTextColor(getResources().getColor(R.color.darker_gray));
                viewHolder.toggle.setEnabled(false);
                viewHolder.toggle.setChecked(false);
                viewHolder.toggle.setAlpha(0.5f);
            }

            // The listener is set again on every bind because a recycled view would otherwise keep
            // the listener of the position it showed before.
            viewHolder.toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String key = items.get(position).getUserArea();
                    AppLogger.log("checked : " + key + "," + ((ToggleButton) v).isChecked());

                    // The row is updated and saved locally before the post, so the list keeps the
                    // new state even if the request fails until a later loadConfig rebuilds the
                    // table.
                    LightingPrefs pref = items.get(position);
                    pref.setAutomated(((ToggleButton) v).isChecked());
                    pref.save();

                    saveAutomationArea(pref);

                    AnalyticsManager.getInstance().logDetailedEvent("Prefs Lighting", "Automation room state modified", null);
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView place;
            ToggleButton toggle;
        }

    }

    ////////////////////////////////////////////////////////////////////
    /////////////////////////  API Calls    ////////////////////////////
    ////////////////////////////////////////////////////////////////////

    private int applyConfig(String config) {
        // Returns 0 on success or when detached, and 1 when the JSON cannot be parsed; when
        // detached nothing is changed.
        if (!isAdded()) {
            return 0;
        }
        // Opens the database transaction that the COMMIT or ROLLBACK below ends.
        ModeTiming.executeQuery("BEGIN");
        try {
            // Both local tables are wiped before parsing, so they end up mirroring the server
            // response. Wipe and rewrite are one transaction: if a JSONException stops parsing
            // partway, it is rolled back, the stored rows stay as they were and 1 is returned.
            ModeTiming.deleteAll(ModeTiming.class);
            LightingPrefs.deleteAll(LightingPrefs.class);

            // Expected shape: light_assistant; timings with weekday_max, weekend_max and weekday
            // and weekend arrays of time and mode; lighting_prefs keyed by mode. Each top-level
            // part is optional, but fields inside an entry are required. AppPreferences writes are
            // outside the transaction, so values written before a failure stay after the rollback.
            JSONObject jsonObject = new JSONObject(config);
            if (jsonObject.has("light_assistant")) {
                AppPreferences.getInstance().setBooleanFlag(lightAssistantKey, jsonObject.getBoolean("light_assistant"));
            }
            if (jsonObject.has("timings")) {
                JSONObject timings = jsonObject.getJSONObject("timings");
                if (timings.has("weekday_max")) {
                    AppPreferences.getInstance().setIntValue(weekdayMaxKey, timings.getInt("weekday_max"));
                }
                if (timings.has("weekend_max")) {
                    AppPreferences.getInstance().setIntValue(weekendMaxKey, timings.getInt("weekend_max"));
                }
                // Each array entry becomes one row tagged with its day range, with time and mode
                // stored exactly as sent.
                if (timings.has("weekday")) {
                    JSONArray weekdayTimings = timings.getJSONArray("weekday");
                    for (int i = 0; i < weekdayTimings.length(); i++) {
                        JSONObject weekdayTiming = weekdayTimings.getJSONObject(i);
                        ModeTiming item = new ModeTiming();
                        item.setDayRange("weekday");
                        item.setTime(weekdayTiming.getString("time"));
                        item.setMode(weekdayTiming.getString("mode"));
                        item.save();
                    }
                }
                if (timings.has("weekend")) {
                    JSONArray weekendTimings = timings.getJSONArray("weekend");
                    for (int i = 0; i < weekendTimings.length(); i++) {
                        JSONObject weekendTiming = weekendTimings.getJSONObject(i);
                        ModeTiming item = new ModeTiming();
                        item.setDayRange("weekend");
                        item.setTime(weekendTiming.getString("time"));
                        item.setMode(weekendTiming.getString("mode"));
                        item.save();
                    }
                }
            }

            // For each mode key, its display name and color go to AppPreferences and each
            // automation area becomes one LightingPrefs row. automation_areas must be present in
            // every mode.
            if (jsonObject.has("lighting_prefs")) {
                JSONObject houseModes = jsonObject.getJSONObject("lighting_prefs");
                Iterator<String> keys = houseModes.keys();
                while(keys.hasNext()) {
                    String mode = keys.next();
                    JSONObject values = houseModes.getJSONObject(mode);
                    String displayName = values.getString("display_name");
                    int colorTemperature = values.getInt("color_temp");
                    int brightness = values.getInt("brightness");
                    // For example, a server brightness of 57 is stored as (57 - 15) / 85 * 100 =
                    // 49.4, cast to 49; 15 stores 0 and 100 stores 100.
                    AppPreferences.getInstance().setApartmentString(mode, "display_name", displayName);
                    AppPreferences.getInstance().setApartmentInt(mode, "color_temp", colorTemperature);
                    // Map the 15..100 brightness range back onto the 0..100 slider
                    AppPreferences.getInstance().setApartmentInt(mode, "brightness", (int) ((((double) brightness - minBrightness) / 85.0) * 100));

                    JSONArray areas = values.getJSONArray("automation_areas");
                    for (int i = 0; i < areas.length(); i++) {
                        JSONObject area = areas.getJSONObject(i);
                        String userArea = area.getString("user_area");
                        String displayArea = area.getString("display_name");
                        boolean automated = area.getBoolean("automated");
                        boolean enabled = area.getBoolean("enabled");
                        LightingPrefs pref = new LightingPrefs();
                        pref.setHouseMode(mode);
                        pref.setUserArea(userArea);
                        pref.setDisplayName(displayArea);
                        pref.setAutomated(automated);
                        pref.setEnabled(enabled);
                        pref.save();
                    }
                }
            }
            ModeTiming.executeQuery("COMMIT");
        } catch (JSONException e) {
            ModeTiming.executeQuery("ROLLBACK");
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    /**
     * Fetches the whole configuration with a GET and applies the body to local storage when the
     * response code is 100. refreshViews runs in every case afterwards, which also hides the
     * loading indicator.
     */
    private void loadConfig() {
        showLoading();
        ApiClient
                .getInstance(getContext())
                .sendRequest(ApiClient.baseUrl + "/user/config/mode_timing", null, ApiClient.METHOD_GET, new ResponseCallback(getContext()) {
                    @Override
                    public void onResponse(ApiClient.ApiResponse res) {
                        if (res != null && res.code == 100) {
                            AppLogger.log("lights response : " + res.body);
                            applyConfig(res.body);
                        } else {
                            if (resumed) {
                                showToast(getResources().getString(R.string.network_error_message));
                            }
                            hideLoading();
                        }
                        refreshViews();
                    }
                });
    }

    /**
     * Posts one mode's brightness, already on the 15..100 scale, and its color as {lighting_prefs:
     * {mode: {brightness, color_temp}}}. On success the reply must echo lighting_prefs for the
     * mode selected at reply time. If that entry is missing, the network error toast is shown and
     * nothing is stored.
     */
    private void saveLightingPrefs(String houseMode, int brightness, int color_temp) {
        try {
            JSONObject body = new JSONObject();
            JSONObject lighting_prefs = new JSONObject();
            JSONObject house_mode = new JSONObject();

            house_mode.put("brightness", brightness);
            house_mode.put("color_temp", color_temp);
            lighting_prefs.put(houseMode, house_mode);
            body.put("lighting_prefs", lighting_prefs);

            ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl + "/user/config/mode_timing", body, new ResponseCallback(getContext()) {
                @Override
                public void onResponse(ApiClient.ApiResponse res) {
                    if(res != null && res.code == 100){
                        AppLogger.log("Successfully delete the mode schedule : " + res.body);

                        //check response
                        JSONObject json;
                        try {
                            json = new JSONObject(res.body);
                            JSONObject replyPrefs = json.getJSONObject("lighting_prefs");
                            // Reads back the values the server echoed for the current mode and
                            // stores them locally, brightness back on the 0..100 slider scale.
                            JSONObject replyMode = replyPrefs.getJSONObject(LightingPrefsFragment.this.houseMode);
                            AppPreferences.getInstance().setApartmentInt(LightingPrefsFragment.this.houseMode, "brightness", (int) ((((double) replyMode.getInt("brightness") - minBrightness) / 85.0) * 100));
                            AppPreferences.getInstance().setApartmentInt(LightingPrefsFragment.this.houseMode, "color_temp", replyMode.getInt("color_temp"));

                        } catch (JSONException e) {
                            if(resumed) {
                                showToast(getString(R.string.network_error_message));
                            }
                        }

                    } else{
                        if(resumed) {
                            showToast(getResources().getString(R.string.network_error_message));
                        }
                        hideLoading();
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.log(e.getMessage());
        }
    }

    /**
     * Sends one room's automated flag as {lighting_prefs: {houseMode: {automation_areas:
     * [{user_area, automated}]}}}. With no user_area, the mode object is sent empty. The reply is
     * checked only for code 100.
     */
    private void saveAutomationArea(final LightingPrefs prefs) {
        try {
            JSONObject body = new JSONObject();
            JSONObject lighting_prefs = new JSONObject();
            JSONObject house_mode = new JSONObject();

            if (prefs.getUserArea() != null) {
                JSONArray automation_areas = new JSONArray();
                JSONObject area = new JSONObject();
                area.put("user_area", prefs.getUserArea());
                area.put("automated", prefs.getAutomated());
                automation_areas.put(area);
                house_mode.put("automation_areas", automation_areas);
            }
            lighting_prefs.put(houseMode, house_mode);
            body.put("lighting_prefs", lighting_prefs);
            ApiClient
                    .getInstance(getContext())
                    .postJson(ApiClient.baseUrl + "/user/config/mode_timing", body, new ResponseCallback(getContext()) {
                        @Override
                        public void onResponse(ApiClient.ApiResponse res) {
                            if (res != null && res.code == 100) {
                                AppLogger.log("Successfully delete the mode schedule : " + res.body);
                            } else {
                                if (resumed) {
                                    showToast(getResources().getString(R.string.network_error_message));
                                }
                                hideLoading();
                            }
                        }
                    });
        } catch (JSONException e) {
            AppLogger.log(e.getMessage());
        }
    }

    /**
     * Posts one timing as {timings: {dayRange: [{time, mode}]}}, with the day range such as
     * weekday as the key. isNew only picks the success toast; oldTiming, when given, is deleted on
     * the server only after this post succeeds.
     */
    private void saveTiming(final ModeTiming timing, final ModeTiming oldTiming, final boolean isNew) {
        try {
            JSONObject body = new JSONObject();
            JSONObject timings = new JSONObject();
            JSONArray timings_item = new JSONArray();
            JSONObject timings_item_value = new JSONObject();

            timings_item_value.put("time", timing.getTime());
            timings_item_value.put("mode", timing.getMode());
			timings_item.put(timings_item_value);
            timings.put(timing.getDayRange(), timings_item);

            body.put("timings", timings);

            ApiClient
                    .getInstance(getContext())
                    .postJson(ApiClient.baseUrl + "/user/config/mode_timing", body, new ResponseCallback(getContext()) {
                        @Override
                        public void onResponse(ApiClient.ApiResponse res) {
                            if(res != null && res.code == 100){
                                AppLogger.log("Successfully delete the mode schedule : " + res.body);
                                // Delete the old schedule
                                if(oldTiming != null) {
                                    deleteTiming(oldTiming);
                                }
                                // Only while resumed: once the user has left, getString() has no strings.
                                if(resumed) {
                                    if(isNew) {
                                        showToast(getString(R.string.success_create_schedule));
                                    } else {
                                        showToast(getString(R.string.success_edit_schedule));
                                    }
                                }

                            } else{
                                if(resumed) {
                                    showToast(getString(R.string.network_error_message));
                                }
                                hideLoading();
                            }
                        }
                    });
        } catch (JSONException e) {
            AppLogger.log(e.getMessage());
        }
    }

    /**
     * Sends the same one-entry body as saveTiming through a DELETE, naming the entry by day range,
     * time and mode. The local row was already edited by the caller, so nothing local changes
     * here.
     */
    private void deleteTiming(final ModeTiming timing) {
        try {
            JSONObject body = new JSONObject();
            JSONObject timings = new JSONObject();
            JSONArray timings_item = new JSONArray();
            JSONObject timings_item_value = new JSONObject();

            timings_item_value.put("time", timing.getTime());
            timings_item_value.put("mode", timing.getMode());
            timings_item.put(timings_item_value);
            timings.put(timing.getDayRange(), timings_item);

            body.put("timings", timings);

            ApiClient
                    .getInstance(getContext())
                    .deleteJson(ApiClient.baseUrl + "/user/config/mode_timing", body, new ResponseCallback(getContext()) {
                        @Override
                        public void onResponse(ApiClient.ApiResponse res) {
                            if(res != null && res.code == 100){
                                AppLogger.log("Successfully delete the mode schedule : " + res.body);
                            } else{
                                if(resumed) {
                                    showToast(getResources().getString(R.string.network_error_message));
                                }
                                hideLoading();
                            }
                        }
                    });
        } catch (JSONException e) {
            AppLogger.log(e.getMessage());
        }
    }

}
