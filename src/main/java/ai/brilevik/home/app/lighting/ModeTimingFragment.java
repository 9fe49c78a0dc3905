/*
 * Drives the lighting schedule screen: a lighting-assistant toggle, a day-light-saving toggle, and
 * weekday and weekend lists of mode timings read from the local ModeTiming table. onCreateView
 * binds both lists to TimingAdapter instances, shows the stored state, then calls fetchSchedules,
 * which GETs the mode_timing config and hands a successful body to LightingSyncTask. That task
 * replaces the stored timings, lighting prefs and preference flags off the main thread, and
 * refreshViews then rereads everything. Toggle clicks save the flag locally, post it to the server
 * and refresh, while deletes go to both server and table and a successful remote delete fetches
 * again.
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

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every control's state comes from AppPreferences flags and the ModeTiming table, so refreshViews
 * can rebuild the whole screen from storage at any time.
 */
public class ModeTimingFragment extends BaseFragment {

  private CardView weekdayCard;
  private CardView weekendCard;
  private CardView dayLightCard;
  private ToggleButton lightingToggle;
  private ToggleButton dayLightToggle;
  private Button weekdayAddButton;
  private Button weekendAddButton;

  private SimpleDateFormat timeFormat;
  private NonScrollListView weekdayList;
  private NonScrollListView weekendList;

  private TimingAdapter weekdayAdapter;
  private TimingAdapter weekendAdapter;

  private ProgressDialog progressDialog;

  //region Fragment lifecycle
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // setCancelable(false) means the dialog cannot be dismissed with back or an outside touch.
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setCancelable(false);

    // Set time format
    if (!DateFormat.is24HourFormat(getContext())) {
      timeFormat = new SimpleDateFormat("hh:mm a");
    } else {
      timeFormat = new SimpleDateFormat("kk:mm");
    }

