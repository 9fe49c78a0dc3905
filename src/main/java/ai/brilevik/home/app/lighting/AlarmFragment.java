/*
 * Lists the user's alarms and keeps them in step with the server. Alarms stored on the device are
 * shown at once. fetchAlarms then reads "/alarms", rewrites the stored rows and swaps the
 * displayed list, but only while the fragment is resumed. BaseFragment's five-second timer repeats
 * that fetch through refreshData. Each row's toggle and delete control send a request to the
 * server, then update the stored row. The one alarms list is shared by the fragment, each
 * AlarmAdapter and each holder's click handlers.
 */
package ai.brilevik.home.app.lighting;

import ai.brilevik.home.app.AlarmDetailsActivity;
import ai.brilevik.home.app.ProfileHomeActivity;
import ai.brilevik.home.app.R;
import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;
import ai.brilevik.home.app.models.Alarm;
import ai.brilevik.home.app.utils.AnalyticsManager;
import ai.brilevik.home.app.utils.AppLogger;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment controlling Alarm
 */
public class AlarmFragment extends BaseFragment {

    private RecyclerView alarmList;
    private TextView emptyView;

    /**
     * Passed to getActivity().startActivityForResult, so results reach the activity's
     * onActivityResult; this fragment's override sees them only if the activity forwards them.
     */
    public static int requestCode = 9909;

    /**
     * Stays null until onCreateView loads the stored rows. replaceAlarms and reloadAlarms then
     * change this same instance in place, so any adapter wrapping it and every holder lookup by
     * position read the current contents.
     */
    private List<Alarm> alarms;
    private ProgressDialog progressDialog;

