/*
 * Runs a small TCP server for the camera app that hands video and audio requests to the app's
 * Handler and answers HTTP control requests itself. The thread's run loop accepts connections,
 * reads the first chunk of each request and offers it first to handleVideoRequest and then to
 * handleHttpRequest. Connections that the HTTP handler keeps open are passed to an EventReceiver
 * thread, which serves later requests on the same socket. The threads share state through the
 * volatile running flag. Context, handler, cameraService, batteryManager and nsdManager must be
 * set before the thread starts, and stopServer ends every loop.
 */
package com.telsavia.obsdroidcam.core;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;

import com.telsavia.obsdroidcam.R;
import com.telsavia.obsdroidcam.CryptoUtils;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Its run method executes on the thread that init starts; every other public method is called from
 * either this thread or an EventReceiver thread.
 */
public class StreamServer extends Thread {
    /**
     * videoWidths, videoHeights and videoLabels are parallel tables, so index i describes one mode
     * in all three. The first and last entries also serve as the minimum and maximum size bounds
     * in applyVideoSize.
     */
    public static int[] videoWidths  = {640, 960, 1024, 1280, 1920, 1920, 2560, 3840};
    public static int[] videoHeights = {480, 720, 768,  720,  1080, 1440, 1440, 2160};
    public static String[] videoLabels = {"480p", "720s", "768s", "720p", "1080p", "1440s", "1440p", "2160p"};
    /**
     * Must be nonzero for registerMdns to advertise anything; values above 65000 make run fail at
     * startup.
     */
    public int port = 0;
    /**
     * Set only when the listening socket cannot be opened, to the string resource that was also
     * posted to the handler.
     */
    public int errorStringId = 0;
    /**
     * Holds only the bits that init keeps from its argument.
     */
    public int flags;
    /**
     * The last tally value accepted from a PUT /v1/tally request: 1, 2 or 3 as mapped by
     * parseTallyState.
     */
    public int tallyState = 0;
    /**
     * When set, video sessions are refused, legacy audio is not handed off and camera info answers
     * 555.
     */
    public boolean legacyBlocked = false;
    public boolean streamingEnabled = false;
    /**
     * When set, camera info answers 550; this check runs before the legacyBlocked check.
     */
    public boolean restricted = false;

    public Context context;
    public Handler handler;
    public NsdManager nsdManager;

    public BatteryManager batteryManager;

    /**
     * Selects the cameraService.mdns responder inside run instead of NsdManager registration; init
     * sets it.
     */
    public boolean mdnsEnabled = false;
    /**
     * Set as soon as registerService is called, before any callback arrives, so repeated
     * registerMdns calls do not register twice.
     */
    public boolean mdnsRegistered = false;
    /**
     * Volatile because stopServer writes it from another thread while run and every EventReceiver
     * poll it.
     */
    public volatile boolean running = false;
    public String serviceName;
    public StreamCore cameraService;

