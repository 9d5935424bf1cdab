/*
 * Checks the public event types. LinkClickedEvent must survive Java serialization, and each
 * event's toString must list its fields, with dates written in ISO form in UTC. An EventListener
 * with nothing overridden must log one line per callback under the "Garlador" tag. setUp resets
 * the SDK and creates the components from the application, so code that reads them finds an
 * instance.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private static final String USER_ID = "0123456789abcdef0123456789abcdef";
    private static final String CODE = "ReferralCode(userId=\"" + USER_ID + "\", shareId=\"89abcdef\")";
    /**
     * The "_m" value is the 32-character user id followed by the 8-character share id, the layout
     * that handleDeepLink splits.
     */
    private static final Uri URL = Uri.parse("https://links.example/game?_m=" + USER_ID + "89abcdef");

    private final ReferralCode code = new ReferralCode(USER_ID, "89abcdef");
    private Share share;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSdk.reset();
        Components.getInstance(RuntimeEnvironment.getApplication());
        share = new Share(Uri.parse("/levels/3"), null, code);
        // Dates of 0 and 6 ms print as .000Z and .006Z, which checks that milliseconds are written
        // with three digits.
        share.setCreatedAt(new Date(0));
        share.setUpdatedAt(new Date(6));
    }

    @Test
    public void linkClickedEventSurvivesSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The round trip must give back an equal URL and referral code, not only an object of
            // the same type.
            out.writeObject(new LinkClickedEvent(URL, code));
        }
        LinkClickedEvent read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (LinkClickedEvent) in.readObject();
        }
        assertEquals(URL, read.getUrl());
        assertEquals(code, read.getReferralCode());
    }

    @Test
    public void eventsPrintTheirFields() {
        assertEquals("LinkClickedEvent(url=\"" + URL + "\", referralCode=" + CODE + ")",
                new LinkClickedEvent(URL, code).toString());
        assertEquals("LinkClickedEvent(url=\"" + URL + "\", referralCode=null)",
                new LinkClickedEvent(URL, null).toString());
        // The null data given to the Share in setUp prints as {}.
        String shareText = "Share(state=SENT, referralCode=" + CODE + ", url=\"/levels/3\", data={}, "
                + "createdAt=1970-01-01T00:00:00.000Z, updatedAt=1970-01-01T00:00:00.006Z)";
        assertEquals("ReceivedShareOpenedEvent(isFirstSession=true, senderUserId=\"u1\", "
                        + "createdAt=2026-01-02T03:04:05.006Z, share=" + shareText + ")",
                new ReceivedShareOpenedEvent(true, "u1", share, new Date(1767323045006L)).toString());
        assertEquals("SentShareOpenedEvent(isFirstSession=false, receiverUserId=\"u2\", "
                        + "createdAt=1970-01-01T00:00:00.000Z, share=" + shareText + ")",
                new SentShareOpenedEvent(false, "u2", share, new Date(0)).toString());
    }

    @Test
    public void eventListenerLogsEachEvent() {
        // With nothing overridden, only EventListener's own handling of each callback runs, which
        // is what the log lines check.
        EventListener listener = new EventListener() {
        };
        LinkClickedEvent clicked = new LinkClickedEvent(URL, null);
        ReceivedShareOpenedEvent received = new ReceivedShareOpenedEvent(true, "u1", share, new Date(0));
        SentShareOpenedEvent sent = new SentShareOpenedEvent(false, "u2", share, new Date(0));
        listener.shareCompleted();
        listener.sharePossiblyCompleted();
        listener.shareDismissed();
        listener.linkClicked(clicked);
        listener.receivedShareOpened(received);
        listener.sentShareOpened(sent);
        // ShadowLog keeps messages in call order, and each event appears through its own toString,
        // so both the order and the text must match.
        assertEquals(Arrays.asList("Share completed", "Share possibly completed", "Share dismissed",
                        "Link clicked: " + clicked, "Received share opened: " + received, "Sent share opened: " + sent),
                ShadowLog.getLogsForTag("Garlador").stream().map(log -> log.msg).collect(Collectors.toList()));
    }
}
