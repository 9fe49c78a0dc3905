/*
 * Shows and changes the device settings of one home location: brightness or on/off, colour or
 * colour temperature, shades, curtains, fans and a thermostat. In onCreate the location is looked
 * up in the local database by the LOC_ID argument, and in onStart it is fetched again from the
 * server. Each fetch or successful change is saved locally and redrawn by refreshUi, which picks
 * the visible cards from the location's property list, sets every control from the stored values
 * and then attaches the control listeners. Each control posts its new value to its own
 * /locations/{id}/... endpoint, and a response whose code is 100 is the only one written back into
 * homeLocation. Temperature taps are stored at once and sent after a one-second pause through the
 * shared Handler.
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
import ai.brilevik.home.app.views.listeners.RadioGroupCheckListener;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlSettingsFragment extends BaseFragment {

    /**
     * Cards that refreshUi shows or hides from the location's properties list. binaryCard and
     * brightnessCard are alternatives, so at most one of them is visible, and the same holds for
     * lightColorCard and colorTempCard.
     */
    private CardView brightnessCard,binaryCard,colorTempCard, shadesCard, lightColorCard, curtainsCard, fansCard, climateCard;
    /**
     * The snapping and mapping code treats every one of these bars as a 0 to 100 scale, for
     * example shades snap to 0, 25, 50, 75 or 100.
     */
    private SeekBar brightnessSeekBar, colorTempSeekBar, shadesSeekBar, fansSeekBar;
    private RelativeLayout parentLayout, colorRow;
    private NestedScrollView scrollView;
    private TextView currentColorText, climateValueText, plusText, minusText;
    /**
     * Taken from the LOC_ID argument, or -1 when the argument is absent, in which case no local
     * record is looked up in onCreate.
     */
    private int locationId;
    /**
     * The record that every control reads and writes. It is null until a local row or a server
     * response supplies it, and refreshUi does nothing while it is null, so listeners are never
     * attached without it.
     */
    private HomeLocation homeLocation;
    /**
     * Both lists are read once in onCreate. colorTemperatures holds the rows with ids from 1000
     * up, and its size sets how many steps the colour temperature bar has.
     */
    private List<ControlColor> colorTemperatures, selectableColors;
    private MaterialRadioGroup controlLightStateGroup, climateStateGroup, curtainsGroup;
    /**
     * lightOnButton and lightOffButton send brightness 100 and 0. climateOnButton and
     * climateOffButton set the thermostat state to "on" or "off".
     */
    private MaterialRadioButton lightOnButton, lightOffButton, climateOnButton, climateOffButton;
    private ImageView heatingCoolingIcon;
    /**
     * Built in onCreate with setCancelable(false), so the back key cannot dismiss it while a
     * request is pending.
     */
    private ProgressDialog progressDialog;

    /**
     * JSON keys and the thermostat state strings that updateClimate compares case-insensitively
     * against the stored climate state.
     */
    private final String climateOnKey = "climate_on", climateStateKey = "climate_state", temperatureDisplayKey = "temperature_display", onValue = "on", offValue = "off",
            heatingValue = "heating", coolingValue = "cooling", noneValue = "none";

    /**
     * Quiet period in milliseconds after the last plus or minus tap before the temperature is
     * sent.
     */
    private final int refreshDelayMs = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colours the user may pick. They also supply the name shown in currentColorText through
        // getColorName.
        selectableColors = ControlColor.find(ControlColor.class,"user_selectable = ?","1");
        colorTemperatures = ControlColor.find(ControlColor.class,"color_id >= ?","1000");
        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments bundle.
        locationId = getArguments().getInt("LOC_ID",-1);
        if(locationId!=-1) {
            // Only the first matching row is used, and homeLocation stays null when there is none,
            // for example when locationId is -1.
            List<HomeLocation> locations = HomeLocation.findWithQuery(HomeLocation.class,"select * from home_location where location_id = ? ",String.valueOf(locationId));
            if(locations != null && locations.size()>0) {
                homeLocation = locations.get(0);
            }
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        if(homeLocation != null) {
            // Screen name is the location name plus " Settings", so a location named Kitchen is
            // logged as "Kitchen Settings".
            AnalyticsManager.getInstance().logScreenView(homeLocation.getName() + " Settings");
        }
        // IS_CONNECTED defaults to false, so a missing flag also shows the network error message
        // when isActive is set.
        if(!getArguments().getBoolean("IS_CONNECTED",false) && isActive) {
            showMessage(getString(R.string.network_error_message));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, after onCreateView has bound the views that loadLocation's
        // clearListeners call touches. Coming back to the screen therefore always fetches the
        // location again.
        loadLocation();
    }

    /**
     * Fetches the location from the server, merges it into the local row with the same id (or a
     * new row), saves it and redraws. The listeners stay detached until refreshUi reattaches them,
     * so touches during the request send nothing.
     */
    private void loadLocation() {
        clearListeners();
        ApiClient.getInstance(getActivity()).sendRequest(ApiClient.baseUrl + "/locations/" + locationId, null, ApiClient.METHOD_GET, new ResponseCallback(getContext()) {

            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                if(response!=null) {
                    // A null response, or one with any code other than 100, is ignored here
                    // without a message, and the screen keeps the stored values.
                    if(response.code == 100) {
                        AppLogger.log("Response Locations : "+response.body);
                        try {
                            JSONObject jsonObject = new JSONObject(response.body);
                            HomeLocation location;
                            // Matches by the id in the response rather than by locationId, so the
                            // update lands on the row that the server names.
                            List<HomeLocation> locationList = HomeLocation.findWithQuery(HomeLocation.class,"select * from home_location where location_id = ? ",String.valueOf(jsonObject.getInt("id")));
                            if(locationList!=null && locationList.size()>0) {
                                location = locationList.get(0);
                            }else {
                                location = new HomeLocation();
                            }
                            // id, name, type, user_name, hidden, properties and display_state are
                            // required. If any one is missing, getX throws JSONException and
                            // nothing below is saved.
                            location.setLocationId(jsonObject.getInt("id"));
                            location.setName(StringUtils.capitalize(jsonObject.getString("name")));
                            location.setType(jsonObject.getString("type"));
                            location.setUserName(jsonObject.getString("user_name"));
                            location.setHidden(jsonObject.getBoolean("hidden"));
                            // The properties array is kept as JSON text and parsed again in
                            // refreshUi to choose which cards to show.
                            location.setPropertiesJson(jsonObject.getJSONArray("properties").toString());
                            location.setDisplayState(jsonObject.getString("display_state"));
                            if(jsonObject.has("icon")) {
                                location.setDisplayState(jsonObject.getString("icon"));
                            }
                            // Brightness is stored as text. When the key is absent the stored
                            // value is not touched, and a null brightness later tells the
                            // listeners and update methods that the property is off.
                            if(jsonObject.has("brightness_cont")) {
                                location.setBrightness(String.valueOf(jsonObject.getInt("brightness_cont")));
                            }
                            // An absent binary_control means false, which makes refreshUi show the
                            // brightness slider rather than the on/off card.
                            if (jsonObject.has("binary_control")) {
                                location.setBinaryControl(jsonObject.getBoolean("binary_control"));
                            } else {
                                location.setBinaryControl(false);
                            }

                            // Any value that is not an Integer, such as JSON null or a string, is
                            // stored as colour 0.
                            if(jsonObject.has("color")) {
                                if(jsonObject.get("color") instanceof Integer) {
                                    location.setColor(jsonObject.getInt("color"));
                                } else {
                                    location.setColor(0);
                                }
                            }

                            // colour_temperature is written to the same colour field and is
                            // checked second, so it wins when both keys are present. For example,
                            // colour 3 plus colour_temperature 1002 leaves 1002.
                            if(jsonObject.has("color_temperature")) {
                                if (jsonObject.get("color_temperature") instanceof Integer) {
                                    location.setColor(jsonObject.getInt("color_temperature"));
                                } else {
                                    location.setColor(0);
                                }
                            }
                            // shades, curtains and fans keep their server strings as they are. A
                            // key that is absent leaves the stored state as it was.
                            if(jsonObject.has("shades")) {
                                location.setShade(jsonObject.getString("shades"));
                            }

                            if(jsonObject.has("curtains")) {
                                location.setCurtainState(jsonObject.getString("curtains"));
                            }

                            if(jsonObject.has("fans")) {
                                location.setFanState(jsonObject.getString("fans"));
                            }

                            // The row is saved before it becomes homeLocation, so any later read
                            // from the database matches what refreshUi draws.
                            location.save();
                            homeLocation = location;
                            refreshUi();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Called only at the end of refreshUi, after its null check, so every handler here can use
     * homeLocation directly. Each setter holds one listener, so repeated calls replace the
     * handlers and do not stack them.
     */
    private void setupListeners(){
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A null brightness means the location has no brightness value, so the thumb goes
                // back to 0 and nothing is sent.
                if(homeLocation.getBrightness()!=null) {
                    saveBrightness(String.valueOf(seekBar.getProgress()));
                }else {
                    seekBar.setProgress(0);
                    if(isActive) {
                        showMessage("This property not enabled");
                    }
                }
            }
        });

        lightOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On is sent as full brightness 100, and off below is sent as 0. Both go through
                // the same brightness endpoint as the slider.
                saveBrightness(String.valueOf(100));
            }
        });

        lightOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveBrightness(String.valueOf(0));
            }
        });



        colorTempSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // With fewer than two temperatures there are no steps to divide between, so
                // release does nothing and no request is sent.
                if(colorTemperatures.size()>1) {
                    // Snap to the nearest step; each step maps to a colour temperature id counted up from 1000
                    int offset = 100/(colorTemperatures.size()-1);
                    // Rounds to the nearest multiple of offset using integer division. With 5
                    // temperatures offset is 25, and progress 60 gives (60+12)/25*25 = 50.
                    int progress = (seekBar.getProgress()+offset/2)/offset*offset;
                    // The step index is added to 1000 to get the id, so progress 50 with offset 25
                    // is id 1002. With 4 temperatures offset is 33 and progress 100 snaps to 99,
                    // which is id 1003.
                    int color = progress/offset+1000;
                    seekBar.setProgress(progress);
                    saveColorTemperature(color);
                }
            }
        });

        shadesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A null shade means the property is off, so the thumb resets to 0 and a message
                // is shown instead of a request.
                if(homeLocation.getShade()!=null) {
                    int progress = seekBar.getProgress();
                    // Bands map a release point to the nearest of five states and snap the thumb
                    // to match. 0 to 14 is closed, 15 to 34 is one quarter, 35 to 64 is half, 65
                    // to 84 is three quarters and 85 up is open. For example, 40 sends "half" and
                    // moves to 50.
                    if (progress >= 0 && progress < 15) {
                        saveShades("closed");
                        seekBar.setProgress(0);
                    } else if (progress >= 15 && progress < 35) {
                        saveShades("one_quarter");
                        seekBar.setProgress(25);
                    } else if (progress >= 35 && progress < 65) {
                        saveShades("half");
                        seekBar.setProgress(50);
                    } else if (progress >= 65 && progress < 85) {
                        saveShades("three_quarters");
                        seekBar.setProgress(75);
                    } else if (progress >= 85) {
                        saveShades("open");
                        seekBar.setProgress(100);
                    }
                }else {
                    seekBar.setProgress(0);
                    if(isActive) {
                        showMessage("This property not enabled");
                    }
                }
            }
        });

        fansSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(homeLocation.getFanState()!=null) {
                    int progress = seekBar.getProgress();
                    // Fan bands are 0 to 15 for off, 16 to 49 for low, 50 to 85 for medium and 86
                    // up for high. The thumb snaps to 0, 33, 66 or 100, the same points updateFans
                    // sets from the stored state.
                    if (progress >= 0 && progress < 16) {
                        saveFans("off");
                        seekBar.setProgress(0);
                    } else if (progress >= 16 && progress < 50) {
                        saveFans("low");
                        seekBar.setProgress(33);
                    } else if (progress >= 50 && progress < 86) {
                        saveFans("medium");
                        seekBar.setProgress(66);
                    } else if (progress >= 84) {
                        saveFans("high");
                        seekBar.setProgress(100);
                    }
                }else {
                    seekBar.setProgress(0);
                    if(isActive) {
                        showMessage("This property not enabled");
                    }
                }
            }
        });

        curtainsGroup.setOnCheckedChangeListener(new RadioGroupCheckListener() {
            @Override
            public void onCheckedChanged(MaterialRadioGroup group, int checkedId) {
                // A null curtain state means the property is off. The message is shown, but the
                // radio selection is left where the user put it.
                if(homeLocation.getCurtainState()!=null) {
                    if (checkedId == R.id.curtains_close_rb) {
                        saveCurtains("closed");
                    } else if (checkedId == R.id.curtains_open_rb) {
                        saveCurtains("open");
                    }
                } else {
                    if(isActive) {
                        showMessage("This property not enabled");
                    }
                }
            }
        });

        plusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps by exactly 1 and stops at getMaxTemperature. From 21 with a maximum of 22,
                // one tap gives 22 and the next shows the limit message.
                float value = homeLocation.getTemperatureDisplay();
                float max = homeLocation.getMaxTemperature();
                if(value<max) {
                    homeLocation.setTemperatureDisplay(value+1);
                    // Raising the set point switches a thermostat that is off on locally, with
                    // state "on", before the value is sent.
                    if(!homeLocation.isClimateOn()) {
                        homeLocation.setClimateOn(true);
                        homeLocation.setClimateState(onValue);
                    }
                    homeLocation.save();
                    // Removing the pending task before posting again resets the one-second wait on
                    // every tap. Taps at 0, 400 and 700 ms send one request at about 1700 ms,
                    // carrying the last value.
                    handler.removeCallbacks(saveTemperatureTask);
                    handler.postDelayed(saveTemperatureTask,refreshDelayMs);
                } else {
                    if(isActive) {
                        showMessage("Reached maximum limit");
                    }
                }
            }
        });

        minusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the plus handler. It steps down by 1 and stops at getMinTemperature, so
                // a set point equal to the minimum cannot go lower.
                float value = homeLocation.getTemperatureDisplay();
                float min = homeLocation.getMinTemperature();
                if(value>min) {
                    homeLocation.setTemperatureDisplay(value-1);
                    if(!homeLocation.isClimateOn()) {
                        homeLocation.setClimateOn(true);
                        homeLocation.setClimateState(onValue);
                    }
                    homeLocation.save();
                    handler.removeCallbacks(saveTemperatureTask);
                    handler.postDelayed(saveTemperatureTask,refreshDelayMs);
                } else {
                    if(isActive) {
                        showMessage("Reached minimum limit");
                    }
                }
            }
        });

        climateOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is stored locally first, because saveThermostatState reads it from
                // homeLocation to build the request. The server's reply then replaces it.
                homeLocation.setClimateOn(true);
                homeLocation.setClimateState(onValue);
                homeLocation.save();
                saveThermostatState();
            }
        });

        climateOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homeLocation.setClimateOn(false);
                homeLocation.setClimateState(offValue);
                homeLocation.save();
                saveThermostatState();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means layout parameters on the layout's root element are not
        // applied against a parent.
        View view = inflater.inflate(R.layout.fragment_control_settings,null);
        brightnessCard = (CardView) view.findViewById(R.id.light_brightness_cv);
        binaryCard = (CardView) view.findViewById(R.id.light_binary_cv);
        colorTempCard = (CardView) view.findViewById(R.id.lighting_color_temp_cv);
        shadesCard = (CardView) view.findViewById(R.id.shades_cv);
        lightColorCard = (CardView) view.findViewById(R.id.light_color_cv);
        curtainsCard = (CardView) view.findViewById(R.id.curtains_cv);
        fansCard = (CardView) view.findViewById(R.id.fans_cv);
        climateCard = (CardView) view.findViewById(R.id.control_climate_cv);
        // Labels for the two ends of the colour temperature bar are upper-cased in code rather
        // than in the string resources.
        TextView tv = (TextView)view.findViewById(R.id.seek_yellower_tv);
        tv.setText(getString(R.string.yellower).toUpperCase());
        tv =(TextView)view.findViewById(R.id.seek_whiter_tv);
        tv.setText(getString(R.string.whiter).toUpperCase());

        scrollView = (NestedScrollView)view.findViewById(R.id.fragment_parent_sv);
        parentLayout = (RelativeLayout)view.findViewById(R.id.fragment_parent_rl);
        // Setting any click listener, even an empty one, makes the layout clickable, so taps on
        // its background are consumed here.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        currentColorText = (TextView)view.findViewById(R.id.current_color_tv);
        colorRow = (RelativeLayout)view.findViewById(R.id.light_color_rl);
        // Tapping the colour row opens the single-choice list built by showColorPicker.
        colorRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker();
            }
        });
        brightnessSeekBar = (SeekBar)view.findViewById(R.id.light_brightness_sb);
        colorTempSeekBar = (SeekBar)view.findViewById(R.id.light_color_temp_sb);
        shadesSeekBar = (SeekBar)view.findViewById(R.id.shades_seekbar);
        curtainsGroup = (MaterialRadioGroup)view.findViewById(R.id.curtains_state_rb);
        fansSeekBar = (SeekBar)view.findViewById(R.id.fans_seekbar);
        controlLightStateGroup = (MaterialRadioGroup)view.findViewById(R.id.control_light_state_rb);
        lightOnButton = (MaterialRadioButton) view.findViewById(R.id.light_on_rb);
        lightOffButton = (MaterialRadioButton) view.findViewById(R.id.light_off_rb);
        climateValueText = (TextView)view.findViewById(R.id.climate_control_value_tv);
        climateStateGroup = (MaterialRadioGroup)view.findViewById(R.id.control_climate_state_rb);
        climateOnButton = (MaterialRadioButton) view.findViewById(R.id.on_rb);
        climateOffButton = (MaterialRadioButton) view.findViewById(R.id.off_rb);
        plusText = (TextView)view.findViewById(R.id.plus_tv);
        minusText = (TextView)view.findViewById(R.id.minus_tv);
        heatingCoolingIcon = (ImageView)view.findViewById(R.id.heating_cooling_iv);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the views from the locally stored location before the network reload in onStart()
        // replaces it.
        refreshUi();
    }

    /**
     * Detaches the handlers that send requests, so a pending save is not followed by another one.
     * Only setupListeners, reached at the end of refreshUi, puts them back.
     */
    private void clearListeners(){
        brightnessSeekBar.setOnSeekBarChangeListener(null);

        lightOnButton.setOnClickListener(null);
        lightOffButton.setOnClickListener(null);

        shadesSeekBar.setOnSeekBarChangeListener(null);

        fansSeekBar.setOnSeekBarChangeListener(null);

        curtainsGroup.setOnCheckedChangeListener(null);

        minusText.setOnClickListener(null);

        plusText.setOnClickListener(null);

        climateOnButton.setOnClickListener(null);
        climateOffButton.setOnClickListener(null);
    }

    private void refreshUi() {
        // refreshUi() is also reached from network callbacks, which may arrive at any time. No
        // views are touched while isAdded() is false, nor before a location is stored or loaded.
        if(!isAdded() || homeLocation == null) {
            return;
        }
        // Runs before the properties are parsed, so the colour name is refreshed even when the
        // properties JSON fails to parse.
        currentColorText.setText(getColorName());
        try {
            // A parse failure skips the card visibility below but still runs the update methods
            // and setupListeners, leaving the cards as they were.
            JSONArray propertyArray = new JSONArray(homeLocation.getPropertiesJson());
            Set<String> properties = new HashSet<String>();
            for (int i = 0; i < propertyArray.length(); i++) {
                properties.add(propertyArray.getString(i));
            }
            if (properties.contains("brightness")) {
                // The on/off card replaces the slider only when the properties list has
                // binary_control and the stored flag is also true.
                if ((properties.contains("binary_control")) && (homeLocation.getBinaryControl() == true)) {
                    binaryCard.setVisibility(View.VISIBLE);
                    brightnessCard.setVisibility(View.GONE);
                } else {
                    binaryCard.setVisibility(View.GONE);
                    brightnessCard.setVisibility(View.VISIBLE);
                }
            } else {
                binaryCard.setVisibility(View.GONE);
                brightnessCard.setVisibility(View.GONE);
            }

            // Any location with the colour property gets the colour picker card, which also lists
            // the temperatures. The temperature slider appears only when colour_temperature is
            // present without colour.
            if ((properties.contains("color")) && (properties.contains("color_temperature"))) {
                lightColorCard.setVisibility(View.VISIBLE);
                colorTempCard.setVisibility(View.GONE);
            } else if ((properties.contains("color_temperature")) && (!properties.contains("color"))) {
                lightColorCard.setVisibility(View.GONE);
                colorTempCard.setVisibility(View.VISIBLE);
            } else if ((!properties.contains("color_temperature")) && (properties.contains("color"))) {
                lightColorCard.setVisibility(View.VISIBLE);
                colorTempCard.setVisibility(View.GONE);
            } else {
                lightColorCard.setVisibility(View.GONE);
                colorTempCard.setVisibility(View.GONE);
            }

            if (properties.contains("shades")) {
                shadesCard.setVisibility(View.VISIBLE);
            } else {
                shadesCard.setVisibility(View.GONE);
            }
            if (properties.contains("curtains")) {
                curtainsCard.setVisibility(View.VISIBLE);
            } else {
                curtainsCard.setVisibility(View.GONE);
            }
            if (properties.contains("fans")) {
                fansCard.setVisibility(View.VISIBLE);
            } else {
                fansCard.setVisibility(View.GONE);
            }
            // The climate card also depends on the stored climate counter being above 1, so a
            // location with the temperature property alone still hides it.
            if(properties.contains("temperature") && AppPreferences.getInstance().getClimateCounter()>1) {
                climateCard.setVisibility(View.VISIBLE);
            }
            else {
                climateCard.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The controls are set first and setupListeners runs last, which restores the handlers
        // that loadLocation or a save method had detached.
        updateBrightness();
        updateLightState();
        updateColorTemperature();
        updateShades();
        updateCurtains();
        updateFans();
        updateClimate();
        setupListeners();
    }

    private void updateBrightness(){
        // A null brightness leaves the bar where it was. Text that is not a number sets it to 0.
        if(homeLocation.getBrightness()!=null) {
            try {
                int progress = Integer.parseInt(homeLocation.getBrightness());
                brightnessSeekBar.setProgress(progress);
            }catch (NumberFormatException e) {
                brightnessSeekBar.setProgress(0);
            }
        }
    }

    private void updateLightState() {
        if (homeLocation.getBrightness() != null) {
            try {
                int progress = Integer.parseInt(homeLocation.getBrightness());
                // Any brightness above 0 counts as on. Text that is not a number shows off, and a
                // null brightness leaves the group as it was.
                if (progress > 0) {
                    controlLightStateGroup.check(R.id.light_on_rb);
                } else {
                    controlLightStateGroup.check(R.id.light_off_rb);
                }
            } catch (NumberFormatException e) {
                controlLightStateGroup.check(R.id.light_off_rb);
            }
        }
    }

    private void updateColorTemperature() {
        // 50 is the fallback when no temperature matches the stored colour, such as when a regular
        // colour is stored.
        int colorTempProgress = 50;
        int selectedColor = homeLocation.getColor();
        if(colorTemperatures.size()>1) {
            for(ControlColor cc: colorTemperatures) {
                if(selectedColor == cc.getColorId()) {
                    // Inverts the slider mapping by treating ids as steps counted from 1000. With
                    // 5 temperatures, stored id 1002 gives 25*2 = 50.
                    colorTempProgress = (100/(colorTemperatures.size()-1))*(selectedColor-1000);
                }
            }
        }
        colorTempSeekBar.setProgress(colorTempProgress);
    }

    private void updateShades(){
        if(homeLocation.getShade()!=null) {
            // Any state other than the five known strings leaves the bar unchanged. A null state
            // sets it to 0.
            switch (homeLocation.getShade()) {
                case "closed":
                    shadesSeekBar.setProgress(0);
                    break;
                case "one_quarter":
                    shadesSeekBar.setProgress(25);
                    break;
                case "half":
                    shadesSeekBar.setProgress(50);
                    break;
                case "three_quarters":
                    shadesSeekBar.setProgress(75);
                    break;
                case "open":
                    shadesSeekBar.setProgress(100);
                    break;
            }
        }else {
            shadesSeekBar.setProgress(0);
        }
    }

    private void updateCurtains() {
        if (homeLocation.getCurtainState() != null) {
            // Unknown strings leave the selection unchanged, while a null state selects closed.
            switch (homeLocation.getCurtainState()) {
                case "closed":
                    curtainsGroup.check(R.id.curtains_close_rb);
                    break;
                case "open":
                    curtainsGroup.check(R.id.curtains_open_rb);
                    break;
            }
        } else {
            curtainsGroup.check(R.id.curtains_close_rb);
        }
    }

    /**
     * Works in two passes over the climate state. The first sets the value text, the radio
     * selection and a still icon. The second replaces the icon with an animation for heating or
     * cooling, or hides it for "none".
     */
    private void updateClimate() {
        if(homeLocation != null) {
            AppLogger.log("thermostat state : "+homeLocation.getClimateState());
            if(homeLocation.getClimateState().equalsIgnoreCase(onValue)) {
                // The text is the set point and unit joined by a space, for example 21.0 and C
                // give "21.0 C". "none" matches no branch in this pass, so the text stays as it
                // was.
                climateValueText.setText(String.valueOf(homeLocation.getTemperatureDisplay()+" "+homeLocation.getUnit()));
                climateStateGroup.check(R.id.on_rb);
                heatingCoolingIcon.setVisibility(View.INVISIBLE);
            }else if(homeLocation.getClimateState().equalsIgnoreCase(offValue)) {
                climateValueText.setText(getString(R.string.off));
                climateStateGroup.check(R.id.off_rb);
                heatingCoolingIcon.setVisibility(View.INVISIBLE);
            } else if(homeLocation.getClimateState().equalsIgnoreCase(heatingValue)) {
                climateValueText.setText(String.valueOf(homeLocation.getTemperatureDisplay()+" "+homeLocation.getUnit()));
                climateStateGroup.check(R.id.on_rb);
                heatingCoolingIcon.setVisibility(View.VISIBLE);
                heatingCoolingIcon.setImageResource(R.drawable.hot);
            } else if(homeLocation.getClimateState().equalsIgnoreCase(coolingValue)) {
                climateValueText.setText(String.valueOf(homeLocation.getTemperatureDisplay()+" "+homeLocation.getUnit()));
                climateStateGroup.check(R.id.on_rb);
                heatingCoolingIcon.setVisibility(View.VISIBLE);
                heatingCoolingIcon.setImageResource(R.drawable.cool);
            }

            if (homeLocation.getClimateState().equalsIgnoreCase(noneValue)) {
                heatingCoolingIcon.setVisibility(View.INVISIBLE);
            } else if (homeLocation.getClimateState().equalsIgnoreCase(heatingValue)) {
                heatingCoolingIcon.setVisibility(View.VISIBLE);
                heatingCoolingIcon.setImageResource(R.drawable.climate_heating_anim);
                // The animation is started only when the resource really produced an
                // AnimationDrawable, and it is bound to the icon as its callback so its frames
                // redraw that view.
                if (heatingCoolingIcon.getDrawable() instanceof AnimationDrawable) {
                    AnimationDrawable mDrawable = (AnimationDrawable) heatingCoolingIcon.getDrawable();
                    mDrawable.setCallback(heatingCoolingIcon);
                    mDrawable.setVisible(true, true);
                    mDrawable.start();
                }
            } else if (homeLocation.getClimateState().equalsIgnoreCase(coolingValue)) {
                heatingCoolingIcon.setVisibility(View.VISIBLE);
                heatingCoolingIcon.setImageResource(R.drawable.climate_cooling_anim);
                if (heatingCoolingIcon.getDrawable() instanceof AnimationDrawable) {
                    AnimationDrawable mDrawable = (AnimationDrawable) heatingCoolingIcon.getDrawable();
                    mDrawable.setCallback(heatingCoolingIcon);
                    mDrawable.setVisible(true, true);
                    mDrawable.start();
                }
            }
        }
    }

    private void updateFans() {
        if (homeLocation.getFanState() != null) {
            // Mirrors the fan snapping points. Unknown strings leave the bar unchanged, and a null
            // state sets it to 0.
            switch (homeLocation.getFanState()) {
                case "off":
                    fansSeekBar.setProgress(0);
                    break;
                case "low":
                    fansSeekBar.setProgress(33);
                    break;
                case "medium":
                    fansSeekBar.setProgress(66);
                    break;
                case "high":
                    fansSeekBar.setProgress(100);
                    break;
            }
        } else {
            fansSeekBar.setProgress(0);
        }
    }

    /**
     * Returns the name of the first selectable colour whose id equals the stored colour, or
     * "Other" when none does, for example when a colour temperature id is stored.
     */
    private String getColorName(){
        for(ControlColor cc: selectableColors) {
            if(cc.getColorId() == homeLocation.getColor()) {
                return cc.getName();
            }
        }
        return "Other";
    }

    private void showColorPicker() {
        AlertDialog.Builder colorDialogBuilder = new AlertDialog.Builder(getActivity());
        colorDialogBuilder.setTitle(getActivity().getResources().getString(R.string.select_color));
        final ArrayAdapter<ControlColor> arrayAdapter = new ArrayAdapter<ControlColor>(
                getActivity(),
                android.R.layout.select_dialog_singlechoice);
        int selected = 0;
        // Temperatures come first and selectable colours after them, so adapter positions follow
        // that order.
        List<ControlColor> colors = new ArrayList<>(colorTemperatures);
        colors.addAll(selectableColors);
        // selected ends up at the last entry whose id matches the stored colour, or at 0 when
        // nothing matches.
        for(int i=0;i<colors.size();i++) {
            ControlColor color = colors.get(i);
            if(color.getColorId() == homeLocation.getColor()) {
                selected = i;
            }
            arrayAdapter.add(color);
        }
        colorDialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        colorDialogBuilder.setSingleChoiceItems(arrayAdapter, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any entry, including a colour temperature one, is sent through saveColor by its
                // id.
                ControlColor selectedColor = arrayAdapter.getItem(which);
                saveColor(selectedColor.getColorId());
                dialog.dismiss();
            }
        });
        colorDialogBuilder.show();
    }

    /**
     * Posts the colour id, then on code 100 stores the colour from the response, not the requested
     * one. Any other result shows the network message. The progress dialog is hidden in both
     * cases.
     */
    private void saveColor(final int color) {
        clearListeners();
        showProgress();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("color",color);
            ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl + "/locations/" + homeLocation.getLocationId()+"/color", jsonObject, new ResponseCallback(getContext()) {

                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    if(response!=null && response.code == 100) {
                        AppLogger.log("save brightness response : "+response.body);
                        try {
                            JSONObject jsonObject = new JSONObject(response.body);
                            // The reply must carry an integer colour. Otherwise JSONException
                            // skips the save and refreshUi, and the listeners stay detached.
                            homeLocation.setColor(jsonObject.getInt("color"));
                            homeLocation.save();
                            currentColorText.setText(getColorName());
                            AnalyticsManager.getInstance().logDetailedEvent("Control",homeLocation.getName()+" Color Changed",null);
                            refreshUi();
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    } else {
                        if(isActive) {
                            showMessage(getString(R.string.network_error_message));
                        }
                    }
                    hideProgress();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as saveColor but against the colour_temperature endpoint, with the id computed by
     * the slider.
     */
    private void saveColorTemperature(final int color) {
        clearListeners();
        showProgress();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("color_temperature",color);
            ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl + "/locations/" + homeLocation.getLocationId()+"/color_temperature", jsonObject, new ResponseCallback(getContext()) {

                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    if(response!=null && response.code == 100) {
                        AppLogger.log("save brightness response : "+response.body);
                        try {
                            JSONObject jsonObject = new JSONObject(response.body);
                            // The confirmed temperature goes into the same colour field that
                            // updateColorTemperature and getColorName read.
                            homeLocation.setColor(jsonObject.getInt("color_temperature"));
                            homeLocation.save();
                            currentColorText.setText(getColorName());
                            AnalyticsManager.getInstance().logDetailedEvent("Control",homeLocation.getName()+" Color Temperature Changed",null);
                            refreshUi();
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    } else {
                        if(isActive) {
                            showMessage(getString(R.string.network_error_message));
                        }
                    }
                    hideProgress();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers pass String.valueOf of an int, so parseInt succeeds and the value goes out as a JSON
     * number.
     */
    private void saveBrightness(final String brightness) {
        clearListeners();
        showProgress();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("brightness_cont",Integer.parseInt(brightness));
            AppLogger.log("brightness request json : "+jsonObject.toString());
            ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl + "/locations/" + homeLocation.getLocationId()+"/brightness_cont", jsonObject, new ResponseCallback(getContext()) {

                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    if(response!=null && response.code == 100) {
                        AppLogger.log("save brightness response : "+response.body);
                        try {
                            JSONObject jsonObject = new JSONObject(response.body);
                            // The reply is read with getString and kept as text, so 40 becomes
                            // "40", which updateBrightness parses back.
                            homeLocation.setBrightness(jsonObject.getString("brightness_cont"));
                            homeLocation.save();
                            AnalyticsManager.getInstance().logDetailedEvent("Control",homeLocation.getName()+" Brightness Changed",null);
                            refreshUi();
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    } else {
                        if(isActive) {
                            showMessage(getString(R.string.network_error_message));
                        }
                    }
                    hideProgress();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one of the five shade strings chosen by the slider bands. On code 100 it stores the
     * shade from the reply and redraws.
     */
    private void saveShades(final String shade) {
        showProgress();
        clearListeners();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("shades",shade);
            ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl + "/locations/" + homeLocation.getLocationId()+"/shades", jsonObject, new ResponseCallback(getContext()) {

                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    if(response!=null && response.code == 100) {
                        AppLogger.log("save brightness response : "+response.body);
                        try {
                            JSONObject jsonObject = new JSONObject(response.body);
                            homeLocation.setShade(jsonObject.getString("shades"));
                            homeLocation.save();
                            AnalyticsManager.getInstance().logDetailedEvent("Control",homeLocation.getName()+" Shades Changed",null);
                            refreshUi();
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    } else {
                        if(isActive) {
                            showMessage(getString(R.string.network_error_message));
                        }
                    }
                    hideProgress();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "closed" or "open" from the radio group. On code 100 it stores the curtain state from
     * the reply.
     */
    private void saveCurtains(final String curtains) {
        showProgress();
        clearListeners();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("curtains", curtains);
            ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl + "/locations/" + homeLocation.getLocationId() + "/curtains", jsonObject, new ResponseCallback(getContext()) {
                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    if (response != null && response.code == 100) {
                        AppLogger.log("save curtains state : " + response.body);
                        try {
                            JSONObject jsonObject = new JSONObject(response.body);
                            homeLocation.setCurtainState(jsonObject.getString("curtains"));
                            homeLocation.save();
                            AnalyticsManager.getInstance().logDetailedEvent("Control",homeLocation.getName()+" Curtains Changed",null);
                            refreshUi();
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    } else {
                        if (isActive) {
                            showMessage(getString(R.string.network_error_message));
                        }
                    }
                    hideProgress();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "off", "low", "medium" or "high" from the fan bands. On code 100 it stores the fan
     * state from the reply.
     */
    private void saveFans(final String fan) {
        showProgress();
        clearListeners();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fans", fan);
            ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl + "/locations/" + homeLocation.getLocationId() + "/fans", jsonObject, new ResponseCallback(getContext()) {
                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    if (response != null && response.code == 100) {
                        AppLogger.log("save fans state : " + response.body);
                        try {
                            JSONObject jsonObject = new JSONObject(response.body);
                            homeLocation.setFanState(jsonObject.getString("fans"));
                            homeLocation.save();
                            AnalyticsManager.getInstance().logDetailedEvent("Control",homeLocation.getName()+" Fans Changed",null);
                            refreshUi();
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    } else {
                        if (isActive) {
                            showMessage(getString(R.string.network_error_message));
                        }
                    }
                    hideProgress();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from saveTemperatureTask after the quiet period. Unlike most save methods it does not
     * detach listeners, so taps during the request are still stored and scheduled again.
     */
    private void saveTemperature() {
        showProgress();
        try {
            JSONObject jsonObject = new JSONObject();
            // Reads the set point when the task fires, so it sends the result of every tap made
            // before then.
            jsonObject.put(temperatureDisplayKey,homeLocation.getTemperatureDisplay());
            ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl + "/locations/"+homeLocation.getLocationId()+"/temperature", jsonObject, new ResponseCallback(getContext()) {

                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    if(response!=null && response.code == 100) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body);
                            // The value is read as text and parsed, so the reply may give it as a
                            // number or as a numeric string.
                            homeLocation.setTemperatureDisplay(Float.parseFloat(jsonObject.getString(temperatureDisplayKey)));
                            // climate_on and climate_state are optional in the reply. When absent,
                            // the values set by the tap handlers stay.
                            if(jsonObject.has(climateOnKey)) {
                                homeLocation.setClimateOn(jsonObject.getBoolean(climateOnKey));
                            }
                            if(jsonObject.has(climateStateKey)) {
                                homeLocation.setClimateState(jsonObject.getString(climateStateKey));
                            }
                            homeLocation.save();
                            refreshUi();
                            AnalyticsManager.getInstance().logDetailedEvent("Control","Temperature Changed",null);
                            AppPreferences.getInstance().setClimateTemp(homeLocation.getClimate());
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    } else {
                        if(isActive) {
                            showMessage(getString(R.string.network_error_message));
                        }
                    }
                    hideProgress();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the locally stored state, "on" or "off" from the climate buttons, under
     * thermostat_state, and stores whatever state the reply returns.
     */
    private void saveThermostatState() {
        showProgress();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("thermostat_state",homeLocation.getClimateState());
            ApiClient.getInstance(getContext()).postJson(ApiClient.baseUrl+"/locations/" + homeLocation.getLocationId() + "/thermostat_state", jsonObject, new ResponseCallback(getContext()) {

                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    if(response!=null && response.code == 100) {
                        AppLogger.log("climate response : "+response.body);
                        try {
                            JSONObject jsonObject = new JSONObject(response.body);
                            homeLocation.setClimateState(jsonObject.getString("thermostat_state"));
                            homeLocation.save();
                            refreshUi();
                            AnalyticsManager.getInstance().logDetailedEvent("Control","Thermostat State Changed",null);
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    } else {
                        if(isActive) {
                            showMessage(getString(R.string.network_error_message));
                        }
                    }
                    hideProgress();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the Looper of the thread that constructs the fragment, so the delayed task runs
     * on that thread.
     */
    private Handler handler = new Handler();
    /**
     * A single shared instance, so removeCallbacks in the tap handlers can cancel the pending send
     * before posting it again.
     */
    private Runnable saveTemperatureTask = new Runnable() {
        @Override
        public void run() {
            saveTemperature();
        }
    };
}
