/*
 * Runs the SDK from start to finish inside a Robolectric test and prints each step. It starts the
 * SDK with a listener that prints its callbacks, then shares a link and unpacks the intents that
 * the share started. It replays a chooser result into ShareActivity and sends the install-referrer
 * broadcast with the shared link. Last, it writes a file and reads it back through the content
 * provider. The steps depend on their order: the link sent in step 4 is cut from the share text of
 * step 2, and step 1's listener receives the callbacks.
 */
package co.garlador.garlador.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import co.garlador.garlador.EventListener;
import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorFileProvider;
import co.garlador.garlador.LinkClickedEvent;
import co.garlador.garlador.ShareActivity;
import co.garlador.garlador.ShareConfig;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the game's part under Robolectric: starts the SDK, shares a link, answers the share sheet,
 * opens the shared link through the install-referrer broadcast and reads a file through the
 * provider. Run it with {@code mvn -q -Pexample test}.
 */
@RunWith(RobolectricTestRunner.class)
public class GarladorExample {
    /**
     * The authority used both to resolve the provider's ProviderInfo in step 5 and as the host of
     * the content URIs. If no provider is declared under it, resolveContentProvider finds nothing
     * to create the provider from.
     */
    private static final String AUTHORITY = "co.garlador.garlador.files";

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it can start activities
        // and send broadcasts like a running game.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("1. Garlador.start with base url https://links.example/game");
        // Each callback only prints, so the output shows which events reached the listener that
        // start stored in the components.
        Garlador.start(game, "https://links.example/game", new EventListener() {
            @Override
            public void shareCompleted() {
                System.out.println("   listener: share completed");
            }

            @Override
            public void shareDismissed() {
                System.out.println("   listener: share dismissed");
            }

            @Override
            public void linkClicked(LinkClickedEvent event) {
                System.out.println("   listener: " + event);
            }
        });

        System.out.println("2. Garlador.share");
        Map<String, Object> data = new HashMap<>();
        data.put("level", 3);
        // SharingManager builds "message link" as the ACTION_SEND text and starts ShareActivity.
        // Robolectric records that start instead of running it.
        Garlador.share(game, new ShareConfig()
                .message("Beat my score!")
                .url(Uri.parse("https://game.example/levels/3?mode=hard"))
                .data(data)
                .modalTitle("Share your score"));
        // The intents are nested. The started intent carries the chooser under EXTRA_SHARE_INTENT,
        // and the chooser carries the ACTION_SEND under EXTRA_INTENT and the modal title under
        // EXTRA_TITLE.
        Intent started = shadowOf(game).getNextStartedActivity();
        Intent chooser = started.getParcelableExtra("EXTRA_SHARE_INTENT");
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        System.out.println("   started " + started.getComponent().getShortClassName()
                + ", share id " + started.getStringExtra("EXTRA_SHARE_ID"));
        System.out.println("   chooser \"" + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" sends "
                + send.getType() + ": " + text);

        System.out.println("3. ShareActivity runs the chooser, which returns RESULT_OK");
        // Building ShareActivity from the recorded intent gives it the share extras. The example
        // expects it to have started the chooser for a result, and replays RESULT_OK as if the
        // user had picked a target.
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        ShadowActivity shadow = shadowOf(shareActivity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        System.out.println("   ShareActivity finishing: " + shareActivity.isFinishing());

        // The share text is message, one space, then link, so the link is everything after the
        // last space. This holds as long as the link itself has no space.
        String link = text.substring(text.lastIndexOf(' ') + 1);
        System.out.println("4. Install-referrer broadcast with " + link);
        game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", link));
        // Idling the main looper delivers the queued broadcast now, so the listener's output
        // appears before step 5.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("5. Reading a file through the provider");
        // The file goes under files/garlador, the directory that the provider serves as its
        // "garlador" root. The parent directories must be made first, or the write fails.
        File file = new File(game.getFilesDir(), "garlador/shares/score.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "score=4200".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildContentProvider(GarladorFileProvider.class)
                .create(game.getPackageManager().resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA));
        Uri uri = GarladorFileProvider.getUriForFile(game, AUTHORITY, file);
        System.out.println("   uri " + uri + ", type " + game.getContentResolver().getType(uri));
        try (Cursor cursor = game.getContentResolver().query(uri, null, null, null, null)) {
            // With a null projection, the example reads the name from column 0 and the size from
            // column 1. "score=4200" is 10 bytes in UTF-8, so the printed size is 10.
            cursor.moveToFirst();
            System.out.println("   name " + cursor.getString(0) + ", size " + cursor.getLong(1));
        }
        try (InputStream in = game.getContentResolver().openInputStream(uri)) {
            System.out.println("   content \"" + new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\"");
        }
    }
}