    // Log the screen view
    AnalyticsManager.getInstance().logScreenView("Prefs Lighting");
  }

  /**
   * Runs each time the fragment starts, so on first display it fetches again right after the fetch
   * made in onCreateView.
   */
  @Override public void onStart() {
    super.onStart();

    // Sync the schedules to make sure you get latest version
    fetchSchedules();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // With a null parent, the layout's own root layout parameters are not resolved against
    // container.
    View rootView = inflater.inflate(R.layout.fragment_mode_timing, null);

    lightingToggle = (ToggleButton) rootView.findViewById(R.id.lighting_assistant_toggle);
    dayLightToggle = (ToggleButton) rootView.findViewById(R.id.day_light_saving_toggle);
    weekdayAddButton = (Button) rootView.findViewById(R.id.weekday_add_bt);
    weekendAddButton = (Button) rootView.findViewById(R.id.weekend_add_bt);
    dayLightCard = (CardView) rootView.findViewById(R.id.day_light_saving_cv);
    weekdayCard = (CardView) rootView.findViewById(R.id.weekday_cv);
    weekendCard = (CardView) rootView.findViewById(R.id.weekend_cv);
    weekdayList = (NonScrollListView) rootView.findViewById(R.id.weekday_lv);
    weekendList = (NonScrollListView) rootView.findViewById(R.id.weekend_lv);

    // Get lists of timings
    List<ModeTiming> weekdayTimings = ModeTiming.findWithQuery(ModeTiming.class, "select * from mode_timing where day_range = ?", "weekday");
    weekdayAdapter = new TimingAdapter(weekdayTimings);
    List<ModeTiming> weekendTimings = ModeTiming.findWithQuery(ModeTiming.class, "select * from mode_timing where day_range = ?", "weekend");
    weekendAdapter = new TimingAdapter(weekendTimings);
    weekdayList.setAdapter(weekdayAdapter);
    weekendList.setAdapter(weekendAdapter);

    // Set click listeners
    setupClickListeners();

    // Refresh views
    refreshViews();

    // Fetch Schedules from server
    fetchSchedules();

    return rootView;
  }

  @Override public void onResume() {
    super.onResume();
    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.lighting));
  }
  //endregion

  //region Private methods
  private void setupClickListeners() {

    // Lighting Assistant toggle
    lightingToggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A ToggleButton flips its checked state before OnClickListener runs, so isChecked already
        // holds the new value.
        boolean enabled = lightingToggle.isChecked();
        // The flag is stored before the request is sent, and refreshViews reads it back to set the
        // toggle.
        AppPreferences.getInstance().setBooleanFlag("MODE_TIMING_LIGHT_ASSISTANT", enabled);
        setLightAssistant(enabled);

        refreshViews();
      }
    });

    // Day Light Saving
    dayLightToggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only acts while the assistant flag is on; refreshViews also disables this toggle when
        // the assistant is off.
        boolean enable = AppPreferences.getInstance().getBooleanFlag("MODE_TIMING_LIGHT_ASSISTANT");
        if (!enable) {
          return;
        }

        boolean enabled = dayLightToggle.isChecked();
        AppPreferences.getInstance().setBooleanFlag("MODE_TIMING_DAY_LIGHT_SAVING", enabled);
        setDayLightSaving(enabled);

        refreshViews();
      }
    });

    // Week day add button
    weekdayAddButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The schedule cards are only dimmed when the assistant is off, so this flag check is what
        // blocks adding.
        boolean enable = AppPreferences.getInstance().getBooleanFlag("MODE_TIMING_LIGHT_ASSISTANT");
        if (!enable) {
          return;
        }

        List<ModeTiming> timings = ModeTiming.findWithQuery(ModeTiming.class, "select * from mode_timing where day_range = ?", "weekday");
        // Only an exact match with the stored maximum blocks adding; for example with a maximum of
        // 4 and four weekday rows the message shows and no editor opens.
        if (timings.size() == AppPreferences.getInstance().getIntWithDefault("MODE_TIMING_WEEKDAY_MAX")) {
          showMessage(getString(R.string.remove_schedule_error_max, AppPreferences.getInstance().getIntWithDefault("MODE_TIMING_WEEKDAY_MAX")));
          return;
        }

        // The editor gets prompt strings instead of a real time and mode, along with the day range
        // that the new row belongs to.
        LightingPrefsFragment fragment = new LightingPrefsFragment();
        Bundle args = new Bundle();
        args.putString("time", getString(R.string.select_time));
        args.putString("mode", getString(R.string.select_mode));
        args.putString("dayRange", "weekday");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.create_schedule));
        fragment.setArguments(args);

        ((FragmentActivity) getActivity())
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, "LightingPrefsFragment")
                .addToBackStack("lightingPrefs")
                .commit();
      }
    });

    // Week end add button
    weekendAddButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        boolean enable = AppPreferences.getInstance().getBooleanFlag("MODE_TIMING_LIGHT_ASSISTANT");
        if (!enable) {
          return;
        }

        // Same limit check as the weekday button, against the weekend table rows and the weekend
        // maximum.
        List<ModeTiming> timings = ModeTiming.findWithQuery(ModeTiming.class, "select * from mode_timing where day_range = ?", "weekend");
        if (timings.size() == AppPreferences.getInstance().getIntWithDefault("MODE_TIMING_WEEKEND_MAX")) {
          showMessage(getString(R.string.remove_schedule_error_max, AppPreferences.getInstance().getIntWithDefault("MODE_TIMING_WEEKEND_MAX")));
          return;
        }

        LightingPrefsFragment fragment = new LightingPrefsFragment();
        Bundle args = new Bundle();
        args.putString("time", getString(R.string.select_time));
        args.putString("mode", getString(R.string.select_mode));
        args.putString("dayRange", "weekend");
        fragment.setArguments(args);

        ((FragmentActivity) getActivity())
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, "LightingPrefsFragment")
                .addToBackStack("lightingPrefs")
                .commit();
      }
    });
  }

  /**
   * Rereads both flags and both lists from storage, then greys out the dependent cards when the
   * assistant is off.
   */
  private void refreshViews() {
    lightingToggle.setChecked(AppPreferences.getInstance().getBooleanFlag("MODE_TIMING_LIGHT_ASSISTANT"));
    dayLightToggle.setChecked(AppPreferences.getInstance().getBooleanFlag("MODE_TIMING_DAY_LIGHT_SAVING"));
    // setItems swaps the adapter's list and notifies the ListView, so rows deleted or synced since
    // the last call disappear.
    weekdayAdapter.setItems(ModeTiming.findWithQuery(ModeTiming.class, "select * from mode_timing where day_range = ?", "weekday"));
    weekendAdapter.setItems(ModeTiming.findWithQuery(ModeTiming.class, "select * from mode_timing where day_range = ?", "weekend"));

    // Reads the toggle just set from the stored flag, so the dimming always follows the saved
    // preference.
    if(!lightingToggle.isChecked()) {
      dayLightCard.setAlpha(0.5f);
      dayLightToggle.setEnabled(false);
      weekdayCard.setAlpha(0.5f);
      weekendCard.setAlpha(0.5f);
    } else {
      dayLightCard.setAlpha(1.0f);
      dayLightToggle.setEnabled(true);
      weekdayCard.setAlpha(1.0f);
      weekendCard.setAlpha(1.0f);
    }

    // Stop loading
    hideLoading();
  }

  /**
   * Starts a GET of the whole config; only the reply callback, via refreshViews or an error
   * branch, stops the loading indicator.
   */
  private void fetchSchedules() {
    // Display loading
    showLoading();

    ApiClient client = ApiClient.getInstance(getContext());
    String url = ApiClient.baseUrl + "/user/config/mode_timing";
    client.sendRequest(url, null, ApiClient.METHOD_GET, new ResponseCallback(getContext()) {
      @Override public void onResponse(ApiClient.ApiResponse response) {
        // A missing response or any code other than 100 counts as failure.
        if (response == null || response.code != 100) {
          // The message is shown only while isActive holds, but loading is stopped either way.
          if (isActive) {
            showMessage(getResources().getString(R.string.network_error_message));
          }
          // Stop loading
          hideLoading();
          return;
        }

        AppLogger.log("lights response : " + response.body);
        // Parsing and database writes move onto the AsyncTask worker thread instead of running in
        // the callback.
        new LightingSyncTask(response.body).execute();
      }
    });
  }

  /**
   * timings is the adapter's list at click time and index is the row position in it.
   */
  private void confirmDelete(List<ModeTiming> timings, int index) {
    // Show a dialog box to confirm the request
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
    dialogBuilder.setTitle(getString(R.string.remove_schedule));
    dialogBuilder.setMessage(getString(R.string.remove_schedule_hint));
    dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Each day range must keep at least one timing, so the last remaining row cannot be
        // deleted.
        if (timings.size() == 1) {
          showMessage(getString(R.string.remove_schedule_error_min));
          return;
        }

        // The remote delete is sent first, and the local row is removed right away without waiting
        // for the reply; a later successful fetch then overwrites the table with the server's
        // copy.
        deleteTimingRemote(timings.get(index));
        ModeTiming.delete(timings.get(index));
        refreshViews();

        dialog.dismiss();
      }
    });
    dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    AlertDialog dialog = dialogBuilder.create();
    dialog.show();
  }

  /**
   * Sends the single timing under its day range, for example
   * {"timings":{"weekday":[{"time":t,"mode":m}]}} for a weekday row.
   */
  private void deleteTimingRemote(ModeTiming timing) {
    try {
      JSONObject params = new JSONObject();
      JSONObject rangeTimings = new JSONObject();
      JSONArray timingsJsonArray = new JSONArray();
      JSONObject timingJson = new JSONObject();
      timingJson.put("time", timing.getTime());
      timingJson.put("mode", timing.getMode());
      timingsJsonArray.put(timingJson);
      rangeTimings.put(timing.getDayRange(), timingsJsonArray);
      params.put("timings", rangeTimings);

      ApiClient client = ApiClient.getInstance(getContext());
      String url = ApiClient.baseUrl + "/user/config/mode_timing";
      client.deleteJson(url, params, new ResponseCallback(getContext()) {
        @Override public void onResponse(ApiClient.ApiResponse response) {
          if (response == null || response.code != 100) {
            if (isActive) {
              showMessage(getResources().getString(R.string.network_error_message));
            }

            // Stop loading
            refreshViews();
            hideLoading();
            return;
          }

          AppLogger.log("Successfully delete the mode schedule : " + response.body);
          // Sync the timings
          fetchSchedules();
        }
      });

    } catch (JSONException e) {
      // A JSON build error is only logged, so no request goes out and the local delete in
      // confirmDelete still happens.
      AppLogger.log(e.getMessage());
    }
  }

  /**
   * Posts {"light_assistant": enabled}; the local flag was already stored by the caller, so a
   * failed request leaves it changed locally.
   */
  private void setLightAssistant(Boolean enabled) {
    try {
      JSONObject params = new JSONObject();
      params.put("light_assistant", enabled);

      ApiClient client = ApiClient.getInstance(getContext());
      String url = ApiClient.baseUrl + "/user/config/mode_timing";
      client.postJson(url, params, new ResponseCallback(getContext()) {
        @Override public void onResponse(ApiClient.ApiResponse response) {
          if (response == null || response.code != 100) {
            if (isActive) {
              showMessage(getResources().getString(R.string.network_error_message));
            }

            // Stop loading
            hideLoading();
            return;
          }

          AppLogger.log("Successfully delete the mode schedule : " + response.body);
          // The refresh on success rereads the flag saved before the request, so the toggle keeps
          // the user's choice.
          refreshViews();
        }
      });

    } catch (JSONException e) {
      AppLogger.log(e.getMessage());
    }
  }

  /**
   * Posts {"day_light_saving": enabled} to the same endpoint as the assistant toggle; success and
   * failure are handled the same way.
   */
  private void setDayLightSaving(Boolean enabled) {
    try {
      JSONObject params = new JSONObject();
      params.put("day_light_saving", enabled);

      ApiClient client = ApiClient.getInstance(getContext());
      String url = ApiClient.baseUrl + "/user/config/mode_timing";
      client.postJson(url, params, new ResponseCallback(getContext()) {
        @Override public void onResponse(ApiClient.ApiResponse response) {
          if (response == null || response.code != 100) {
            if (isActive) {
              showMessage(getResources().getString(R.string.network_error_message));
            }

            // Stop loading
            hideLoading();
            return;
          }

          AppLogger.log("Successfully delete the mode schedule : " + response.body);
          refreshViews();
        }
      });

    } catch (JSONException e) {
      AppLogger.log(e.getMessage());
    }
  }

  //endregion

  //region Adapter
  private class TimingAdapter extends BaseAdapter {

    /**
     * Holds the list reference it is given; setItems replaces it instead of changing its contents.
     */
    private List<ModeTiming> timings;

    public TimingAdapter(List<ModeTiming> timings) {
      this.timings = timings;
    }

    public void setItems(List<ModeTiming> timings) {
      this.timings = timings;
      notifyDataSetChanged();
    }

    public ModeTiming getTiming(int position) {
      return timings.get(position);
    }

    @Override public int getCount() {
      return timings.size();
    }

    @Override public Object getItem(int position) {
      return getTiming(position);
    }

    /**
     * Ids are positions, so they are not stable across a refresh that reorders or removes rows.
     */
    @Override public long getItemId(int position) {
      return position;
    }

    /**
     * Reuses a recycled row when the ListView supplies one, with its child views cached in a
     * ViewHolder tag.
     */
    @Override public View getView(int position, View view, ViewGroup viewGroup) {
      // The view is being created so instantiate the view holder
      if (view == null) {
        view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_mode_timing, null);
        TimingAdapter.ViewHolder holder = new TimingAdapter.ViewHolder();
        holder.timeView = (TextView) view.findViewById(R.id.mode_timing_time);
        holder.modeView = (TextView) view.findViewById(R.id.mode_timing_mode);
        holder.settingButton = (Button) view.findViewById(R.id.mode_timing_setting);
        view.setTag(holder);
      }

      // Fill the row with the timing values
      TimingAdapter.ViewHolder holder = (TimingAdapter.ViewHolder) view.getTag();
      holder.timeView.setText(timings.get(position).getTime());
      // Shows the display name stored under the mode key by LightingSyncTask from lighting_prefs,
      // not the raw mode key.
      holder.modeView.setText(AppPreferences.getInstance().getApartmentString(timings.get(position).getMode(), "display_name"));
      // The listener is replaced on every bind, because a recycled row would otherwise still hold
      // the position it was first bound to.
      holder.settingButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          boolean enable = AppPreferences.getInstance().getBooleanFlag("MODE_TIMING_LIGHT_ASSISTANT");
          if (!enable) {
            return;
          }

          // The popup is anchored to the settings button that was tapped.
          PopupMenu popup = new PopupMenu(getContext(), view);
          popup.inflate(R.menu.mode_timing_menu);
          popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
              if (item.getItemId() == R.id.edit){
                LightingPrefsFragment fragment = new LightingPrefsFragment();
                Bundle args = new Bundle();
                // Edit passes the row's real time, mode and day range, whereas the add buttons
                // pass prompt strings.
                args.putString("time", timings.get(position).getTime());
                args.putString("mode", timings.get(position).getMode());
                args.putString("dayRange", timings.get(position).getDayRange());
                fragment.setArguments(args);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.edit_schedule));
                ((FragmentActivity) getActivity())
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, fragment, "LightingPrefsFragment")
                        .addToBackStack("lightingPrefs")
                        .commit();
              } else if (item.getItemId() == R.id.delete) {
                // Delete passes the adapter's current list so confirmDelete can apply the one-row
                // minimum.
                confirmDelete(timings, position);
              }
              return true;
            }
          });
          popup.show();
        }
      });

      return view;
    }

    class ViewHolder {
      TextView timeView;
      TextView modeView;
      Button settingButton;
    }
  }
  //endregion

  //region LightingSyncTask
  class LightingSyncTask extends AsyncTask<Void, Void, Integer> {

    String body;

    LightingSyncTask (String body) {
      this.body = body;
    }

    @Override
    protected Integer doInBackground(Void... params) {
      // Runs on a worker thread, so applySettings writes to the database without touching views.
      return applySettings(body);
    }

    @Override
    protected void onPostExecute(Integer result) {
      // Runs on the main thread, where refreshing views and showing messages is allowed.
      onResult(result);
    }

    protected void onResult(Integer result) {
      // The error message needs both a failure result and an active fragment, and the refresh
      // needs the fragment to be attached.
      if (result == 1 && isActive) {

        showMessage(getResources().getString(R.string.network_error_message));
      }

      if (isAdded()) {
        // Update the views
        refreshViews();
      }

      // Stop loading
      hideLoading();
    }

    private int applySettings(String response) {
      // A fragment detached before the task runs skips the sync entirely and returns 0.
      if (!isAdded()) {
        return 0;
      }

      // Parse the response from server and insert/update the lighting records
      // One transaction: a reply that breaks off partway leaves the stored rows as they were.
      ModeTiming.executeQuery("BEGIN");
      try {
        // Clear the stored timings and lighting prefs before saving the server's copy.
        ModeTiming.deleteAll(ModeTiming.class);
        LightingPrefs.deleteAll(LightingPrefs.class);

        JSONObject responseJson = new JSONObject(response);
        // These preference writes are not part of the database transaction, so a later ROLLBACK
        // does not undo them.
        if (responseJson.has("light_assistant")) {
          AppPreferences.getInstance().setBooleanFlag("MODE_TIMING_LIGHT_ASSISTANT", responseJson.getBoolean("light_assistant"));
        }
        if (responseJson.has("day_light_saving")) {
          AppPreferences.getInstance().setBooleanFlag("MODE_TIMING_DAY_LIGHT_SAVING", responseJson.getBoolean("day_light_saving"));
        }
        if (responseJson.has("timings")) {
          JSONObject timingsJson = responseJson.getJSONObject("timings");
          // The limits stored here are the ones the add buttons compare against.
          if (timingsJson.has("weekday_max")) {
            AppPreferences.getInstance().setIntValue("MODE_TIMING_WEEKDAY_MAX", timingsJson.getInt("weekday_max"));
          }
          if (timingsJson.has("weekend_max")) {
            AppPreferences.getInstance().setIntValue("MODE_TIMING_WEEKEND_MAX", timingsJson.getInt("weekend_max"));
          }
          if (timingsJson.has("weekday")) {
            JSONArray weekdays = timingsJson.getJSONArray("weekday");
            for (int i=0 ; i < weekdays.length() ; i++) {
              JSONObject dayJson = weekdays.getJSONObject(i);
              ModeTiming modeTiming = new ModeTiming();
              modeTiming.setDayRange("weekday");
              // getString throws when time or mode is missing, and that rolls back the whole sync
              // and returns 1.
              modeTiming.setTime(dayJson.getString("time"));
              modeTiming.setMode(dayJson.getString("mode"));
              modeTiming.save();
            }
          }
          if (timingsJson.has("weekend")) {
            JSONArray weekends = timingsJson.getJSONArray("weekend");
            for (int i=0 ; i < weekends.length() ; i++) {
              JSONObject dayJson = weekends.getJSONObject(i);
              ModeTiming modeTiming = new ModeTiming();
              modeTiming.setDayRange("weekend");
              modeTiming.setTime(dayJson.getString("time"));
              modeTiming.setMode(dayJson.getString("mode"));
              modeTiming.save();
            }
          }
        }
        if (responseJson.has("lighting_prefs")) {
          JSONObject modesJson = responseJson.getJSONObject("lighting_prefs");
          // Each key is a house mode name; the key order does not matter because every entry is
          // stored under its own key.
          Iterator<String> houseModeNames = modesJson.keys();
          while (houseModeNames.hasNext()) {
            String houseModeName = houseModeNames.next();
            JSONObject houseModeJson = modesJson.getJSONObject(houseModeName);
            String houseModeDisplayName = houseModeJson.getString("display_name");
            int houseModeColorTemp = houseModeJson.getInt("color_temp");
            int houseModeBrightness = houseModeJson.getInt("brightness");
            AppPreferences.getInstance().setApartmentString(houseModeName, "display_name", houseModeDisplayName);
            AppPreferences.getInstance().setApartmentInt(houseModeName, "color_temp", houseModeColorTemp);
            // Brightness is stored on the editor's 0..100 slider scale, mapped back from the
            // server's 15..100 as the editor does.
            AppPreferences.getInstance().setApartmentInt(houseModeName, "brightness", (int) ((((double) houseModeBrightness - 15) / 85.0) * 100));

            // Save each automation area for this house mode
            JSONArray areas = houseModeJson.getJSONArray("automation_areas");
            for (int j = 0; j < areas.length(); j++) {
              JSONObject areaJson = areas.getJSONObject(j);
              String userArea = areaJson.getString("user_area");
              String areaDisplayName = areaJson.getString("display_name");
              boolean automated = areaJson.getBoolean("automated");
              boolean areaEnabled = areaJson.getBoolean("enabled");

              // One LightingPrefs row is written per area per house mode, keyed by house mode and
              // user area.
              LightingPrefs lightingPrefs = new LightingPrefs();
              lightingPrefs.setHouseMode(houseModeName);
              lightingPrefs.setUserArea(userArea);
              lightingPrefs.setDisplayName(areaDisplayName);
              lightingPrefs.setAutomated(automated);
              lightingPrefs.setEnabled(areaEnabled);
              lightingPrefs.save();
            }
          }
        }
        // Commits only after every field has parsed, so the deletes and inserts become visible
        // together.
        ModeTiming.executeQuery("COMMIT");
      } catch (JSONException e) {
        // Undoes the deletes and partial inserts in the table; the result 1 makes onResult show
        // the network error message.
        ModeTiming.executeQuery("ROLLBACK");
        e.printStackTrace();
        return 1;
      }

      return 0;
    }
  }
//endregion
}
