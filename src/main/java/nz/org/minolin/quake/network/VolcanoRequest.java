package nz.org.minolin.quake.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.Volcano;
import nz.org.minolin.quake.proto.Haz_pb;
import nz.org.minolin.quake.util.ResourceUtil;

import unnamed.ed;
import unnamed.jd;
import unnamed.mj0;
import unnamed.wj0;

public class VolcanoRequest extends MinoLinAPIRequest {
    /**
     * The URL comes from a string resource, and the reply is always decoded as Volcanoes.
     */
    public VolcanoRequest(final MinoLinAPIClient.OnVolcanoFinishCallback callback) {
        super(
                0,
                getValUrl(),
                Haz_pb.Volcanoes.newBuilder(),
                new VolcanoRequest.ResponseListener(callback),
                new VolcanoRequest.ErrorResponseListener(callback));
    }

    private static String getValUrl(){
        return ResourceUtil.getString(R.string.minolin_api_url_volcanoes);
    }

    private static final class ResponseListener implements ed.b<wj0> {

        private final MinoLinAPIClient.OnVolcanoFinishCallback onFinishCallback;
        private static final String TAG = "ResponseListener";

        private ResponseListener(MinoLinAPIClient.OnVolcanoFinishCallback onFinishCallback) {
            this.onFinishCallback = onFinishCallback;
        }

        @Override
        public void onResponse(final wj0 response) {
            // Results stay null when the message is not Volcanoes or parsing throws. The caller
            // then sees the same null as on a network error.
            List<Volcano> results = null;
            try {
                final List<Haz_pb.Volcano> volcanos = parse(response);
                if (volcanos != null) {
                    results = new ArrayList<>();
                    for (Haz_pb.Volcano volcano : volcanos) {
                        results.add(new Volcano(volcano));
                    }
                }
            } catch (mj0 e) {
                Log.e(TAG, "## onResponse eror  " + e);
            }
            if(onFinishCallback != null) {
                onFinishCallback.onFinish(results);
            }
        }
        /**
         * Returns null for any message other than Volcanoes, so an unexpected type becomes null
         * rather than an empty list.
         */
        private List<Haz_pb.Volcano> parse(final wj0 message) throws mj0 {
            return (message instanceof Haz_pb.Volcanoes)
                    ? ((Haz_pb.Volcanoes) message).getVolcanoesList() : null;
        }
    }

    private static final class ErrorResponseListener implements ed.a {
        private static final String TAG = "ErrorResponseListener";
        private final MinoLinAPIClient.OnVolcanoFinishCallback onFinishCallback;

        private ErrorResponseListener(final MinoLinAPIClient.OnVolcanoFinishCallback onFinishCallback){
            this.onFinishCallback = onFinishCallback;
        }

        @Override
        public void onErrorResponse(final jd error) {
            Log.e(TAG, "onErrorResponse:[" + error + "]");
            // Null reports failure; the callback itself may be absent.
            if(onFinishCallback != null) {
                onFinishCallback.onFinish(null);
            }
        }
    }
}
