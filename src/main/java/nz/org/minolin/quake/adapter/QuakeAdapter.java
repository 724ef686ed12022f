/*
 * Holds a list of quakes fetched from the network and turns each one into a row of the quake_item
 * layout for a list view. populateDataSet runs the start callback, checks the network, then asks
 * the API client for quakes filtered by intensity. When the asynchronous result arrives, it
 * replaces the list in place, refreshes the view and reports success or failure through the finish
 * callback. getView and beenRecentQuake both read that same list, which getQuakesList also hands
 * out directly.
 */
package nz.org.minolin.quake.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.Quake;
import nz.org.minolin.quake.enums.Intensity;
import nz.org.minolin.quake.network.MinoLinAPIClient;
import nz.org.minolin.quake.sqlite.AppDB;
import nz.org.minolin.quake.util.NumberStringFormatUtil;
import nz.org.minolin.quake.util.ResourceUtil;

public class QuakeAdapter extends DataLoadingAdapter {
    private final static String TAG = "QuakeAdapter";
    /**
     * The only data behind the adapter. It is final, so a refresh clears and refills this same
     * object, and callers holding the result of getQuakesList see every change.
     */
    private final List<Quake> mItems;
    private final Context mContext;

    /**
     * Caches one row's child views so findViewById runs only when a row is first inflated, not on
     * every rebind.
     */
    private static final class ViewHolder {
        public View mSidebar;
        public TextView mTextMagnitude;
        public TextView mTextDepthTitle;
        public TextView mTextDepth;
        public TextView mTextIntensityLabel;
        public TextView mTextIntensity;
        public TextView mTextLocation;
        public TextView mTextNotified;
        public TextView mTextTime;
        public TextView mTextTimezone;
        public TextView mTextTimestamp;
        public TextView mTextQuality;
        public NetworkImageView mImageMap;
    }

