/*
 * Captures frames from GLES rendering through native code. The constructor configures the native
 * side with the target frame rate and GLES version and registers initializeRenderThread by name as
 * a callback. That callback reads the calling thread's current EGL context and submits it to a
 * render thread as a RenderTask. prepare and fork ensure the native frame size is known before
 * native capture starts, and capture delegates to JNI.captureFrame and decodes the packed result.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.view.View;

final class OpenGLScreenCapture extends ScreenCapture {
    private final String glVersion;

    public OpenGLScreenCapture(int majorGlVersion, double targetFps) {
        String glVersionCode = (majorGlVersion == 3) ? "OpenGLES3" : "OpenGLES2";

        JNI.getInstance().configure(targetFps, glVersionCode);
        // Registered by method name, so renaming initializeRenderThread breaks the native
        // callback.
        JNI.getInstance().registerCallback(this, "initializeRenderThread");

        this.glVersion = majorGlVersion == 3 ? "es3" : "es2";
    }

    public void initializeRenderThread() {
        EGLContext unityGlContext = EGL14.eglGetCurrentContext();
        EGLDisplay unityGlDisplay = EGL14.eglGetCurrentDisplay();
        int[] glVersion = new int[1];
        // This local array shadows the glVersion field; EGL writes the context's client version
        // into slot 0.
        EGL14.eglQueryContext(unityGlDisplay, unityGlContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, 0);
        Components.getInstance().getRenderThreads().submit(new RenderTask(this, glVersion, unityGlContext));
    }

    @Override
    public boolean capture(View view, Rect rect, String destination, int maxDimension) {
        super.capture(view, rect, destination, maxDimension);
        ColorFormat format = ColorFormat.J420;
        // Timings are requested only while a Log2 scope is open, since they are only logged then.
        boolean measure = Log2.current() != null;
        long sizeReport = JNI.getInstance().captureFrame(destination, maxDimension, format, measure);

        // Low 32 bits hold the byte count, upper bits the timings in tenths of a millisecond
        int bytes = (int) sizeReport;
        if (measure) {
            // Bits 48–63 hold capture time and bits 32–47 store time; e.g. a top field of 125 logs
            // 12.5 ms.
            Log2.put("captureMs", (sizeReport >>> 48) / 10F);
            Log2.put("storeMs", ((sizeReport >> 32) & 0xFFFF) / 10F);
            Log2.putInt("bytes", bytes);
            Log2.put("sampling", format.name);
        }

        // The cast keeps the low 32 bits, so a zero or negative count is treated as a failed
        // capture.
        if (bytes <= 0) {
            Log2.log("Failed to get bytes from native frame capture");
            return false;
        }

        return true;
    }

    @Override
    protected void prepare(View view) throws NotPreparedException {
        int[] size = JNI.getInstance().nativeSize();

        // A zero width or height means the native side has not reported its size yet.
        if(size[0] == 0 || size[1] == 0) {
            throw new NotPreparedException("Native size not ready yet");
        }

        prepareSize(size[0], size[1]);
    }

    @Override
    void fork() {
        // If preparation fails, native capture is not started; the method only logs a warning.
        if(!isPrepared()) {
            try {
                prepare(null);
            } catch (NotPreparedException e) {
                Log2.warn("Ignoring pre-capture fork, not prepared yet and failed to prepare");
                return;
            }
        }

        JNI.getInstance().start();
    }

    @Override
    void resetBuffers() {
        Log2.log("Resetting capture buffers");
        JNI.getInstance().reset();
    }

    @Override
    String getName() {
        return glVersion;
    }
}
