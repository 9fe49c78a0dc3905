/*
 * Shows and edits the awareness settings: a pets enabled/disabled label, an activity-report
 * toggle, a three-step notification-level seek bar and one toggle per stored AwarenessUser.
 * fetchConfig GETs the configuration, applyConfig stores the reply in the fields and replaces the
 * AwarenessUser records, and refreshViews redraws the controls from them and then attaches the
 * listeners. Each user change goes through savePreferences, which detaches the listeners, POSTs
 * the whole state to the same endpoint and redraws when the reply arrives. The preference fields
 * and the users list are the state these steps share.
 */
package ai.brilevik.home.app.lighting;

import ai.brilevik.home.app.R;
import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;
import ai.brilevik.home.app.models.AwarenessUser;
import ai.brilevik.home.app.utils.AnalyticsManager;
import ai.brilevik.home.app.utils.AppLogger;
import ai.brilevik.home.app.utils.AppPreferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is in charge of the Pets view
 */
public class AwarenessFragment extends BaseFragment {

    private RelativeLayout parentLayout;

    /**
     * card views for the elements of the screen
     */
    private CardView activityReportCard, notificationsCard;
    private ToggleButton activityReportToggle;

    private SeekBar notificationsSeekBar;

    /**
     * Text view that shows if pet view is enabled or not
     */
    private TextView indoorCamerasStateText;

    /**
     * Linear layout that contains list of selectable users.
     */
    private LinearLayout usersLayout;

    private ProgressDialog progressDialog;

    /**
     * Taken from the "message" key of a fetched config, when present.
     */
    private String message;

    /**
     * Written to AppPreferences by applyConfig and read back from there by refreshViews, so the
     * label follows the last stored value.
     */
    private boolean petsEnabled;

    /**
     * Records drawn by the last refreshViews; list positions match the user rows, and
     * savePreferences sends them in this order.
     */
    private List<AwarenessUser> users;

    /**
     * Set to "Off", "Medium" or "High" by the seek bar; a fetched value is kept as sent, and
     * refreshViews matches it ignoring case.
     */
    private String notificationLevel="Medium";
    /**
     * petViewEnabled has no control here; it is sent back as it was last fetched.
     */
    private boolean petViewEnabled=false,activityReportsEnabled=false;

    /**
     * True only when the last parsed config had a user_prefs object; it decides both whether
     * user_prefs is sent and whether the notifications card shows.
     */
    private boolean hasUserPrefs;

    private TextView hintTextView;

