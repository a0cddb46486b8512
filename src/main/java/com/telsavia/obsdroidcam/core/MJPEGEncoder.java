/*
 * Streams camera preview frames as MJPEG: the preview callback queues each frame, a writer thread
 * encodes it with the native mjpg library, and the result goes to the socket as a 12-byte header
 * followed by the JPEG bytes. Call init first, then prepare, which allocates the buffers and
 * starts the worker thread, then startStream, which sets up the renderer and camera surface,
 * starts the writer and loops until streaming ends. Frame objects circulate between the freeFrames
 * and readyFrames queues. Every two seconds the writer adjusts the frame rate it passes to the
 * encoder, based on how many frames it sent.
 */
package com.telsavia.obsdroidcam.core;

import android.hardware.Camera;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class MJPEGEncoder extends BaseEncoder {
  private native int EncoderInit(int w, int h);
  private native void EncoderRelease();
  private native int EncoderRun(byte[] yuvdata, ByteBuffer dst, int fps, int textOverlay);
  private native int SetOverlayText(byte dst[]);
  static {
    System.loadLibrary("mjpg");
  }

  /**
   * Holds a camera callback buffer until the writer has encoded it; timestamp is in microseconds.
   */
  class Frame {
    byte[] data;
    long timestamp;
  }

  private class FrameWriterThread extends Thread {
    ByteBuffer header;
    ByteBuffer payload;
    FileDescriptor fd;
    ParcelFileDescriptor pfd;
    @Override
    public void run() {
      int size;
      int frameCount = 0;
      int framesSent = 0;
      int writeErrors = 0;
      int overlayRemainingSec = 0;
      int curFps = fps;
      Frame frame;
      long lastMeasurement = System.nanoTime();

      // The overlay text is set once; overlayRemainingSec is then passed as textOverlay to each
      // EncoderRun call.
      if(showOverlay) {
        overlayRemainingSec = 1;
        SetOverlayText("DroidCam OBS".getBytes());
      }

      while (state == StreamState.STREAMING) {
        // One failed write is enough to send message 2 and leave the loop, which then closes pfd.
        if(writeErrors != 0) { eventHandler.sendEmptyMessage(2); break; }
        frame = readyFrames.poll();
        // Polls every 8 ms while idle; the interrupt sent by stop() breaks out of the sleep.
        if (frame == null) { // no frames
          try { Thread.sleep(8);
          } catch (InterruptedException e) { break; }
          continue;
        }

        frameCount++;
        // Timestamps are relative to the first frame, e.g. frames at 5,000,000 and 5,033,000 us
        // are sent as 0 and 33,000.
        if (startTimestamp == 0) {
          startTimestamp = frame.timestamp;
          frameTimestamp = 0;
        } else {
          frameTimestamp = frame.timestamp - startTimestamp;
        }

        // The encoder writes the JPEG into the direct payload buffer and returns its length in
        // bytes.
        size = EncoderRun(frame.data, payload, curFps, overlayRemainingSec);

        // After encoding, the YUV buffer goes back to the camera and the Frame goes back to the
        // free pool.
        if(cameraSource != null) {
          cameraSource.addCallbackBuffer(frame.data);
          freeFrames.offer(frame);
        }

        ((Buffer) payload).position(0); ((Buffer) payload).limit(size);
        ((Buffer) header).clear();
        header.putLong(frameTimestamp);
        header.putInt(size);
        ((Buffer) header).flip();

        try {
          // The header is an 8-byte timestamp followed by a 4-byte size, both big-endian because
          // ByteBuffer's default order is not changed.
          writeFully(fd, header, 12);
          writeFully(fd, payload, size);
          framesSent++;
        } catch (Exception e) {
          Log.error("write error"); Log.error(e.toString());
          writeErrors++;
        }

        long now = System.nanoTime();
        // Example with fps 30 (lowFps 25, minFps 20): 30 frames sent in two seconds gives
        // halfFrames 15, so curFps drops from 30 to 22; 40 frames gives 20, so curFps drops by 4
        // while above 25; 48 or more raises it by 4 while below 30.
        if(now - lastMeasurement >= 2000000000) {
          // frames sent per second over the last two seconds
          int halfFrames = framesSent/2;
          if(halfFrames <= 16) { // <= 16 fps
            if(curFps > minFps) curFps -= 8;

          } else if(halfFrames < 24) { // < 24 fps
            if(curFps > lowFps) curFps -= 4;

          } else {
            if(curFps < fps) curFps += 4;
            if(logFrames) { int ratio = halfFrames / (halfFrames - 20); }
          }
          // The overlay flag is reset at the start of every two-second window.
          overlayRemainingSec = showOverlay ? 1 : 0;
          frameCount = 0;
          lastMeasurement = now;
          framesSent = 0;
        }
      }
      try { pfd.close(); } catch (Exception e) {}
    }
  }

  boolean logFrames = false;
  FrameWriterThread writer;
  ArrayBlockingQueue<Frame> freeFrames;
  ArrayBlockingQueue<Frame> readyFrames;

  /**
   * lowFps and minFps are set in init as fps - 5 and fps - 10.
   */
  int fps, lowFps, minFps;
  /**
   * Counts consecutive preview frames dropped because no free Frame was available.
   */
  int skippedFrames;

  @Override
  void init(StreamState.Config streamParams) {
    super.init(streamParams);
    // A nonzero result from the native init is thrown as an unchecked exception.
    if(EncoderInit(streamParams.width, streamParams.height) != 0) {
      throw sneakyThrow(new Exception("encoder init failed"));
    }
    writer = new FrameWriterThread();
    writer.fd = null;    writer.pfd = null;

    freeFrames = new ArrayBlockingQueue<Frame>(StreamParams.MAX_FRAMES_IN_MEMORY);
    readyFrames = new ArrayBlockingQueue<Frame>(StreamParams.MAX_FRAMES_IN_MEMORY);
    // There are never more Frame objects than the capacity of readyFrames, so the offer in the
    // callback cannot fail for lack of space.
    for (int i = 0; i < StreamParams.MAX_FRAMES_IN_MEMORY; i++) {
      freeFrames.offer(new Frame());
    }

    fps = streamParams.fps;
    lowFps = fps - 5;
    minFps = fps - 10;
    state = StreamState.READY;
    Log.info("mjpg encoder ready");
  }

  @Override
  void prepare(StreamParams streamParams, Handler eventHandler, Socket sock) {
    super.prepare(streamParams, eventHandler, sock);
    skippedFrames = 0;
    // Equals 2 * width * height, e.g. 614,400 bytes at 640x480, which is the room EncoderRun has
    // for one JPEG.
    int imageSize = width * height * 3/2 + width * height / 2;
    writer.header = ByteBuffer.allocateDirect(12);
    writer.payload = ByteBuffer.allocateDirect(imageSize);
    workerThread.start();
  }

  @Override
  void startStream() {
    Log.info("mjpg encoder starting");
    try {
      writer.pfd = ParcelFileDescriptor.fromSocket(socket);
      writer.fd = writer.pfd.getFileDescriptor();
    } catch (Exception e) { Log.error("error getting write fd");Log.error(e.toString());
      eventHandler.sendEmptyMessage(4); return;
    }

    // On each failure, whatever was already set up is released, pfd is closed and message 4 is
    // sent.
    if(!renderer.init(null, null)) {
      try { writer.pfd.close(); } catch (Exception e) {}
      eventHandler.sendEmptyMessage(4); return;
    }
    renderer.makeCurrent();
    if(!cameraSurface.create(workerThread, showOverlay, width, height)) {
      releaseRenderer(cameraSurface, renderer);
      try { writer.pfd.close(); } catch (Exception e) {}
      eventHandler.sendEmptyMessage(4); return;
    }


    cameraSurface.attach();
    renderer.setup(width, height, cameraSource.previewWidth, cameraSource.previewHeight);
    renderer.start();

    Log.info("video stream starting");
    if(!cameraSource.startPreview(cameraSurface.getSurfaceTexture())) {
      releaseRenderer(cameraSurface, renderer);
      try { writer.pfd.close(); } catch (Exception e) {}
      eventHandler.sendEmptyMessage(4); return;
    }
    // Must come before writer.start(), because the writer's loop runs only while the state is
    // STREAMING.
    state = StreamState.STREAMING;

    cameraSource.setPreviewCallback(previewCallback);
    writer.start();

    eventHandler.sendEmptyMessage(3);
    while(state == StreamState.STREAMING)
    {
      // restartFlag 3 only resizes the renderer; 1 also restarts the preview and reinstalls the
      // callback. Either way the renderer is refreshed and the flag is cleared.
      if(restartFlag != 0) {
        if(restartFlag == 3) {
          renderer.resize(cameraSource.previewWidth, cameraSource.previewHeight, previewView.getWidth(), previewView.getHeight());
        } else if(restartFlag == 1) {
          if(!cameraSource.startPreview(cameraSurface.getSurfaceTexture())) {
            eventHandler.sendEmptyMessageDelayed(4, 512);
          } else {
            cameraSource.setPreviewCallback(previewCallback);
            renderer.resize(cameraSource.previewWidth, cameraSource.previewHeight, previewView.getWidth(), previewView.getHeight());
          }
        }
        renderer.refresh();
        restartFlag = 0;
      }

      if(pendingDraws > 0) {
        cameraSurface.draw(paused, drawOptions);
        pendingDraws--;
      }
      try {
        // Sleeps 40 ms while the renderer is active and not paused, otherwise 500 ms.
        Thread.sleep((!paused && renderer.isActive()) ? 40 : 500);
      }catch (Exception e) { break; }
    }
    releaseRenderer(cameraSurface, renderer);
    Log.info("video stream ended");
    state = StreamState.STOPPED;
  }

  @Override
  void stop() {
    // Setting STOPPED ends both the writer and startStream loops; each join waits at most 96 ms.
    state = StreamState.STOPPED;
    if(writer != null) {
      try { writer.interrupt(); writer.join(96); } catch (Exception e) {}
      writer = null;
    }
    if(workerThread != null) {
      workerThread.interrupt();
      try { workerThread.join(96); } catch(Exception e) {}
      workerThread = null;
    }
  }

  @Override
  void release() {
    stop();

    releaseRenderer(cameraSurface, renderer);

    EncoderRelease();

    if(freeFrames != null) {
      freeFrames.clear();
      readyFrames.clear();
    }
    if(socket != null) {
      SocketUtil.close(socket);
      socket = null;
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets init throw a checked Exception without declaring it.
    throw (T) thrown;
  }

  final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
      Frame f;
      // Once stop() has cleared writer, buffers go straight back to the camera.
      if(writer == null) {
        camera.addCallbackBuffer(data);
        return;
      }

      f = freeFrames.poll();
      if(f != null) {
        f.data = data;
        f.timestamp = System.nanoTime()/1000;
        readyFrames.offer(f);
        skippedFrames = 0;

      } else {

        // With no free Frame, the frame is dropped. After 256 consecutive drops, message 2 is
        // sent, and it is sent again on every later drop.
        camera.addCallbackBuffer(data);
        skippedFrames++;
        if(skippedFrames > 256) { Log.error("too many skipped frames, connection lost?");
          eventHandler.sendEmptyMessage(2);
        }
      }
    }
  };


}
