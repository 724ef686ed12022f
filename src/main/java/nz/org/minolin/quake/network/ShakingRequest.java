/*
 * Builds a GET request whose expected protobuf reply type is picked from the endpoint string, then
 * turns the parsed reply into ShakingReport objects for one callback. The builder and both
 * listeners are handed to the MinoLinAPIRequest constructor. Endpoints containing "reported"
 * expect a Haz_pb.Shaking of felt reports, and any other endpoint expects a StrongShakingList. The
 * callback gets a list, possibly empty, on success and null on a request error. Both listeners
 * skip a null callback.
 */
package nz.org.minolin.quake.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nz.org.minolin.quake.domain.FeltReport;
import nz.org.minolin.quake.domain.FeltReportCollection;
import nz.org.minolin.quake.domain.ShakingReport;
import nz.org.minolin.quake.proto.Haz_pb;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.protobuf.MessageLite;

public class ShakingRequest extends MinoLinAPIRequest {

    public ShakingRequest(
            final String endpoint,
            final MinoLinAPIClient.OnShakingFinishCallback callback) {
        // getBuilder must be static because it runs as an argument to super, before the instance
        // exists.
        super(
                Request.Method.GET,
                endpoint,
                getBuilder(endpoint),
                new ShakingRequest.StrongShakingResponseListener(callback),
                new ShakingRequest.ErrorResponseListener(callback));
    }

    /**
     * The match is case-sensitive. For example, ".../reported/..." gives a Shaking builder, and
     * ".../strong/..." gives a StrongShakingList builder. A null endpoint throws
     * NullPointerException.
     */
    private static MessageLite.Builder getBuilder(final String endpoint) {
        if(endpoint.contains("reported")){
            return Haz_pb.Shaking.newBuilder();
        }
        return Haz_pb.StrongShakingList.newBuilder();
    }

    private static final class ErrorResponseListener implements Response.ErrorListener {
        private static final String TAG = "ErrorResponseListener";
        private final MinoLinAPIClient.OnShakingFinishCallback onFinishCallback;

        private ErrorResponseListener(MinoLinAPIClient.OnShakingFinishCallback onFinishCallback){
            this.onFinishCallback = onFinishCallback;
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            Log.e(TAG, "Error:[" + error + "]");

            if(onFinishCallback != null){
                // Null here means the request failed, which callers can tell apart from an empty
                // list of reports.
                onFinishCallback.onFinish(null);
            }
        }
    }

    private static final class StrongShakingResponseListener implements Response.Listener<MessageLite> {
        private static final String TAG = "ShakingRequest";
        private final MinoLinAPIClient.OnShakingFinishCallback onFinishCallback;

        private StrongShakingResponseListener(final MinoLinAPIClient.OnShakingFinishCallback onFinishCallback){
            this.onFinishCallback = onFinishCallback;
        }
        @Override
        public void onResponse(final MessageLite response) {
            // The list starts empty, so a reply of neither expected type still reaches the
            // callback as an empty list rather than null.
            List<ShakingReport> shakingReports = new ArrayList<>();
            if(response instanceof Haz_pb.Shaking){
                // Felt reports go through the FeltReportCollection domain type first, and then
                // each one becomes a ShakingReport.
                FeltReportCollection feltReportCollection = FeltReportCollection.fromProtobuf(
                        (Haz_pb.Shaking) response);
                if(feltReportCollection.getFeltReports() != null){
                    for(FeltReport report: feltReportCollection.getFeltReports()) {
                        shakingReports.add(ShakingReport.fromFeltReport(report));
                    }
                }
            }else if(response instanceof Haz_pb.StrongShakingList){
                Haz_pb.StrongShakingList list = (Haz_pb.StrongShakingList) response;
                if (list.getStrongShakingsList() != null) {
                    for (Haz_pb.StrongShaking shaking : list.getStrongShakingsList()) {
                        // Strong-shaking entries convert straight from protobuf, with no
                        // intermediate collection.
                        shakingReports.add(ShakingReport.fromProtoBuf(shaking));
                    }
                }
            }

            if(onFinishCallback != null){
                onFinishCallback.onFinish(shakingReports);
            }

        }
    }

}
