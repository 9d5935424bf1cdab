/*
 * Base class for the recording strategies that decide how frames are kept once a recording fills
 * up. The static create method maps each OverflowStrategy value to its concrete subclass. Any
 * value the switch does not list falls back to the latest-frames strategy with a warning. The
 * score methods have default bodies that only log a warning, because their messages tie them to
 * the highlight strategy.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;

abstract class BaseOverflowStrategy {
    protected final Context context;
    /**
     * Null until a subclass assigns it; getRecordingFile returns it as it is.
     */
    protected File recordingFile;

    protected BaseOverflowStrategy(final Context context) {
        this.context = context;
    }

    /**
     * Switching on a null enum throws NullPointerException, so a strategy value is required here.
     */
    static BaseOverflowStrategy create(Context context, OverflowStrategy strategy) {
        switch (strategy) {
            case TIMELAPSE:
                return new TimelapseOverflowStrategy(context);
            case HIGHLIGHT:
                return new HighlightOverflowStrategy(context);
            case LATEST:
                return new LatestOverflowStrategy(context);
            default:
                Log2.warn("Invalid overflow strategy given, using latest instead");
                return new LatestOverflowStrategy(context);
        }
    }

    abstract int countFrames(boolean allowFrameAdd);

    void registerScoreChange(final int score) {
        Log2.warn("RegisterScoreChange was called incorrectly, the current recording does not use the highlight overflow strategy (was %s)", getStateName());
    }

    /**
     * The 0 is a neutral score for strategies that keep no scores.
     */
    int getRecordingScore() {
        Log2.warn("getRecordingScore called for recording not using the highlightoverflow strategy (was %s)", getStateName());
        return 0;
    }

    abstract PropertySink buildRecordingData(ExportRequest request);

    abstract void attachRecording(Recording recording);

    abstract void dumpState(PropertySink properties);

    File getRecordingFile() {
        return recordingFile;
    }

    abstract String getStateName();

    abstract void finishRecording();

    abstract int getFrameCount();

    abstract List<File> getFrameFiles();
}
