/*
 * Runs the camera and the stream inside a bound service. onCreate builds the StreamCore engine and
 * the StreamServer, links each to the other, and gives both cameraHandler, a main-looper handler
 * whose callback is this service. The engine and the server post numbered messages there, and
 * handleMessage carries them out in order on the main thread. Along the way, updateStreaming keeps
 * savedFilter and the foreground notification in step with the stream. Before a message goes on to
 * handler, notifyActivity copies the engine's state into previewStateValue and previewFrames.
 * setBackground decides what a running stream does while the activity's screen is away.
 */
package com.telsavia.obsdroidcam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.telsavia.obsdroidcam.core.CameraBase;
import com.telsavia.obsdroidcam.core.StreamCore;
import com.telsavia.obsdroidcam.core.StreamServer;

import java.net.Socket;

/**
 * Streams the phone's camera: owns the camera engine and the HTTP server, and carries out what
 * they post to cameraHandler. A bound activity gets errors (5) and state changes (32) on its
 * handler.
 */
public class DroidcamService extends Service implements Handler.Callback {
    /**
     * The port the server listens on when app_port is unset; MainActivity falls back to the same
     * value when it shows the server address.
     */
    public static final int DEFAULT_PORT = 8181;
    /**
     * The id under which setBackground puts the service in the foreground with the streaming
     * notification.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Hands a client in the same process the service object itself, so the client calls its
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public DroidcamService getService() {
            return DroidcamService.this;
        }
    }

    public final IBinder binder = new LocalBinder();
    // the bound activity's handler and connection, null while none is bound
    public Handler handler;
    public AdLoader connection;
    public StreamCore engine;
    public CameraBase camera;
    public StreamServer server;
    public Handler cameraHandler;
    // when the service started
    public long timestamp;
    // camera frames drawn
    public int previewFrames;
    // the engine's state, for the activity (StreamCore.STATE_*)
    public int previewStateValue;
    // do-not-disturb access (set_ringer); the interruption filter before a stream silenced the
    // phone, 0 while it is not silenced
    public final CallStateHelper ringer = new CallStateHelper();
    public int savedFilter = 0;
    // the main screen is away (setBackground)
    public boolean background = false;

    @Override
    public void onCreate() {
        super.onCreate();
        timestamp = System.currentTimeMillis();
        // The handler runs on the main looper, so every message the engine and the server post is
        // handled on the UI thread, one at a time, by handleMessage.
        cameraHandler = new Handler(Looper.getMainLooper(), this);
        engine = new StreamCore(this, cameraHandler);
        // camera is the engine's own controller, so changing camera.id in setCameraId changes the
        // camera the engine restarts with.
        camera = engine.controller;

        server = new StreamServer();
        server.nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        server.batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        // The server's serviceName is the phone_name setting, or the device name when that setting
        // is unset.
        server.serviceName = Settings.getStringPref(this, "phone_name", BaseActivity.getDeviceName());
        server.cameraService = engine;
        // The server and the engine hold each other; both links are in place before the server is
        // initialised and the camera starts.
        engine.server = server;
        server.init(this, cameraHandler, 0, Settings.getIntFromString(this, "app_port", DEFAULT_PORT));
        // The camera starts as soon as the service exists, at the engine's default size, before
        // any activity is bound.
        engine.startCamera(StreamCore.DEFAULT_WIDTH, StreamCore.DEFAULT_HEIGHT, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With bg_restarts on, START_STICKY asks the system to recreate the service after it is
        // killed; with it off, the service stays down.
        return Settings.getBoolPref(this, "bg_restarts", false) ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        server.stopServer();
        engine.release();
        super.onDestroy();
    }

    public void setCameraId(int id) {
        // An index outside getCameraList(), or the camera already in use, returns without a
        // restart. For example, with two cameras, ids 0 and 1 pass and id 2 returns.
        if (id < 0 || id >= camera.getCameraList().length || id == camera.id)
            return;
        camera.id = id;
        // The new id takes effect only through this restart.
        engine.restartCamera();
    }

    /** Passes a message on to the bound activity. */
    public void notifyActivity(Message msg) {
        // The snapshot the activity reads is refreshed before every message, even when no activity
        // is bound.
        previewStateValue = engine.state;
        previewFrames = engine.frames;
        // The handler is read once, so the null check and the send use the same handler.
        Handler h = handler;
        // A copy with the same fields is sent because msg may have no target, as with
        // Message.obtain(null, 32), and is recycled once handleMessage returns.
        if (h != null)
            h.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                // the client is gone: the camera comes back unless the screen is away
                engine.stopStream(!background);
                break;
            case 3:
                // the encoder started, unless its session has ended meanwhile
                if (engine.isBusy())
                    engine.state = StreamCore.STATE_STREAMING;
                updateStreaming();
                // On message 32 the activity rereads the state and refreshes its controls and
                // status.
                notifyActivity(Message.obtain(null, 32));
                break;
            case 4:
                // fatal: the camera or the stream failed
                engine.stopStream(false);
                // The error state is set after stopStream, so it replaces whatever state stopping
                // left behind.
                engine.state = StreamCore.STATE_ERROR;
                notifyActivity(Message.obtain(null, 32));
                break;
            case 5:
                // A poster sends either a string resource id in arg1 with no obj, or ready text in
                // obj. With obj, errorStringId drops to 0 and the text is obj.toString().
                if (msg.obj == null) {
                    engine.errorStringId = msg.arg1;
                    engine.errorText = getString(msg.arg1);
                } else {
                    engine.errorStringId = 0;
                    engine.errorText = msg.obj.toString();
                }
                notifyActivity(msg);
                break;
            case 10:
                // obj carries the socket for the audio channel; any other type fails the cast.
                engine.startAudio((Socket) msg.obj);
                break;
            case 11:
                // obj must be the EncoderSession the server built for this client.
                engine.startStream((StreamServer.EncoderSession) msg.obj);
                break;
            case 16:
                // arg1 is the control id and arg2 its integer value; obj holds the Float value for
                // ids 32, 36 and 48.
                control(msg.arg1, msg.arg2, msg.obj);
                notifyActivity(Message.obtain(null, 32));
                break;
            case 32:
                // A state change from the engine first updates the ringer and the notification,
                // then reaches the activity.
                updateStreaming();
                notifyActivity(msg);
                break;
        }
        return true;
    }

    /**
     * While a client streams, the phone is silenced (set_ringer, with do-not-disturb access);
     * when the stream ends, its filter comes back and the notification goes.
     */
    public void updateStreaming() {
        // isActive decides both the silencing and the notification. The savedFilter check keeps
        // the save from running twice, because a second save would record the already silenced
        // filter.
        boolean streaming = engine.isActive();
        // All four conditions must hold. isPolicyAccessGranted comes last because it is the call
        // that fetches the notificationManager used on the next two lines.
        if (streaming && savedFilter == 0 && Settings.getBoolPref(this, "set_ringer", false) && ringer.isPolicyAccessGranted(this)) {
            savedFilter = ringer.notificationManager.getCurrentInterruptionFilter();
            ringer.notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        } else if (!streaming && savedFilter != 0) {
            // This uses the manager fetched by the earlier grant check; a non-zero savedFilter
            // shows that the check ran.
            ringer.notificationManager.setInterruptionFilter(savedFilter);
            savedFilter = 0;
        }
        // The foreground notification is removed whenever nothing streams, whichever call posted
        // it.
        if (!streaming)
            stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /**
     * The main screen went to the background (true) while a client streams, or came back (false).
     * The stream goes on in the background, with a notification, only with bg_stream.
     */
    public void setBackground(boolean background) {
        // The flag is kept for message 2, so a client leaving while the screen is away does not
        // bring the camera back.
        this.background = background;
        // There are three outcomes. Coming back removes the notification. Leaving with bg_stream
        // keeps the stream going as a foreground service. Leaving without it ends the stream
        // without restarting the camera.
        if (!background)
            stopForeground(STOP_FOREGROUND_REMOVE);
        else if (Settings.getBoolPref(this, "bg_stream", false))
            startForeground(NOTIFICATION_ID, streamingNotification());
        else
            engine.stopStream(false);
    }

    public Notification streamingNotification() {
        Notification.Builder b = new Notification.Builder(this);
        // From API 26 a notification needs a channel. Creating "stream" again on each call does
        // not make a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("stream", getString(R.string.notifs),
                    NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, "stream");
        }
        // setOngoing keeps the notification from being swiped away while the service stays in the
        // foreground.
        return b.setSmallIcon(R.drawable.ic_stat_stream).setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_active)).setOngoing(true).build();
    }

    /** A control from the web remote or the stream client (StreamServer, message 16). */
    public void control(int id, int value, Object obj) {
        // Ids 0 to 9 and id 16 take the integer value. Ids 32, 36 and 48 need a Float in obj, or
        // the cast fails. For example, id 36 with 1.6f sets exposure 2 through Math.round. Unknown
        // ids do nothing.
        switch (id) {
            case 0: engine.setZoom(value, false); break;
            case 1: engine.setWhiteBalanceMode(value); break;
            case 2: engine.setFocusMode(value); break;
            case 3: engine.setExposureLevel(value); break;
            case 4: engine.setWhiteBalanceLevel(value); break;
            case 5: engine.setFocusLevel(value); break;
            case 6: engine.restartCamera(); break;
            case 7: engine.toggleMute(); break;
            case 8: break; // the tally state is the server's; the activity shows it
            case 9: engine.triggerAutoFocus(); break;
            case 10:
                // legacyBlocked is set on the server, then the service stops itself; onDestroy
                // then stops the server and releases the engine.
                server.legacyBlocked = true;
                stopSelf();
                break;
            case 16: setCameraId(value); break;
            case 32: engine.setZoom((Float) obj, true); break;
            case 36: engine.setExposure(Math.round((Float) obj)); break;
            case 48: engine.setFocusDistance((Float) obj); break;
        }
    }
}
