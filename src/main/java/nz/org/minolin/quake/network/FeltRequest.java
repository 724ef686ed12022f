/*
 * Fetches felt reports for one quake as a protobuf Shaking message over GET and hands the caller a
 * FeltReportCollection through OnFeltFinishCallback. The URL comes from a string resource filled
 * with the public id, optionally followed by a geohash parameter. Errors reach the callback as
 * null, while a response of an unexpected type reaches it as an empty collection.
 */
package nz.org.minolin.quake.network;

import android.util.Log;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.FeltReportCollection;
import nz.org.minolin.quake.network.MinoLinAPIClient.OnFeltFinishCallback;
import nz.org.minolin.quake.proto.Haz_pb;
import nz.org.minolin.quake.util.ResourceUtil;

import com.google.protobuf.MessageLite;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class FeltRequest extends MinoLinAPIRequest {

    public FeltRequest(String pPublicId, String pGeohash, OnFeltFinishCallback pOnFinishCallback) {
        super(Request.Method.GET,
              getUrl(pPublicId, pGeohash),
              Haz_pb.Shaking.newBuilder(),
              new FeltResponseListener(pPublicId, pOnFinishCallback),
              new ErrorResponseListener(pOnFinishCallback));
    }

    private static String getUrl(final String pPublicId, final String pGeohash) {
        // The resource template takes the public id as its only format argument; with geohash abc
        // the result is that URL followed by &geohash=abc, and a null geohash leaves it unchanged.
        String url = String.format(ResourceUtil.getString(R.string.minolin_api_url_felt), pPublicId);
        if (pGeohash != null) {
            url += "&geohash=" + pGeohash;
        }

        return url;
    }

    private static final class ErrorResponseListener implements Response.ErrorListener {

        private static final String TAG = ErrorResponseListener.class.getSimpleName();
        private final OnFeltFinishCallback onFinishCallback;

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Error:[" + error + "]");
            if (onFinishCallback != null) {
               onFinishCallback.onFinish(null);
            }
        }

        private ErrorResponseListener(OnFeltFinishCallback pOnFeltFinishCallback) {
            onFinishCallback = pOnFeltFinishCallback;
        }
    }

    private static final class FeltResponseListener implements Response.Listener<MessageLite> {

        private static final String TAG = FeltResponseListener.class.getSimpleName();
        private final OnFeltFinishCallback onFeltFinishCallback;
        private final String mPublicId;

        private FeltResponseListener(String pPublicId, OnFeltFinishCallback pOnFeltFinishCallback) {
            onFeltFinishCallback = pOnFeltFinishCallback;
            mPublicId = pPublicId;
        }

        @Override
        public void onResponse(MessageLite response) {
            // Starts as an empty collection, so a response that is not a Shaking message yields an
            // empty result rather than null.
            FeltReportCollection feltReport = new FeltReportCollection();
            if (response instanceof Haz_pb.Shaking) {
                feltReport = FeltReportCollection.fromProtobuf((Haz_pb.Shaking) response);
            }

            if (onFeltFinishCallback != null) {
               onFeltFinishCallback.onFinish(feltReport);
            }
        }
    }
}
