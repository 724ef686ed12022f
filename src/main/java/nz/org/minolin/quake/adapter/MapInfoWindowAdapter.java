/*
 * Builds custom Google Maps info windows from a marker's title and snippet. The title picks the
 * kind of marker, and the snippet carries its values as pipe-separated fields. One builder per
 * kind splits these fields and writes them into an inflated layout. Earthquake, felt-report,
 * strong-motion station and volcano markers each have their own layout and field order. Any other
 * title or a null snippet yields null, which lets the map fall back to getInfoContents and then to
 * its default window.
 */
package nz.org.minolin.quake.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.Volcano;
import nz.org.minolin.quake.enums.Intensity;
import nz.org.minolin.quake.fragment.QuakeDetailsFragment;
import nz.org.minolin.quake.util.ResourceUtil;

/**
 * 地图信息的适配器
 */
public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final static String TAG = MapInfoWindowAdapter.class.getSimpleName();
    //返回提要的类型参数
    public static final String TYPE_QUAKE = "quake";
    /**
     * Marker titles are compared with equals in getInfoWindow, so case and spacing must match
     * exactly.
     */
    public static final String TYPE_REPORTED_SHAKING = "Reported Shaking";
    public static final String TYPE_STRONG_SHAKING = "Strong Shaking";
    public static final String TYPE_REPORTED_VOLCANO = "volcano";
    public static final String TYPE_QUAKE_SINGLE = "Quake location";

    /**
     * This is a regular expression because String.split takes one. The backslashes escape the
     * pipe; unescaped, it would match the empty string and split between every character.
     */
    public final static String PROPERTY_SEPARATOR = "\\|";
    private final Context mContext;

    public MapInfoWindowAdapter(Context context) {
        super();
        this.mContext = context;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returning null here, together with null from getInfoWindow, makes the map draw its
        // default window.
        return null;
    }

    public View getInfoWindow(Marker marker) {

        String snippet = marker.getSnippet();
        String type = marker.getTitle();
        if (MapInfoWindowAdapter.TYPE_REPORTED_SHAKING.equals(type)) {
            return getInfoWindow4ReportedShaking(snippet);
        } else if (MapInfoWindowAdapter.TYPE_STRONG_SHAKING.equals(type)) {
            return getInfoWindow4StrongShaking(snippet);
        } else if (MapInfoWindowAdapter.TYPE_REPORTED_VOLCANO.equals(type)) {
            return getInfoWindow4Volcano(snippet);
        } else if (MapInfoWindowAdapter.TYPE_QUAKE.equals(type)) {
            return getInfoWindow4Quake(snippet);
        }

        // Unknown or null titles yield null, which gives the default info window.
        return null;
    }

    private View getInfoWindow4Quake(String snippet) {

        if (snippet != null) {
            // Snippet field order: intensity text, reference label, reference value, magnitude,
            // depth, location, quality.
            String[] fields = snippet.split(MapInfoWindowAdapter.PROPERTY_SEPARATOR);
            // Passes for any snippet except one made only of separators, which splits to an empty
            // array.
            if (fields.length >= 1) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent because the map renders the returned view itself, so
                // the XML root's layout params are dropped.
                View v = inflater.inflate(R.layout.quake_info_window, null);
                if (v != null) {
                    TextView magV;
                    TextView dep;
                    TextView intensityV;
                    TextView descriptionV;
                    TextView qualityV;
                    TextView refV;
                    TextView magT;
                    TextView depT;
                    TextView intensityT;
                    TextView descriptionT;
                    TextView qualityT;
                    TextView refT;
                    ImageView color;

                    magT = v.findViewById(R.id.info_row1_title1);
                    magV = v.findViewById(R.id.info_row1_value1);
                    color = v.findViewById(R.id.info_row1_icon);
                    depT = v.findViewById(R.id.info_row2_title1);
                    dep = v.findViewById(R.id.info_row2_value1);

                    intensityT = v.findViewById(R.id.info_row3_title1);
                    intensityV = v.findViewById(R.id.info_row3_value1);
                    descriptionT = v.findViewById(R.id.info_row4_title1);
                    descriptionV = v.findViewById(R.id.info_row4_value1);
                    qualityT = v.findViewById(R.id.info_row5_title1);
                    qualityV = v.findViewById(R.id.info_row5_value1);
                    refT = v.findViewById(R.id.info_row6_title1);
                    refV = v.findViewById(R.id.info_row6_value1);

                    //deactivate fields not needed
                    color.setVisibility(View.GONE);

                    // With fewer than seven fields, the layout is returned unfilled, showing its
                    // default texts.
                    if (fields.length >= 7) {

                        //populate fields
                        magT.setText(ResourceUtil.getString(R.string.magnitude));
                        magV.setText(fields[3]);
                        depT.setText(ResourceUtil.getString(R.string.depth));
                        dep.setText(fields[4]);

                        intensityT.setText(ResourceUtil.getString(R.string.intensity));
                        // An unknown intensity text gives null and leaves the value view as
                        // inflated; a known one shows its enum name in lower case.
                        Intensity intensity = Intensity.fromText(fields[0]);
                        if (intensity != null) intensityV.setText(intensity.name().toLowerCase());
                        descriptionT.setText(ResourceUtil.getString(R.string.location));
                        descriptionV.setText(fields[5]);
                        qualityT.setText(ResourceUtil.getString(R.string.quality));
                        qualityV.setText(fields[6]);
                        // The sixth row takes both its label and its value from the snippet rather
                        // than from resources.
                        refT.setText(fields[1]);
                        refV.setText(fields[2]);

                        //set offsets
                        int width = getMeasuredWidth(magT);
                        // All titles take the natural width of the magnitude title, so the value
                        // column lines up across rows.
                        depT.setWidth(width);
                        intensityT.setWidth(width);
                        descriptionT.setWidth(width);
                        qualityT.setWidth(width);
                        refT.setWidth(width);
                    }
                }

                return v;
            }
        }

        return null;
    }

    private View getInfoWindow4ReportedShaking(String snippet) {

        // A snippet without any colon has no MMI:count pair and gets no window.
        boolean isOk = snippet != null && snippet.contains(":");
        if (isOk) {
            String[] pairs = snippet.split(MapInfoWindowAdapter.PROPERTY_SEPARATOR);
            if (pairs.length >= 1) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.felt_report_info_window, null);
                int thisValue;
                int thisMMI;
                int totalNo = 0;
                for (String s : pairs) {
                    // Each field is MMI:count. A field that does not split into exactly two parts
                    // is skipped, but a two-part field whose parts are not integers makes parseInt
                    // throw. For "3:5|4:2", levels 3 and 4 get 5 and 2 reports and the total reads
                    // 7.
                    String[] element = s.split(":");
                    if (element.length == 2) {
                        thisMMI = Integer.parseInt(element[0]);
                        thisValue = Integer.parseInt(element[1]);
                        totalNo += thisValue;
                        // Each level and its count go to the fragment's static helper together
                        // with this window's view, with no fragment passed.
                        QuakeDetailsFragment.setFeltReportMmiCount(null, v, thisMMI, thisValue);
                    }
                }

                TextView total = v.findViewById(R.id.report_summary_count_total);
                total.setText(Integer.toString(totalNo));

                return v;
            }
        }

        return null;
    }

    private View getInfoWindow4StrongShaking(String snippet) {

        if (snippet != null) {
            String[] fields = snippet.split(MapInfoWindowAdapter.PROPERTY_SEPARATOR);
            // Needs station, MMI, horizontal and vertical PGA, then horizontal and vertical PGV,
            // in that order; with fewer than six fields no window is shown.
            if (fields.length >= 6) {

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.shaking_info_window, null);

                TextView stationView = v.findViewById(R.id.info_shaking_station);
                TextView pgaHView = v.findViewById(R.id.info_pga_h);
                TextView pgaVView = v.findViewById(R.id.info_pga_v);
                TextView pgvHView = v.findViewById(R.id.info_pgv_h);
                TextView pgvVView = v.findViewById(R.id.info_pgv_v);
                TextView mmiView = v.findViewById(R.id.info_mmi);
                stationView.setText("Station: " + fields[0]);

                mmiView.setText(fields[1]);
                pgaHView.setText(fields[2]);
                pgaVView.setText(fields[3]);
                pgvHView.setText(fields[4]);
                pgvVView.setText(fields[5]);

                return v;

            }
        }

        return null;
    }

    private View getInfoWindow4Volcano(String snippet) {

        if (snippet != null) {
            String[] fields = snippet.split(MapInfoWindowAdapter.PROPERTY_SEPARATOR);
            // Fields are site name, alert level and activity. The alert level must parse as an
            // integer for the colour swatch, or parseInt throws.
            if (fields.length >= 3) {

                String siteName = fields[0];
                String alertLevel = fields[1];
                String activity = fields[2];

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.volcano_info_window, null);
                if (v != null) {
                    TextView tv;

                    tv = v.findViewById(R.id.volc_popup_header);
                    tv.setTextColor(mContext.getResources().getColor(R.color.text_dark));
                    tv.setBackgroundColor(mContext.getResources().getColor(R.color.grey_1));
                    tv.setText(siteName);

                    tv = v.findViewById(R.id.volc_popup_val);
                    View vColor = v.findViewById(R.id.volc_popup_val_color);
                    TextView tvActivity = v.findViewById(R.id.volc_popup_val_activity);
                    tv.setText(alertLevel);
                    tvActivity.setText(activity);
                    // The swatch colour comes from Volcano.getIconColor for the parsed alert
                    // level.
                    vColor.setBackgroundColor(Volcano.getIconColor(Integer.parseInt(alertLevel), mContext));

                }

                return v;

            }
        }

        return null;
    }

    public static int getMeasuredWidth(View view) {
        // UNSPECIFIED lets the view report the width its content wants, independent of any parent
        // and before layout.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }
}
