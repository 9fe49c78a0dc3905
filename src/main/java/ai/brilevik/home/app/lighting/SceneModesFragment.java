/*
 * Shows lighting modes grouped by category in a vertical list with a search box, and lets the user
 * make one mode current. On view creation the adapter is built from the shared SceneManager's
 * categories, the mode JSON cached in preferences is parsed to fill it at once, and a GET to
 * /modes fetches fresh data that goes through the same parseScenes path. parseScenes builds
 * category objects, records the current scene id, caches the raw body, hands the list to
 * updateList for the adapter and store, and saves each scene to the database on a background task.
 * Choosing a scene posts its id to /modes/current and redraws once the server echoes that id.
 */
package ai.brilevik.home.app.lighting;

import ai.brilevik.home.app.R;
import ai.brilevik.home.app.models.Scene;
import ai.brilevik.home.app.models.SceneCategory;

import ai.brilevik.home.app.adapters.CategoryAdapter;
import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;
import ai.brilevik.home.app.utils.AnalyticsManager;
import ai.brilevik.home.app.utils.AppLogger;
import ai.brilevik.home.app.utils.AppPreferences;
import ai.brilevik.home.app.utils.SceneManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneModesFragment extends BaseFragment implements CategoryAdapter.CategoryListener {
    /**
     * Shared holder of the full category list and current scene id; read by setupRecyclerView,
     * filterScenes and updateList, written by updateList and both network callbacks.
     */
    private SceneManager sceneStore;
    private View rootView;
    private CategoryAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    private SearchView searchView;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, which runs before onCreateView, so setupRecyclerView can already read
        // its categories.
        sceneStore = SceneManager.getInstance(getContext());
        AnalyticsManager.getInstance().logScreenView("Modes");
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_scene, container, false);
        recyclerView = rootView.findViewById(R.id.rvCategories);
        searchView = rootView.findViewById(R.id.scene_search_view);
        // Keeps the search box expanded; together with the hidden close button and the consuming
        // close listener, it never collapses.
        searchView.setIconified(false);
        //remove keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Expanding the search box can raise the keyboard, so it is hidden straight away.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        //remove cursor
        searchView.clearFocus();
        //remove close btn beside search
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        // Without the close button the user clears a search by deleting the text, which reaches
        // onQueryTextChange with an empty string.
        closeButton.setVisibility(View.GONE);
        //keep the search view from closing
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override public boolean onClose() {
                // Returning true consumes the close event, so SearchView does not collapse.
                return true;
            }
        });
        //listen to search query text
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String query) {
                filterScenes(query);
                // Filtering happens on submit; typing changes nothing until the text is cleared.
                // Returning false leaves the default submit handling to SearchView.
                return false;
            }

            @Override public boolean onQueryTextChange(String newText) {
                // SearchView never submits an empty query, so clearing the text restores the list here.
                if (newText.length() == 0) {
                    filterScenes(newText);
                }
                return false;
            }
        });

        // The adapter must exist before refreshScenes, because its callback reaches updateList,
        // which calls adapter.updateCategories.
        setupRecyclerView();
        refreshScenes();

        return rootView;
    }

    public void filterScenes(String queryText) {
        AppLogger.log("search query : " + queryText);
        // A non-empty query builds a reduced list; an empty one restores the store's full list.
        if (queryText.length() > 0) {
            ArrayList<SceneCategory> filteredList = new ArrayList<>();
            ArrayList<SceneCategory> originalList = new ArrayList<>();
            originalList.addAll(sceneStore.getCategoryCopies());
            for (int i = 0; i < originalList.size(); i++) {
                SceneCategory category = originalList.get(i);
                ArrayList<Scene> filteredScenes = new ArrayList<>();
                for (int j = 0; j < category.getScenes().size(); j++) {
                    Scene scene = category.getScenes().get(j);
                    // Case-insensitive substring match: query "Eve" lowers to "eve" and matches
                    // "Late Evening" but not "Relax".
                    if (scene.getName().toLowerCase().contains(queryText.toLowerCase())) {
                        filteredScenes.add(scene);
                    }
                }
                // Categories with no matching scene are left out of the result entirely.
                if (filteredScenes.size() > 0) {
                    // The category object's own scene list is replaced with just the matches.
                    category.setScenes(filteredScenes);
                    filteredList.add(category);
                }
            }

            AppLogger.log("after search : " + filteredList);
            // Passing true keeps this partial list out of the store.
            updateList(filteredList, true);
        } else {
            AppLogger.log("updating original list : " + sceneStore.getCategories().size());
            // The store's list is passed back unfiltered, so the store ends up holding the same
            // list.
            updateList(sceneStore.getCategories(), false);
        }
    }

    private void refreshScenes() {
        fetchScenes();
    }

    public void setupRecyclerView() {
        adapter = new CategoryAdapter(getActivity(), sceneStore.getCategories(), this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Cached JSON from the last successful parse fills the list before the network reply; if
        // it is not valid JSON the exception is printed and the list stays as the store had it.
        parseScenes(AppPreferences.getInstance().getString("MODES_JSON"));

    }

    private void updateList(ArrayList<SceneCategory> categories, boolean isFiltered) {
        // Does nothing while isActive is false, so late network callbacks neither redraw the
        // adapter nor change the store.
        if (!isActive)
            return;

        //updating adapter and reloading modes
        adapter.updateCategories(sceneStore.getCurrentSceneId(), categories);
        if (!isFiltered) {
            // Only unfiltered lists replace the store's categories, so a search never shrinks the
            // stored data.
            sceneStore.setCategories(categories);
        }
    }

    public void fetchScenes() {
        // The toast is cancelled only on success; on failure it simply runs out its short
        // duration.
        final Toast toast = Toast.makeText(getActivity(), getString(R.string.loading), Toast.LENGTH_SHORT);
        toast.show();

        String url = ApiClient.baseUrl + "/modes";

        ApiClient.getInstance(getContext()).sendRequest(url, null, ApiClient.METHOD_GET, new ResponseCallback(getContext()) {

            @Override public void onResponse(ApiClient.ApiResponse response) {
                // Only a non-null response with code 100 is parsed; anything else shows the
                // network error message when the fragment is active.
                if (response != null && response.code == 100) {
                    toast.cancel();
                    AppLogger.log("GetScenes Response:");
                    AppLogger.debug(response.body);
                    parseScenes(response.body);
                } else {
                    if (isActive)
                        showMessage(getResources().getString(R.string.network_error_message));
                }
            }
        });
    }

    private void cacheScenesAsync(final JSONObject scenesJson) {
        // Writes the scenes to the database off the UI thread, reading the same JSON shape as
        // parseScenes.
        class SaveScenesTask extends AsyncTask<Void, Void, Void> {
            @Override protected Void doInBackground(Void... params) {
                try {
                    JSONArray categories = scenesJson.getJSONArray("modes");
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject category = categories.getJSONObject(i);
                        JSONArray sceneListJson = category.getJSONArray("modes");
                        for (int j = 0; j < sceneListJson.length(); j++) {
                            JSONObject sceneJson = sceneListJson.getJSONObject(j);
                            Scene scene;
                            // Looking up an existing row by scene_id makes repeated fetches update
                            // that row instead of adding a duplicate; id 7 seen twice stays one
                            // row.
                            List<Scene> scenes = Scene.findWithQuery(Scene.class, "select * from scene where scene_id = ?", String.valueOf(sceneJson.getInt("id")));
                            if (scenes != null && scenes.size() > 0) {
                                scene = scenes.get(0);
                            } else {
                                scene = new Scene();
                            }

                            scene.setSceneId(sceneJson.getInt("id"));
                            scene.setName(sceneJson.getString("name"));
                            scene.setBackground(sceneJson.getJSONArray("background").toString());
                            scene.setCatName(category.getString("category"));
                            // A JSONException anywhere stops the loop, but scenes saved before it
                            // remain stored.
                            scene.save();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
        new SaveScenesTask().execute();
    }

    /**
     * Expects an object with an int "current" and a "modes" array of categories, each with a
     * "category" name and its own "modes" array of scenes holding "id", "name" and a "background"
     * array.
     */
    public void parseScenes(String responseBody) {
        ArrayList<SceneCategory> categories = new ArrayList<>();
        try {
            JSONObject resultJSON = new JSONObject(responseBody);
            JSONArray categorySceneArray = resultJSON.getJSONArray("modes");

            for (int i = 0; i < categorySceneArray.length(); i++) {
                SceneCategory category = new SceneCategory();
                JSONObject catObj = categorySceneArray.getJSONObject(i);
                List<Scene> scenes = new ArrayList<>();

                category.setName(catObj.getString("category"));

                JSONArray sceneListJson = catObj.getJSONArray("modes");

                for (int j = 0; j < sceneListJson.length(); j++) {
                    JSONObject sceneJson = sceneListJson.getJSONObject(j);
                    Scene scene;
                    // Reuses the stored Scene for this id when one exists; this lookup runs on the
                    // calling thread.
                    List<Scene> sceneList = Scene.findWithQuery(Scene.class, "select * from scene where scene_id = ?", String.valueOf(sceneJson.getInt("id")));
                    if (sceneList != null && sceneList.size() > 0) {
                        scene = sceneList.get(0);
                    } else {
                        scene = new Scene();
                    }

                    scene.setSceneId(sceneJson.getInt("id"));
                    scene.setName(sceneJson.getString("name"));
                    // The background array is kept as its JSON text.
                    scene.setBackground(sceneJson.getJSONArray("background").toString());
                    scene.setCatName(category.getName());

                    scenes.add(scene);
                }

                // The cast holds because scenes was created as an ArrayList above.
                category.setScenes((ArrayList<Scene>) scenes);
                categories.add(category);

            }

            // Read only after all categories parse; a missing or bad key throws and skips the
            // caching, list update and database save below.
            sceneStore.setCurrentSceneId(resultJSON.getInt("current"));

            // The body is cached only after a full parse succeeds, so the stored string is always
            // one that parsed without error.
            AppPreferences.getInstance().setString("MODES_JSON", responseBody);
            updateList(categories, false);
            // Database writes start after the list on screen has been updated.
            cacheScenesAsync(resultJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override public void onSceneChosen(int sceneId) {
        setCurrentScene(sceneId);
    }

    public void setCurrentScene(final int sceneId) {
        String url = ApiClient.baseUrl + "/modes/current";
        try {
            JSONObject postData = new JSONObject();
            postData.put("id", sceneId);

            ApiClient.getInstance(getContext()).postJson(url, postData, new ResponseCallback(getContext()) {

                @Override public void onResponse(ApiClient.ApiResponse response) {

                    // As in fetchScenes, only code 100 is handled as success.
                    if (response.code == 100) {

                        AppLogger.log("SetCurrentScene Response for SceneID=" + sceneId + ":");
                        AppLogger.debug(response.body);

                        try {
                            JSONObject jsonObject = new JSONObject(response.body);
                            // The choice is applied only when the server answers with the
                            // requested id; a different id leaves everything unchanged.
                            if (sceneId == jsonObject.getInt("id")) {
                                sceneStore.setCurrentSceneId(sceneId);

                                // Redraws with the store's own categories so the adapter marks the
                                // new current id, then logs the new scene's name as a Modes event.
                                updateList(sceneStore.getCategories(), false);
                                AnalyticsManager.getInstance().logDetailedEvent("Modes", SceneManager.getInstance(getActivity()).getCurrentSceneName(), null);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (isActive)
                            showMessage(getResources().getString(R.string.network_error_message));
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
