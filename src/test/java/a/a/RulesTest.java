/*
 * JVM-only checks of e.normalizeCardKey, i.fromData and k.fromJson against hand-written JSON, with
 * no Android runtime or server.
 */
package a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the licence jobs rest on: card-key normalising and reading the server's answers. */
public class RulesTest {

    @Test
    public void cardKeysAreTrimmedAndLoseInnerBlanks() {
        assertEquals("ABCD-1234", e.normalizeCardKey(" AB CD-\t1234 \n"));
        assertEquals("", e.normalizeCardKey(null));
    }

    @Test
    public void verificationAnswerIsRead() throws Exception {
        // The second device is an empty object; the test expects the fallback device name, and
        // last_seen_at 0 shows as unknown, just like a missing one.
        i timed = i.fromData(new JSONObject("{\"card\":{\"expire_at\":1907928000,\"remaining_days\":30},"
                + "\"devices\":[{\"device_model\":\"Pixel 8\",\"last_seen_at\":0},{}],"
                + "\"notices\":[{\"title\":\"T\",\"content\":\"C\"}],"
                + "\"version\":{\"has_update\":true,\"force_update\":true,\"version_name\":\"3.6.0\"}}"));
        // Only a prefix is checked because the formatted text depends on the default time zone.
        assertTrue(timed.getExpireText().startsWith("2030-06-1"));
        assertEquals("30 天", timed.getRemainingText());
        assertEquals("· Pixel 8（最近活跃 未知）\n· 未知设备（最近活跃 未知）", timed.getBoundDeviceListText());
        assertEquals("C", timed.getNotices().get(0).getContent());
        assertTrue(timed.getVersion().isForceUpdate());
        assertEquals("3.6.0", timed.getVersion().getVersionName());

        // remaining_days null is expected to mark a permanent card, with both the expiry and the
        // remaining text reading 永久.
        i permanent = i.fromData(new JSONObject("{\"card\":{\"remaining_days\":null},\"maintenance\":false}"));
        assertTrue(permanent.isPermanent());
        assertEquals("永久", permanent.getExpireText());
        assertEquals("永久", permanent.getRemainingText());
    }

    @Test
    public void noUpdateDataMeansNoUpdate() {
        // A null object gives no update rather than throwing.
        assertFalse(k.fromJson(null).isHasUpdate());
    }
}
