/*
 * Tests the whole sharing flow on Robolectric. Garlador.start binds the SDK to a game activity, a
 * links base URL and a recording listener. Garlador.share then launches ShareActivity with a share
 * id and a chooser intent. ShareActivity starts the chooser for a result, reports completed or
 * dismissed to the listener, and finishes, after which another share can begin. Further cases
 * check that a second share is refused while one is running, that a restored ShareActivity does
 * not relaunch the chooser, and that one without a chooser intent just finishes.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SharingManagerTest {
    private Activity game;
    private TestSdk.Recorder listener;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSdk.reset();
        // setup() drives a plain activity through create, start and resume so it can stand as the
        // game that starts activities.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        listener = new TestSdk.Recorder();
        // Start runs again in each test because reset has cleared the SDK's state.
        Garlador.start(game, TestSdk.BASE_URL, listener);
    }

    /**
     * Returns the next activity the game started, or null when the share started nothing. Tests
     * use that null to tell whether a share began.
     */
    private Intent share() {
        Garlador.share(game, new ShareConfig()
                .message("Beat me")
                .url(Uri.parse("https://game.example/levels/3?mode=hard"))
                .modalTitle("Share score"));
        return shadowOf(game).getNextStartedActivity();
    }

    /** Runs ShareActivity for the started intent and answers its chooser with the given result. */
    private ShareActivity answer(Intent started, int resultCode) {
        // Running setup() takes ShareActivity through creation, where it starts the chooser for a
        // result.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(0, chooser.requestCode);
        // Delivers the chosen result code to ShareActivity as the chooser's answer.
        shadow.receiveResult(chooser.intent, resultCode, null);
        return activity;
    }

    @Test
    public void sharesLinkWithReferralCodeAndReportsCompletion() {
        String userId = Components.getInstance().getPreferences().getString("garlador-referral-link", null);
        assertTrue(userId, userId.matches("[0-9a-f]{32}"));
        Garlador.start(game, TestSdk.BASE_URL, listener);
        assertEquals(userId, Components.getInstance().getPreferences().getString("garlador-referral-link", null));

        Intent started = share();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        String shareId = started.getStringExtra("EXTRA_SHARE_ID");
        assertTrue(shareId, shareId.matches("[0-9a-f]{8}"));
        Intent chooser = started.getParcelableExtra("EXTRA_SHARE_INTENT");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share score", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The text is the message, a space, then the link built on BASE_URL's host and path, with
        // _m set to the user id followed by the share id.
        assertEquals("Beat me https://links.example/game/levels/3?mode=hard&_m=" + userId + shareId,
                send.getStringExtra(Intent.EXTRA_TEXT));

        ShareActivity activity = answer(started, Activity.RESULT_OK);
        assertEquals("completed", listener.events.get(0));
        assertTrue(activity.isFinishing());
        // A new share starting shows the finished one no longer blocks the manager.
        assertNotNull("a new share can start", share());
    }

    @Test
    public void canceledShareIsDismissedAndEnds() {
        ShareActivity activity = answer(share(), Activity.RESULT_CANCELED);
        assertEquals("dismissed", listener.events.get(0));
        assertTrue(activity.isFinishing());
        assertNotNull(share());
    }

    @Test
    public void secondShareWhileOneIsUnderWayStartsNothing() {
        assertNotNull(share());
        // The first share's ShareActivity never ran, so it is still under way and the second call
        // starts nothing.
        assertNull(share());
    }

    @Test
    public void restoredShareActivityDoesNotStartChooserAgain() {
        Bundle saved = new Bundle();
        // Saved state holding a share id makes setup treat the activity as recreated. It then
        // starts no chooser and does not finish.
        saved.putString("EXTRA_SHARE_ID", "0123abcd");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, share()).setup(saved).get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareActivityWithoutShareIntentFinishes() {
        // The intent carries a share id but no EXTRA_SHARE_INTENT.
        Intent intent = new Intent(game, ShareActivity.class).putExtra("EXTRA_SHARE_ID", "0123abcd");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
