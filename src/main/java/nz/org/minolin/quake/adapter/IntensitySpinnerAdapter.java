/*
 * Feeds a spinner with quake intensity names read from the quake_intensities string array. The
 * closed spinner and the drop-down rows use the same popup layout, with a coloured square for each
 * level. The list is fixed once the adapter is built, so observer registration does nothing and no
 * change is ever announced. getCount hides the array's last entry, while getPosition and
 * getIntensity map between text and positions.
 */
package nz.org.minolin.quake.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.enums.Intensity;

/**
 * 烈度选择框的适配器
 */
public class IntensitySpinnerAdapter implements SpinnerAdapter {

    private final Context mContext;
    private final List<String> mItems;
    /**
     * Square backgrounds by position, weakest first: row i uses entry i, and any row at position
     * six or later gets a transparent square instead.
     */
    private final int[] allBgResources = {
            R.drawable.item_weak_background,
            R.drawable.item_light_background,
            R.drawable.item_moderate_background,
            R.drawable.item_strong_background,
            R.drawable.item_severe_background,
            R.drawable.item_extreme_background
    };

    public IntensitySpinnerAdapter(Activity context, boolean allowAll) {
        this.mContext = context;
        if (allowAll) {
            this.mItems = Arrays.asList(context.getResources().getStringArray(R.array.quake_intensities));
        } else {
            this.mItems = Arrays.asList(context.getResources().getStringArray(R.array.quake_intensities));
        }
    }

    public String getIntensity(int position) {

        // Only positions below size minus two return their own text; the last two entries and any
        // larger position all fall back to the Unnoticeable intensity's info. With eight entries,
        // positions 0 to 5 return text and position 6 or higher falls back.
        if (position < mItems.size() - 2)
            return mItems.get(position);

        return Intensity.Unnoticeable.getInfo();

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner reuses the drop-down row, so the selected item looks the same as it
        // does in the list.
        return getDropDownView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    public int getPosition(String item) {

        // A null query gives getCount(), which is one past the last visible row.
        if (item == null) {
            return getCount();
        }

        // Matching is a case-insensitive prefix test and the first hit wins, so "mod" finds a row
        // starting with Moderate. If nothing matches, the position stays 0, the first row.
        int position = 0;
        for (int i = 0; i < this.mItems.size(); i++) {
            if (this.mItems.get(i).toLowerCase().startsWith(item.toLowerCase())) {
                position = i;
                break;
            }
        }

        return position;
    }

    @Override
    public int getCount() {
        int itemCount = this.mItems.size();
        // The last array entry is never shown: with seven entries the spinner offers six rows. An
        // empty array stays at 0 instead of going negative.
        return (itemCount > 0) ? itemCount - 1 : itemCount;
    }

    @Override
    public Object getItem(int position) {
        return this.mItems.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // A recycled row keeps its inflated layout, and only its text and square are rebound
            // below.
            convertView = inflatePopUpView(parent);
        }

        String intensity = getItem(position).toString();
        TextView tv = convertView.findViewById(R.id.text_intensity);
        tv.setText(intensity);

        View v = convertView.findViewById(R.id.intensity_square);
        if (position < this.allBgResources.length) {
            v.setBackgroundResource(allBgResources[position]);
        } else {
            v.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    private View inflatePopUpView(ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.intensity_spinner_popup_item, parent, false);

    }
}
