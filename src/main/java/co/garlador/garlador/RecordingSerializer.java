/*
 * Converts a Recording to and from a keyed property object. readRecording builds a RecordingConfig
 * from the stored keys, constructs the Recording from it, then sets the measured frame rate, media
 * id, size and finish date. writeRecording writes the same keys back. The overflow strategy, crop
 * rectangle and overlay are encoded and decoded by the supplied context rather than here.
 */
package co.garlador.garlador;

import android.graphics.Rect;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Serializes and deserializes {@link Recording}s.
 */
class RecordingSerializer implements Deserializer, Serializer<Recording> {
    @Override
    public Object deserialize(SerializedValue src, Type typeOfSrc, DeserializationContext context) {
        // Delegates to readRecording, so the untyped deserializer entry returns a Recording.
        return readRecording(src, typeOfSrc, context);
    }

    public Recording readRecording(SerializedValue src, Type typeOfSrc, DeserializationContext context) {
        PropertySink obj = src.asObject();

        RecordingConfig config = new RecordingConfig();

        // The context picks the decoder from the declared class, so these nested values are
        // decoded by whatever is registered for those types.
        BaseOverflowStrategy overflowStrategy = (BaseOverflowStrategy) context.deserialize(obj.get("overflowStrategy"), BaseOverflowStrategy.class);
        Rect cropRect = (Rect) context.deserialize(obj.get("cropRect"), Rect.class);

        // Each of these keys is read without a presence check, unlike the overlay keys and mediaId
        // below.
        config.overflowStrategy(overflowStrategy)
                .id(obj.get("identifier").asString())
                .cropRect(cropRect)
                .frameRate(obj.get("targetFrameRate").asInt())
                .lastFrameDelay(obj.get("lastFrameDelay").asInt())
                .maxFrames(obj.get("maxFrames").asInt())
                .playbackFrameRate(obj.get("targetPlaybackFrameRate").asInt())
                .peakLocation(obj.get("peakLocation").asDouble());

        // The overlay is stored either as an asset URL, a resource id or a serialized overlay
        if (obj.has("lastFrameOverlayUrl")) {
            config.lastFrameOverlayAsset(obj.get("lastFrameOverlayUrl").asString());
        } else if (obj.has("lastFrameOverlayImage")) {
            int overlay = obj.get("lastFrameOverlayImage").asInt();
            // A stored resource id of 0 means no overlay, so the config is left without one.
            if (overlay != 0) {
                config.lastFrameOverlay(overlay);
            }
        } else if (obj.has("lastFrameOverlay")) {
            config.lastFrameOverlay((FrameOverlay) context.deserialize(obj.get("lastFrameOverlay"), FrameOverlay.class));
        }

        // The measured frame rate and size are applied after construction, since the config
        // carries only the target rates.
        Recording recording = new Recording(config, false);
        recording.setFrameRate(obj.get("frameRate").asInt());
        if(obj.has("mediaId")) {
            recording.setMediaId(obj.get("mediaId").asString());
        }
        recording.setSize(obj.get("width").asInt(), obj.get("height").asInt());

        // parseDate returns null when the key is absent, the string is null, or parsing fails, so
        // the finish date may be null.
        recording.setDateFinished(parseDate(obj, "dateFinished"));

        return recording;
    }

    /**
     * Writes the keys that readRecording reads. dateFinished and lastFrameOverlay are written only
     * when non-null, while mediaId is written even when null.
     */
    public SerializedValue writeRecording(Recording src, Type typeOfSrc, ExportRequest context) {
        PropertySink obj = new PropertySink();

        obj.put("overflowStrategy", context.serialize(src.getOverflowStrategy(), BaseOverflowStrategy.class));
        obj.put("cropRect", context.serialize(src.getCropRect()));
        obj.put("identifier", src.getIdentifier());
        obj.put("targetFrameRate", src.getTargetFrameRate());
        obj.put("lastFrameDelay", src.getLastFrameDelay());
        obj.put("targetPlaybackFrameRate", src.getTargetPlaybackFrameRate());
        obj.put("maxFrames", src.getMaxFrames());
        obj.put("width", src.getWidth());
        obj.put("height", src.getHeight());

        Date date = src.getDateFinished();
        if (date != null) {
            obj.put("dateFinished", DateUtils.format(date, true));
        }

        obj.put("peakLocation", src.getPeakLocation());

        FrameOverlay lastFrameOverlay = src.getLastFrameOverlay();
        if (lastFrameOverlay != null) {
            obj.put("lastFrameOverlay", context.serialize(lastFrameOverlay));
        }

        obj.put("frameRate", src.getFrameRate());
        obj.put("mediaId", src.getMediaId());

        return obj;
    }

    /**
     * A ParseException from DateUtils.parse is logged and swallowed, and date keeps its initial
     * null, so a bad string reads back as no date.
     */
    private Date parseDate(PropertySink obj, String key) {
        SerializedValue dateValue = obj.get(key);
        if (dateValue == null) {
            return null;
        }

        Date date = null;
        String dateString = dateValue.asString();
        if (dateString == null) {
            return null;
        }

        try {
            date = DateUtils.parse(dateString, new ParsePosition(0));
        } catch (ParseException e) {
            Log2.log("Failed to parse recording date: ");
        }

        return date;
    }
}