    /**
     * Indexed by position in an alarm's repeat array: index 0 of that array selects the first
     * entry of R.array.days.
     */
    public String[] dayNames;
    /**
     * 12-hour clock with an AM/PM marker, so hour 14 and minute 5 format as "02:05 PM".
     */
    SimpleDateFormat timeFormat;
    private Button newAlarmButton, alarmPrefButton;
    /**
     * False until a fetch succeeds. Each successful fetch sets it to true and each failed one sets
     * it to false. It is sent to the details screen as IS_CONNECTED.
     */
    private boolean connected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        // Needs an attached activity; onCreate runs after onAttach, so getActivity() is set here.
        dayNames = getActivity().getResources().getStringArray(R.array.days);
        timeFormat = new SimpleDateFormat("hh:mm a");
        AnalyticsManager.getInstance().logScreenView("Alarm");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm, null);

        alarmList = (RecyclerView) view.findViewById(R.id.alarm_recyclerview);
        emptyView = (TextView) view.findViewById(R.id.no_items_tv);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        alarmList.setLayoutManager(layoutManager);
        alarmList.setHasFixedSize(true);

        newAlarmButton = (Button) view.findViewById(R.id.new_alarm_bt);
        newAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewAlarm();
            }
        });

        alarmPrefButton = (Button) view.findViewById(R.id.alarm_pref_bt);
        alarmPrefButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileHomeActivity.class);
                intent.putExtra("ALARM_PREF", true);
                startActivity(intent);
            }
        });

        // The stored rows fill the list before any network reply, so the screen has content while
        // fetchAlarms is pending.
        alarms = Alarm.listAll(Alarm.class);

        // The adapter is bound before the fetch starts, so the stored alarms show at once and the
        // server reply replaces them later.
        updateAdapter();
        fetchAlarms();

        return view;
    }

    @Override
    public void refreshData() {
        super.refreshData();

        // BaseFragment's timer calls this every five seconds while resumed, so the alarm list is
        // re-fetched at that rate.
        fetchAlarms();
    }

    private void updateAdapter() {
        // Builds a new adapter on each call instead of notifying the old one, wrapping the same
        // shared list.
        alarmList.setAdapter(new AlarmAdapter(alarms));
        // The empty-state text shows when the list is null or has no items.
        if (alarms != null && alarms.size() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.log("new alarm list onresume - " + resumed);
    }

    private void replaceAlarms(List<Alarm> alarmList) {
        AppLogger.log("new alarm list " + resumed);
        // A reply that arrives while paused still updates the stored rows but leaves the display
        // alone. The next fetch or reloadAlarms brings the display up to date.
        if (resumed) {
            alarms.clear();
            alarms.addAll(alarmList);
            updateAdapter();
        }
    }

    private void fetchAlarms() {
        showLoading();
        ApiClient.getInstance(getContext()).sendRequest(ApiClient.baseUrl + "/alarms", null, ApiClient.METHOD_GET,
                new ResponseCallback(getContext()) {
                    @Override
                    public void onResponse(ApiClient.ApiResponse response) {
                        // A response code of 100 is treated as success. A null response or any
                        // other code takes the else branch, which marks the fragment disconnected.
                        if (response != null && response.code == 100) {

                            AppLogger.log("Response : " + response.body);
                            List<Alarm> newAlarms = new ArrayList<Alarm>();
                            try {
                                JSONObject responseJsonObject = new JSONObject(response.body);
                                JSONArray alarmsArray = responseJsonObject.getJSONArray("alarms");
                                // Clears every stored alarm before the loop re-saves one row per
                                // server entry, so the store ends up holding exactly what this
                                // response lists.
                                Alarm.deleteAll(Alarm.class);
                                for (int i = 0; i < alarmsArray.length(); i++) {
                                    JSONObject alarmJson = alarmsArray.getJSONObject(i);
                                    List<Alarm> existingAlarms = Alarm.findWithQuery(Alarm.class, "select * from alarm where alarm_id = ? ",
                                            String.valueOf(alarmJson.getInt("id")));
                                    Alarm currentAlarm;
                                    // A new row takes id, hour and minute from the JSON. A found
                                    // row keeps its stored hour and minute, and only enabled and
                                    // repeat are refreshed below.
                                    if (existingAlarms == null || existingAlarms.size() <= 0) {
                                        currentAlarm = new Alarm();
                                        currentAlarm.setAlarmId(alarmJson.getInt("id"));
                                        currentAlarm.setHours(alarmJson.getInt("hour"));
                                        currentAlarm.setMinutes(alarmJson.getInt("minute"));
                                    } else {
                                        currentAlarm = existingAlarms.get(0);
                                    }
                                    currentAlarm.setEnabled(alarmJson.getBoolean("enabled"));
                                    // The repeat value is kept as raw JSON text; onBindViewHolder
                                    // later parses it as an array of booleans, one per day.
                                    currentAlarm.setDaysJson(alarmJson.getString("repeat"));
                                    currentAlarm.save();
                                    newAlarms.add(currentAlarm);
                                }
                                replaceAlarms(newAlarms);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            hideLoading();
                            connected = true;
                        } else {
                            hideLoading();
                            connected = false;
                            if(resumed)
                                showToast(AlarmFragment.this.getString(R.string.network_error_message));
                        }

                    }
                });
    }

    /**
     * alarmId is the server's id, matched against the alarm_id column when the reply arrives.
     */
    private void setAlarmEnabled(final long alarmId, boolean enable) {
        showLoading();
        try {
            JSONObject postData = new JSONObject();
            // The request body is a single field, for example {"enabled": true}.
            postData.put("enabled", enable);
            ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl + "/alarms/" + alarmId + "/enabled", postData,
                    new ResponseCallback(getContext()) {
                        @Override
                        public void onResponse(ApiClient.ApiResponse response) {
                            AppLogger.log("Alarm response : " + response.body);
                            if (response != null && response.code == 100) {

                                try {
                                    JSONObject responseJsonObject = new JSONObject(response.body);
                                    // The local row is updated with the value the server returns,
                                    // not the value that was requested.
                                    boolean enabled = responseJsonObject.getBoolean("enabled");
                                    List<Alarm> existingAlarms = Alarm.findWithQuery(Alarm.class, "select * from alarm where alarm_id = ? ",
                                            String.valueOf(alarmId));
                                    // When no stored row matches, nothing is saved. The list is
                                    // not rebuilt here either; the toggle already shows the new
                                    // state.
                                    if (existingAlarms != null && existingAlarms.size() > 0) {
                                        existingAlarms.get(0).setEnabled(enabled);
                                        existingAlarms.get(0).save();
                                    }

                                    AnalyticsManager.getInstance().logDetailedEvent("Alarm", "Alarm toggled", null);
                                } catch (JSONException e) {
                                    if(resumed)
                                        showToast(getResources().getString(R.string.network_error_message));
                                    e.printStackTrace();
                                }
                                hideLoading();
                            } else {
                                hideLoading();
                                if(resumed)
                                    showToast(getResources().getString(R.string.network_error_message));
                            }

                        }
                    });
        } catch (JSONException e) {
            // Reached when building postData throws. The request is never sent, so loading is
            // hidden here instead of in the callback.
            e.printStackTrace();
            if(resumed)
                showToast(getResources().getString(R.string.network_error_message));
            hideLoading();
        }
    }

    /**
     * Rebuilds the display from stored rows whether or not the fragment is resumed, unlike
     * replaceAlarms.
     */
    public void reloadAlarms() {
        List<Alarm> newAlarms = Alarm.listAll(Alarm.class);
        AppLogger.log("new alarm list " + newAlarms.size());
        alarms.clear();
        alarms.addAll(newAlarms);
        updateAdapter();
    }

    private class AlarmViewHolder extends RecyclerView.ViewHolder {

        TextView timeText;
        TextView daysText;
        ToggleButton enabledToggle;
        ImageView deleteButton;
        TextView editButton;
        /**
         * Set by onBindViewHolder to the bound index. The click handlers read alarms.get(position)
         * from the fragment's list at click time.
         */
        int position;

        public AlarmViewHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.listitem_time_tv);
            daysText = (TextView) itemView.findViewById(R.id.listitem_days_tv);
            enabledToggle = (ToggleButton) itemView.findViewById(R.id.listitem_toggle_bt);
            deleteButton = (ImageView) itemView.findViewById(R.id.listitem_delete_iv);
            editButton = (TextView) itemView.findViewById(R.id.listitem_edit);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete dialog is given the server id of the alarm this holder currently
                    // shows.
                    showDeleteDialog(alarms.get(position).getAlarmId());
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AlarmDetailsActivity.class);
                    intent.putExtra("IS_EDIT", true);
                    intent.putExtra("ALARM_ID", alarms.get(position).getAlarmId());
                    intent.putExtra("IS_CONNECTED", connected);
                    getActivity().startActivityForResult(intent, requestCode);
                }
            });
        }
    }

    /**
     * Nothing is sent unless the user confirms; "no" just closes the dialog.
     */
    private void showDeleteDialog(final long alarmId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(getString(R.string.delete_alarm_message));
        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoading();

                ApiClient.getInstance(getContext()).sendRequest(ApiClient.baseUrl + "/alarms/" + alarmId, null, ApiClient.METHOD_DELETE,
                        new ResponseCallback(getContext()) {
                            @Override
                            public void onResponse(ApiClient.ApiResponse response) {
                                AppLogger.log("delete alarm response : " + response.body);
                                try {

                                    if (response != null && response.code == 100) {

                                            JSONObject responseJsonObject = new JSONObject(response.body);
                                            // The id the server returns, read as a string and
                                            // parsed to an int, picks the stored row to delete.
                                            int id = Integer.parseInt(responseJsonObject.getString("id"));

                                            List<Alarm> existingAlarms = Alarm.findWithQuery(Alarm.class, "select * from alarm where alarm_id = ? ",
                                                    String.valueOf(id));
                                            // A missing stored row only triggers the error toast.
                                            // The list is still reloaded below.
                                            if (existingAlarms != null && existingAlarms.size() > 0) {
                                                existingAlarms.get(0).delete();
                                            } else {
                                                if(resumed)
                                                    showToast(getResources().getString(R.string.network_error_message));
                                            }
                                            // Re-reads the store after the delete so the removed
                                            // alarm drops out. replaceAlarms applies it only while
                                            // resumed.
                                            List<Alarm> newAlarms = Alarm.listAll(Alarm.class);
                                            replaceAlarms(newAlarms);
                                        AnalyticsManager.getInstance().logDetailedEvent("Alarm", "Alarm Deleted", null);
                                        } else {
                                            if(resumed)
                                                showToast(getResources().getString(R.string.network_error_message));
                                        }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if(resumed)
                                        showToast(getResources().getString(R.string.network_error_message));
                                }
                                // Runs after the try/catch, so loading is hidden on success,
                                // server error and parse failure alike.
                                hideLoading();
                            }
                        });

            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the request code; the list is not reloaded from here.
        AppLogger.log("new alarm created : " + requestCode);

    }

    /**
     * Public so callers other than the new-alarm button can open the editor in create mode.
     */
    public void openNewAlarm(){
        Intent intent = new Intent(getActivity(), AlarmDetailsActivity.class);
        intent.putExtra("IS_EDIT", false);
        intent.putExtra("IS_CONNECTED", connected);
        getActivity().startActivityForResult(intent, requestCode);
    }

    private class AlarmAdapter extends RecyclerView.Adapter<AlarmViewHolder> {

        /**
         * The same reference that updateAdapter passes in, so its size and items follow in-place
         * changes to the fragment's list.
         */
        List<Alarm> alarms;

        public AlarmAdapter(List<Alarm> alarms) {
            this.alarms = alarms;
        }

        @Override
        public AlarmViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(getContext()).
                    inflate(R.layout.listitem_alarm, viewGroup, false);

            return new AlarmViewHolder(itemView);
        }

        /**
         * Suppresses the lint warning about keeping the bind-time index i in holder.position.
         */
        @SuppressLint("RecyclerView")
        @Override
        public void onBindViewHolder(final AlarmViewHolder holder, int i) {
            final Alarm alarm = alarms.get(i);
            holder.position = i;

            // Keeps the current date and replaces only the hour and minute; the seconds stay as
            // they were. Only the time of day is formatted, so an alarm at 7:30 shows "07:30 AM".
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, alarm.getHours());
            calendar.set(Calendar.MINUTE, alarm.getMinutes());

            holder.timeText.setText(timeFormat.format(new Date(calendar.getTimeInMillis())));

            try {
                JSONArray repeatArray = new JSONArray(alarm.getDaysJson());
                StringBuilder repeatLabel = new StringBuilder();
                // Each true entry appends its day name with a comma separator, so [true, false,
                // true] gives dayNames[0] + ", " + dayNames[2].
                for (int repeatIndex = 0; repeatIndex < repeatArray.length(); repeatIndex++) {
                    if (repeatArray.getBoolean(repeatIndex)) {
                        if (repeatLabel.length() > 0) {
                            repeatLabel.append(", ");
                        }
                        repeatLabel.append(dayNames[repeatIndex]);
                    }
                }
                if (repeatLabel.length() > 0) {
                    holder.daysText.setText(repeatLabel.toString());
                } else {
                    // An empty array, or one with no true entries, shows the no_repeat string.
                    holder.daysText.setText(getResources().getString(R.string.no_repeat));
                }

                // A recycled holder still carries the listener of its previous binding.
                holder.enabledToggle.setOnCheckedChangeListener(null);
                // The checked state is set while no listener is attached, so binding a row does
                // not send an enable or disable request.
                if (alarm.isEnabled()) {
                    holder.enabledToggle.setChecked(true);
                } else {
                    holder.enabledToggle.setChecked(false);
                }

                holder.enabledToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            AppLogger.log("enable alarm : " + AlarmFragment.this.alarms.get(holder.position).getAlarmId());
                        } else {
                            AppLogger.log("disable alarm : " + AlarmFragment.this.alarms.get(holder.position).getAlarmId());
                        }
                        // Reads holder.position when the toggle changes, so the request targets
                        // whatever alarm the holder shows at that moment.
                        setAlarmEnabled(AlarmFragment.this.alarms.get(holder.position).getAlarmId(), isChecked);

                    }
                });

            } catch (JSONException e) {
                // A repeat string that fails to parse ends binding here, after the time text is
                // set but before the days text and toggle are set.
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so the count follows in-place changes to it.
            return alarms.size();
        }

    }

}
