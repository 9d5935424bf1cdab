package co.garlador.garlador;

import android.graphics.Rect;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * Mutable builder over ImmutableRecordingConfig. Setters clamp out-of-range values instead of
 * throwing.
 */
public final class RecordingConfig extends ImmutableRecordingConfig {
    /**
     * Null until playbackFrameRate is called. After that, frameRate no longer changes the playback
     * rate, even if the explicit value was clamped.
     */
    private volatile Boolean playbackFrameRateSet;

    /**
     * Each field comes from that when it is non-null there, otherwise from this. A null argument
     * copies every field of this. fineStrategy and frameOverlay are not carried into the result.
     */
    ImmutableRecordingConfig merge(RecordingConfig that) {
        ImmutableRecordingConfig config = new ImmutableRecordingConfig();

        // maxFrames and the strategy are resolved first because their combination is checked
        // before copying.
        Reference<OverflowStrategy> strategy = (that != null && that.overflowStrategy != null) ? that.overflowStrategy : this.overflowStrategy;
        Integer maxFrames = (that != null && that.maxFrames != null) ? that.maxFrames : this.maxFrames;

        // A timelapse over a single frame becomes LATEST in the merged result only; neither source
        // config changes.
        if (maxFrames != null && maxFrames == 1 && strategy != null && strategy.get().equals(OverflowStrategy.TIMELAPSE)) {
            Log2.warn("maxFrames=1 and strategy=timelapse are incompatible, using latest instead");
            strategy = new SoftReference<>(OverflowStrategy.LATEST);
        }

        if (that == null) {
            config.cropRect = cropRect;
            config.frameRate = frameRate;
            config.playbackFrameRate = playbackFrameRate;
            config.lastFrameDelay = lastFrameDelay;
            config.lastFrameOverlayRes = lastFrameOverlayRes;
            config.lastFrameOverlayAsset = lastFrameOverlayAsset;
            config.maxFrames = maxFrames;
            config.overflowStrategy = strategy;
            config.peakLocation = peakLocation;
            config.recordingId = recordingId;
            return config;
        }

        config.cropRect = (that.cropRect != null) ? that.cropRect : cropRect;
        config.frameRate = (that.frameRate != null) ? that.frameRate : frameRate;
        config.playbackFrameRate = (that.playbackFrameRate != null) ? that.playbackFrameRate : playbackFrameRate;
        config.lastFrameDelay = (that.lastFrameDelay != null) ? that.lastFrameDelay : lastFrameDelay;
        config.lastFrameOverlayRes = (that.lastFrameOverlayRes != null) ? that.lastFrameOverlayRes : lastFrameOverlayRes;
        config.lastFrameOverlayAsset = (that.lastFrameOverlayAsset != null) ? that.lastFrameOverlayAsset : lastFrameOverlayAsset;
        config.maxFrames = maxFrames;
        config.overflowStrategy = strategy;
        config.peakLocation = (that.peakLocation != null) ? that.peakLocation : peakLocation;
        config.recordingId = (that.recordingId != null) ? that.recordingId : recordingId;
        return config;
    }

    /**
     * Sets the caller-selected ID of the recording. A null ID is stored as an empty string.
     * @param id to be saved
     * @return this config
     */
    public RecordingConfig id(String id) {
        // Storing "" rather than null makes merge treat the id as set, so it overrides the other
        // config's id.
        this.recordingId = id != null ? id : "";
        return this;
    }

    /**
     * Sets the delay of the last frame. Negative values are clamped to 0.
     * @param lastFrameDelay in milliseconds
     * @return this config
     */
    public RecordingConfig lastFrameDelay(int lastFrameDelay) {
        if (lastFrameDelay < 0) {
            Log2.warn("Attempted to set last frame delay less than 0, setting to 0");
            lastFrameDelay = 0;
        }
        this.lastFrameDelay = lastFrameDelay;
        return this;
    }

    /**
     * Sets maximum number of frames for a given recording. Values below 1 are clamped to 1.
     * @param maxFrames Number of frames.
     * @return this config
     */
    public RecordingConfig maxFrames(int maxFrames) {
        if (maxFrames < 1) {
            Log2.warn("Attempted to set max frames to less than 1, setting to 1");
            this.maxFrames = 1;
            return this;
        }

        this.maxFrames = maxFrames;
        return this;
    }

    /**
     * @param playbackFrameRate the frame rate to use when playing back the recording
     * @return this config
     */
    public RecordingConfig playbackFrameRate(int playbackFrameRate) {
        // Marked before clamping, so even an invalid value turns off the automatic rate from
        // frameRate.
        this.playbackFrameRateSet = true;

        if (playbackFrameRate < 1) {
            Log2.warn("Attempted to set playback frame rate less than 1, setting to 1");
            this.playbackFrameRate = 1;
            return this;
        }

        this.playbackFrameRate = playbackFrameRate;
        return this;
    }

    /**
     * Sets the relative position of the peak frame of the recording, between 0 and 1.
     * Values outside that range are clamped.
     * @param peakLocation from 0 to 1
     * @return this config
     */
    public RecordingConfig peakLocation(double peakLocation) {
        if (peakLocation < 0) {
            Log2.warn("Attempted to set peak location to less than 0, setting to 0");
            this.peakLocation = 0D;
        } else if (peakLocation > 1) {
            Log2.warn("Attempted to set peak location to more than 1, setting to 1");
            this.peakLocation = 1D;
        } else {
            this.peakLocation = peakLocation;
        }

        return this;
    }

    /**
     * Unless the playback frame rate was set explicitly, it is set to 1.2 times this rate.
     * @param frameRate the numbers of frames captured per second.
     * @return this config
     */
    public RecordingConfig frameRate(int frameRate) {
        // Order does not matter: an explicit playbackFrameRate wins whether it is set before or
        // after this call.
        if (frameRate < 1) {
            Log2.warn("Attempted to set frame rate less than 1, setting to 1");
            this.frameRate = 1;
            applyFrameRate();
            return this;
        }

        this.frameRate = frameRate;
        applyFrameRate();
        return this;
    }

    RecordingConfig setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
        return this;
    }

    /**
     * @param strategy the strategy to use to keep number of frames below {@link #maxFrames(int)} after hitting the limit.
     * @return this config
     */
    public RecordingConfig overflowStrategy(OverflowStrategy strategy) {
        // Stored as a SoftReference, the type merge reads.
        this.overflowStrategy = new SoftReference<>(strategy);
        return this;
    }

    RecordingConfig setFineStrategy(BaseOverflowStrategy fine) {
        this.fineStrategy = fine;
        return this;
    }

    /**
     * Sets the asset used for the last frame overlay.
     * @param lastFrameAsset Identifier of an asset
     * @return this config
     */
    public RecordingConfig lastFrameOverlayAsset(String lastFrameAsset) {
        this.lastFrameOverlayAsset = lastFrameAsset;
        return this;
    }

    /**
     * Sets the resource used for the last frame overlay.
     * @param lastFrameOverlayRes Resource ID
     * @return this config
     */
    public RecordingConfig lastFrameOverlay(int lastFrameOverlayRes) {
        this.lastFrameOverlayRes = lastFrameOverlayRes;
        return this;
    }

    RecordingConfig setFrameOverlay(FrameOverlay overlay) {
        this.frameOverlay = overlay;
        return this;
    }

    // If playbackFrameRate isn't explicitly set, set it to 1.2 * captureFrameRate
    private void applyFrameRate() {
        if (this.playbackFrameRateSet != null) {
            return;
        }

        this.playbackFrameRate = Math.round(this.frameRate * 1.2F);
    }
}
