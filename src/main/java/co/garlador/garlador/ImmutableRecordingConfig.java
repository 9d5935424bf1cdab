/*
 * Holds recording settings in nullable fields. Getters replace unset values with defaults: 10 fps
 * capture, 12 fps playback, a 1000 ms last-frame delay, 50 frames, a 0.7 peak location and the
 * LATEST strategy. The fields are package-visible and have no setters here. createRecording builds
 * the overflow strategy object and stores it on this config, then creates a Recording from the
 * same config. getFrameOverlay builds the overlay from the resource or asset field on first use
 * and caches it.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;

import java.lang.ref.Reference;
import java.util.Locale;

class ImmutableRecordingConfig {
    private static final OverflowStrategy DEFAULT_OVERFLOW_STRATEGY = OverflowStrategy.LATEST;

    FrameOverlay frameOverlay;

    String recordingId;
    Rect cropRect;
    /**
     * Only a null Reference selects the default. A Reference whose referent is cleared makes
     * getOverflowStrategy return null.
     */
    Reference<OverflowStrategy> overflowStrategyRef;
    BaseOverflowStrategy overflowStrategyImpl;

    Integer maxFrames;
    Integer frameRate;
    Integer playbackFrameRate;
    Integer lastFrameDelay;
    String lastFrameOverlayAsset;
    Integer lastFrameOverlayResId;
    Double peakLocation;

    public String getRecordingId() {
        // An unset ID reads as an empty string, never null.
        return recordingId == null ? "" : recordingId;
    }

    Rect getCropRect() {
        return cropRect;
    }

    public int getFrameRate() {
        return frameRate == null ? 10 : frameRate;
    }

    public int getPlaybackFrameRate() {
        return playbackFrameRate == null ? 12 : playbackFrameRate;
    }

    public int getLastFrameDelay() {
        return lastFrameDelay == null ? 1000 : lastFrameDelay;
    }

    public double getPeakLocation() {
        return peakLocation == null ? 0.7 : peakLocation;
    }

    public OverflowStrategy getOverflowStrategy() {
        return overflowStrategyRef == null ? DEFAULT_OVERFLOW_STRATEGY : overflowStrategyRef.get();
    }

    public int getMaxFrames() {
        return maxFrames == null ? 50 : maxFrames;
    }

    /**
     * Unboxing throws NullPointerException when no overlay resource ID is set.
     */
    public int getLastFrameOverlay() {
        return lastFrameOverlayResId;
    }

    public String getLastFrameOverlayAsset() {
        return lastFrameOverlayAsset;
    }

    /**
     * Built once and cached, so later changes to the overlay fields are ignored. The resource ID
     * wins when both are set, and the result is null when neither is.
     */
    FrameOverlay getFrameOverlay() {
        if (frameOverlay != null) {
            return frameOverlay;
        }

        if (lastFrameOverlayResId != null) {
            frameOverlay = FrameOverlay.fromDrawable(lastFrameOverlayResId);
        } else if (lastFrameOverlayAsset != null) {
            frameOverlay = FrameOverlay.fromAsset(lastFrameOverlayAsset);
        }

        return frameOverlay;
    }

    Recording createRecording(final Context context) {
        // The strategy object is replaced on every call and is set before the Recording receives
        // this config.
        overflowStrategyImpl = BaseOverflowStrategy.create(context, getOverflowStrategy());
        return new Recording(this);
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps digits fixed whatever the device locale. Calling getFrameOverlay
        // here can build and cache the overlay as a side effect.
        return String.format(Locale.ENGLISH, "RecordingConfig(id=\"%s\", maxFrames=%d, " +
                "lastFrameDelay=%dms, frameRate=%dfps, playbackFrameRate=%dfps, overflowStrategy=" +
                "\"%s\", %s)",
                getRecordingId(),
                getMaxFrames(),
                getLastFrameDelay(),
                getFrameRate(),
                getPlaybackFrameRate(),
                getOverflowStrategy(),
                getFrameOverlay() == null ?
                        "lastFrameOverlay=null" :
                        getFrameOverlay().toString());
    }
}
