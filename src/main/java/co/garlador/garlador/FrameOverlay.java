/*
 * Paints an overlay image over the last frame of a recording. Subclasses only supply the overlay's
 * input stream. applyLastFrameOverlay decodes the last frame file through the shared frame codec
 * and passes it to addLastFrameOverlay. That method copies the bitmap and draws the overlay,
 * stretched to the frame's size, onto the copy. The result is written as a new file beside the
 * original. The failures handled here return the unmodified frame or file rather than throwing.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

abstract class FrameOverlay implements Describable {
    /**
     * Shared identity transform, so the overlay is drawn at the origin with no offset or scaling.
     */
    private static final transient Matrix identityMatrix = new Matrix();

    static FrameOverlay fromDrawable(int id) {
        return new DrawableFrameOverlay(id);
    }

    static FrameOverlay fromAsset(String asset) {
        return new AssetFrameOverlay(asset);
    }

    abstract InputStream openOverlayStream(final Context context) throws IOException;

    File applyLastFrameOverlay(Context context, File lastFrame) {
        // The output has a fixed name in the last frame's own directory.
        File lastFrameWithOverlay = new File(lastFrame.getParentFile(), "-1");
        FrameCodec codec = Components.getInstance().getFrameCodec();
        // Decodes at full size with no options, into a throwaway zero-sized Frame.
        Bitmap frameWithOverlay = codec.decodeFrame(lastFrame.getAbsolutePath(), null, new Frame(0, 0));
        if (frameWithOverlay == null) {
            Log2.error("Failed to read last frame, unable to apply last frame overlay.");
            return lastFrame;
        }

        // When the overlay step fails this is the same bitmap, so the undecorated frame gets
        // written under the new name.
        frameWithOverlay = addLastFrameOverlay(context, frameWithOverlay);

        boolean success = codec.writeFrame(frameWithOverlay, lastFrameWithOverlay);

        frameWithOverlay.recycle();

        // Callers get the original file back if the write reports failure.
        return success ? lastFrameWithOverlay : lastFrame;
    }

    Bitmap addLastFrameOverlay(final Context context, Bitmap frame) {
        Log2.startSpan("add-last-frame-overlay");
        try {
            // Drawing needs a mutable bitmap, so the frame is copied as mutable ARGB_8888 rather
            // than drawn on directly.
            Bitmap result = frame.copy(Bitmap.Config.ARGB_8888, true);
            try (InputStream lastFrameOverlayStream = openOverlayStream(context)) {
                drawOverlay(result, lastFrameOverlayStream);
            }
            return result;
        } catch(RuntimeException e) {
            Log2.reportException(e);
            return frame;
        } catch (IOException e) {
            Log2.warn("Failed to add last frame overlay: %s", Log2.describe(e));
            Log2.recordFailure(e);
            return frame;
        } finally {
            Log2.endSpan();
        }
    }

    private void drawOverlay(Bitmap frame, InputStream overlayStream) {
        // decodeStream returns null for data it cannot decode, which is handled just below.
        Bitmap overlay = BitmapFactory.decodeStream(overlayStream, null, null);
        if (overlay == null) {
            Log2.warn("Last frame overlay could not be decoded, skipping");
            Log2.setAttribute("lastFrameOverlayError", "decode-unsuccessful");
            return;
        }
        Log2.setIntAttribute("frameHeight", frame.getHeight());
        Log2.setIntAttribute("frameWidth", frame.getWidth());
        Log2.setIntAttribute("lastFrameOverlayHeight", overlay.getHeight());
        Log2.setIntAttribute("lastFrameOverlayWidth", overlay.getWidth());

        // Stretch overlay to frame size
        Bitmap scaledOverlay = Bitmap.createScaledBitmap(overlay, frame.getWidth(), frame.getHeight(), false);

        Canvas canvas = new Canvas(frame);
        canvas.drawBitmap(scaledOverlay, identityMatrix, null);
    }

    @Override
    public String toString() {
        // Only the two known subclasses are described; any other type prints as unknown.
        String lastFrameOverlay = "lastFrameOverlay=unknown";
        if (this instanceof AssetFrameOverlay) {
            lastFrameOverlay = "lastFrameOverlayAsset=" + ((AssetFrameOverlay) this).assetPath;
        } else if (this instanceof DrawableFrameOverlay) {
            lastFrameOverlay = "lastFrameOverlayDrawable=" + ((DrawableFrameOverlay) this).resourceId;
        }
        return lastFrameOverlay;
    }
}
