/*
 * Frames each payload with a 12-byte header of timestamp and size, then writes header and payload
 * to the descriptor in turn, refilling the inherited header buffer per frame.
 */
package com.telsavia.obsdroidcam;

import android.system.ErrnoException;

import java.io.FileDescriptor;
import java.io.InterruptedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TimestampedFrameWriter extends FrameWriter {

    public TimestampedFrameWriter(String name) {
        super(name);
    }

    @Override
    public void close(FileDescriptor fd){}

    @Override
    public void write(FileDescriptor fd, ByteBuffer payload, long timestamp, int sz) throws ErrnoException, InterruptedIOException {
        // 12-byte header: 8-byte timestamp followed by 4-byte payload size
        ((Buffer) header).clear();
        header.putLong(timestamp);
        header.putInt(sz);
        ((Buffer) header).flip();

        // The header goes first so a reader learns how many payload bytes follow.
        writeFully(fd, header, 12);
        writeFully(fd, payload, sz);
    }
}