    public QuakeAdapter(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    /**
     * Stops at the first quake with MMI of at least 7 that is less than 30 minutes old, comparing
     * whole seconds. For example, MMI 7.0 at 1799 seconds old returns true, but at 1800 seconds it
     * does not. An empty list returns false.
     */
    public boolean beenRecentQuake() {
        long currentTimeInSeconds = new Date().getTime() / 1000;
        for (int i = 0; i < mItems.size(); i++) {
            Quake quake = mItems.get(i);
            float mmi = quake.getIntensity().getMmi();
            long timeInSeconds = quake.getDate().getTime() / 1000;

            // check whether it is a significant quake within the last 30 minutes
            if (mmi >= 7.0f && currentTimeInSeconds - timeInSeconds < 30 * 60) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions past the end give null instead of throwing, but a negative position still
        // fails in List.get.
        if (i < mItems.size()) {
            return mItems.get(i);
        }
        return null;
    }

    public List<Quake> getQuakesList() {
        return mItems;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // and leaves attaching to the list.
            view = inflater.inflate(R.layout.quake_item, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.mSidebar = view.findViewById(R.id.sidebar);
            viewHolder.mTextMagnitude = (TextView) view.findViewById(R.id.text_magnitude);
            viewHolder.mTextDepthTitle = (TextView) view.findViewById(R.id.text_depth_label);
            viewHolder.mTextDepth = (TextView) view.findViewById(R.id.text_depth);
            viewHolder.mTextIntensityLabel = (TextView) view.findViewById(R.id.text_intensity_label);
            viewHolder.mTextIntensity = (TextView) view.findViewById(R.id.text_intensity);
            viewHolder.mTextLocation = (TextView) view.findViewById(R.id.text_location);
            viewHolder.mTextNotified = (TextView) view.findViewById(R.id.text_notified);
            viewHolder.mTextTime = (TextView) view.findViewById(R.id.text_time);
            viewHolder.mTextTimestamp = (TextView) view.findViewById(R.id.text_timestamp);
            viewHolder.mTextTimezone = (TextView) view.findViewById(R.id.text_timezone);
            viewHolder.mTextQuality = (TextView) view.findViewById(R.id.text_quality);
            viewHolder.mImageMap = (NetworkImageView) view.findViewById(R.id.img_map);

            view.setTag(viewHolder);
        } else {
            // Assumes every recycled view was inflated here, so its tag is a ViewHolder.
            viewHolder = (ViewHolder) view.getTag();
        }

        Quake quake = mItems.get(i);

        // Show the "notified" label for quakes stored in the local database
        List<String> notifiedPublicIds = AppDB.getSingleton().listQuakesPublicIds();

        int visibility;
        if (notifiedPublicIds.contains(quake.getPublicId())) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        viewHolder.mTextMagnitude.setText(quake.getMagnitudeForUi());

        // "deleted" quakes get red quality text and no sidebar colour
        if ("deleted".equals(quake.getQuality())) {
            viewHolder.mTextQuality.setTextColor(Color.RED);
            viewHolder.mSidebar.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // Both colours must be reset here, because a recycled row may still carry the red text
            // and transparent sidebar of a deleted quake.
            viewHolder.mTextQuality.setTextColor(mContext.getResources().getColor(R.color.text_dark));
            viewHolder.mSidebar.setBackgroundResource(quake.getUiSidebarBackground());
        }

        viewHolder.mTextIntensityLabel.setText(ResourceUtil.getString(R.string.intensity));

        viewHolder.mTextIntensity.setText(quake.getShaking4UI());

        viewHolder.mTextDepth.setText(quake.getDepthForUi());
        viewHolder.mTextLocation.setText(quake.getLocation());
        // GONE rather than INVISIBLE, so rows without the label take no space for it.
        viewHolder.mTextNotified.setVisibility(visibility);
        viewHolder.mTextTime.setText(quake.getDateForUi());
        viewHolder.mTextTimestamp.setText(quake.getTimestampForList());
        viewHolder.mTextTime.setIncludeFontPadding(true);
        viewHolder.mTextTimezone.setText(quake.getTimestampTimeZone());
        viewHolder.mTextQuality.setText(NumberStringFormatUtil.capitalizeFirstLetter(quake.getQuality()));
        // The URL is set on every bind so a recycled row never keeps the previous quake's map.
        viewHolder.mImageMap.setImageUrl(quake.getImageMapUrl(), MinoLinAPIClient.getInstance().getImageLoader());

        return view;
    }

    /**
     * The start callback always fires first, and the finish callback fires exactly once, with
     * false when offline or when the fetch returns null.
     */
    public void populateDataSet(OnDataSetStartLoadingCallback startLoadingCallback,
                                final OnDataSetFinishLoadingCallback finishLoadingCallback, Intensity intensity) {
        invokeCallback(startLoadingCallback);

        // When offline, the method returns before any request is made, and the list keeps its
        // previous items.
        if (!MinoLinAPIClient.checkNetwork(mContext, mContext.getString(R.string.quakes_list_refresh_offline_dialog_message))) {
            invokeCallback(finishLoadingCallback, false);
            return;
        }

        MinoLinAPIClient.OnQuakeFinishCallback onQuakeFinishCallback = new MinoLinAPIClient.OnQuakeFinishCallback() {
            @Override
            public void onFinish(List<Quake> resultSet) {
                // A null result means the fetch failed. The old items stay, but the view is still
                // refreshed and the finish callback gets false.
                if (resultSet != null) {
                    mItems.clear();
                    mItems.addAll(resultSet);
                } else {
                    Log.e(TAG, "Error to fetch data from the network!!");
                }

                notifyDataSetChanged();

                invokeCallback(finishLoadingCallback, resultSet != null);
            }
        };

        // The fetch runs asynchronously, so this method returns before mItems changes.
        MinoLinAPIClient.getInstance().withFilter(intensity).getQuakeAsync(onQuakeFinishCallback);
    }


}
