/*
 * Two Robolectric shadows let code write to a JVM socket through its descriptor. Descriptors
 * builds the ParcelFileDescriptor from the socket's own FileDescriptor, and Writes turns a libcore
 * write on that descriptor into a FileChannel write.
 */
package com.telsavia.obsdroidcam;

import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketImpl;
import java.nio.ByteBuffer;
import libcore.io.Linux;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * The phone's socket descriptors, for tests on the JVM: ParcelFileDescriptor.fromSocket gives the
 * JVM socket's descriptor, and writes to a descriptor (Os.write) reach it.
 */
public class ShadowSocketIo {
    @Implements(ParcelFileDescriptor.class)
    public static class Descriptors extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor fromSocket(Socket socket) throws Exception {
            // Socket.getImpl and SocketImpl.getFileDescriptor are reached by reflection because
            // neither is public.
            Method getImpl = Socket.class.getDeclaredMethod("getImpl");
            getImpl.setAccessible(true);
            Method getFd = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
            getFd.setAccessible(true);
            return new ParcelFileDescriptor((FileDescriptor) getFd.invoke(getImpl.invoke(socket)));
        }
    }

    @Implements(value = Linux.class, isInAndroidSdk = false)
    public static class Writes extends ShadowLinux {
        @Implementation
        protected int writeBytes(FileDescriptor fd, Object buffer, int offset, int count) throws Exception {
            ByteBuffer b;
            if (buffer instanceof ByteBuffer) {
                // duplicate leaves the caller's position and limit as they were. The limit is set
                // before the position because a position past the old limit throws; for example,
                // offset 4 and count 10 give limit 14 and position 4.
                b = ((ByteBuffer) buffer).duplicate();
                b.limit(offset + count).position(offset);
            } else {
                b = ByteBuffer.wrap((byte[]) buffer, offset, count);
            }
            return new FileOutputStream(fd).getChannel().write(b);
        }
    }
}
