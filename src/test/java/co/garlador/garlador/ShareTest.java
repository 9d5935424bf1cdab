/*
 * Tests for Share. Its URL is kept only as path, query and fragment. buildUrl places that on a
 * given host and base path and adds the referral code as an _m query parameter. The data renders
 * as JSON, and shares sort newest first by creation time.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String USER_ID = "0123456789abcdef0123456789abcdef";
    private final ReferralCode code = new ReferralCode(USER_ID, "89abcdef");

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSdk.reset();
        Components.getInstance(RuntimeEnvironment.getApplication());
    }

    private Share share(String url) {
        // A null url passes a null Uri, which the Share turns into "/".
        return new Share(url == null ? null : Uri.parse(url), null, code);
    }

    @Test
    public void keepsOnlyPathQueryAndFragment() {
        assertEquals("/levels/3?mode=hard#top", share("https://game.example/levels/3?mode=hard#top").getUrl().toString());
        // Percent escapes in the path and query survive unchanged.
        assertEquals("/a%20b?q=x%26y", share("https://game.example/a%20b?q=x%26y").getUrl().toString());
        assertEquals("/", share(null).getUrl().toString());
    }

    @Test
    public void buildsLinkOnBaseHostAndPath() {
        String m = "_m=" + USER_ID + "89abcdef";
        // The base path "/game" is put before the share's path. _m follows the existing query
        // after "&", and the fragment stays last.
        assertEquals("https://links.example/game/levels/3?mode=hard&" + m + "#top",
                share("/levels/3?mode=hard#top").buildUrl("links.example", "/game").toString());
        // A null base path adds nothing, and with no query _m starts one with "?".
        assertEquals("https://links.example/levels/3?" + m,
                share("/levels/3").buildUrl("links.example", null).toString());
        assertEquals("https://links.example/game/a%20b?q=x%26y&" + m,
                share("/a%20b?q=x%26y").buildUrl("links.example", "/game").toString());
        // Without a user id no _m is added, and a null url gives just the base path with no
        // trailing "/".
        assertEquals("https://links.example/game",
                new Share(null, null, new ReferralCode(null, "89abcdef")).buildUrl("links.example", "/game").toString());
    }

    @Test
    public void dataAsJsonAndNewestFirst() {
        Map<String, Object> data = new HashMap<>();
        data.put("level", 3);
        assertEquals("{\"level\":3}", new Share(null, data, code).getDataAsJson());

        Share older = share("/a");
        older.setCreatedAt(new Date(1000));
        Share newer = share("/b");
        newer.setCreatedAt(new Date(2000));
        List<Share> shares = new ArrayList<>(Arrays.asList(older, newer));
        // Share's natural order puts the later createdAt first, so 2000 sorts before 1000.
        Collections.sort(shares);
        assertEquals(Arrays.asList(newer, older), shares);
    }
}