    // fragment creation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        AnalyticsManager.getInstance().logScreenView("Prefs Awareness");

    }


    // view creation
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the view and initialize/
        View view = inflater.inflate(R.layout.fragment_pets,null);
        parentLayout = (RelativeLayout) view.findViewById(R.id.fragment_parent_rl);

        // Setting a listener makes the layout clickable, so taps on its empty area are taken here
        // and do not reach views behind it.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        activityReportCard = (CardView) view.findViewById(R.id.activity_report_cv);
        notificationsCard = (CardView) view.findViewById(R.id.notifications_level_cv);

        activityReportToggle = (ToggleButton) view.findViewById(R.id.report_enable_toggle_bt);

        notificationsSeekBar = (SeekBar) view.findViewById(R.id.notifications_level_seekbar);

        indoorCamerasStateText = (TextView) view.findViewById(R.id.indoor_cameras_state_tv);

        usersLayout = (LinearLayout) view.findViewById(R.id.users_settings_ll);

        hintTextView = (TextView) view.findViewById(R.id.awareness_hint_textview);

        // Draws the defaults (Medium, reports off, no user prefs, so both cards hidden) and any
        // users already stored, before the fetched config replaces them.
        refreshViews();
        fetchConfig();


        return view;
    }

    // fragment resumed: reload the configuration
    @Override
    public void onStart() {
        super.onStart();
        fetchConfig();
    }

    private void bindListeners(){
        activityReportToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().logDetailedEvent("Prefs Awareness", "Activity Reports Toggled", null);
                // An OnClickListener is used, so it fires only on a tap and not on the setChecked
                // call in refreshViews.
                activityReportsEnabled= activityReportToggle.isChecked();
                savePreferences();
            }
        });


        notificationsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppLogger.log("seekbar progress : "+seekBar.getProgress());
                // The release point picks a level and snaps the bar: 20 gives Off at 0, 40 gives
                // Medium at 50, 80 gives High at 100. Only releasing a drag saves; progress
                // changes made in code do not.
                int progress =seekBar.getProgress();
                if(progress <=33){
                    notificationLevel = "Off";
                    notificationsSeekBar.setProgress(0);
                } else if(progress >33 && progress<=66){
                    notificationLevel = "Medium";
                    notificationsSeekBar.setProgress(50);
                } else{
                    notificationLevel = "High";
                    notificationsSeekBar.setProgress(100);
                }
                AppLogger.log("Notification frequency is set to : "+notificationLevel);
                AnalyticsManager.getInstance().logDetailedEvent("Prefs Awareness", "Notification Level Changed", null);

                savePreferences();
            }
        });
    }


    private void unbindListeners(){
        // Clearing both listeners keeps taps and drags from starting another save while one is in
        // flight.
        this.activityReportToggle.setOnClickListener(null);
        this.notificationsSeekBar.setOnSeekBarChangeListener(null);
    }
    private void refreshViews(){
        // Re-read from AppPreferences, where applyConfig stored the last fetched value.
        this.petsEnabled = AppPreferences.getInstance().isPetsEnabled();
        //zero if notifications are set to off
        activityReportToggle.setChecked(activityReportsEnabled);
        // A level matching none of the three names leaves the seek bar where it was.
        if(notificationLevel.equalsIgnoreCase("off")) {
            notificationsSeekBar.setProgress(0);
        }else if(notificationLevel.equalsIgnoreCase("medium")){
            notificationsSeekBar.setProgress(50);
        } else if(notificationLevel.equalsIgnoreCase("high")){
            notificationsSeekBar.setProgress(100);
        }
        // The activity report card stays hidden in both branches; only the notifications card
        // depends on user prefs.
        if(hasUserPrefs){
            activityReportCard.setVisibility(View.GONE);
            notificationsCard.setVisibility(View.VISIBLE);
        } else{
            activityReportCard.setVisibility(View.GONE);
            notificationsCard.setVisibility(View.GONE);
        }

        if(petsEnabled){
            indoorCamerasStateText.setText(getString(R.string.enabled));
        } else {
            indoorCamerasStateText.setText(getString(R.string.disabled));
        }

        hintTextView.setText("");
        //populate users

        usersLayout.removeAllViews();

        // Reloaded from storage, so the rows show what applyConfig or a toggle last saved.
        users = AwarenessUser.listAll(AwarenessUser.class);

        for (int i = 0;i<users.size();i++){
            RelativeLayout listItem = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.listitem_shades_location,null);
            TextView nameTextView = (TextView) listItem.findViewById(R.id.shades_loc_tv);
            final ToggleButton toggleButton = (ToggleButton) listItem.findViewById(R.id.shades_loc_toggle);

            nameTextView.setText(users.get(i).getName());
            // The state is set before any listener is attached, so drawing the row does not count
            // as a change.
            toggleButton.setChecked(users.get(i).isEnabled());

            usersLayout.addView(listItem);
            final int index = i;

            // Non-editable users get a dimmed, disabled toggle and no listener.
            if(users.get(i).isEditable()) {

                toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        //check whether user is editable
                        if (users.get(index).isEditable()) {
                            // Turning a user on needs confirmation in a dialog; turning one off is
                            // saved at once.
                            if (isChecked) {
                                confirmEnableUser(index, toggleButton);
                            } else {
                                users.get(index).setEnabled(false);
                                users.get(index).save();
                                savePreferences();
                            }
                        }
                    }
                });
            } else{
                toggleButton.setAlpha(0.5f);
                toggleButton.setEnabled(false);
            }
        }
        // Attached last so that the programmatic updates above do not trigger saves.
        bindListeners();
    }

    private void confirmEnableUser(final int position, final ToggleButton button){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.indoor_cameras));
        builder.setMessage(getString(R.string.awareness_alert_text));
        builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting also stores a boolean preference keyed by the user's name.
                AppPreferences.getInstance().setBooleanValue(users.get(position).getName(),true);
                dialog.dismiss();
                users.get(position).setEnabled(true);
                users.get(position).save();
                savePreferences();
            }
        });
        builder.setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // On decline the user's enabled flag and the stored record are left unchanged;
                // redrawing from them turns the toggle off again.
                refreshViews();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void savePreferences(){
        showProgress();
        // Listeners stay detached from here on. They are attached again at the end of
        // refreshViews, which runs when the reply arrives, so no second save starts before it.
        unbindListeners();
        try {
            JSONObject body = new JSONObject();

            // The body looks like
            // {"user_prefs":{"petview_enabled":..,"activity_reports_enabled":..,"notification_level":"Medium"},"pets":{"users":[{"enabled":true,"editable":true,"name":".."}]}},
            // with user_prefs left out when none was fetched.
            if(hasUserPrefs) {

                JSONObject user_prefs = new JSONObject();
                user_prefs.put("petview_enabled", petViewEnabled);
                user_prefs.put("activity_reports_enabled",activityReportsEnabled);
                user_prefs.put("notification_level",notificationLevel);
                body.put("user_prefs", user_prefs);
            }
            JSONObject pets = new JSONObject();
            JSONArray usersArray=new JSONArray();
            for(int i =0;i<users.size();i++) {
                JSONObject user = new JSONObject();
                user.put("enabled",users.get(i).isEnabled());
                user.put("editable",users.get(i).isEditable());
                user.put("name",users.get(i).getName());
                usersArray.put(user);
            }
            pets.put("users",usersArray);
            body.put("pets",pets);
            AppLogger.log("Pets Request : "+body.toString());
            ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl+"/user/config/awareness", body,
                    new ResponseCallback(getContext()) {
                        @Override
                        public void onResponse(ApiClient.ApiResponse response) {
                            AppLogger.log("Pets Res : "+response.body);

                            // Code 100 counts as success; any other reply only shows an error
                            // while the fragment is active.
                            if(response!=null && response.code == 100){
                                AppLogger.log("pets set response : "+response.body);
                                hideProgress();
                            } else {
                                hideProgress();
                                if(isActive){
                                    showError(getResources().getString(R.string.network_error_message));
                                }
                            }
                            // Redrawing after either outcome reloads the stored records and
                            // reattaches the listeners.
                            if(isActive){
                                refreshViews();
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applyConfig(String data){
        try {
            JSONObject rootMain = new JSONObject(data);
            // Both "pets" and its "users" array are required; if either is missing, the
            // JSONException skips the rest, including the redraw.
            JSONObject root = rootMain.getJSONObject("pets");

            // Absent "enabled" or "message" keys keep the previous values.
            if(root.has("enabled")){
                this.petsEnabled = root.getBoolean("enabled");
            }
            if(root.has("message")){
                this.message = root.getString("message");
            }

            AppPreferences.getInstance().setPetsEnabled(petsEnabled);


            // Stored records are replaced wholesale by the received list, in the received order.
            if(AwarenessUser.count(AwarenessUser.class) >0){
                AwarenessUser.deleteAll(AwarenessUser.class);
            }

            JSONArray usersArray = root.getJSONArray("users");
            for(int i =0;i<usersArray.length();i++){
                JSONObject user = usersArray.getJSONObject(i);
                AwarenessUser awarenessUser = new AwarenessUser();
                awarenessUser.setName(user.getString("name"));
                awarenessUser.setEnabled(user.getBoolean("enabled"));
                awarenessUser.setEditable(user.getBoolean("editable"));
                awarenessUser.save();
            }

            // When user_prefs is present, all three of its keys must be present too, or parsing
            // stops here.
            if(rootMain.has("user_prefs")){
                hasUserPrefs = true;
                JSONObject user_prefs = rootMain.getJSONObject("user_prefs");
                petViewEnabled = user_prefs.getBoolean("petview_enabled");
                activityReportsEnabled = user_prefs.getBoolean("activity_reports_enabled");
                notificationLevel = user_prefs.getString("notification_level");
            } else{
                hasUserPrefs =false;
            }

            if(isActive) {
                refreshViews();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void fetchConfig(){
        showProgress();
        ApiClient.getInstance(getContext()).sendRequest(ApiClient.baseUrl+"/user/config/awareness", null, ApiClient.METHOD_GET, new ResponseCallback(getContext()) {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                // Only a code 100 reply is parsed; on failure the fields and stored records keep
                // their previous contents.
                if(response!=null && response.code == 100){
                    AppLogger.log("pets response : "+response.body);
                    applyConfig(response.body);
                    hideProgress();
                } else {
                    hideProgress();
                    if(isActive){
                        showError(getResources().getString(R.string.network_error_message));
                    }
                }
            }
        });
    }


}
