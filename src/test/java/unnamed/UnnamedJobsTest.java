/*
 * Checks public behaviour of package unnamed against Robolectric's shadows and plain objects. It
 * covers the unlocked-user check and that it stays true once unlocked, and flag evaluation in
 * debug and release builds. It also checks that SampleMetrics messages survive serialisation with
 * field presence kept, the entry-set view of CompactHashStore as a live view of the store, and
 * that a user-property task passes origin, value, persist flag and a construction-time timestamp
 * to the service.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Process;
import android.os.UserManager;

import java.util.AbstractMap.SimpleEntry;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager;

/** The public jobs of package unnamed. */
@RunWith(RobolectricTestRunner.class)
public class UnnamedJobsTest {

    @Test
    public void userUnlockedFollowsTheUserManagerAndStaysOnceUnlocked() {
        Context context = RuntimeEnvironment.getApplication();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // The user is set running-locked and not unlocked first, so the false result comes from
        // the user manager.
        shadowOf(userManager).setUserState(Process.myUserHandle(), ShadowUserManager.UserState.STATE_RUNNING_LOCKED);
        shadowOf(userManager).setUserUnlocked(false);
        assertFalse(DirectBootUtils.isUserUnlocked(context));

        shadowOf(userManager).setUserUnlocked(true);
        assertTrue(DirectBootUtils.isUserUnlocked(context));

        // After one true answer, a false from the user manager is no longer seen: the unlocked
        // state sticks.
        shadowOf(userManager).setUserUnlocked(false);
        assertTrue(DirectBootUtils.isUserUnlocked(context));
    }

    @Test
    public void flagsAreAllOnInDebugAndOnlyTheSetOnesInRelease() {
        // FLAGS is shared static state, so the finally block resets it and other tests do not see
        // this map.
        FlagsHolder.FLAGS.set(Collections.singletonMap("new_map", "on"));
        try {
            // The supplier says whether the build is debug: true turns every flag on, false only
            // those set in FLAGS.
            FlagEvaluator debug = new FlagEvaluator(() -> true);
            FlagEvaluator release = new FlagEvaluator(() -> false);
            assertTrue(debug.shouldEnableFlag("other"));
            assertTrue(release.shouldEnableFlag("new_map"));
            assertFalse(release.shouldEnableFlag("other"));
        } finally {
            FlagsHolder.FLAGS.set(Collections.<String, String>emptyMap());
        }
    }

    @Test
    public void sampleMetricsBuilderMakesAMessageThatSurvivesTheWire() throws Exception {
        SampleMetrics.Builder builder = SampleMetrics.newBuilder().setSampleRate(5).setTimestampMicros(1700000000123456L);
        SampleMetrics first = builder.build();
        // The builder is reused; first still reads 5, so build() takes a snapshot and later
        // setters do not change it.
        SampleMetrics second = builder.setSampleRate(7).build();

        assertEquals(5, first.getSampleRate());
        assertEquals(7, second.getSampleRate());
        SampleMetrics parsed = first.getParserForType().parseFrom(first.toByteArray());
        assertTrue(parsed.hasSampleRate() && parsed.hasTimestampMicros());
        assertEquals(5, parsed.getSampleRate());
        assertEquals(1700000000123456L, parsed.getTimestampMicros());

        // A rate explicitly set to 0 is still present after the round trip, while the timestamp,
        // never set, is absent: presence is tracked, not inferred from default values.
        SampleMetrics rateOnly = SampleMetrics.newBuilder().setSampleRate(0).build();
        SampleMetrics parsedRateOnly = rateOnly.getParserForType().parseFrom(rateOnly.toByteArray());
        assertTrue(parsedRateOnly.hasSampleRate());
        assertFalse(parsedRateOnly.hasTimestampMicros());
    }

    @Test
    public void entryViewContainsAndRemovesOnlyMatchingEntries() {
        CompactHashStore store = new CompactHashStore();
        for (int i = 0; i < 6; i++) {
            store.put("k" + i, i);
        }
        Set<Map.Entry<Object, Object>> entries = store.entrySet();

        assertTrue(entries.contains(new SimpleEntry<Object, Object>("k2", 2)));
        assertFalse(entries.contains(new SimpleEntry<Object, Object>("k2", 3)));
        // An object that is not an entry is never contained.
        assertFalse(entries.contains("k2"));
        // The key matches but the value does not, so nothing is removed.
        assertFalse(entries.remove(new SimpleEntry<Object, Object>("k1", 9)));
        assertTrue(entries.remove(new SimpleEntry<Object, Object>("k1", 1)));

        Map<Object, Object> expected = new HashMap<>();
        for (int i = 0; i < 6; i++) {
            expected.put("k" + i, i);
        }
        expected.remove("k1");
        assertEquals(5, entries.size());
        assertEquals(expected, new HashMap<>(store));
        for (Object key : expected.keySet()) {
            assertEquals(expected.get(key), store.get(key));
        }

        Iterator<Map.Entry<Object, Object>> it = entries.iterator();
        it.next();
        // Removing through the iterator deletes from the store: 5 entries become 4.
        it.remove();
        assertEquals(4, store.size());
        // Clearing the view empties the store itself.
        entries.clear();
        assertTrue(store.isEmpty());
    }

    @Test
    public void setUserPropertyTaskHandsThePropertyToTheService() {
        MeasurementService service = new MeasurementService();
        AppMeasurementSdk sdk = new AppMeasurementSdk(service);
        // The two readings bracket construction, so the property's timestamp is taken when the
        // task is built, not when it executes.
        long before = System.currentTimeMillis();
        SetUserPropertyTask task = new SetUserPropertyTask(sdk, "app", "favourite_region", 7, true);
        long after = System.currentTimeMillis();

        task.execute();

        MeasurementService.UserProperty property = service.getUserProperty("favourite_region");
        assertEquals("app", property.origin);
        // The int 7 reaches the service as the long 7L.
        assertEquals(7L, property.value);
        assertTrue(property.persist);
        assertTrue(property.timestamp >= before && property.timestamp <= after);
    }
}
