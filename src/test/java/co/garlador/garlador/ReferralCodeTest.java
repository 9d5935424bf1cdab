/*
 * Checks ReferralCode. A user id that is too short is replaced by the one stored under the
 * preference key, and that lookup happens when the id is read, not when the code is made. Equality
 * and hash code follow the user id and share id joined together, not where they are split.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferralCodeTest {
    private static final String USER_ID = "0123456789abcdef0123456789abcdef";

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSdk.reset();
        Components.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void shortUserIdFallsBackToStoredOne() {
        ReferralCode code = new ReferralCode("short", "89abcdef");
        // "short" is not kept, and with nothing stored yet the user id reads as "".
        assertEquals("", code.getUserId());
        // commit writes the preference synchronously, so the same code object picks up the stored
        // id on the next read.
        Components.getInstance().getPreferences().edit().putString("garlador-referral-link", USER_ID).commit();
        assertEquals(USER_ID, code.getUserId());
        assertEquals(USER_ID + "89abcdef", code.toString());
    }

    @Test
    public void equalityFollowsJoinedIds() {
        ReferralCode code = new ReferralCode(USER_ID, "89abcdef");
        // Both splits join to the same 40 characters, so the two codes must be equal and hash
        // alike.
        ReferralCode splitElsewhere = new ReferralCode(USER_ID + "89", "abcdef");
        assertEquals(code, splitElsewhere);
        assertEquals(code.hashCode(), splitElsewhere.hashCode());
        assertNotEquals(code, new ReferralCode(USER_ID, "89abcdee"));
        // toString(true) gives the labelled form, while toString() gives the joined ids.
        assertEquals("ReferralCode(userId=\"" + USER_ID + "\", shareId=\"89abcdef\")", code.toString(true));
    }
}
