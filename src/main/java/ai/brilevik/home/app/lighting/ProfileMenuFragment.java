/*
 * Lists the labels in ProfileHomeActivity.menuItems and reports the tapped row's position to the
 * host activity. onAttach takes the host as the listener, onCreateView fills the list through the
 * inner adapter, and the adapter draws each label, dimming row 1 unless a stored flag is set.
 */
package ai.brilevik.home.app.lighting;

import ai.brilevik.home.app.ProfileHomeActivity;
import ai.brilevik.home.app.R;
import ai.brilevik.home.app.utils.AnalyticsManager;
import ai.brilevik.home.app.utils.AppPreferences;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 *  This class is responsible for showing the list of settings when opened from ProfileHomeActivity
 *
 *  List to be shown as defined in ProfileHomeActivity
 *
 */
public class ProfileMenuFragment extends android.support.v4.app.Fragment {


    private ListView listView;
    private OnMenuItemClickListener listener;

    // attached to the host, which receives the item clicks
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnMenuItemClickListener; otherwise this cast throws
        // ClassCastException when the fragment is attached.
        listener = (OnMenuItemClickListener) context;
    }

    // fragment creation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance().logScreenView("Prefs");
    }

    // view creation
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ai,null);

        listView = (ListView) v.findViewById(R.id.ai_list_lv);

        listView.setAdapter(new MenuAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The raw position is forwarded even for the dimmed row, because the dimming is
                // only visual.
                listener.onItemSelected(position);
            }
        });


        return  v;
    }



    /**
     * Reads the static menuItems array on every call, so the row count and labels follow its
     * current contents; an item's ID is its position.
     */
    private class MenuAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return ProfileHomeActivity.menuItems.length;
        }

        @Override
        public Object getItem(int position) {
            return ProfileHomeActivity.menuItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view to reuse; a reused row
            // keeps its holder in the tag.
            if(convertView==null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_header_view,null);

                ViewHolder holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.listitem_tv);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.label.setText(ProfileHomeActivity.menuItems[position]);

            // The row at position 1 is drawn at 0.4 alpha unless the SHOW_AWARENESS flag is set;
            // every other row, recycled or not, at full alpha.
            if(position == 1){
                if(AppPreferences.getInstance().getBooleanFlag("SHOW_AWARENESS")){
                    holder.label.setAlpha(1.0f);
                } else {
                    holder.label.setAlpha(0.4f);
                }
            } else {
                holder.label.setAlpha(1.0f);
            }
            return convertView;
        }

        /**
         * Holds the label view so that recycled rows skip findViewById.
         */
        class ViewHolder{
            TextView label;
        }
    }

    /**
     * Receives the tapped row's position, an index into ProfileHomeActivity.menuItems.
     */
    public interface OnMenuItemClickListener{
        void onItemSelected(int position);
    }
}
