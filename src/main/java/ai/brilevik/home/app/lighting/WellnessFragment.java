/*
 * Shows a wellness screen with two cards: up to three care circle phone numbers, and a delivery
 * schedule. Both cards are loaded from the server when the view is built and again on every start.
 * Edits are made in dialogs, which post or delete the change and then reload, so the cards show
 * what the server stored. loadDeliverySchedule fills selectedDays, deliveryWeekly and
 * deliveryHour, and showDeliveryDialog starts from them. The number rows' TextViews hold the
 * current numbers, and the phone dialog reads the old number back from them.
 */
package ai.brilevik.home.app.lighting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ai.brilevik.home.app.R;
import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;
import ai.brilevik.home.app.utils.AnalyticsManager;

/**
 * Every request is wrapped in showLoading, hideLoading and showMessage, inherited from
 * BaseFragment, for progress and error feedback.
 */
public class WellnessFragment extends BaseFragment {

    /**
     * These TextViews also act as the record of the current numbers: the phone dialog reads the
     * old number from them when it posts a change or a delete.
     */
    private TextView careCircleNumber1;
    private TextView careCircleNumber2;
    private TextView careCircleNumber3;
    private TextView deliveryText;

    private RelativeLayout careCircleRow1;
    private RelativeLayout careCircleRow2;
    private RelativeLayout careCircleRow3;

    private Button careCircleButton1;
    private Button careCircleButton2;
    private Button careCircleButton3;

    private Button deliveryButton;

    private CardView deliveryCard;
    private CardView careCircleCard;

    /**
     * One flag per weekday, in dayNames order with Monday at 0. The array is filled from the
     * server's frequency array, and the delivery dialog copies it before editing.
     */
    boolean[] selectedDays = new boolean[7];

    /**
     * The last loaded schedule: weekly or daily, the hour in 24-hour form (8 when the server sends
     * none), and the dayNames index preselected as the weekly day.
     */
    private boolean deliveryWeekly;
    private int deliveryHour;
    private int deliveryDayIndex;

    final String[] dayNames = { "Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday", "Sunday" };

