/*
 * Fetches the news feed as a protobuf News message and converts each protobuf story into a Story
 * before passing the list to OnNewsFinishCallback. The callback gets null on a network or parse
 * error and when the decoded message is not News; a News message with no stories gives an empty
 * list.
 */
package nz.org.minolin.quake.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.Story;
import nz.org.minolin.quake.network.MinoLinAPIClient.OnNewsFinishCallback;
import nz.org.minolin.quake.proto.Haz_pb;
import nz.org.minolin.quake.util.ResourceUtil;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class  NewsRequest extends MinoLinAPIRequest {

    public NewsRequest(OnNewsFinishCallback pOnFinishCallback) {
        super(Request.Method.GET,
            getNewsUrl(),
            Haz_pb.News.newBuilder(),
            new ResponseListener(pOnFinishCallback),
            new ErrorResponseListener(pOnFinishCallback));

    }

    private static String getNewsUrl() {
        // The URL is a fixed string resource with no format arguments.
        return ResourceUtil.getString(R.string.minolin_api_url_news);
    }

    private static final class ErrorResponseListener implements Response.ErrorListener {

        private static final String TAG = ErrorResponseListener.class.getSimpleName();
        private final OnNewsFinishCallback onFinishCallback;

        @Override
        public void onErrorResponse(VolleyError error) {
            // Reports null, the same value as a non-News response, so the callback cannot tell the
            // two apart.
            Log.e(TAG, "onErrorResponse: error " + error);
            if (onFinishCallback != null) {
               onFinishCallback.onFinish(null);
            }
        }

        private ErrorResponseListener(OnNewsFinishCallback pOnFinishCallback) {
            onFinishCallback = pOnFinishCallback;
        }
    }

    private static final class ResponseListener implements Response.Listener<MessageLite> {

        private static final String TAG = ResponseListener.class.getSimpleName();
        private final OnNewsFinishCallback onFinishCallback;

        @Override
        public void onResponse(MessageLite response) {
            // Stays null unless parse returns a list; null is the callback's only failure signal.
            List<Story> stories = null;
            try {
                List<Haz_pb.Story> protoStories = parse(response);

                if (protoStories != null) {
                    stories = new ArrayList<>();
                    for (Haz_pb.Story protoStory : protoStories) {
                        // Stories are mapped in feed order, one Story per protobuf entry.
                        Story story = new Story(protoStory);
                        stories.add(story);
                    }
                }
            }
            catch (InvalidProtocolBufferException e) {
                Log.e(TAG, "onResponse: error" + e);
            }

            if (onFinishCallback != null) {
               onFinishCallback.onFinish(stories);
            }
        }

        private List<Haz_pb.Story> parse(MessageLite pResponse) throws InvalidProtocolBufferException {
            // Returns the message's story list only when it is a News message, and null for any
            // other type.
            if (pResponse instanceof Haz_pb.News) {
                Haz_pb.News news = (Haz_pb.News) pResponse;
                Log.i(TAG, "## parse " + news.getStoriesList().size());
                return news.getStoriesList();
            }

           return null;
        }


        private ResponseListener(OnNewsFinishCallback pOnFinishCallback) {
            onFinishCallback = pOnFinishCallback;
        }
    }
}
