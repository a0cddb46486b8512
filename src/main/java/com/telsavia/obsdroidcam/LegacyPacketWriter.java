/*
 * Writes legacy framed output to a file descriptor: each payload is preceded by a 4-byte
 * little-endian size, and close emits a 9-byte trailer with the frame id, length, packet type and
 * fixed bytes.
 */
package com.telsavia.obsdroidcam;

import android.system.ErrnoException;

import java.io.FileDescriptor;
import java.io.InterruptedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class LegacyPacketWriter extends FrameWriter {

    /**
     * Starts at 3 so non-3 types end up as 33 after the constructor adds 30.
     */
    public int packetType = 3, frameId, payloadLength;

    public LegacyPacketWriter(int type, int frameId, int payloadLength) {
        // Type 2 gets the "JPEG-LEGACY" label and every other type gets "AVC-LEGACY".
        super(type == 2 ? "JPEG-LEGACY" : "AVC-LEGACY");

        // Type 3 yields 20 + 30 = 50.
        if (type == 3) {
            packetType = 20;
        }
        packetType += 30;

        this.frameId = frameId;
        this.payloadLength = payloadLength;
    }

    @Override
    public void write(FileDescriptor fd, ByteBuffer payload, long pts, int size) throws ErrnoException, InterruptedIOException {
        ((Buffer) header).clear();
        // Little-endian order, so a size of 300 is written as 0x2C, 0x01, 0x00, 0x00.
        header.put((byte) ((size >> 0) & 0xFF));
        header.put((byte) ((size >> 8) & 0xFF));
        header.put((byte) ((size >> 16) & 0xFF));
        header.put((byte) ((size >> 24) & 0xFF));
        ((Buffer) header).flip();
        writeFully(fd, header, 4);
        writeFully(fd, payload, size);
    }

    @Override
    public void close(FileDescriptor fd) throws ErrnoException, InterruptedIOException {
        ((Buffer) header).clear();

        // Only the low 16 bits of frameId and payloadLength go out, high byte first.
        header.put((byte)((frameId >> 8) & 0xFF));
        header.put((byte)(frameId & 0xFF));

        header.put((byte)((payloadLength >> 8) & 0xFF));
        header.put((byte)(payloadLength & 0xFF));

        header.put((byte)(packetType & 0xFF));

        header.put((byte)0xF5);
        header.put((byte)0xE8);
        header.put((byte)0xB5);
        header.put((byte)0xD0);

        ((Buffer) header).flip();

        // 9 bytes: two for the id, two for the length, one for the type and four constant bytes.
        writeFully(fd, header, 9);
    }
}