    /**
     * Sixteen picker entries for hours 8 through 23. Position p stands for hour p + 8, so 9:00 PM
     * at position 13 is hour 21.
     */
    final String[] timeNames = { "8:00 AM", "9:00 AM", "10:00 AM", "11:00 AM", "12:00 PM", "1:00 PM", "2:00 PM", "3:00 PM",
            "4:00 PM", "5:00 PM", "6:00 PM", "7:00 PM", "8:00 PM", "9:00 PM", "10:00 PM", "11:00 PM"
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root view.
        View view=inflater.inflate(R.layout.fragment_wellness, null);

        careCircleRow1 = (RelativeLayout) view.findViewById(R.id.care_circle_number_1_rl);
        careCircleRow2 = (RelativeLayout) view.findViewById(R.id.care_circle_number_2_rl);
        careCircleRow3 = (RelativeLayout) view.findViewById(R.id.care_circle_number_3_rl);

        deliveryText = (TextView) view.findViewById(R.id.wellness_delivery_tv);
        careCircleNumber1 = (TextView) view.findViewById(R.id.care_circle_number_1_tv);
        careCircleNumber2 = (TextView) view.findViewById(R.id.care_circle_number_2_tv);
        careCircleNumber3 = (TextView) view.findViewById(R.id.care_circle_number_3_tv);
        careCircleButton1 = (Button) view.findViewById(R.id.care_circle_number_1_bt);
        careCircleButton2 = (Button) view.findViewById(R.id.care_circle_number_2_bt);
        careCircleButton3 = (Button) view.findViewById(R.id.care_circle_number_3_bt);
        deliveryButton = (Button) view.findViewById(R.id.wellness_delivery_bt);
        careCircleCard = (CardView) view.findViewById(R.id.care_circle_cv);
        deliveryCard = (CardView) view.findViewById(R.id.wellness_delivery_cv);

        // Both loads start here and again in onStart, so on first display each request is issued
        // twice. The callbacks write into the views found above, which is why the lookups come
        // first.
        loadCareCircle();
        loadDeliverySchedule();

        // Each row's button opens the same dialog and passes in that row's TextView, which the
        // dialog reads the old number from and writes the new one into.
        careCircleButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhoneDialog(careCircleNumber1);
            }
        });

        careCircleButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhoneDialog(careCircleNumber2);
            }
        });

        careCircleButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhoneDialog(careCircleNumber3);
            }
        });

        deliveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeliveryDialog();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged in onCreate, so once per fragment creation rather than each time the view is
        // rebuilt.
        AnalyticsManager.getInstance().logScreenView("Wellness");
    }

    /**
     * Sends the schedule as JSON with isWeekly, time, timezone and a frequency array of seven
     * booleans in dayNames order. On success it reloads from the server, so the card shows the
     * stored values rather than the local ones.
     */
    private void saveDeliverySchedule(boolean weekly, int hour, String timeZone, boolean[] freq) {
        try {
            JSONObject scheduleData = new JSONObject();

            scheduleData.put("isWeekly", weekly);
            scheduleData.put("time", hour);
            scheduleData.put("timezone", timeZone);

            JSONArray freqDays = new JSONArray();

            // Order is kept, so index i in the array is still the day dayNames[i].
            for (boolean f : freq) freqDays.put(f);

            scheduleData.put("frequency", freqDays);

            // Code 100 is the only response treated as success. Any other code, or no response,
            // hides the loader and shows the network error.
            ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl+"/resident_wellness/freq", scheduleData, new ResponseCallback(getContext()) {
                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    if(response != null && response.code == 100){
                        loadDeliverySchedule();
                    } else {
                        hideLoading();
                        showMessage(WellnessFragment.this.getResources().getString(R.string.network_error_message));
                    }
                }
            });
        } catch(Exception e) {
            // A JSON building error is only logged: no request is sent and no message is shown.
            e.printStackTrace();
        }
    }

    /**
     * Turns a stored number such as +11234567890 into +1 (123) 456-7890. Every +1 is removed, then
     * characters 0-2, 3-5 and 6-9 fill the pattern, so anything past ten characters is dropped.
     */
    private String formatPhone(String phoneNumber) {
        try {
            phoneNumber = phoneNumber.replace("+1", "");

            return String.format("+1 (%s) %s-%s", phoneNumber.substring(0, 3), phoneNumber.substring(3, 6), phoneNumber.substring(6, 10));
        } catch (Exception e) {
            // Fewer than ten characters left after removing +1 makes substring throw, so the row
            // gets an empty string.
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Works in the opposite direction from formatPhone: +1 (123) 456-7890 loses its brackets,
     * dash, spaces and any letters and becomes +11234567890.
     */
    private String normalizePhone(String phoneNumber){
        phoneNumber = phoneNumber.replace("(", "")
                .replace(")", "")
                .replace("-", "")
                .replace(" ", "")
                .replaceAll("[a-zA-Z]", "");

        // find() accepts +1 followed by ten digits anywhere in the stripped text, and the whole
        // stripped text is returned, not just the match. Any other input yields an empty string,
        // which the callers treat as no number.
        Pattern patt = Pattern.compile("\\+1\\d{10}");

        Matcher matcher = patt.matcher(phoneNumber);

        if(matcher.find()){
            return phoneNumber;
        } else {
            return "";
        }
    }

    /**
     * Fetches the care circle. The card's visibility follows the shown flag, and up to three
     * formatted numbers fill the rows.
     */
    private void loadCareCircle() {
        showLoading();

        ApiClient.getInstance(getContext()).sendRequest(ApiClient.baseUrl+"/carecircle", null, ApiClient.METHOD_GET, new ResponseCallback(getContext()) {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                if(response != null && response.code == 100) {
                    try {
                        JSONObject careCircle = new JSONObject(response.body);

                        if(careCircle.getBoolean("shown")) {
                            careCircleCard.setVisibility(View.VISIBLE);
                        } else {
                            careCircleCard.setVisibility(View.GONE);
                        }

                        JSONArray phoneNumbers = careCircle.getJSONArray("phoneNumbers");

                        // Rows are reset to the placeholder first, so a row whose number is no
                        // longer in the list does not keep its old text.
                        careCircleNumber1.setText(WellnessFragment.this.getResources().getString(R.string.phone_number));
                        careCircleNumber2.setText(WellnessFragment.this.getResources().getString(R.string.phone_number));
                        careCircleNumber3.setText(WellnessFragment.this.getResources().getString(R.string.phone_number));

                        // Indexes 0 and 1 go to the first two rows. Index 2 and every later index
                        // write the third row, so with four numbers the fourth one is shown there.
                        for (int i = 0; i < phoneNumbers.length(); i++) {
                            String number = formatPhone(phoneNumbers.getString(i));

                            switch (i) {
                                case 0:
                                    careCircleNumber1.setText(number);
                                    break;
                                case 1:
                                    careCircleNumber2.setText(number);
                                    break;
                                default:
                                    careCircleNumber3.setText(number);
                                    break;
                            }
                        }

                        // Rows are made visible after filling, whatever the count, so empty slots
                        // show the placeholder and their buttons can be used to add a number.
                        careCircleRow1.setVisibility(View.VISIBLE);
                        careCircleRow2.setVisibility(View.VISIBLE);
                        careCircleRow3.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        // A missing key or a value of the wrong type lands here. Views set before
                        // the failure keep their new values.
                        showMessage("Internal Error");
                    }

                    // Reached after both a parse and a parse failure, so the loader started above
                    // is dismissed either way.
                    hideLoading();
                } else {
                    hideLoading();
                    showMessage(WellnessFragment.this.getResources().getString(R.string.network_error_message));
                }
            }
        });
    }

    /**
     * Reads the schedule, wrapped in a data object, from the same endpoint the save posts to, and
     * caches it in the fields that showDeliveryDialog starts from.
     */
    private void loadDeliverySchedule() {
        showLoading();

        ApiClient.getInstance(getContext()).sendRequest(ApiClient.baseUrl+"/resident_wellness/freq", null, ApiClient.METHOD_GET, new ResponseCallback(getContext()) {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                if(response != null && response.code == 100) {
                    try {
                        JSONObject apiResponse = new JSONObject(response.body);
                        JSONObject data = apiResponse.getJSONObject("data");

                        if(data.getBoolean("enabled")) {
                            deliveryCard.setVisibility(View.VISIBLE);
                        } else {
                            deliveryCard.setVisibility(View.GONE);
                        }

                        // The weekly flag chooses the label format below and the toggle the dialog
                        // opens on.
                        deliveryWeekly = data.getBoolean("isWeekly");

                        // Value is unused, but a missing timezone still counts as a malformed response
                        data.getString("timezone");

                        JSONArray freqDays = data.getJSONArray("frequency");

                        // Copies the frequency flags into selectedDays index by index. A shorter
                        // array leaves the remaining days at their earlier values.
                        for (int i = 0; i < freqDays.length(); i++) {
                            selectedDays[i] = (boolean) freqDays.get(i);
                        }

                        // time is read with getString and then parsed, so both 14 and "14" give
                        // hour 14. An absent or null time falls back to 8, the first picker entry.
                        if(!data.isNull("time")) {
                            deliveryHour = Integer.parseInt(data.getString("time"));
                        } else {
                            deliveryHour = 8;
                        }

                        // A weekly schedule shows the first flagged day. For example, frequency
                        // [false,false,true,...] with time 14 gives Wednesday, 02:00 PM. With no
                        // flagged day, dayIndex stays 0 and Monday is shown.
                        if(deliveryWeekly) {
                            int dayIndex = 0;
                            for (int i = 0; i < freqDays.length(); i++) {
                                if ((boolean) freqDays.get(i)) {
                                    dayIndex = i;
                                    break;
                                }
                            }

                            deliveryText.setText(dayNames[dayIndex] + ", " + formatTime(deliveryHour, 0));
                        } else {
                            deliveryText.setText("Daily, " + formatTime(deliveryHour, 0));
                        }
                    } catch (Exception e) {
                        showMessage("Internal Error");
                    }

                    hideLoading();
                } else {
                    hideLoading();
                    showMessage(WellnessFragment.this.getResources().getString(R.string.network_error_message));
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on each start refreshes both cards when the user comes back to the screen.
        loadCareCircle();
        loadDeliverySchedule();
    }

    /**
     * Edits or deletes one care circle number. The TextView passed in is both the source of the
     * old number and the place the new one is shown.
     */
    private void showPhoneDialog(TextView targetPhoneNumberTextView) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View root = inflater.inflate(R.layout.fragment_carecircle_dialog, null);

        final EditText input = (EditText) root.findViewById(R.id.care_circle_dialog_input);
        String currentNumber = targetPhoneNumberTextView.getText().toString();

        if(!currentNumber.equals("")) {
            // The current number without its +1 prefix becomes the hint, for example (123)
            // 456-7890.
            input.setHint(currentNumber.replace("+1 ", ""));
        }

        TextView button = (TextView) root.findViewById(R.id.care_circle_dialog_save);
        TextView cancel = (TextView) root.findViewById(R.id.care_circle_dialog_cancel);
        TextView delete = (TextView) root.findViewById(R.id.care_circle_dialog_delete);

        // The watcher reformats digits as they are typed, following the device locale's rules. The
        // save check below only accepts text with brackets, a space and a dash, as in (123)
        // 456-7890.
        input.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        builder.setView(root);

        final android.support.v7.app.AlertDialog dialog = builder.create();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputText = input.getText().toString();

                // \d+ allows any digit count in each group, and find() takes the first match
                // inside the text, so any characters around it are discarded.
                Pattern phoneNum = Pattern.compile("\\(\\d+\\) \\d+-\\d+");
                Matcher matcher = phoneNum.matcher(inputText);

                if(matcher.find()) {
                    String oldNumber = targetPhoneNumberTextView.getText().toString();
                    final String newNumber = "+1 " + matcher.group();

                    // The row shows the new number before the request finishes; if the post fails,
                    // it shows the old number again, so a retry still sends that as oldPhoneNumber.
                    targetPhoneNumberTextView.setText(newNumber);

                    try {
                        JSONObject data = new JSONObject();

                        // Both numbers are sent in +1 plus ten digits form. If the row held the
                        // placeholder or any other text that does not normalize, oldPhoneNumber is
                        // an empty string.
                        data.put("oldPhoneNumber", normalizePhone(oldNumber));
                        data.put("phoneNumber", normalizePhone(newNumber));

                        ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl+"/carecircle", data, new ResponseCallback(getContext()) {
                            @Override
                            public void onResponse(ApiClient.ApiResponse response) {
                                if(response != null && response.code == 100) {
                                    // On success the list is reloaded from the server before the
                                    // dialog closes. On failure the dialog stays open for another
                                    // try.
                                    loadCareCircle();
                                    dialog.cancel();
                                } else {
                                    targetPhoneNumberTextView.setText(oldNumber);
                                    hideLoading();
                                    showMessage(WellnessFragment.this.getResources().getString(R.string.network_error_message));
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(),"Invalid phone number provided", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    JSONObject data = new JSONObject();
                    // The delete is keyed on the number currently shown in the row, not on
                    // anything typed into the input.
                    String number = normalizePhone(targetPhoneNumberTextView.getText().toString());

                    // A row without a number that normalizes has nothing to delete, so the dialog
                    // just closes.
                    if(number.equals("")) {
                        dialog.cancel();
                        return;
                    }

                    data.put("phoneNumber", number);

                    ApiClient.getInstance(getActivity()).deleteJson(ApiClient.baseUrl+"/carecircle", data, new ResponseCallback(getActivity()) {
                        @Override
                        public void onResponse(ApiClient.ApiResponse response) {
                            if(response != null && response.code == 100) {
                                loadCareCircle();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The dialog closes as soon as the request is sent. The rows change only when a
                // successful response triggers a reload, and a failed response shows nothing.
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Edits the delivery schedule using copies of the cached fields. Only save sends them, and the
     * card changes only after the server accepts the post and the reload returns.
     */
    private void showDeliveryDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        final View root = inflater.inflate(R.layout.fragment_wellness_delivery_dialog, null);

        final RelativeLayout deliveryDayRow = (RelativeLayout) root.findViewById(R.id.wellness_delivery_day_rl);

        final Button deliveryTimeButton = (Button) root.findViewById(R.id.wellness_delivery_time_bt);
        final Button deliveryFrequencyWeeklyButton = (Button) root.findViewById(R.id.wellness_delivery_frequency_weekly_bt);
        final Button deliveryFrequencyDailyButton = (Button) root.findViewById(R.id.wellness_delivery_frequency_daily_bt);
        final Button deliveryDayButton = (Button) root.findViewById(R.id.wellness_delivery_day_bt);
        TextView save = (TextView) root.findViewById(R.id.wellness_delivery_dialog_save);
        TextView cancel = (TextView) root.findViewById(R.id.wellness_delivery_dialog_cancel);

        builder.setView(root);

        final android.support.v7.app.AlertDialog dialog = builder.create();

        // Single-element arrays let the anonymous listeners below change these values, since
        // captured locals must be final. selectedCopy keeps edits off selectedDays until a
        // successful save's reload overwrites it.
        final boolean[] weeklyState = {deliveryWeekly};
        final int[] hourHolder = {deliveryHour};
        final boolean[] selectedCopy = selectedDays.clone();

        if(deliveryWeekly) {
            deliveryFrequencyWeeklyButton.setBackground(getResources().getDrawable(R.drawable.toggle_selected_right));
            deliveryFrequencyDailyButton.setBackground(getResources().getDrawable(R.drawable.toggle_bg_round_rect));
            deliveryDayRow.setVisibility(View.VISIBLE);

            // Preselects the first flagged day so the day button matches the card. With no flagged
            // day, the previous deliveryDayIndex is kept.
            for (int i = 0; i < selectedDays.length; i++) {
                if(selectedDays[i]) {
                    deliveryDayIndex = i;
                    break;
                }
            }
        } else {
            deliveryFrequencyDailyButton.setBackground(getResources().getDrawable(R.drawable.toggle_selected_left));
            deliveryFrequencyWeeklyButton.setBackground(getResources().getDrawable(R.drawable.toggle_bg_round_rect));
            deliveryDayRow.setVisibility(View.GONE);
        }

        deliveryTimeButton.setText(formatTime(deliveryHour, 0));
        // deliveryDayIndex is the fragment field, not a copy, so a day picked here stays
        // preselected next time even if this dialog is cancelled.
        deliveryDayButton.setText(dayNames[deliveryDayIndex]);

        deliveryTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                android.support.v7.app.AlertDialog.Builder builderTime = new android.support.v7.app.AlertDialog.Builder(getActivity());

                builderTime.setTitle("Choose Time");

                // Time options start at 8 AM, so list positions are offset by 8 hours
                builderTime.setSingleChoiceItems(timeNames, hourHolder[0] - 8, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps the list position back to a 24-hour value: position 5 (1:00 PM)
                        // gives 13.
                        hourHolder[0] = which + 8;
                        deliveryTimeButton.setText(timeNames[which]);

                        dialog.dismiss();
                    }
                });

                builderTime.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });

                builderTime.create().show();
            }
        });

        deliveryFrequencyDailyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deliveryFrequencyDailyButton.setBackground(getResources().getDrawable(R.drawable.toggle_selected_left));
                deliveryFrequencyWeeklyButton.setBackground(getResources().getDrawable(R.drawable.toggle_bg_round_rect));
                deliveryDayRow.setVisibility(View.GONE);

                // Daily is sent as all seven days flagged.
                Arrays.fill(selectedCopy, true);
                weeklyState[0] = false;
            }
        });

        deliveryFrequencyWeeklyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deliveryFrequencyWeeklyButton.setBackground(getResources().getDrawable(R.drawable.toggle_selected_right));
                deliveryFrequencyDailyButton.setBackground(getResources().getDrawable(R.drawable.toggle_bg_round_rect));
                deliveryDayRow.setVisibility(View.VISIBLE);

                // Switching to weekly resets the choice to Monday alone, leaving one flagged day
                // until another day is picked.
                Arrays.fill(selectedCopy, false);
                selectedCopy[0] = true;

                weeklyState[0] = true;
                deliveryDayIndex = 0;
                deliveryDayButton.setText(dayNames[deliveryDayIndex]);
            }
        });

        deliveryDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v7.app.AlertDialog.Builder builderDay = new android.support.v7.app.AlertDialog.Builder(getActivity());

                builderDay.setTitle("Choose a Day");

                builderDay.setSingleChoiceItems(dayNames, deliveryDayIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deliveryDayIndex = which;

                        // Weekly keeps one flagged day: picking Friday (index 4) clears the others
                        // and sets index 4.
                        Arrays.fill(selectedCopy, false);
                        selectedCopy[which] = true;

                        deliveryDayButton.setText(dayNames[which]);
                        dialog.dismiss();
                    }
                });

                builderDay.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });

                builderDay.create().show();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // timeZone is passed as null. The weekly choice, the hour and the day flags come
                // from the copies edited above.
                saveDeliverySchedule(weeklyState[0], hourHolder[0], null, selectedCopy);

                // The dialog closes without waiting for the response, so a failure shows the
                // network error after the dialog is gone.
                dialog.cancel();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Converts a 24-hour value to a zero-padded 12-hour label: 13 gives 01:00 PM, 12 gives 12:00
     * PM and 0 gives 12:00 AM. minute is only padded, never changed.
     */
    private String formatTime(int hour, int minute) {
        String amStatus = "AM";

        if (hour >= 12) {
            amStatus = "PM";
            hour = hour - 12;
        }

        if (hour == 0) hour = 12;

        String hourStr = hour < 10 ? "0" + hour : String.valueOf(hour);
        String minuteStr = minute < 10 ? "0" + minute : String.valueOf(minute);

        return String.format("%s:%s %s", hourStr, minuteStr, amStatus);
    }
}
