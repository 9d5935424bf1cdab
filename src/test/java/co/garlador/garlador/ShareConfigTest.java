/*
 * Tests for ShareConfig on the Robolectric runtime. They cover merging two configs, filling data
 * from JSON, the toString rendering of raw fields, and the property and description writers under
 * each fallback case. Before every test the SDK's process-wide state is cleared and a new
 * Components singleton is built on the test application. That way no test sees a config, cache or
 * share left behind by an earlier one.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareConfigTest {
    @Before
    public void setUp() throws ReflectiveOperationException {
        // Reset must come first. It nulls the Components singleton, so the following
        // getInstance(application) call builds a new one, and any later lookup of the singleton in
        // the test gets this fresh instance.
        TestSdk.reset();
        Components.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the arguments as alternating key and value, so map("level", 1, "mode", "easy") gives
     * {level=1, mode=easy}. LinkedHashMap keeps that insertion order, and a repeated key keeps its
     * last value. An odd count fails at keysAndValues[i + 1], and a non-String key fails the cast.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void mergePrefersTheOtherConfigAndCopiesData() {
        ShareConfig mine = new ShareConfig().message("mine").modalTitle("Mine").recordingId("r1")
                .url(Uri.parse("/mine")).data(map("level", 1, "mode", "easy"));
        ShareConfig other = new ShareConfig().message("other").fallbackImage(7).data(map("level", 2));

        // Any field set on other wins: message "other" and fallbackImage 7. Fields other leaves
        // unset come from mine: modalTitle, recordingId and url. Data is merged key by key, so
        // level 2 from other replaces 1 while mode=easy from mine stays.
        ImmutableShareConfig merged = mine.mergeWith(other);
        assertEquals("other", merged.getMessage());
        assertEquals("Mine", merged.getModalTitle());
        assertEquals("r1", merged.getRecordingId());
        assertEquals(7, merged.getFallbackImage());
        assertEquals("/mine", merged.getUrl().toString());
        assertEquals(map("level", 2, "mode", "easy"), merged.getData());

        // Merging with null yields mine's own values.
        ImmutableShareConfig copy = mine.mergeWith(null);
        assertEquals("mine", copy.getMessage());
        assertEquals("Mine", copy.getModalTitle());
        assertEquals("r1", copy.getRecordingId());
        assertEquals("/mine", copy.getUrl().toString());
        assertEquals(mine.getData(), copy.getData());
        // The copy holds its own data map, so adding "extra" to it leaves mine at its two entries.
        copy.getData().put("extra", true);
        assertEquals(2, mine.getData().size());
    }

    @Test
    public void dataAsJsonFillsOrClearsData() {
        ShareConfig config = new ShareConfig().dataAsJson("{\"level\":3,\"name\":\"x\"}");
        // JSON numbers come back as Double, so "level":3 reads as 3.0.
        assertEquals(map("level", 3.0, "name", "x"), config.getData());
        // Passing null clears data, and the call returns a config whose getData is then null.
        assertNull(config.dataAsJson(null).getData());
    }

    @Test
    public void describesRawFields() {
        // Unset fields print as null and an empty map prints as "()". Entries print as
        // (key=value,...), modalTitle is quoted and message is not listed.
        assertEquals("ShareConfig(recordingId=null,strategy=null,fallbackImageAsset=null,fallbackImage=null,"
                + "url=null,data=null,modalTitle=null)", new ShareConfig().toString());
        assertEquals("ShareConfig(recordingId=null,strategy=null,fallbackImageAsset=null,fallbackImage=null,"
                + "url=null,data=(),modalTitle=null)", new ShareConfig().data(new HashMap<>()).toString());
        assertEquals("ShareConfig(recordingId=r1,strategy=LINK,fallbackImageAsset=img/f.png,fallbackImage=7,"
                        + "url=/x,data=(level=3,mode=hard),modalTitle=\"Title\")",
                new ShareConfig().recordingId("r1").strategy(SharingStrategy.LINK).fallbackImageAsset("img/f.png")
                        .fallbackImage(7).url(Uri.parse("/x")).data(map("level", 3, "mode", "hard"))
                        .modalTitle("Title").toString());
    }

    /**
     * Runs writeProperties with the key prefix "c" and returns the sink's rendering, e.g.
     * {c.dataSize=0, ...}.
     */
    private static String properties(ShareConfig config) {
        PropertySink sink = new PropertySink();
        config.writeProperties(sink, "c");
        return sink.toString();
    }

    private static String description(ShareConfig config) {
        StringBuilder builder = new StringBuilder();
        config.appendDescription(builder, "c");
        return builder.toString();
    }

    @Test
    public void writesPropertiesAndDescriptionWithEachFallback() {
        ShareConfig bare = new ShareConfig();
        // With nothing set, the strategy still reports LINK and null data counts as dataSize 0.
        // Properties leave out fallback and url, while the description writes an empty fallback
        // and url=null.
        assertEquals("{c.dataSize=0, c.message=null, c.modalTitle=null, c.strategy=LINK}", properties(bare));
        assertEquals("c.dataSize=0 c.fallback= c.message=null c.modalTitle=null c.strategy=LINK c.url=null",
                description(bare));

        ShareConfig path = new ShareConfig().fallbackImageAsset("img/f.png").message("Hi")
                .url(Uri.parse("/x")).data(map("level", 3));
        // An asset path as fallback reports fallback=path and takes fallbackExt=png from
        // "img/f.png". The description quotes the message and url, but properties do not.
        assertEquals("{c.dataSize=1, c.fallback=path, c.fallbackExt=png, c.message=Hi, c.modalTitle=null, "
                + "c.strategy=LINK, c.url=/x}", properties(path));
        assertEquals("c.dataSize=1 c.fallback=path c.fallbackExt=png c.message=\"Hi\" c.modalTitle=null "
                + "c.strategy=LINK c.url=\"/x\"", description(path));

        // With fallbackImage set as well as the asset, the fallback reports bitmap and fallbackExt
        // is no longer written.
        ShareConfig bitmap = path.fallbackImage(7).modalTitle("T");
        assertEquals("{c.dataSize=1, c.fallback=bitmap, c.message=Hi, c.modalTitle=T, c.strategy=LINK, c.url=/x}",
                properties(bitmap));
        assertEquals("c.dataSize=1 c.fallback=bitmap c.message=\"Hi\" c.modalTitle=\"T\" c.strategy=LINK "
                + "c.url=\"/x\"", description(bitmap));
    }
}
