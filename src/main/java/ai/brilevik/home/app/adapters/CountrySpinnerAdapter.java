/*
 * Feeds a spinner with rows that pair a flag image and a country name, both taken from two
 * parallel arrays at the same position.
 */
package ai.brilevik.home.app.adapters;

import ai.brilevik.home.app.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CountrySpinnerAdapter extends BaseAdapter {

    private Context context;
    /**
     * flagIcons[i] is the drawable resource for countryNames[i]; it must be at least as long,
     * since the count comes from countryNames alone.
     */
    private int[] flagIcons;
    private String[] countryNames;

    public CountrySpinnerAdapter(Context context, int[] flagIcons, String[] countryNames) {
        this.context = context;
        this.countryNames = countryNames;
        this.flagIcons = flagIcons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated on every call and convertView is not reused; BaseAdapter builds
        // its drop-down rows through this method too, so the open list looks like the closed
        // spinner.
        convertView = inflater.inflate(R.layout.country_spinner_item, parent, false);

        TextView tvCountryName = (TextView) convertView.findViewById(R.id.country_name_tv);
        ImageView ivFlag = (ImageView) convertView.findViewById(R.id.country_icon_iv);

        ivFlag.setImageResource(flagIcons[position]);
        tvCountryName.setText(countryNames[position]);

        return convertView;
    }

    @Override
    public int getCount() {
        return countryNames.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
