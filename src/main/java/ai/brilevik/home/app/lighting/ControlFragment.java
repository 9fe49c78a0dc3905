/*
 * Shows the home's locations as a grid of icons, plus one climate card for changing temperature
 * and switching the thermostat on or off. The card and grid are drawn from locally saved
 * HomeLocation and ControlColor rows. Creating the view downloads the colors, replacing the saved
 * ones, and success then downloads the locations; onStart also requests locations. Each location
 * download updates or inserts rows by location id and then redraws. Card edits are saved locally,
 * posted to the server, and the server's reply is saved and redrawn, all through the shared
 * location field.
 */
package ai.brilevik.home.app.lighting;

import ai.brilevik.home.app.R;
import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;
import ai.brilevik.home.app.models.ControlColor;
import ai.brilevik.home.app.models.HomeLocation;
import ai.brilevik.home.app.utils.AnalyticsManager;
import ai.brilevik.home.app.utils.AppLogger;
import ai.brilevik.home.app.utils.AppPreferences;
import ai.brilevik.home.app.utils.StringUtils;
import ai.brilevik.home.app.views.MaterialRadioButton;
import ai.brilevik.home.app.views.MaterialRadioGroup;
import ai.brilevik.home.app.views.images.ImageLoader;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lb.auto_fit_textview.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosting context must implement LocationListener; grid taps are reported through it, and the
 * climate card's edits go straight to the server.
 */
public class ControlFragment extends BaseFragment {
    private GridView locationsGrid;
    private ProgressDialog progressDialog;
    private CardView climateCard;
    private TextView climateTv, plusView, minusView;
    private MaterialRadioGroup stateGroup;
    private MaterialRadioButton onButton, offButton;
    private ImageView heatingIcon;

    private LocationAdapter adapter;
    /**
     * The location the climate card edits, shared by the card's click handlers and the server
     * callbacks. It is assigned by updateClimate from the LIVING_ID row, and by fetchLocations for
     * each downloaded location whose properties mention temperature.
     */
    private HomeLocation location;

    /**
     * The property names that hasOnlyClimateProperties treats as climate properties.
     */
    private final Set<String> climateKeys = new HashSet<>(Arrays.asList(
            "temperature",
            "max_temperature",
            "min_temperature",
            "thermostat_state",
            "temperature_display",
            "unit",
            "increment",
            "energex_id"
    ));

    /**
     * Set to true only after every color in a successful colors response has been saved; it is
     * never reset to false.
     */
    private boolean colorsLoaded = false;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * fragment; the plus and minus handlers use it to delay sendTemperatureTask.
     */
    private Handler handler = new Handler();
    private Runnable sendTemperatureTask = new Runnable() {
        @Override
        public void run() {
            sendTemperature();
        }
    };


    /**
     * Communicates location selection to the parent activity
     */
    public interface LocationListener {
        void onLocationSelected(HomeLocation location);
    }

    private LocationListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting the context fails with ClassCastException when the host does not implement
        // LocationListener, so every host activity must implement it.
        listener = (LocationListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        AnalyticsManager.getInstance()
                .logScreenView("Control");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_control, null);

        climateCard = (CardView) v.findViewById(R.id.control_climate_cv);
        locationsGrid = (GridView) v.findViewById(R.id.controls_list_lv);
        climateTv = (TextView) v.findViewById(R.id.climate_control_value_tv);
        stateGroup = (MaterialRadioGroup) v.findViewById(R.id.control_climate_state_rb);
        onButton = (MaterialRadioButton) v.findViewById(R.id.on_rb);
        offButton = (MaterialRadioButton) v.findViewById(R.id.off_rb);
        plusView = (TextView) v.findViewById(R.id.plus_tv);
        minusView = (TextView) v.findViewById(R.id.minus_tv);
        heatingIcon = (ImageView) v.findViewById(R.id.heating_cooling_iv);

        plusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Strict comparison against the saved bounds; with display 23 and max 24, one
                // click gives 24 and the next click shows the limit message instead.
                if (location.getTemperatureDisplay() < location.getMaxTemperature()) {
                    location.setTemperatureDisplay(location.getTemperatureDisplay() + 1);
                    // Changing the temperature while the thermostat is off switches it on locally,
                    // but only the new temperature is posted.
                    if (!location.isClimateOn()) {
                        location.setClimateOn(true);
                        location.setClimateState("on");
                    }
                    location.save();

                    // Debounce: each click cancels the pending send and schedules a new one, so
                    // clicks at 0, 400 and 800 ms produce a single request at about 1800 ms.
                    handler.removeCallbacks(sendTemperatureTask);

                    handler.postDelayed(sendTemperatureTask, 1000);
                } else {
                    if (isActive)
                        showMessage("Reached maximum limit");
                }
            }
        });

        minusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the plus handler: display 16 with min 16 refuses to go lower and shows
                // the minimum message.
                if (location.getTemperatureDisplay() > location.getMinTemperature()) {
                    location.setTemperatureDisplay(location.getTemperatureDisplay() - 1);
                    if (!location.isClimateOn()) {
                        location.setClimateOn(true);
                        location.setClimateState("on");
                    }
                    location.save();

                    handler.removeCallbacks(sendTemperatureTask);

                    handler.postDelayed(sendTemperatureTask, 1000);

                } else {
                    if (isActive)
                        showMessage("Reached minimum limit");
                }
            }
        });

        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The local row is saved as "on" before posting; sendThermostatState then replaces
                // the state with whatever the server returns.
                location.setClimateOn(true);
                location.setClimateState("on");
                location.save();
                sendThermostatState();
            }
        });

        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                location.setClimateOn(false);
                location.setClimateState("off");
                location.save();
                sendThermostatState();
            }
        });

        // Starts the colors download here; its success handler then calls fetchLocations.
        fetchColors();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, independently of the colors download started in onCreateView, so
        // locations can be requested twice.
        fetchLocations();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateUI();
    }

    /**
     * Unlike updateUI, this builds a fresh adapter each time; the item click listener set earlier
     * on the grid stays in place.
     */
    public void refreshLocations() {
        // refresh the adapter with the currently available list of locations
        // in the database.
        if (this.locationsGrid != null) {
            // The null check covers calls made before onCreateView has assigned the grid.
            this.locationsGrid.setAdapter(adapter = new LocationAdapter(loadVisibleLocations()));
        }
    }

    public boolean isColorsLoaded() {
        return colorsLoaded;
    }

    private void updateClimate() {
        // Returns early when isActive is false.
        if (!isActive) return;

        if (AppPreferences.getInstance().isShowClimate()) {
            climateCard.setVisibility(View.VISIBLE);

            // Looks up the climate location by the id that fetchLocations stored under LIVING_ID;
            // when several rows match, the first returned is used.
            List<HomeLocation> climate = HomeLocation.find(HomeLocation.class, "location_id = ?",
                    String.valueOf(AppPreferences.getInstance().getInt("LIVING_ID")));
            // With no matching row, the card stays visible but keeps its previous text and
            // location is not reassigned.
            if (climate.size() > 0) {
                location = climate.get(0);
                AppLogger.log("thermostat state : " + location.getClimateState());
                // climateState on/off
                if (location.getClimateState().equalsIgnoreCase("on")) {
                    // The temperature is shown as value, space and unit, so a display of 22.0 with
                    // unit "C" reads "22.0 C". Any state other than the four handled here leaves
                    // the text and radio selection as they were.
                    climateTv.setText(String.valueOf(location.getTemperatureDisplay() + " " + location.getUnit()));
                    stateGroup.check(R.id.on_rb);
                    heatingIcon.setVisibility(View.INVISIBLE);
                } else if (location.getClimateState().equalsIgnoreCase("off")) {
                    climateTv.setText(getString(R.string.off));
                    stateGroup.check(R.id.off_rb);
                    heatingIcon.setVisibility(View.INVISIBLE);

                } else if (location.getClimateState().equalsIgnoreCase("heating")) {
                    climateTv.setText(String.valueOf(location.getTemperatureDisplay() + " " + location.getUnit()));
                    stateGroup.check(R.id.on_rb);
                    heatingIcon.setVisibility(View.VISIBLE);
                    heatingIcon.setImageResource(R.drawable.hot);

                } else if (location.getClimateState().equalsIgnoreCase("cooling")) {
                    climateTv.setText(String.valueOf(location.getTemperatureDisplay() + " " + location.getUnit()));
                    stateGroup.check(R.id.on_rb);
                    heatingIcon.setVisibility(View.VISIBLE);
                    heatingIcon.setImageResource(R.drawable.cool);
                }

                // climateState (the actual heater / AC state)
                if (location.getClimateState().equalsIgnoreCase("none")) {
                    heatingIcon.setVisibility(View.INVISIBLE);

                } else if (location.getClimateState().equalsIgnoreCase("heating")) {
                    heatingIcon.setVisibility(View.VISIBLE);
                    heatingIcon.setImageResource(R.drawable.climate_heating_anim);
                    // setImageResource does not start a frame animation by itself. The callback
                    // lets the drawable redraw the ImageView, and setVisible(true, true) restarts
                    // it from the first frame before start.
                    if (heatingIcon.getDrawable() instanceof AnimationDrawable) {
                        AnimationDrawable anim = (AnimationDrawable) heatingIcon.getDrawable();
                        anim.setCallback(heatingIcon);
                        anim.setVisible(true, true);
                        anim.start();
                    }

                } else if (location.getClimateState().equalsIgnoreCase("cooling")) {
                    heatingIcon.setVisibility(View.VISIBLE);
                    heatingIcon.setImageResource(R.drawable.climate_cooling_anim);
                    if (heatingIcon.getDrawable() instanceof AnimationDrawable) {
                        AnimationDrawable anim = (AnimationDrawable) heatingIcon.getDrawable();
                        anim.setCallback(heatingIcon);
                        anim.setVisible(true, true);
                        anim.start();
                    }
                }
            }
        } else {
            climateCard.setVisibility(View.GONE);
        }

    }

    private void updateUI() {
        AppLogger.log("ControlFragment-- updateUI" + isActive);
        if (!isActive) return;

        updateClimate();

        // The adapter and item click listener are created on the first call only; later calls
        // reuse the adapter and swap its list contents.
        if (adapter == null) {
            adapter = new LocationAdapter(loadVisibleLocations());

            locationsGrid.setAdapter(adapter);

            locationsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Re-queries the database and indexes the result by grid position. This
                    // matches the grid because both use the same filter and the same order by
                    // name, as long as the table has not changed since the adapter was filled.
                    listener.onLocationSelected(loadVisibleLocations().get(i));
                }
            });
        } else {
            adapter.replaceLocations(loadVisibleLocations());
        }
    }

    /**
     * Runs when sendTemperatureTask fires, after the user stops clicking. It posts only
     * temperature_display, then adopts the server's values for display, climate_on and
     * climate_state.
     */
    private void sendTemperature() {
        showLoading();
        try {
            AppLogger.debug("Temperature is updated by the user");
            JSONObject body = new JSONObject();

            body.put("temperature_display", location.getTemperatureDisplay());
            ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl +
                    "/locations/" + location.getLocationId() + "/temperature", body, new ResponseCallback(getContext()) {
                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    // Only a non-null response whose code equals 100 is treated as success;
                    // anything else shows the network error message when active.
                    if (response != null && response.code == 100) {
                        JSONObject data;
                        try {
                            data = new JSONObject(response.body);
                            // getString accepts a numeric JSON value as text, so both 22 and "22"
                            // parse; a missing key throws JSONException, which is printed and
                            // skips the save and redraw.
                            location.setTemperatureDisplay(Float.parseFloat(data.getString("temperature_display")));
                            if (data.has("climate_on"))
                                location.setClimateOn(data.getBoolean("climate_on"));

                            if (data.has("climate_state"))
                                location.setClimateState(data.getString("climate_state"));

                            location.save();
                            updateUI();
                            AnalyticsManager.getInstance()
                                    .logDetailedEvent("Control", "Temperature Changed", null);
                            // Stores the location's climate reading, not the display value just
                            // sent.
                            AppPreferences.getInstance().setClimateTemp(location.getClimate());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (isActive) showMessage(getString(R.string.network_error_message));
                    }
                    // Placed after the inner try/catch, so the loading indicator is hidden on
                    // success, parse failure and error alike.
                    hideLoading();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the locally saved climate state, which the on and off buttons set to "on" or "off".
     * The reply's thermostat_state replaces it, so a reply of "heating" makes updateClimate check
     * the on button and show the heating animation.
     */
    private void sendThermostatState() {
        showLoading();
        try {
            JSONObject body = new JSONObject();
            body.put("thermostat_state", location.getClimateState());
            ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl + "/locations/" +
                    location.getLocationId() + "/thermostat_state", body, new ResponseCallback(getContext()) {
                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    if (response != null && response.code == 100) {
                        AppLogger.log("climate response : " + response.body);
                        JSONObject data;
                        try {
                            data = new JSONObject(response.body);
                            location.setClimateState(data.getString("thermostat_state"));

                            location.save();
                            updateUI();
                            AnalyticsManager.getInstance()
                                    .logDetailedEvent("Control", "Thermostat State Changed", null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (isActive) showMessage(getString(R.string.network_error_message));
                    }
                    hideLoading();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Backs the grid with a list the adapter owns; the list passed to the constructor is mutated
     * in place by replaceLocations.
     */
    private class LocationAdapter extends BaseAdapter {
        ArrayList<HomeLocation> locations;

        LocationAdapter(ArrayList<HomeLocation> locations) {
            this.locations = locations;
        }

        public void replaceLocations(ArrayList<HomeLocation> locations) {
            // Clears and refills the same list instance rather than swapping references, then
            // notifies the grid to redraw.
            this.locations.clear();
            this.locations.addAll(locations);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return locations.size();
        }

        @Override
        public Object getItem(int i) {
            return locations.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the server location id as the item id.
            return locations.get(i).getLocationId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled views keep their ViewHolder in the tag, so findViewById runs only when a
            // row view is first inflated.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_grid_locations, null);
                holder = new ViewHolder();
                holder.nameView = (AutoResizeTextView) view.findViewById(R.id.listitem_room_name_tv);
                holder.icon = (ImageView) view.findViewById(R.id.location_iv);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.nameView.setText(locations.get(i).getName());
            // The part before the first "?" is hashed as the image key, so "lamp.png?v=2" and
            // "lamp.png?v=3" get the same key while the full string is still passed to the loader.
            String[] splitUrl = locations.get(i).getDisplayState().split("\\?");
            ImageLoader.getInstance(getActivity()).load(holder.icon, Integer.toString(splitUrl[0].hashCode()), locations.get(i).getDisplayState());
            return view;
        }

        class ViewHolder {
            ImageView icon;
            AutoResizeTextView nameView;
        }
    }

    /**
     * Returns a new list on every call, sorted by name ascending, with rows whose hidden flag is
     * set left out.
     */
    private ArrayList<HomeLocation> loadVisibleLocations() {
        ArrayList<HomeLocation> visibleLocations = new ArrayList<>();

        List<HomeLocation> query = HomeLocation.findWithQuery(HomeLocation.class, "select * from home_location order by name ASC");
        for (HomeLocation home : query) {
            if (!home.isHidden()) {
                visibleLocations.add(home);
            }
        }

        return visibleLocations;
    }

    private void fetchLocations() {
        showLoading();

        // Downloads all locations and syncs them into home_location. Rows whose id is absent from
        // the response are left untouched.
        ApiClient.getInstance(getContext()).sendRequest(ApiClient.baseUrl + "/locations", null,
                ApiClient.METHOD_GET, new ResponseCallback(getContext()) {
                    @Override
                    public void onResponse(ApiClient.ApiResponse response) {
                        if (response != null && response.code == 100) {
                            AppLogger.log("controls info : " + response.body);
                            JSONObject jsonResponse;
                            try {

                                jsonResponse = new JSONObject(response.body);
                                JSONArray controlsArray = jsonResponse.getJSONArray("locations");
                                // Reset first so the card is shown only when this response has
                                // exactly one location carrying a temperature key; with two such
                                // locations the counter is 2 and the card stays hidden.
                                AppPreferences.getInstance().setShowClimate(false);
                                int count = 0;
                                // get the temperature count
                                for (int j = 0; j < controlsArray.length(); j++) {
                                    JSONObject location = controlsArray.getJSONObject(j);
                                    if (location.has("temperature"))
                                        count++;
                                }
                                AppPreferences.getInstance().setClimateCounter(count);
                                if (AppPreferences.getInstance().getClimateCounter() == 1)
                                    AppPreferences.getInstance().setShowClimate(true);

                                for (int i = 0; i < controlsArray.length(); i++) {
                                    JSONObject jControl = controlsArray.getJSONObject(i);
                                    // Locations with an empty properties array are skipped
                                    // entirely, neither inserted nor updated.
                                    if (jControl.getJSONArray("properties").length() != 0) {
                                        HomeLocation location = null;
                                        List<HomeLocation> locations = HomeLocation.findWithQuery(HomeLocation.class, "select * from home_location where location_id = ? ",
                                                String.valueOf(jControl.getInt("id")));
                                        // Updates the existing row for this id when one is saved,
                                        // otherwise inserts a new one, so repeated downloads do
                                        // not duplicate locations.
                                        if (locations != null && locations.size() > 0) {
                                            location = locations.get(0);
                                        } else {
                                            location = new HomeLocation();
                                        }

                                        location.setLocationId(jControl.getInt("id"));
                                        location.setName(StringUtils.normalize(jControl.getString("name")));
                                        location.setType(jControl.getString("type"));
                                        location.setUserName(jControl.getString("user_name"));
                                        location.setHidden(jControl.getBoolean("hidden"));
                                        JSONArray propertiesArray = jControl.getJSONArray("properties");
                                        location.setPropertiesJson(propertiesArray.toString());
                                        // Hide a location that only has climate properties when it is the only climate location.
                                        if (!jControl.getBoolean("hidden") && hasOnlyClimateProperties(propertiesArray) && count == 1) {
                                            location.setHidden(true);
                                        }

                                        location.setDisplayState(jControl.getString("display_state"));

                                        // An icon value, when present, overwrites the
                                        // display_state just set; the adapter loads whichever
                                        // string remains as the tile image.
                                        if (jControl.has("icon"))
                                            location.setDisplayState(jControl.getString("icon"));

                                        if (jControl.has("brightness_cont"))
                                            location.setBrightness(String.valueOf(jControl.getInt("brightness_cont")));

                                        if (jControl.has("binary_control"))
                                            location.setBinaryControl(jControl.getBoolean("binary_control"));
                                        else
                                            location.setBinaryControl(false);


                                        if (jControl.has("color")) {
                                            // Only a value that org.json parsed as Integer is
                                            // kept; decimals, strings and JSON null store 0.
                                            if (jControl.get("color") instanceof Integer)
                                                location.setColor(jControl.getInt("color"));
                                            else
                                                location.setColor(0);
                                        }

                                        // color_temperature is handled after color, so when both
                                        // are present its value is what ends up stored.
                                        if (jControl.has("color_temperature")) {
                                            if (jControl.get("color_temperature") instanceof Integer)
                                                location.setColor(jControl.getInt("color_temperature"));
                                            else
                                                location.setColor(0);
                                        }

                                        if (jControl.has("shades"))
                                            location.setShade(jControl.getString("shades"));

                                        if (jControl.has("curtains"))
                                            location.setCurtainState(jControl.getString("curtains"));

                                        if (jControl.has("fans"))
                                            location.setFanState(jControl.getString("fans"));

                                        if (jControl.has("temperature"))
                                            location.setClimate(Float.valueOf(jControl.getString("temperature")));

                                        if (jControl.has("temperature_display"))
                                            location.setTemperatureDisplay(Float.valueOf(jControl.getString("temperature_display")));

                                        if (jControl.has("min_temperature"))
                                            location.setMinTemperature(Float.valueOf(jControl.getString("min_temperature")));

                                        if (jControl.has("max_temperature"))
                                            location.setMaxTemperature(Float.valueOf(jControl.getString("max_temperature")));

                                        if (jControl.has("thermostat_state"))
                                            location.setClimateState(jControl.getString("thermostat_state"));

                                        if (jControl.has("unit"))
                                            location.setUnit(jControl.getString("unit"));

                                        // A plain text search of the serialized properties for the
                                        // quoted word temperature. Each match overwrites the
                                        // shared location and LIVING_ID, so the last matching
                                        // location in response order wins.
                                        if (location.getPropertiesJson().contains("\"temperature\"")) {
                                            ControlFragment.this.location = location;
                                            AppPreferences.getInstance().setInt("LIVING_ID", location.getLocationId());
                                            AppPreferences.getInstance().setClimateTemp(ControlFragment.this.location.getClimate());
                                        }
                                        location.save();
                                    }
                                }
                                // Redraws once after all rows are saved. A JSONException partway
                                // through the list keeps rows already saved but skips this redraw.
                                updateUI();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (isActive) showMessage(getString(R.string.network_error_message));
                            }
                            // Hidden on both the success and parse-failure paths of a 100
                            // response; the else branch hides it for failed responses.
                            hideLoading();
                        } else {
                            hideLoading();
                            if (isActive) showMessage(getString(R.string.network_error_message));
                        }
                    }
                });
    }


    /**
     * Replaces the saved colors with the server's list, then chains into fetchLocations.
     */
    private void fetchColors() {
        showLoading();

        ApiClient.getInstance(getContext()).sendRequest(ApiClient.baseUrl + "/locations/colors", null,
                ApiClient.METHOD_GET, new ResponseCallback(getContext()) {
                    @Override
                    public void onResponse(ApiClient.ApiResponse response) {
                        if (response != null && response.code == 100) {
                            JSONObject jsonResponse;
                            try {
                                // Existing colors are deleted before the body is parsed, so a body
                                // that fails to parse leaves the color table empty.
                                if (ControlColor.count(ControlColor.class) > 0)
                                    ControlColor.deleteAll(ControlColor.class);

                                jsonResponse = new JSONObject(response.body);
                                JSONArray controlColorsArray = jsonResponse.getJSONArray("colors");

                                for (int i = 0; i < controlColorsArray.length(); i++) {
                                    JSONObject jColor = controlColorsArray.getJSONObject(i);
                                    ControlColor color = new ControlColor();
                                    color.setColorId(jColor.getInt("id"));
                                    color.setName(jColor.getString("name"));
                                    color.setUserSelectable(jColor.getBoolean("user_selectable"));
                                    color.setState(jColor.getString("state"));
                                    color.save();
                                }

                                // Set only after the whole list is saved; fetchLocations then runs
                                // its own loading cycle.
                                colorsLoaded = true;
                                fetchLocations();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (isActive) showMessage(getString(R.string.network_error_message));
                                hideLoading();
                            }
                        } else {
                            if (isActive) showMessage(getString(R.string.network_error_message));
                            hideLoading();
                        }
                    }
                });
    }


    // Returns true when every property is a climate property.
    private boolean hasOnlyClimateProperties(JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                if (!climateKeys.contains(array.getString(i))) {
                    return false;
                }
            }
            return true;
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return false;
    }
}
