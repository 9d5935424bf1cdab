/*
 * An ImageView that plays preview frames with work split across two threads. The main-thread
 * handler shows frames and a named background handler decodes them. create queues the initial load
 * on the loader thread at once. While isPlaying is set, showFrame shows currentDrawable and
 * schedules the next display after the current frame's delay. It also queues the next decode, and
 * loadNextFrame stores that decoded frame in pendingDrawable under frameLock. Decodes reuse two
 * bitmaps in turn through BitmapFactory.Options.inBitmap. Pausing on focus loss and resuming on
 * focus return go through stop and start.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class GifImageView extends ImageView implements Animatable {

    private final PreviewData previewData;
    private final Handler mainHandler;
    /**
     * Backed by a background thread, so decoding stays off the UI thread.
     */
    final Handler loaderHandler;
    private final Runnable loadFrameTask = new LoadFrameRunnable(this);
    private final Runnable displayFrameTask = new ShowFrameRunnable(this);
    private final AtomicBoolean isPlaying = new AtomicBoolean(false);
    /**
     * Holds System.nanoTime from the most recent start.
     */
    final AtomicLong startTimeNanos = new AtomicLong();

    /**
     * Guards pendingDrawable, which the loader thread writes in loadNextFrame.
     */
    final Object frameLock = new Object();
    Drawable pendingDrawable;
    Drawable currentDrawable;


    /**
     * One Frame is reused for every decode of this view.
     */
    final Frame scratchFrame;
    private final BitmapFactory.Options decodeOptions;
    private Bitmap firstBuffer;
    private Bitmap secondBuffer;
    private boolean useFirstBuffer = true;
    private boolean wasPlaying = false;

    private GifImageView(final Context context, PreviewData previewData) {
        super(context);
        this.previewData = previewData;
        mainHandler = new Handler(context.getMainLooper());
        loaderHandler = Utils.createBackgroundHandler("GifImageViewFrameLoader");
        scratchFrame = new Frame(0, 0);
        decodeOptions = new BitmapFactory.Options();
        // Sample size 1 decodes at full resolution; ARGB_8888 keeps alpha and full colour depth.
        decodeOptions.inSampleSize = 1;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    static GifImageView create(final Context context, final PreviewData previewData) {
        final GifImageView imageView = new GifImageView(context, previewData);

        // Loading starts on the loader thread as soon as the view exists, before any start call.
        imageView.postToLoader(new LoaderTask(imageView));

        return imageView;
    }

    @Override
    public void start() {
        Log2.startSpan("preview-start");
        try {
            // With no frames, playback never begins and isPlaying stays false.
            if (getNumberOfFrames() == 0) {
                Log2.error("No frames to show");
                return;
            }

            startTimeNanos.set(System.nanoTime());
            isPlaying.set(true);
            // A display task still pending from before a stop is dropped, so only one loop runs.
            mainHandler.removeCallbacks(displayFrameTask);
            mainHandler.post(displayFrameTask);
        } catch (RuntimeException e) {
            Log2.reportException(e);
        } finally {
            Log2.endSpan();
        }
    }

    @Override
    public void stop() {
        Log2.startSpan("preview-stop");
        try {
            // Stop only clears the flag. A display task already queued still runs once, sees the
            // flag in showFrame and returns without rescheduling, which ends the loop.
            if (isPlaying.get()) {
                isPlaying.set(false);
            }
        } catch (RuntimeException e) {
            Log2.reportException(e);
        } finally {
            Log2.endSpan();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Pause playback when window focus is lost, start again if it has been paused before.
        if (hasWindowFocus) {
            if (wasPlaying) {
                start();
            }
        } else {
            // The state is saved before stop clears it, so regaining focus resumes only a preview
            // that was playing.
            wasPlaying = isPlaying.get();
            stop();
        }
    }

    public int getNumberOfFrames() {
        return previewData.getNumberOfFrames();
    }

    public void destroy() {
        Log2.startSpan("preview-destroy");
        try {
            stop();
            // Posted to the loader looper, so the release runs after the loader tasks queued
            // before it.
            loaderHandler.post(new ReleaseTask(this));
        } catch (RuntimeException e) {
            Log2.reportException(e);
        } finally {
            Log2.endSpan();
        }
    }

    final void showFrame() {
        if (!isPlaying.get()) {
            // Playback has been stopped
            return;
        }

        // Until a drawable is set, the view keeps whatever image it already shows.
        if (currentDrawable != null) {
            setImageDrawable(currentDrawable);
        }

        // Each frame stays on screen for its own delay; a 100 ms delay gives 10 frames per second.
        mainHandler.postDelayed(displayFrameTask, previewData.getCurrentFrame().delayMs);
        // The next frame is decoded in the background while the current one is on screen.
        postToLoader(loadFrameTask);
    }

    final void loadNextFrame() {
        Log2.startThreadSpan("preview-load-frame");
        try {
            final PreviewFrame previewFrame = previewData.getNextFrame();
            // With no next frame, playback stops and showFrame exits at its next isPlaying check.
            if (previewFrame == null) {
                isPlaying.set(false);
                Log2.setBoolAttribute("noFrame", true);
                return;
            }

            Bitmap frame = Components.getInstance().getFrameCodec().decodeFrame(previewFrame.path, decodeOptions, scratchFrame);
            // A slot is filled from inBitmap only when inBitmap is set and that slot is still
            // empty. Each slot is captured once.
            if (useFirstBuffer && firstBuffer == null && decodeOptions.inBitmap != null) {
                firstBuffer = decodeOptions.inBitmap;
            } else if (!useFirstBuffer && secondBuffer == null && decodeOptions.inBitmap != null) {
                secondBuffer = decodeOptions.inBitmap;
            }
            useFirstBuffer = !useFirstBuffer;
            // The flag flips on every call, so decodes alternate targets: first slot, then second,
            // then first again. The bitmap just decoded is not reused by the very next decode.
            decodeOptions.inBitmap = useFirstBuffer ? firstBuffer : secondBuffer;
            // On a failed decode pendingDrawable keeps its previous value, so the old frame stays
            // queued.
            if (frame != null) {
                Log2.setIntAttribute("width", frame.getWidth());
                Log2.setIntAttribute("height", frame.getHeight());
                Log2.setIntAttribute("duration", previewFrame.delayMs);

                BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), frame);
                synchronized (frameLock) {
                    pendingDrawable = drawable;
                }
            } else {
                Log2.setAttribute("error", "decode-frame");
                Log2.warn("Unable to decode frame, skipping");
            }
        } catch (RuntimeException e) {
            Log2.reportException(e);
        } finally {
            Log2.endSpan();
        }
    }

    @Override
    public boolean isRunning() {
        return isPlaying.get();
    }

    public void setRepeat(boolean repeat) {
        previewData.setRepeat(repeat);
    }

    /**
     * Do not call this on the main thread. The latch can only be released by a task on the main
     * looper, so calling it there blocks for the full timeout.
     */
    final void preloadFirstFrame() {
        loadNextFrame();

        final CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new FirstFrameTask(this, latch));

        // For a single frame nothing more needs loading, so the thread does not wait.
        if (getNumberOfFrames() > 1) {
            try {
                // The await result is ignored, so after 2 seconds loading continues even if the
                // first frame was never shown.
                latch.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log2.error("Interrupted while waiting for first frame to be displayed");
                // The interrupt flag is restored so code further up the stack still sees the
                // interrupt.
                Thread.currentThread().interrupt();
                return;
            }

            // If an animation, start loading the second frame, even before we start playback
            loadNextFrame();
        }
    }

    void postToLoader(Runnable r) {
        loaderHandler.post(r);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
