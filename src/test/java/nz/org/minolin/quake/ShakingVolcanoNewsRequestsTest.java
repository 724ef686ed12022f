/*
 * Checks what the news, volcano and shaking requests hand their callbacks when no server answers,
 * or when the reply holds the wrong message type. Failures and mismatched replies give null,
 * except for a mismatched shaking reply, which gives an empty list.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nz.org.minolin.quake.network.MinoLinAPIClient;
import nz.org.minolin.quake.network.NewsRequest;
import nz.org.minolin.quake.network.ShakingRequest;
import nz.org.minolin.quake.network.VolcanoRequest;
import nz.org.minolin.quake.proto.Haz_pb;

/** The rules the shaking, volcano and news screens rest on: what the shaking, volcano and news requests hand back. */
@RunWith(RobolectricTestRunner.class)
public class ShakingVolcanoNewsRequestsTest {

    @Test
    public void failedRequestsGiveNull() {
        // No server is listening on the API's port.
        List<Object> results = new ArrayList<>();
        MinoLinAPIClient client = MinoLinAPIClient.getInstance();
        // Callbacks may arrive in any order, so each result is checked on its own rather than by
        // position.
        client.getNewsAsync(results::add);
        client.getVolcanoAsync(results::add);
        client.getShakingAsync(RuntimeEnvironment.getApplication().getString(R.string.minolin_api_url_shaking_strong), results::add);
        client.getShakingAsync(RuntimeEnvironment.getApplication().getString(R.string.minolin_api_url_shaking_reported), results::add);

        // Waits until all four callbacks have run.
        assertTrue(Ui.waitFor(() -> results.size() == 4));
        for (Object result : results) {
            assertNull(result);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aReplyOfAnotherMessageTypeGivesNullOrNoShaking() {
        List<Object> results = new ArrayList<>();
        // Each request is handed a reply as Volley hands one over once it is decoded.
        new NewsRequest(results::add) {
            {
                deliverResponse(Haz_pb.Volcanoes.getDefaultInstance());
            }
        };
        new VolcanoRequest(results::add) {
            {
                deliverResponse(Haz_pb.News.getDefaultInstance());
            }
        };
        new ShakingRequest("http://localhost:18080/intensity/strong.protobuf", results::add) {
            {
                deliverResponse(Haz_pb.News.getDefaultInstance());
            }
        };

        assertNull(results.get(0));
        assertNull(results.get(1));
        // For a reply of another type, the shaking request gives an empty list rather than null.
        assertEquals(new ArrayList<>(), results.get(2));
    }
}
