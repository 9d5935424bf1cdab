/*
 * Holds a frame's pixel buffer and size; release hands the frame to native code and then drops the
 * Java buffer reference.
 */
package co.garlador.garlador;

import java.nio.ByteBuffer;

final class Frame {
    ByteBuffer bytes;
    int width;
    int height;

    public Frame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void release() {
        JNI.getInstance().releaseFrame(this);
        bytes = null;
    }
}
