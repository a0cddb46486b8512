/*
 * Subclasses write each codec packet to a socket's descriptor behind a header they fill in the
 * shared 16-byte direct buffer. writeFully sends an exact byte count even though a single Os.write
 * may take fewer bytes than offered.
 */
package com.telsavia.obsdroidcam;

import android.system.ErrnoException;
import android.system.Os;

import java.io.FileDescriptor;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

/**
 * Writes a codec's packets, each behind a small header, to a socket's descriptor.
 */
public abstract class FrameWriter {
    public final String name;
    // the packet header, big-endian
    public final ByteBuffer header = ByteBuffer.allocateDirect(16);

    public FrameWriter(String name) {
        this.name = name;
    }

    public abstract void write(FileDescriptor fd, ByteBuffer data, long pts, int size) throws ErrnoException, InterruptedIOException;

    public abstract void close(FileDescriptor fd) throws ErrnoException, InterruptedIOException;

    /**
     * Writes the next n bytes of buf, however many writes that takes.
     */
    public static void writeFully(FileDescriptor fd, ByteBuffer buf, int n) throws ErrnoException, InterruptedIOException {
        // The limit is pulled in to end, so no write runs past n bytes, and finally restores it
        // even when a write throws. Each write advances position; for example, n = 100 may go out
        // as 60 bytes and then 40.
        int end = buf.position() + n;
        int limit = buf.limit();
        buf.limit(end);
        try {
            while (buf.position() < end)
                Os.write(fd, buf);
        } finally {
            buf.limit(limit);
        }
    }
}
