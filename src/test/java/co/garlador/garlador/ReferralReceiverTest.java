/*
 * Sends the install-referrer broadcast through the application and checks what reaches a recording
 * listener. A link whose "_m" code is longer than 8 characters arrives as a LinkClickedEvent with
 * the ids split. A shorter or missing code gives a null referral code. An unstarted SDK, or an
 * empty or missing referrer, gives no event. Each broadcast is followed by idling the main looper,
 * so delivery is finished before the assertions run.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReferralReceiverTest {
    private static final String USER_ID = "0123456789abcdef0123456789abcdef";

    private final Context context = RuntimeEnvironment.getApplication();
    private final TestSdk.Recorder listener = new TestSdk.Recorder();

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSdk.reset();
    }

    private void broadcast(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // A null referrer leaves the extra out, so a missing extra is tested apart from an empty
        // one.
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LinkClickedEvent clicked(String referrer) {
        listener.events.clear();
        broadcast(referrer);
        // Each broadcast must give exactly one event; the list is cleared first so earlier
        // broadcasts don't count.
        assertEquals(1, listener.events.size());
        return (LinkClickedEvent) listener.events.get(0);
    }

    @Test
    public void sharedLinkReachesListenerWithItsReferralCode() {
        Garlador.start(context, TestSdk.BASE_URL, listener);
        // The "_m" value is 40 characters: handleDeepLink takes the last 8 as the share id and the
        // first 32 as the user id.
        String link = TestSdk.BASE_URL + "/levels/3?mode=hard&_m=" + USER_ID + "89abcdef";
        LinkClickedEvent event = clicked(link);
        assertEquals(link, event.getUrl().toString());
        assertEquals(USER_ID, event.getReferralCode().getUserId());
        assertEquals("89abcdef", event.getReferralCode().getShareId());
    }

    @Test
    public void linkWithoutLongEnoughCodeHasNoReferralCode() {
        Garlador.start(context, TestSdk.BASE_URL, listener);
        assertNull(clicked(TestSdk.BASE_URL + "/levels/3").getReferralCode());
        // A code of exactly 8 characters fails the length > 8 check, so no referral code is made.
        assertNull(clicked(TestSdk.BASE_URL + "?_m=89abcdef").getReferralCode());
    }

    @Test
    public void emptyReferrerOrUnstartedSdkSendsNothing() {
        // With no listener set, handleDeepLink logs "Garlador is not started" and drops the link,
        // which is the line the assertion looks for.
        broadcast(TestSdk.BASE_URL + "?_m=" + USER_ID + "89abcdef");
        assertTrue(ShadowLog.getLogsForTag("Garlador").stream()
                .anyMatch(log -> log.msg.startsWith("Garlador is not started")));

        Garlador.start(context, TestSdk.BASE_URL, listener);
        // Even after start, an empty referrer and a missing one must both reach no listener.
        broadcast("");
        broadcast(null);
        assertTrue(listener.events.isEmpty());
    }
}