    public final NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            CryptoUtils.logInfo("service registered: " + serviceInfo.getServiceName());
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            CryptoUtils.logError("service register failed! " + errorCode);
            // Clearing the flag lets a later registerMdns call try again.
            mdnsRegistered = false;
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            CryptoUtils.logIgnored("service un-registered: " + serviceInfo.getServiceName());
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            CryptoUtils.logError("service unregister failed! " + errorCode);
        }
    };

    /**
     * Serves the later requests on a keep-alive connection after handleHttpRequest has answered
     * the first one. It stops when the server stops, the peer closes, reading fails or a handler
     * returns false.
     */
    public class EventReceiver extends Thread {
        /**
         * Each receiver gets its own buffer because it runs at the same time as the main loop,
         * which keeps reusing its own input array.
         */
        public final byte[] buffer = new byte[4096];
        public Socket s;

        @Override
        public void run() {
            while (running) {
                int ret = -1;
                try {
                    // The main loop set a 256 ms read timeout before starting this thread, so this
                    // call returns regularly and running is checked again.
                    ret = ResponseHelper.readHeaders(s, buffer);
                }
                catch (SocketTimeoutException e) {
                    // A timeout only means the client was idle, so the loop goes back to check
                    // running.
                    continue;
                }
                catch (Exception e) {
                    // Any other failure leaves ret at -1, which breaks the loop below and closes
                    // the socket.
                    CryptoUtils.logError("(http) " + e.toString());
                }

                if (ret > 0) {
                    // The length is capped at the buffer size in case the reported header length
                    // is larger than what the buffer holds.
                    if (!handleHttpRequest(s, new String(buffer, 0, Math.min(ret, buffer.length)), buffer)) {
                        break;
                    }
                }
                else {
                    break;
                }
            }
            CryptoUtils.logIgnored("close (http) " + s.getRemoteSocketAddress());
            // This thread owns the socket once started, so it closes it on every exit path.
            try { s.close(); } catch (Exception e) {}
        }
    }

    /**
     * Maps the tally value to 2 for preview, 3 for program and 1 for idle. Any other text gives
     * -1, which handleHttpRequest ignores, so tallyState keeps its old value.
     */
    public static int parseTallyState(String data) {
        int newState = -1;
        String tally = ResponseHelper.extractValue(data, "tally");
        CryptoUtils.logIgnored(tally);
        switch (tally) {
            case "preview":
                newState = 2;
                break;

            case "program":
                newState = 3;
                break;

            case "idle":
                newState = 1;
                break;
        }
        return newState;
    }

    /**
     * Closes the socket on a throwaway thread, so the caller never waits on close and any
     * exception is dropped.
     */
    public static void closeSocketAsync(Socket connectionSocket) {
        new Thread(() -> {
            try {
                connectionSocket.close();
            } catch (Exception e) {
                // ignore
            }
        }).start();
    }

    /**
     * Scans the tables in order and returns the first entry whose "WxH" text or label occurs
     * anywhere in the line. For example, a line containing "1080p" matches index 4 and returns
     * "1920x1080". The result is always in WxH form, or null when nothing matches.
     */
    public static String matchVideoLabel(String line) {
        for (int i = 0; i < videoWidths.length; i++) {
            String resString = videoWidths[i] + "x" + videoHeights[i];
            String label = videoLabels[i];
            if (line.contains(resString) || line.contains(label)) {
                return resString;
            }
        }
        return null;
    }

    /**
     * The redirect string is passed as a complete header line, so callers include the "Location: "
     * prefix.
     */
    public static void sendRedirect(Socket outToClient, String redirect) {
        ResponseHelper.sendResponse(outToClient, "302 Found", null, new String[] { redirect }, null);
    }

    /**
     * Bundles the socket and the parsed parameters that applyVideoSize checks and then posts to
     * the handler as the message object.
     */
    public static class EncoderSession {
        public Socket socket;
        public String request;
        public int width;
        public int height;
        public int codecId;
        public int clientVersion;
    }

    /* === MAIN LOOP === */
    @Override
    public void run(){
        // Reused for the first read of every accepted connection and handed to the asset-serving
        // helpers.
        final byte[] input = new byte[4096];
        // Never reset, so read failures trigger at most two handler messages over the whole life
        // of the server.
        int readErrors = 0;

        // Open a socket to listen for incoming http requests on
        ServerSocket controlSocket;
        try {
            if (port > 65000) {
                throw new Exception("Server port must be < 65000");
            }
            controlSocket = new ServerSocket(port);
            // The short accept timeout makes accept return about every 64 ms, so the loop can poll
            // mDNS and notice running turning false.
            controlSocket.setSoTimeout(64);
        } catch (Exception e) {
            CryptoUtils.logError(e.toString());
            errorStringId = R.string.e_server_start;
            // On failure the handler receives message 5 with the string id, then message 4, and
            // run returns without ever setting running.
            handler.obtainMessage(5, R.string.e_server_start, 0).sendToTarget();
            handler.obtainMessage(4).sendToTarget();
            return;
        }

        if (mdnsEnabled) {
            // The host name is the service name with an "Android-" prefix; both are passed as the
            // platform's default-charset bytes.
            byte[] hostBytes = ("Android-" + serviceName).getBytes();
            byte[] nameBytes = serviceName.getBytes();
            cameraService.mdns.ServiceMDNS(hostBytes, nameBytes, port);
        }

        running = true;
        CryptoUtils.logIgnored("server start");
        while (running) {
            if (mdnsEnabled) {
                // Polled on every pass, which is roughly every 64 ms while no client connects.
                cameraService.mdns.CheckMDNS();
            }
            //Create a socket called connectionSocket
            Socket connectionSocket;
            try {
                connectionSocket = controlSocket.accept();
            }
            catch (Exception e) {
                //Socket timeouts here are quite common, just wait for next connection
                continue;
            }
            CryptoUtils.logInfo("connection from " + connectionSocket.getInetAddress().getHostAddress());
            int readSize;
            try {
                connectionSocket.setKeepAlive(true);
                // The 5 second timeout bounds the first read below, so a silent client cannot
                // stall the single accept loop longer than that.
                connectionSocket.setSoTimeout(5000);
            }
            catch (Exception e) {
                CryptoUtils.logError(e.toString());
                try {
                    connectionSocket.close();
                }
                catch (Exception ignored) {

                }
                continue;
            }
            //Read the request.
            try {
                // Only one read is made, so the request line and anything matched against it must
                // arrive in the first chunk of up to 4096 bytes.
                readSize = connectionSocket.getInputStream().read(input);
            }
            catch (Exception e) {
                CryptoUtils.logError(e.toString());
                readSize = -1;
                // Timeouts are counted toward the two-notification limit but are not reported to
                // the handler.
                if (readErrors < 2) {
                    if (!(e instanceof SocketTimeoutException)) {
                        handler.obtainMessage(5, "read error: " + e.getMessage())
                                .sendToTarget();
                    }
                    readErrors++;
                }
            }

            if (readSize > 0) {
                // Video handling runs first. A true result means the socket now belongs to the
                // handler message and must not be touched here. Otherwise the HTTP handler
                // answers, and its true result keeps the connection open for an EventReceiver.
                String request = new String(input, 0, Math.min(readSize, input.length));
                //Request video
                if (!handleVideoRequest(connectionSocket, request, input)) {
                    //Serve other http requests
                    // returns true if connection will be reused
                    if (handleHttpRequest(connectionSocket, request, input)) {
                        EventReceiver eventReceiver = new EventReceiver();
                        try {
                            // Lowers the read timeout to 256 ms so the receiver's loop wakes often
                            // enough to see running turn false.
                            connectionSocket.setSoTimeout(256);
                            eventReceiver.s = connectionSocket;
                            eventReceiver.start();
                        }
                        catch (Exception e) {
                            try { connectionSocket.close(); } catch (Exception ignore) {}
                        }
                    }
                    else {
                        try { connectionSocket.close(); } catch (Exception ignore) {}
                    }
                }
            }
            else {
                // Covers both an empty read, when the peer closed, and a failed read with readSize
                // set to -1.
                try { connectionSocket.close(); } catch (Exception ignore) {}
            }
        }
        // Reached only after stopServer clears running; the custom mDNS responder is stopped after
        // the socket closes.
        try { controlSocket.close(); } catch (Exception ignore) {}
        if (mdnsEnabled) {
            cameraService.mdns.StopMDNS();
        }
    }

    /**
     * Returns true only when the socket has been handed to the handler (a video session or legacy
     * audio). False sends the request on to handleHttpRequest, including the legacy branches that
     * only post a warning.
     */
    public boolean handleVideoRequest(Socket connectionSocket, String request, byte[] input) {
        String v;
        EncoderSession encoderSession;

        // These older request paths only post a warning string to the handler; the request then
        // falls through to the HTTP parser.
        if (request.startsWith("GET /v1/video") || request.equals("GET /v1/audio") ||
                request.startsWith("GET /v3/video/") || request.startsWith("GET /v2/video"))
        {
            handler.obtainMessage(5, R.string.e_legacy_plugin, 0) .sendToTarget();
        }
        else if (request.startsWith("GET /v5/video/") || request.startsWith("GET /v4/video/")) {
            encoderSession = new EncoderSession();
            encoderSession.codecId = VideoEncoder.codecIdOf(request);
            encoderSession.socket = connectionSocket;
            encoderSession.request = request;
            // The client version is raised to at least 100, so a missing or small value still
            // counts as a versioned client.
            encoderSession.clientVersion = ResponseHelper.parseIntValue(request, "client", ".");
            if (encoderSession.clientVersion < 100) {
                encoderSession.clientVersion = 100;
            }
            // v4 clients name the size by label or WxH text, while v5 clients pass it as the value
            // of a parameter named after the codec.
            if (request.startsWith("GET /v4/video/")) {
                v = matchVideoLabel(request);
            }
            else {
                v = ResponseHelper.extractValue(request, VideoEncoder.codecName(encoderSession.codecId));
            }
            return applyVideoSize(encoderSession, v);
        }
        else if (request.startsWith("CMD /v3/video/")) {
            encoderSession = new EncoderSession();
            encoderSession.codecId = VideoEncoder.codecIdOf(request);
            encoderSession.socket = connectionSocket;
            encoderSession.request = request;
            // This path alone fixes the version at 600, which applyVideoSize uses to refuse codec
            // 3 for these clients.
            encoderSession.clientVersion = 600;
            return applyVideoSize(encoderSession,  matchVideoLabel(request));
        }
        else if (request.startsWith("GET /video")) {
            // After the busy page is served, false is returned, and handleHttpRequest also returns
            // false for "GET /video", so run closes the socket.
            if (legacyBlocked || cameraService.isBusy()) {
                // Inform the client that camera is in use
                ResponseHelper.serveAsset(context, connectionSocket, "busy.htm", null, null, ResponseHelper.noCacheHeaders, input);
                return false;
            }
            encoderSession = new EncoderSession();
            // This plain path always uses codec 2 with client version 1.
            encoderSession.codecId = 2;
            encoderSession.socket = connectionSocket;
            encoderSession.request = request;
            encoderSession.clientVersion = 1;
            v = matchVideoLabel(request);
            if (v == null) {
                v = ResponseHelper.extractValue(request, "video");
            }
            // With no label and an empty value the size defaults to 1280x720; for example, "GET
            // /video?video=960x720" skips the label match and uses "960x720".
            return applyVideoSize(encoderSession, v.isEmpty() ? "1280x720" : v);
        }
        else if (request.startsWith("GET /v6/video") || request.startsWith("GET /v7/video") ||
                request.startsWith("GET /v3/audio") || request.startsWith("GET /v4/audio")) {

            handler.obtainMessage(5, R.string.e_legacy_app, 0) .sendToTarget();
        }
        else if (request.startsWith("GET /v2/audio") || request.startsWith("GET /v1/audio.2")) {
            if (!legacyBlocked) {
                // serve old clients
                handler.obtainMessage(10, 2, 0, connectionSocket) .sendToTarget();
                return true;
            }
        }
        else if (request.contains("CMD /v2/audio")) {
            // Nothing is sent here, so the request ends up in handleHttpRequest.
            if (!legacyBlocked) {
                CryptoUtils.logInfo("legacy audio is not supported");
            }
        }
        else {
            // pass to http parser
            return false;
        }
        return false;
    }

    /**
     * Clearing running stops run within one accept timeout and each EventReceiver within one read
     * timeout; NsdManager registration is withdrawn at once.
     */
    public void stopServer() {
        running = false;
        unregisterMdns();
    }

    /**
     * Does nothing without an NsdManager, with port 0, or when already registered. Every instance
     * advertises the same service name, and the user-facing name goes in the "name" TXT attribute.
     */
    public void registerMdns() {
        // Register the service
            if (nsdManager==null || port == 0 || mdnsRegistered) {
            return;
        }
        final NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setAttribute("name", serviceName);
        serviceInfo.setServiceName("DroidCam");
        serviceInfo.setServiceType("_droidcamobs._tcp.");
        serviceInfo.setPort(port);
        // From API level UPSIDE_DOWN_CAKE on, registration is skipped and the flag stays false;
        // init uses the custom responder for those levels instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
            mdnsRegistered = true;
        }
        else {
            CryptoUtils.logInfo("nsdManager registerService skip on api", Build.VERSION.SDK_INT);
        }
    }

    public void unregisterMdns() {
        if (nsdManager == null || !mdnsRegistered) {
            return;
        }
        try {
            nsdManager.unregisterService(registrationListener);
        }
        finally {
            // The flag is cleared even if unregisterService throws, so a later registerMdns can
            // register again.
            mdnsRegistered = false;
        }
    }

    /**
     * Checks a requested size and codec, then posts message 11 with the session and returns true.
     * Any rejection returns false, so the caller passes the request on and the socket is later
     * closed.
     */
    public final boolean applyVideoSize(EncoderSession session, String wxh) {

        if (session.codecId < 0 || legacyBlocked) {
            return false;
        }
        if (wxh == null || wxh.isEmpty()) {
            return false;
        }
        // The text must split into exactly two parts; "1280x720x1" or "1280" is rejected before
        // parsing.
        String[] param = wxh.split("x");
        if (param.length != 2) {
            return false;
        }
        try {
            session.width = Integer.parseInt(param[0]);
            session.height = Integer.parseInt(param[1]);
        } catch (Exception e) {
            // A number that cannot be parsed becomes 0 x 0, which always fails the bounds check
            // below.
            session.width = 0;
            session.height = 0;
        }
        CryptoUtils.logIgnored("Got video size", session.width + "x" + session.height, "from", wxh);

        // Width must lie between 640 and 3840 and height between 480 and 2160 (first and last
        // table entries). So "1280x720" passes, while "320x240" and "4096x2160" are refused.
        if (session.width < videoWidths[0] || session.width > videoWidths[videoWidths.length - 1] || session.height < videoHeights[0] || session.height > videoHeights[videoHeights.length - 1]) {
            return false;
        }
        // Codec 2 is limited to 1080 lines; "1920x1440" with codec 2 is reported to the handler
        // and refused.
        if (session.codecId == 2 && session.height > 1080) {
            final String msg = String.format(context.getString(R.string.e_format_size), "MJPG");
            CryptoUtils.logError(msg);
            handler.obtainMessage(5, msg).sendToTarget();
            return false;
        }
        if (session.codecId == 3 && session.clientVersion == 600) {
            CryptoUtils.logError("classic client does not support hevc");
            return false;
        }
        try {
            // A larger send buffer is requested before hand-off; failure to set it is ignored and
            // does not block the session.
            session.socket.setSendBufferSize(256 * 1024);
        }
        catch (Exception ignore) {}
        // The socket goes with the session object, so from here on the handler side owns it.
        handler.obtainMessage(11, session) .sendToTarget();
        return true;
    }

    /**
     * Answers one control or asset request on the socket. True means the response was sent and the
     * connection may stay open for more requests; false makes the caller close it, sometimes with
     * no reply.
     */
    public boolean handleHttpRequest(Socket connectionSocket, String request, byte[] input) {
        StringBuilder sb = new StringBuilder();

        // "GET / HTTP/1." matches only the bare root path, which, like /index, is redirected to
        // /remote.
        if (request.startsWith("GET / HTTP/1.") || request.startsWith("GET /index")) {
            sendRedirect(connectionSocket, "Location: /remote");
            //Serve other assets
        } else if (request.startsWith("GET /remote ")) {
            //return statics
            ResponseHelper.serveAsset(context, connectionSocket, "remote.htm", null, null, ResponseHelper.noCacheHeaders, input);
        } else if (request.startsWith("GET /v1/phone/battery_info")) {
            ResponseHelper.sendLevelState(connectionSocket, sb,
                    batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
                    batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
        }
        else if (request.startsWith("GET /v1/phone/battery_level") || request.startsWith("GET /battery ")) {
            int battery = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // A capacity of zero or less is treated as unavailable, so the connection is closed
            // with no reply.
            if (battery <= 0) {
                return false;
            }
            ResponseHelper.sendWithNoCache(connectionSocket, sb.append(battery).toString().getBytes());
        }
        else if (request.startsWith("GET /v1/phone/name")) {
            ResponseHelper.sendWithNoCache(connectionSocket, sb.append(serviceName).toString().getBytes());
        } else if (request.startsWith("GET /v1/camera/camera_list")) {
            // Sends the list as one camera per line, each followed by a newline.
            String[] cameras = cameraService.controller.getCameraList();
            for (String camera : cameras) {
                sb.append(camera).append("\n");
            }
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());
        } else if (request.startsWith("GET /v1/camera/info")) {
            if (restricted) {
                ResponseHelper.sendResponse(connectionSocket, "550 Restricted", null, ResponseHelper.noCacheHeaders, sb.toString().getBytes());
            }
            else if (legacyBlocked) {
                        ResponseHelper.sendResponse(connectionSocket, "555 Service Stopped", null, ResponseHelper.noCacheHeaders, sb.toString().getBytes());
            }
            else {
                ResponseHelper.sendCameraInfo(connectionSocket, sb, cameraService.getCameraInfo(), cameraService.state);
            }
        } else if (request.startsWith("PUT /v1/camera/active")) {
            // A negative parse result counts as no value: the connection is closed with no reply
            // instead of the empty success response.
            int camera = ResponseHelper.parseIntValue(request, "active");
            if (camera >= 0) {
                handler.obtainMessage(16, 16, camera, connectionSocket).sendToTarget();
            }
            else {
                return false;
            }
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());
        }
        //More app-based commands
        else if (request.startsWith("PUT /v1/camera/mic_toggle")) {
            // Camera commands use message 16, with arg1 selecting the command, arg2 carrying the
            // value and the socket as the object.
            handler.obtainMessage(16, 7, 0, connectionSocket).sendToTarget();
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v1/camera/torch_toggle")) {
            cameraService.toggleTorch();
            handler.sendEmptyMessage(32);
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v1/camera/wb_mode")) {
            int mode = ResponseHelper.parseIntValue(request, "wb_mode");
            if (mode >= 0) {
                handler.obtainMessage(16, 1, mode, connectionSocket).sendToTarget();
            }
            else {
                return false;
            }
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());
        } else if (request.startsWith("PUT /v1/camera/wbl_toggle")) {
            cameraService.toggleWbLock();
            handler.sendEmptyMessage(32);
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v1/camera/el_toggle")) {
            cameraService.toggleExposureLock();
            handler.sendEmptyMessage(32);
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v1/camera/autofocus_mode")) {
            int mode = ResponseHelper.parseIntValue(request, "autofocus_mode");
            if (mode >= 0) {
                handler.obtainMessage(16, 2, mode, connectionSocket).sendToTarget();
            }
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v1/camera/autofocus")) {
            // This prefix also matches "PUT /v1/camera/autofocus_mode", so the autofocus_mode
            // branch has to come earlier in the chain.
            handler.obtainMessage(16, 9, 0, connectionSocket).sendToTarget();
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v2/camera/zoom_level")) {
            int level = ResponseHelper.parseIntValue(request, "zoom_level");
            // Values outside 0 to 100 are dropped silently, but the client still gets the empty
            // success reply; the ev, wb and mf levels below follow the same rule.
            if (level >= 0 && level <= 100) {
                handler.obtainMessage(16, 0, level, connectionSocket).sendToTarget();
            }
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v3/camera/zoom/")) {
            float zoom = ResponseHelper.parseFloatValue(request, "zoom", 0);
            // The v3 float commands send the parsed value as the message object instead of the
            // socket, with 0 passed as the default to parseFloatValue.
            handler.obtainMessage(16, 32, 0, zoom).sendToTarget();
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v2/camera/ev_level")) {
            int ev = ResponseHelper.parseIntValue(request, "ev_level");
            if (ev >= 0 && ev <= 100) {
                handler.obtainMessage(16, 3, ev, connectionSocket).sendToTarget();
            }
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v3/camera/ev/")) {
            float ev = ResponseHelper.parseFloatValue(request, "ev", 0);
            handler.obtainMessage(16, 36, 0, ev).sendToTarget();
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v2/camera/wb_level")) {
            int wb = ResponseHelper.parseIntValue(request, "wb_level");
            if (wb >= 0 && wb <= 100) {
                handler.obtainMessage(16, 4, wb, connectionSocket).sendToTarget();
            }
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v2/camera/mf_level")) {
            int mf = ResponseHelper.parseIntValue(request, "mf_level");
            if (mf >= 0 && mf <= 100) {
                handler.obtainMessage(16, 5, mf, connectionSocket).sendToTarget();
            }
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v3/camera/mf/")) {
            float mf = ResponseHelper.parseFloatValue(request, "mf", 0);
            handler.obtainMessage(16, 48, 0, mf).sendToTarget();
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v1/tally")) {
            // Only values above zero are stored and forwarded, so an unknown tally string keeps
            // the previous state.
            int tallyNew = parseTallyState(request);
            if (tallyNew > 0) {
                tallyState = tallyNew;
                handler.obtainMessage(16, 8, tallyState, connectionSocket).sendToTarget();
            }
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v1/restart")) {
            handler.obtainMessage(16, 6, 0, connectionSocket).sendToTarget();
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("PUT /v1/stop")) {
            // This message carries no socket object, unlike the other camera commands.
            handler.obtainMessage(16, 10, 0).sendToTarget();
            ResponseHelper.sendWithNoCache(connectionSocket, sb.toString().getBytes());

        } else if (request.startsWith("GET /assets/strings.js")) {
            ResponseHelper.sendStrings(context, connectionSocket, sb);
        } else if (request.startsWith("GET /video")) {
            // Reached when a busy or rejected video request falls through from handleVideoRequest;
            // false makes the caller close the connection.
            CryptoUtils.logIgnored("(http) video request - Force Closing connection");
            return false;
        } else {
            // static files
            for (String s: ResponseHelper.staticFiles) {
                // Matches by prefix in the order of staticFiles, so the first file whose name
                // begins the path is served.
                if (request.startsWith("GET /" + s)) {
                    ResponseHelper.serveAsset(context, connectionSocket, s, null, null, null, input);
                    return true;
                }
            }
            CryptoUtils.logInfo("No matches for request:");
            CryptoUtils.logIgnored(request);
            // Unknown requests still get an empty response, and true keeps the connection open.
            ResponseHelper.sendWithNoCache(connectionSocket, null);
        }
        return true;
    }

    public void init(Context context, Handler handler, int flags, int port) {
        // Masks the flags so only the bits in 0x17fa survive.
        this.flags = flags & 0x17fa;
        this.port = port;
        this.handler = handler;
        this.context = context;
        // The port is assigned before registerMdns runs, because registration skips port 0. Above
        // API 33 the custom responder in run is used, otherwise NsdManager is registered at once;
        // nsdManager must already be set for either path.
        if (nsdManager != null && Build.VERSION.SDK_INT > 33) {
            mdnsEnabled = true;
        }
        else {
            registerMdns();
        }
        // Starts the server thread last, after every field that run reads has been set.
        start();
    }
}
