/*
 * Fetches quakes as protobuf messages and delivers them as a list of Quake objects to
 * OnQuakeFinishCallback. With a public id the URL names one quake and the response is decoded as a
 * single Quake; without one, the URL carries the intensity's MMI and the response is decoded as a
 * Quakes list. The response listener turns both shapes into one list and drops entries whose
 * quality is deleted unless the filter is Unnoticeable; on error the callback gets null.
 */
package nz.org.minolin.quake.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.Quake;
import nz.org.minolin.quake.enums.Intensity;
import nz.org.minolin.quake.network.MinoLinAPIClient.OnQuakeFinishCallback;
import nz.org.minolin.quake.proto.Haz_pb;
import nz.org.minolin.quake.util.ResourceUtil;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class QuakeRequest extends MinoLinAPIRequest {

    public QuakeRequest(String pPublicId, OnQuakeFinishCallback pOnFinishCallback) {
        this(null, pPublicId, pOnFinishCallback);
    }

    private static String getUrl(final Intensity pIntensity, final String pPublicId) {
        // At least one argument must be non-null, because a null id makes the list branch call
        // pIntensity.getMmi(); for an intensity whose MMI is 3, the list template is filled with
        // the string 3.
        if (pPublicId != null) {
            return String.format(ResourceUtil.getString(R.string.minolin_api_url_quake), pPublicId);
        } else {
            return String.format(ResourceUtil.getString(R.string.minolin_api_url_quakes), Integer.toString(pIntensity.getMmi()));
        }
    }

    public QuakeRequest(Intensity pIntensity, OnQuakeFinishCallback pOnFinishCallback) {
        this(pIntensity, null, pOnFinishCallback);
    }

    public QuakeRequest(Intensity pIntensity, String pPublicId, OnQuakeFinishCallback pOnFinishCallback) {
        // The builder must match the URL: the single-quake endpoint is decoded into Quake and the
        // list endpoint into Quakes, which is what parse checks for.
        super(Request.Method.GET,
              getUrl(pIntensity, pPublicId),
              pPublicId == null ? Haz_pb.Quakes.newBuilder() : Haz_pb.Quake.newBuilder(),
            new ResponseListener(pOnFinishCallback, pIntensity),
            new ErrorResponseListener(pOnFinishCallback));
    }

    private static final class ErrorResponseListener implements Response.ErrorListener {

        private static final String TAG = ErrorResponseListener.class.getSimpleName();
        private final OnQuakeFinishCallback onFinishCallback;

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "## onErrorResponse:[" + error + "]");
            if (onFinishCallback != null) {
               onFinishCallback.onFinish(null);
            }
        }

        private ErrorResponseListener(OnQuakeFinishCallback pOnFinishCallback) {
            onFinishCallback = pOnFinishCallback;
        }
    }

    private static final class ResponseListener implements Response.Listener<MessageLite> {

        private static final String TAG = ResponseListener.class.getSimpleName();
        private final OnQuakeFinishCallback onFinishCallback;
        /**
         * Null when the request was made by public id, so deleted quakes are then dropped too.
         */
        private final Intensity filter;

        @Override
        public void onResponse(MessageLite response) {
            // Stays null for failures and for responses of neither type; an empty Quakes message
            // yields an empty list.
            List<Quake> quakes = null;
            try {
                List<Haz_pb.Quake> protoQuakes = parse(response);

                if (protoQuakes != null) {
                    quakes = new ArrayList<>();
                    // With filter Weak, a quake whose quality is deleted is skipped; the same
                    // quake is kept when the filter is Unnoticeable. The Quake object is built
                    // before the check either way.
                    for (Haz_pb.Quake protoQuake : protoQuakes) {
                        Quake quake = new Quake(protoQuake);
                        if ((filter == Intensity.Unnoticeable) || !"deleted".equals(protoQuake.getQuality())) {
                             // While quake should have been deleted due to poor quality we still
                             // can't let it be filtered out for unnoticeable quakes.
                            quakes.add(quake);
                        }
                    }
                }
            }
            catch (InvalidProtocolBufferException e) {
                Log.e(TAG, "error:" + e);
           }

            if (onFinishCallback != null) {
               onFinishCallback.onFinish(quakes);
            }
        }

        private List<Haz_pb.Quake> parse(MessageLite pResponse) throws InvalidProtocolBufferException {
            if (pResponse instanceof Haz_pb.Quakes) {
                Haz_pb.Quakes quakes = (Haz_pb.Quakes) pResponse;
                Log.i(TAG, "## parse " + quakes.getQuakesList().size());
                return quakes.getQuakesList();
            } else if (pResponse instanceof Haz_pb.Quake) {
                Haz_pb.Quake quake = (Haz_pb.Quake) pResponse;
                List<Haz_pb.Quake> quakes = new ArrayList<>();
                quakes.add(quake);
                return quakes;
            }

           return null;
        }

        private ResponseListener(OnQuakeFinishCallback pOnFinishCallback, Intensity pIntensity) {
            onFinishCallback = pOnFinishCallback;
            filter = pIntensity;
        }
    }
}
