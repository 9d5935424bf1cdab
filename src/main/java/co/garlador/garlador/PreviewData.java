/*
 * Holds the frames of a recording's preview and hands them out one at a time, looping by default.
 * create builds the instance from the frame files present at time zero and starts a named
 * PreviewLoader thread with the recording, data and overlay. setFrames replaces the frame array
 * and derives each frame's delay from the playback frame rate. getNextFrame waits on the ready
 * latch before stepping past the last frame. Access to frames and currentIndex is synchronized on
 * the instance.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class PreviewData {
    /**
     * Starts at -1 so the first getNextFrame returns frame 0.
     */
    private int currentIndex = -1;
    private final AtomicBoolean repeat = new AtomicBoolean(true);
    final CountDownLatch ready = new CountDownLatch(1);
    private final int playbackFrameRate;
    PreviewFrame[] frames;
    final int lastFrameDelay;

    private PreviewData(final Recording recording) {
        lastFrameDelay = recording.getLastFrameDelay();
        playbackFrameRate = recording.getPlaybackFrameRate();
        List<File> initialFiles = recording.getFrameFiles(0L);
        setFrames(initialFiles);
    }

    synchronized void setFrames(List<File> frameFiles) {
        frames = new PreviewFrame[frameFiles.size()];
        // Integer division: 30 fps gives 33 ms per frame, and a rate above 1000 gives 0.
        int delayMs = 1000 / playbackFrameRate;
        for(int i = 0; i < frameFiles.size(); i++) {
            frames[i] = new PreviewFrame(frameFiles.get(i).getAbsolutePath(), delayMs);
        }
    }

    public synchronized int getNumberOfFrames() {
        return frames.length;
    }

    public PreviewFrame getNextFrame() {
        Log2.beginScope("preview-get-next-frame");
        try {
            boolean lastFrame;

            synchronized (this) {
                // Only the wrap-around step waits on the latch; earlier frames are returned
                // without blocking.
                lastFrame = currentIndex == getNumberOfFrames() - 1;
            }

            if (lastFrame) {
                // At the last frame, wait until the ready latch is released before wrapping around
                try {
                    ready.await();
                } catch (InterruptedException e) {
                    // Keeps the interrupt for the caller and ends playback instead of wrapping.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }

            synchronized (this) {
                // Index 0 is excluded, so a one-frame preview keeps returning its frame even with
                // repeat off. With three frames and repeat off it returns 0, 1, 2 and then null.
                if (currentIndex > 0 && currentIndex == getNumberOfFrames() - 1 && !repeat.get()) {
                    return null;
                } else {
                    // With an empty frame array this modulo throws ArithmeticException, which the
                    // catch below turns into null.
                    currentIndex = (currentIndex + 1) % getNumberOfFrames();
                    return currentFrame();
                }
            }
        } catch (RuntimeException e) {
            Log2.error(e);
            return null;
        } finally {
            Log2.end();
        }
    }

    public void setRepeat(boolean repeat) {
        this.repeat.set(repeat);
    }

    synchronized PreviewFrame currentFrame() {
        // Clamps the unset index -1 to 0, so calling this before any getNextFrame yields the first
        // frame.
        int index = Math.max(0, currentIndex);
        index = Math.min(index, frames.length);
        return frames[index];
    }

    public int getPlaybackFrameRate() { return playbackFrameRate; }

    public int getLastFrameDelayMs() { return lastFrameDelay; }

    static PreviewData create(final Context context, final Recording recording) {
        final PreviewData data = new PreviewData(recording);
        final FrameOverlay overlay = recording.getFrameOverlay();
        // Takes the frame list at time zero again, separately from the one the constructor used,
        // and hands it to the loader thread.
        final List<File> initialFiles = recording.getFrameFiles(0L);
        final long startTime = System.nanoTime();
        new Thread(null, new PreviewLoader(startTime, initialFiles, recording, data, overlay, context),
                "GarladorPreviewLoader-" + recording.getRecordingId()).start();
        return data;
    }
}
