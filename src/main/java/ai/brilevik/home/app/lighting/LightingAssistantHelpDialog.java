/*
 * Shows a dialog that lists area names from a JSON object, one row per automation level, grouped
 * under activity, relax and sleep. setData can be called before or after the view exists. If it is
 * called before, the object is stored and parsed when onCreateView builds the adapter. If it is
 * called after, the adapter's rows are replaced and the list refreshes. buildItems turns the JSON
 * into HelpItems, and HelpItemAdapter binds each one to a row whose area names are joined with
 * commas.
 */
package ai.brilevik.home.app.lighting;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ai.brilevik.home.app.R;
import ai.brilevik.home.app.utils.AppLogger;

public class LightingAssistantHelpDialog extends DialogFragment {

    /**
     * The order here sets the row order, and each string is also the JSON key looked up for that
     * level.
     */
    private String[] levels = new String[] {
      "Low",
      "Medium",
        "High"
    };

    /**
     * These keys are read inside each level object; getView reads the same three keys literally,
     * so a new key added here shows nowhere without a matching view.
     */
    private String[] areaTypes = new String[] {
      "activity",
      "relax",
      "sleep"
    };

    private HelpItemAdapter adapter;

    private TextView cancelView;
    private ListView helpList;
    private JSONObject data;

    /**
     * The object is stored even before the view exists; once the adapter has been created, the
     * rows are also rebuilt at once.
     */
    public void setData(JSONObject in) {
        data = in;
        if (adapter != null) {
            adapter.setItems(buildItems(data));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lighting_assistant_help_dialog, container, false);

        // Hides the dialog's title bar; the null check skips this when the dialog has no window.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        cancelView = (TextView) view.findViewById(R.id.cancel_tv);
        helpList = (ListView) view.findViewById(R.id.assistant_help_lv);
        // data may still be null here, which gives a null list; the adapter treats that as zero
        // rows until setData supplies data.
        adapter = new HelpItemAdapter(buildItems(data));
        helpList.setAdapter(adapter);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    // Each level object maps every area type to an array of area names.
    private List<HelpItem> buildItems(JSONObject data) {
        // Null stands for no data yet, and the adapter reads a null list as empty.
        if (data == null) {
            return null;
        }

        List<HelpItem> helpItems = new ArrayList<>();

        for (String level : levels) {
            // A level whose object or any of its three arrays is missing throws, and the whole
            // level is logged and skipped; if "Medium" lacks "sleep", for example, only the Low
            // and High rows appear.
            try {
                JSONObject levelData = data.getJSONObject(level);
                Map<String, String[]> areas = new HashMap<>();
                for (String areaType : areaTypes) {
                    JSONArray areaArray = levelData.getJSONArray(areaType);
                    String[] areasString = new String[areaArray.length()];
                    for (int i = 0; i < areaArray.length(); i++) {
                        areasString[i] = areaArray.getString(i);
                    }
                    areas.put(areaType, areasString);

                }
                helpItems.add(new HelpItem(level, areas));
            } catch (JSONException e) {
                AppLogger.log(e.getMessage());
            }

        }
        return helpItems;
    }

    /**
     * Holds one level's name and a map from area type to area names; buildItems only creates one
     * once all three area types are filled.
     */
    class HelpItem {
        private String level;
        private Map<String, String[]> areas;

        public HelpItem(String level, Map<String, String[]> areas) {
            this.level = level;
            this.areas = areas;
        }

    }

    class HelpItemAdapter extends BaseAdapter {
        private List<HelpItem> items;

        public HelpItemAdapter(List<HelpItem> items) {
            this.items = items;
        }

        public void setItems(List<HelpItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list gives zero rows, so getView is not called for it.
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items == null ? null : this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                // Each newly inflated row gets a holder as its tag, so recycled rows skip the
                // findViewById lookups.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.assistant_help_item, null);
                ViewHolder holder = new ViewHolder();
                holder.automationLevelView = (TextView) view.findViewById(R.id.automation_level_tv);
                holder.activityView = (TextView) view.findViewById(R.id.activity_areas);
                holder.relaxView = (TextView) view.findViewById(R.id.relax_areas);
                holder.sleepView = (TextView) view.findViewById(R.id.sleep_areas);
                view.setTag(holder);
            } else {
                view = convertView;
            }

            // This works for fresh and recycled views alike, because every row inflated above
            // carries a holder tag.
            ViewHolder holder = (ViewHolder) view.getTag();

            if (this.items != null) {
                HelpItem item = this.items.get(position);
                holder.automationLevelView.setText(item.level);
                // The array for each key is always present because buildItems fills all three;
                // ["Kitchen","Office"], for example, becomes "Kitchen, Office".
                holder.activityView.setText(TextUtils.join(", ", item.areas.get("activity")));
                holder.relaxView.setText(TextUtils.join(", ", item.areas.get("relax")));
                holder.sleepView.setText(TextUtils.join(", ", item.areas.get("sleep")));

            }
            return view;
        }

        class ViewHolder {
            TextView automationLevelView;
            TextView activityView;
            TextView relaxView;
            TextView sleepView;
        }
    }
}
