/*
 * Fetches the volcano list from a fixed URL taken from a string resource and converts each
 * Haz_pb.Volcano in the reply into a domain Volcano for one callback. The request expects a
 * Volcanoes message. The success listener checks the reply type itself, and the error listener
 * reports failure. The callback gets a list, possibly empty, when the reply is a Volcanoes
 * message. It gets null after a request error, a reply of another type or a caught parse
 * exception.
 */
package nz.org.minolin.quake.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.Volcano;
import nz.org.minolin.quake.proto.Haz_pb;
import nz.org.minolin.quake.util.ResourceUtil;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

public class VolcanoRequest extends MinoLinAPIRequest {
    public VolcanoRequest(final MinoLinAPIClient.OnVolcanoFinishCallback callback) {
        super(
                Request.Method.GET,
                getValUrl(),
                Haz_pb.Volcanoes.newBuilder(),
                new VolcanoRequest.ResponseListener(callback),
                new VolcanoRequest.ErrorResponseListener(callback));
    }

    /**
     * This is static because it is evaluated as a super constructor argument. The URL comes from
     * the app's string resources through ResourceUtil.
     */
    private static String getValUrl(){
        return ResourceUtil.getString(R.string.minolin_api_url_volcanoes);
    }

    private static final class ResponseListener implements Response.Listener<MessageLite> {

        private final MinoLinAPIClient.OnVolcanoFinishCallback onFinishCallback;
        private static final String TAG = "ResponseListener";

        private ResponseListener(MinoLinAPIClient.OnVolcanoFinishCallback onFinishCallback) {
            this.onFinishCallback = onFinishCallback;
        }

        @Override
        public void onResponse(final MessageLite response) {
            // results stays null unless parse returns a list, so null tells the callback there was
            // nothing usable.
            List<Volcano> results = null;
            try {
                final List<Haz_pb.Volcano> volcanos = parse(response);
                if (volcanos != null) {
                    results = new ArrayList<>();
                    for (Haz_pb.Volcano volcano : volcanos) {
                        results.add(new Volcano(volcano));
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                Log.e(TAG, "## onResponse eror  " + e);
            }
            if(onFinishCallback != null) {
                onFinishCallback.onFinish(results);
            }
        }
        /**
         * This returns the repeated volcano field when the message is a Volcanoes, and null for
         * any other message type.
         */
        private List<Haz_pb.Volcano> parse(final MessageLite message) throws InvalidProtocolBufferException {
            return (message instanceof Haz_pb.Volcanoes)
                    ? ((Haz_pb.Volcanoes) message).getVolcanoesList() : null;
        }
    }

    private static final class ErrorResponseListener implements Response.ErrorListener {
        private static final String TAG = "ErrorResponseListener";
        private final MinoLinAPIClient.OnVolcanoFinishCallback onFinishCallback;

        private ErrorResponseListener(final MinoLinAPIClient.OnVolcanoFinishCallback onFinishCallback){
            this.onFinishCallback = onFinishCallback;
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            Log.e(TAG, "onErrorResponse:[" + error + "]");
            // As in the success path, a null callback is skipped, and failure is delivered as a
            // null list.
            if(onFinishCallback != null) {
                onFinishCallback.onFinish(null);
            }
        }
    }
}
