/*
 * Process-wide client that owns one Volley request queue and an image loader built on it, and
 * turns calls for quakes, news, volcanoes, felt reports and shaking into request objects added to
 * that queue. Quake, news and volcano calls first store their callback in a field and then build
 * the request from the fields, while felt and shaking calls pass the callback straight through.
 * withFilter and withPublicId set mutually exclusive quake query state that stays in place for
 * later getQuakeAsync calls until changed.
 */
package nz.org.minolin.quake.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.List;

import nz.org.minolin.quake.App;
import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.FeltReportCollection;
import nz.org.minolin.quake.domain.Quake;
import nz.org.minolin.quake.domain.ShakingReport;
import nz.org.minolin.quake.domain.Story;
import nz.org.minolin.quake.domain.Volcano;
import nz.org.minolin.quake.enums.Intensity;
import nz.org.minolin.quake.util.DialogUtil;
import nz.org.minolin.quake.util.SystemServiceUtil;

import com.android.volley.RequestQueue;

public class MinoLinAPIClient {

    private static MinoLinAPIClient mInstance;
    private RequestQueue mRequestQueue;
    private OnQuakeFinishCallback mOnQuakeFinishCallback;
    private OnNewsFinishCallback mOnNewsFinishCallback;
    private OnVolcanoFinishCallback mOnVolcanoFinishCallback;
    private Intensity mFilter;
    private String mPublicId;
    private ImageLoader mImageLoader;

    /**
     * Runs only through getInstance on a new object, so both null checks hold on entry.
     */
    private MinoLinAPIClient() {
        if (mRequestQueue == null) {
            // A null stack lets Volley.newRequestQueue pick its own default HTTP stack, which
            // happens on API 21 and above or when building the custom factory throws.
            HurlStack stack = null;
            try {
                // Below API 21 a custom TLS socket factory is used.
                int buildNumber = Build.VERSION.SDK_INT;
                if (buildNumber < Build.VERSION_CODES.LOLLIPOP) {
                    stack = new HurlStack(null, new TLSSocketFactory());
                }
            } catch (Exception e) {
                Log.e("NetworkClient", "can no create custom socket factory");
            }
            mRequestQueue = Volley.newRequestQueue(App.getInstance()
                                                      .getApplicationContext(), stack);
        }

        if (mImageLoader == null) {
            ImageLoaderManager imageLoaderManager = new ImageLoaderManager(mRequestQueue);
            mImageLoader = imageLoaderManager.getImageLoader();
        }
    }

    /**
     * Shows the offline dialog and returns false when there is no connection.
     */
    public static boolean checkNetwork(Context pContext, String pMessage) {
        // Returns true without showing anything when online; pMessage becomes the dialog body.
        if (!SystemServiceUtil.isOnline(pContext)) {
            DialogUtil.showCustomDialog(pContext,
                                        pMessage,
                                        pContext.getString(R.string.offline_dialog_title),
                                        pContext.getString(R.string.offline_dialog_button),
                                        null, null, null);
            return false;
        }
        return true;
    }

    private void executeNewsRequest() {
        NewsRequest request = new NewsRequest(mOnNewsFinishCallback);
        mRequestQueue.add(request);
    }

    private void executeQuakeRequest() {
        // A stored public id wins and fetches one quake; otherwise the list is fetched at the
        // stored filter, falling back to Intensity.Weak when none was set.
        QuakeRequest request = mPublicId != null
                             ? new QuakeRequest(mPublicId, mOnQuakeFinishCallback)
                             : new QuakeRequest(mFilter == null ? Intensity.Weak : mFilter, mOnQuakeFinishCallback);
        mRequestQueue.add(request);
    }

    private void executeVolcanoRequest() {
        VolcanoRequest request = new VolcanoRequest(mOnVolcanoFinishCallback);
        mRequestQueue.add(request);
    }

    public static MinoLinAPIClient getInstance() {
        if (mInstance != null) {
            return mInstance;
        } else {
            synchronized (MinoLinAPIClient.class) {
                if (mInstance == null) {
                    mInstance = new MinoLinAPIClient();
                }
            }
            return mInstance;
        }
    }

    public void getFeltAsync(String pPublicId, String pGeohash, OnFeltFinishCallback pOnFinishCallback) {
        // Felt and shaking requests carry their own callback, so overlapping calls do not
        // overwrite each other.
        FeltRequest request = new FeltRequest(pPublicId, pGeohash, pOnFinishCallback);
        mRequestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public void getNewsAsync(OnNewsFinishCallback pOnFinishCallback) {
        // Overwrites the stored news callback; the request built next captures it, so an earlier
        // in-flight request keeps the callback it was built with.
        mOnNewsFinishCallback = pOnFinishCallback;
        executeNewsRequest();
    }

    public void getQuakeAsync(OnQuakeFinishCallback pOnFinishCallback) {
        mOnQuakeFinishCallback = pOnFinishCallback;
        executeQuakeRequest();
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public void getShakingAsync(String pEndpointUrl, OnShakingFinishCallback pOnFinishCallback) {
        ShakingRequest request = new ShakingRequest(pEndpointUrl, pOnFinishCallback);
        mRequestQueue.add(request);
    }

    public void getVolcanoAsync(OnVolcanoFinishCallback pOnFinishCallback) {
        mOnVolcanoFinishCallback = pOnFinishCallback;
        executeVolcanoRequest();
    }

    /**
     * Filter is used when fetching the latest quakes
     */
    public MinoLinAPIClient withFilter(Intensity pFilter) {
        mFilter = pFilter;
        // Clearing the public id makes the next getQuakeAsync fetch the list, since
        // executeQuakeRequest checks the id first.
        mPublicId = null;
        return this;
    }

    /**
     * This is used when fetching individual quake
     */
    public MinoLinAPIClient withPublicId(String pPublicId) {
        mPublicId = pPublicId;
        mFilter = null;
        return this;
    }

    public interface OnFeltFinishCallback {

        void onFinish(FeltReportCollection pFeltReportCollection);
    }

    public interface OnNewsFinishCallback {

        void onFinish(List<Story> pStories);
    }

    public interface OnQuakeFinishCallback {

        void onFinish(List<Quake> pQuakes);
    }

    public interface OnShakingFinishCallback {

        void onFinish(List<ShakingReport> pShakings);
    }

    public interface OnVolcanoFinishCallback {

        void onFinish(List<Volcano> pVolcanoes);
    }
}
