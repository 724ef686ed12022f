/*
 * Base Volley request for the API whose response body is a protobuf message: it declares and
 * accepts application/x-protobuf, decodes the bytes with the builder supplied by the subclass, and
 * passes the built message to the success listener. Decoding failures become a ParseError that
 * Volley routes to the error listener instead.
 */
package nz.org.minolin.quake.network;

import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.google.protobuf.MessageLite;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;

public class MinoLinAPIRequest<T extends MessageLite> extends Request<T> {

    private final static String PROTOCOL_CONTENT_TYPE = "application/x-protobuf";
    private static final int SOCKET_TIMEOUT = 30000;

    private final Response.Listener<T> responseListener;
    /**
     * Chosen by the subclass; its message type fixes what parseNetworkResponse produces as T.
     */
    private final MessageLite.Builder responseMessageBuilder;
    private RetryPolicy retryPolicy;

    public MinoLinAPIRequest(String pUrl, MessageLite.Builder pResponseMessageBuilder, Response.Listener<T> pListener, Response.ErrorListener pErrorListener) {
        this(Request.Method.GET, pUrl, pResponseMessageBuilder, pListener, pErrorListener);
    }

    public MinoLinAPIRequest(int method, String pUrl, MessageLite.Builder pResponseMessageBuilder, Response.Listener<T> pListener, Response.ErrorListener pErrorListener) {
        super(method, pUrl, pErrorListener);

        responseListener = pListener;
        responseMessageBuilder = pResponseMessageBuilder;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Charset", "UTF-8");
        headers.put("Content-Type", PROTOCOL_CONTENT_TYPE);
        headers.put("Accept", PROTOCOL_CONTENT_TYPE);
        return headers;
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        // Each attempt gets 30 s (30000 ms) before it times out, and retries use Volley's default
        // count and backoff multiplier. One policy per request, so its retries are counted.
        if (retryPolicy == null) {
            retryPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT,
                                                 DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                                 DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        }

        return retryPolicy;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Runs on a Volley worker thread; the unchecked cast assumes the builder's message
            // type matches T, and the response's cache headers decide how long Volley may reuse
            // the entry.
            return Response.success((T) responseMessageBuilder
                    .mergeFrom(response.data)
                    .build(), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any exception from merging or building is wrapped, not only protobuf decoding
            // errors.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // With Volley's default delivery this runs on the main thread.
        responseListener.onResponse(response);
    }
}
