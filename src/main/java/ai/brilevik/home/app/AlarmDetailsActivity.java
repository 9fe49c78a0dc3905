/*
 * Lets the user pick an alarm's hour, minute and repeat days, then sends it to the server as a new
 * alarm or as an edit of one named by the IS_EDIT and ALARM_ID intent extras. The picker, AM/PM
 * and day listeners write into the shared hour, minute and selectedDays fields, and in edit mode
 * loadAlarm fills them from the local alarm table. The confirm button turns those fields into an
 * Alarm for createAlarm (POST) or updateAlarm (PUT). On response code 100 the server's JSON is
 * saved locally and the activity finishes with RESULT_OK; after a create this happens five seconds
 * later, through finishAfterDelay and resultHandler.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;
import ai.brilevik.home.app.models.Alarm;
import ai.brilevik.home.app.utils.AnalyticsManager;
import ai.brilevik.home.app.utils.AppLogger;
import ai.brilevik.home.app.views.widget.SquareTextView;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmDetailsActivity extends BaseActivity {

    /**
     * Row holding the seven day views; VISIBLE while repeat is checked and INVISIBLE otherwise, so
     * it keeps its space in the layout either way.
     */
    private LinearLayout daysLayout;
    /**
     * Set in onResume to the system Resources and used there only to look up the platform's
     * toggle_mode view id.
     */
    private Resources resources;
    private SquareTextView sundayView, mondayView, tuesdayView, wednesdayView
            , thursdayView, fridayView, saturdayView;
    private TimePicker timePicker;

    /**
     * Read from the IS_EDIT extra; picks updateAlarm over createAlarm when the confirm button is
     * pressed.
     */
    private boolean editMode;
    /**
     * Filled from the ALARM_ID int extra, with -1 when it is absent; used as the local query key
     * and as the id in the PUT URL and body.
     */
    private long alarmId;
    private CheckBox repeatCheckBox;
    /**
     * Set by the repeat checkbox listener and by loadAlarm; loadAlarm reads it to choose whether
     * the day row is shown.
     */
    private boolean repeatEnabled = false;
    private Button positiveButton, negativeButton;
    /**
     * One flag per day, Monday at index 0 through Sunday at index 6, matching the click listener.
     * It is sent as a seven-entry JSON array, e.g. Monday and Friday give
     * [true,false,false,false,true,false,false].
     */
    private boolean[] selectedDays = {false, false, false, false, false, false, false};
    /**
     * Mirror of the picker in 24-hour form (hour 0..23), which the confirm button reads instead of
     * querying the picker.
     */
    private int hour = 0, minute = 0;
    private ProgressDialog progressDialog;

    /**
     * Each tap flips the tapped day's flag and swaps its background between circular_bg and
     * circular_checked_bg, so flag and look stay matched.
     */
    private View.OnClickListener dayClickListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sunday_stv:
                    // Sunday is the last slot, index 6, not the first.
                    if (!selectedDays[6]) {
                        sundayView.setBackgroundResource(R.drawable.circular_checked_bg);
                        selectedDays[6] = true;
                    } else {
                        sundayView.setBackgroundResource(R.drawable.circular_bg);
                        selectedDays[6] = false;
                    }
                    break;
                case R.id.monday_stv:
                    if (!selectedDays[0]) {
                        mondayView.setBackgroundResource(R.drawable.circular_checked_bg);
                        selectedDays[0] = true;
                    } else {
                        mondayView.setBackgroundResource(R.drawable.circular_bg);
                        selectedDays[0] = false;
                    }
                    break;
                case R.id.tuesday_stv:
                    if (!selectedDays[1]) {
                        tuesdayView.setBackgroundResource(R.drawable.circular_checked_bg);
                        selectedDays[1] = true;
                    } else {
                        tuesdayView.setBackgroundResource(R.drawable.circular_bg);
                        selectedDays[1] = false;
                    }
                    break;
                case R.id.wednesday_stv:
                    if (!selectedDays[2]) {
                        wednesdayView.setBackgroundResource(R.drawable.circular_checked_bg);
                        selectedDays[2] = true;
                    } else {
                        wednesdayView.setBackgroundResource(R.drawable.circular_bg);
                        selectedDays[2] = false;
                    }
                    break;
                case R.id.thursday_stv:
                    if (!selectedDays[3]) {
                        thursdayView.setBackgroundResource(R.drawable.circular_checked_bg);
                        selectedDays[3] = true;
                    } else {
                        thursdayView.setBackgroundResource(R.drawable.circular_bg);
                        selectedDays[3] = false;
                    }
                    break;
                case R.id.friday_stv:
                    if (!selectedDays[4]) {
                        fridayView.setBackgroundResource(R.drawable.circular_checked_bg);
                        selectedDays[4] = true;
                    } else {
                        fridayView.setBackgroundResource(R.drawable.circular_bg);
                        selectedDays[4] = false;
                    }
                    break;
                case R.id.saturday_stv:
                    if (!selectedDays[5]) {
                        saturdayView.setBackgroundResource(R.drawable.circular_checked_bg);
                        selectedDays[5] = true;
                    } else {
                        saturdayView.setBackgroundResource(R.drawable.circular_bg);
                        selectedDays[5] = false;
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_details);
        AnalyticsManager.getInstance().logScreenView("Alarm Details");

        String model = Build.MODEL;
        AppLogger.log("MODEL : " + model);

        // Immersive fullscreen is turned on only when Build.MODEL exactly equals an entry in the
        // app's list of fullscreen models.
        if (Arrays.asList(EloraApp.fullscreenModels).contains(model)) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.findViewById(R.id.logo_iv).setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Non-cancelable, so back cannot dismiss it; it closes only through the cancel calls in
        // the response callbacks and in resultHandler.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        daysLayout = (LinearLayout) findViewById(R.id.days_ll);
        sundayView = (SquareTextView) findViewById(R.id.sunday_stv);
        mondayView = (SquareTextView) findViewById(R.id.monday_stv);
        tuesdayView = (SquareTextView) findViewById(R.id.tuesday_stv);
        wednesdayView = (SquareTextView) findViewById(R.id.wednesday_stv);
        thursdayView = (SquareTextView) findViewById(R.id.thursday_stv);
        fridayView = (SquareTextView) findViewById(R.id.friday_stv);
        saturdayView = (SquareTextView) findViewById(R.id.saturday_stv);

        sundayView.setOnClickListener(dayClickListener);
        mondayView.setOnClickListener(dayClickListener);
        tuesdayView.setOnClickListener(dayClickListener);
        wednesdayView.setOnClickListener(dayClickListener);
        thursdayView.setOnClickListener(dayClickListener);
        fridayView.setOnClickListener(dayClickListener);
        saturdayView.setOnClickListener(dayClickListener);

        repeatCheckBox = (CheckBox) findViewById(R.id.repeat_checkbox);
        // Unchecking clears every day flag and background, so a non-repeating alarm is saved with
        // seven false values.
        repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    repeatEnabled = true;
                    daysLayout.setVisibility(View.VISIBLE);
                } else {
                    repeatEnabled = false;
                    daysLayout.setVisibility(View.INVISIBLE);
                    for (int i = 0; i < selectedDays.length; i++) {
                        selectedDays[i] = false;
                    }
                    sundayView.setBackgroundResource(R.drawable.circular_bg);
                    mondayView.setBackgroundResource(R.drawable.circular_bg);
                    tuesdayView.setBackgroundResource(R.drawable.circular_bg);
                    wednesdayView.setBackgroundResource(R.drawable.circular_bg);
                    thursdayView.setBackgroundResource(R.drawable.circular_bg);
                    fridayView.setBackgroundResource(R.drawable.circular_bg);
                    saturdayView.setBackgroundResource(R.drawable.circular_bg);
                }
            }
        });

        // The picker follows the system's 12/24-hour setting; the stored hour is always 0..23
        // regardless.
        boolean is24HourFormat = DateFormat.is24HourFormat(this);

        timePicker = (TimePicker) findViewById(R.id.time_picker);
        timePicker.setIs24HourView(is24HourFormat);
        // Keeps hour and minute in step with the picker; hourOfDay is 0..23 even in the 12-hour
        // view.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                AppLogger.log("new time : hour : " + hourOfDay + "minutes : " + minute);
                hour = hourOfDay;
                AlarmDetailsActivity.this.minute = minute;
            }
        });

        // Reach the AM/PM buttons inside the picker's internal view hierarchy
        try {
            // Walks the picker's child views by position to reach the AM/PM group, which sits one
            // level deeper before Android M. If any cast or lookup fails, the empty catch leaves
            // the picker's own AM/PM handling in place.
            ViewGroup layout0 = (ViewGroup) timePicker.getChildAt(0);
            ViewGroup layout1 = (ViewGroup) layout0.getChildAt(0);
            ViewGroup amPmLayout = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ViewGroup layout1_1 = (ViewGroup) layout1.getChildAt(0);
                amPmLayout = (ViewGroup) layout1_1.getChildAt(3);
            } else {
                amPmLayout = (ViewGroup) layout1.getChildAt(3);
            }
            View amButton = amPmLayout.getChildAt(0);
            final View pmButton = amPmLayout.getChildAt(1);

            // Moves a PM time back by 12 hours, e.g. 15:30 becomes 3:30, and re-applies the
            // minute; an AM time stays put.
            amButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("Range")
                @Override
                public void onClick(View v) {
                    AppLogger.log("am selected");
                    AppLogger.log("new time : hour : " + hour + "minutes : " + minute);
                    // setHour and setMinute exist from Android M on; older releases use
                    // setCurrentHour and setCurrentMinute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (hour >= 12) {
                            timePicker.setHour(hour - 12);
                            timePicker.setMinute(minute);
                        }
                    } else {
                        if (hour >= 12) {
                            timePicker.setCurrentHour(hour - 12);
                            timePicker.setCurrentMinute(minute);
                        }
                    }
                }
            });

            pmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.log("pm selected");
                    AppLogger.log("new time : hour : " + hour + "minutes : " + minute);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Only an AM time moves forward, e.g. 3:30 becomes 15:30; a PM time stays
                        // put.
                        if (hour < 12) {
                            timePicker.setHour(hour + 12);
                            timePicker.setMinute(minute);
                        }
                    } else {
                        if (hour < 12) {
                            timePicker.setCurrentHour(hour + 12);
                            timePicker.setCurrentMinute(minute);
                        }
                    }
                }
            });
        } catch (Exception e) {
        }

        // Seeds the fields from the picker's starting time. The change listener fires only on
        // changes, so without this an untouched picker would save 0:00.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
        } else {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        }

        positiveButton = (Button) findViewById(R.id.positive_bt);
        negativeButton = (Button) findViewById(R.id.negative_bt);

        // Both branches build the same Alarm, enabled, with the current hour, minute and days;
        // only the request sent differs.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editMode) {
                    Alarm alarm = new Alarm();
                    alarm.setEnabled(true);
                    alarm.setHours(hour);
                    alarm.setMinutes(minute);

                    // Flags are written in selectedDays order, Monday first, making the array that
                    // loadAlarm later reads back by index.
                    JSONArray array = new JSONArray();
                    for (boolean selectedDay : selectedDays) {
                        array.put(selectedDay);
                    }

                    alarm.setDaysJson(array.toString());

                    createAlarm(alarm);
                } else {
                    Alarm alarm = new Alarm();
                    alarm.setEnabled(true);
                    alarm.setHours(hour);
                    alarm.setMinutes(minute);

                    JSONArray array = new JSONArray();
                    for (boolean selectedDay : selectedDays) {
                        array.put(selectedDay);
                    }

                    alarm.setDaysJson(array.toString());

                    updateAlarm(alarm);
                }
            }
        });

        // Closes without setting a result.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs after all views and listeners are set up, because loadAlarm writes into the picker,
        // the checkbox and the day views.
        editMode = getIntent().getBooleanExtra("IS_EDIT", false);
        if (editMode) {
            getSupportActionBar().setTitle(R.string.edit_alarm);
            // When the extra is missing, the -1 skips loading and the form keeps the picker's
            // starting time with no days set.
            alarmId = getIntent().getIntExtra("ALARM_ID", -1);
            if (alarmId != -1) {
                loadAlarm();
            }
        } else {
            getSupportActionBar().setTitle(getString(R.string.add_alarm));
        }

        AppLogger.log("ALARM : apartment connected : " + getIntent().getBooleanExtra("IS_CONNECTED", false));
        // A false or missing IS_CONNECTED only shows a toast; the form stays usable and requests
        // are still sent.
        if (!getIntent().getBooleanExtra("IS_CONNECTED", false)) {
            Toast.makeText(this, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen; true is returned for every item, handled or not.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Takes the first local row whose alarm_id matches; with no row, nothing changes. Each true
     * entry of the stored days array sets that day's flag and checks the repeat box, whose
     * listener then shows the day row.
     */
    private void loadAlarm() {
        AppLogger.log("edit alarm " + alarmId);
        List<Alarm> alarms = Alarm.findWithQuery(Alarm.class, "select * from alarm where alarm_id = ? ", String.valueOf(alarmId));

        if (alarms.size() > 0) {
            Alarm alarm = alarms.get(0);
            hour = alarm.getHours();
            minute = alarm.getMinutes();
            try {
                // A malformed days string is caught below; hour and minute are already set by
                // then, but the picker and day views are left untouched.
                JSONArray array = new JSONArray(alarm.getDaysJson());
                for (int i = 0; i < array.length(); i++) {
                    if (array.getBoolean(i)) {
                        selectedDays[i] = true;
                        repeatEnabled = true;
                        repeatCheckBox.setChecked(true);
                    }
                }

                AppLogger.log("set hour " + hour + ", " + minute);
                // Setting and reading back HOUR_OF_DAY and MINUTE returns the same values for
                // 0..23 and 0..59, e.g. 7 and 45 put the picker at 7:45.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
                    timePicker.setMinute(cal.get(Calendar.MINUTE));
                } else {
                    timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
                }

                if (repeatEnabled) {
                    daysLayout.setVisibility(View.VISIBLE);
                } else {
                    daysLayout.setVisibility(View.INVISIBLE);
                }

                // Only days with a true flag are repainted; the rest keep the plain background
                // they already have.
                if (selectedDays[0]) {
                    mondayView.setBackgroundResource(R.drawable.circular_checked_bg);
                }
                if (selectedDays[1]) {
                    tuesdayView.setBackgroundResource(R.drawable.circular_checked_bg);
                }
                if (selectedDays[2]) {
                    wednesdayView.setBackgroundResource(R.drawable.circular_checked_bg);
                }
                if (selectedDays[3]) {
                    thursdayView.setBackgroundResource(R.drawable.circular_checked_bg);
                }
                if (selectedDays[4]) {
                    fridayView.setBackgroundResource(R.drawable.circular_checked_bg);
                }
                if (selectedDays[5]) {
                    saturdayView.setBackgroundResource(R.drawable.circular_checked_bg);
                }
                if (selectedDays[6]) {
                    sundayView.setBackgroundResource(R.drawable.circular_checked_bg);
                }
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Sends id, hour, minute, enabled and repeat as a PUT to /alarms/{alarmId}. On code 100 the
     * response's id finds or creates the local row, every field is overwritten from the response
     * and saved, and the screen closes at once with SUCCESS true. Any other code, or a response
     * body that fails to parse, shows a toast and closes the dialog, leaving the form open for
     * another try.
     */
    private void updateAlarm(final Alarm alarm) {
        try {
            AppLogger.log("h : " + alarm.getHours() + ", m:" + alarm.getMinutes() + ",days : " + alarm.getDaysJson());

            progressDialog.setMessage("Adding new alarm");
            progressDialog.show();

            JSONObject json = new JSONObject();
            json.put("id", alarmId);
            json.put("hour", alarm.getHours());
            json.put("minute", alarm.getMinutes());
            json.put("enabled", alarm.isEnabled());
            // The stored days string is parsed back to a JSONArray so the server receives an
            // array, not a quoted string.
            json.put("repeat", new JSONArray(alarm.getDaysJson()));

            AppLogger.log("new alarm json : " + json.toString());

            ApiClient.getInstance(this).putJson(ApiClient.baseUrl + "/alarms/" + alarmId, json, new ResponseCallback(this) {
                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    AppLogger.log("new alarm json response : " + response.body);
                    if (response != null && response.code == 100) {
                        try {
                            JSONObject json = new JSONObject(response.body);
                            List<Alarm> alarms = Alarm.findWithQuery(Alarm.class, "select * from alarm where alarm_id = ? ", String.valueOf(json.getInt("id")));
                            Alarm alarm = null;
                            if (alarms != null && alarms.size() > 0) {
                                alarm = alarms.get(0);
                            } else {
                                alarm = new Alarm();
                            }

                            alarm.setAlarmId(json.getInt("id"));
                            alarm.setHours(json.getInt("hour"));
                            alarm.setMinutes(json.getInt("minute"));
                            alarm.setEnabled(json.getBoolean("enabled"));
                            // Stores the array's text form, e.g.
                            // "[true,false,false,false,false,false,false]", the same shape
                            // loadAlarm parses.
                            alarm.setDaysJson(json.getString("repeat"));

                            alarm.save();

                            progressDialog.cancel();
                            AnalyticsManager.getInstance().logDetailedEvent("Alarm", "Alarm Edited", null);
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("SUCCESS", true);
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(AlarmDetailsActivity.this, AlarmDetailsActivity.this.getResources().getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                            progressDialog.cancel();
                        }
                    } else {
                        Toast.makeText(AlarmDetailsActivity.this, AlarmDetailsActivity.this.getResources().getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                        progressDialog.cancel();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, this.getResources().getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts hour, minute, enabled and repeat to /alarms with no id. On code 100, a local row
     * already holding the returned id keeps its own hour and minute and takes only enabled and
     * repeat from the response; a new row takes all five. Failures show a toast and close the
     * dialog, as in updateAlarm.
     */
    private void createAlarm(final Alarm alarm) {
        try {
            AppLogger.log("h : " + alarm.getHours() + ", m:" + alarm.getMinutes() + ",days : " + alarm.getDaysJson());

            progressDialog.setMessage("Creating Alarm");
            progressDialog.show();

            JSONObject json = new JSONObject();
            json.put("hour", alarm.getHours());
            json.put("minute", alarm.getMinutes());
            json.put("enabled", alarm.isEnabled());
            json.put("repeat", new JSONArray(alarm.getDaysJson()));

            AppLogger.log("new alarm json : " + json.toString());

            ApiClient.getInstance(this).postJson(ApiClient.baseUrl + "/alarms", json, new ResponseCallback(this) {
                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    AppLogger.log("new alarm json response : " + response.body);
                    if (response != null && response.code == 100) {
                        try {
                            JSONObject json = new JSONObject(response.body);
                            List<Alarm> alarms = Alarm.findWithQuery(Alarm.class, "select * from alarm where alarm_id = ? ", String.valueOf(json.getInt("id")));
                            Alarm alarm = null;
                            if (alarms != null && alarms.size() > 0) {
                                alarm = alarms.get(0);
                            } else {
                                alarm = new Alarm();
                                alarm.setAlarmId(json.getInt("id"));
                                alarm.setHours(json.getInt("hour"));
                                alarm.setMinutes(json.getInt("minute"));
                            }

                            alarm.setEnabled(json.getBoolean("enabled"));
                            alarm.setDaysJson(json.getString("repeat"));

                            alarm.save();

                            // The progress dialog stays up through the five-second wait and is
                            // closed by resultHandler.
                            AlarmDetailsActivity.this.finishAfterDelay();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(AlarmDetailsActivity.this, AlarmDetailsActivity.this.getResources().getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                            progressDialog.cancel();
                        }
                    } else {
                        Toast.makeText(AlarmDetailsActivity.this, AlarmDetailsActivity.this.getResources().getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                        progressDialog.cancel();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, this.getResources().getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Built with no Looper argument, so it runs on the thread that created the activity, which
     * lets the Timer thread's message finish the screen there. Only message 100 does anything;
     * other codes are ignored.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 100) {
                progressDialog.cancel();
                AnalyticsManager.getInstance().logDetailedEvent("Alarm", "Alarm Added", null);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("SUCCESS", true);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    };

    /**
     * Called only after a successful create.
     */
    private void finishAfterDelay() {
        // Waits 5000 ms, i.e. 5 seconds, then posts 100 to resultHandler. Each call starts a new
        // Timer thread, which ends once it has posted.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                resultHandler.sendEmptyMessage(100);
                timer.cancel();
            }
        }, 5000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hide the picker's built-in keyboard/clock mode toggle
        resources = Resources.getSystem();
        // When the platform has no toggle_mode id, or the picker holds no such view, the null
        // check leaves everything as it is.
        int toggleModeId = resources.getIdentifier("toggle_mode", "id", "android");
        View toggleModeButton = timePicker.findViewById(toggleModeId);
        if (toggleModeButton != null) {
            toggleModeButton.setVisibility(View.GONE);
        }
    }
}
