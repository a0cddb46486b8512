package com.telsavia.obsdroidcam.core;

import android.content.Context;

import com.telsavia.obsdroidcam.CryptoUtils;
import com.telsavia.obsdroidcam.R;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * HTTP/1.1 for StreamServer: reading requests, taking values out of request paths
 * ("/key/value", "?key=value") and writing responses with a Content-Length, so that a
 * connection can carry the next request.
 */
public abstract class ResponseHelper {
    public static final String[] noCacheHeaders = {
            "Cache-Control: no-cache, no-store, must-revalidate",
            "Pragma: no-cache",
            "Expires: 0"
    };

    // assets that remote.htm loads
    public static final String[] staticFiles = {"remote.js"};

    // the strings that remote.htm shows, served as strings.js
    public static final String[] remoteStringNames = {"app_name", "camera", "microphone", "ev", "wb",
            "af", "mf", "awb", "auto_focus", "white_bal", "white_bal_lock", "exposure_lock", "stop",
            "re_start", "show_tally"};
    public static final int[] remoteStrings = {R.string.app_name, R.string.camera, R.string.microphone,
            R.string.ev, R.string.wb, R.string.af, R.string.mf, R.string.awb, R.string.auto_focus,
            R.string.white_bal, R.string.white_bal_lock, R.string.exposure_lock, R.string.stop,
            R.string.re_start, R.string.show_tally};

    /**
     * Reads the next request, up to the end of its headers, into buf. Returns its length, or 0
     * or less at end of stream. An idle connection throws SocketTimeoutException.
     */
    public static int readHeaders(Socket s, byte[] buf) throws Exception {
        InputStream in = s.getInputStream();
        int len = 0;
        while (len < buf.length) {
            int r;
            try {
                r = in.read(buf, len, buf.length - len);
            } catch (SocketTimeoutException e) {
                if (len == 0)
                    throw e;
                break;
            }
            if (r <= 0)
                break;
            len += r;
            if (new String(buf, 0, len, StandardCharsets.ISO_8859_1).contains("\r\n\r\n"))
                break;
        }
        return len;
    }

    /**
     * The value after key in the request line: "/key/value" or "key=value", up to the next '/',
     * '?', '&' or space. "" when the key is absent.
     */
    public static String extractValue(String request, String key) {
        int end = request.indexOf('\n');
        String line = end < 0 ? request : request.substring(0, end);
        int from = 0;
        while (!key.isEmpty()) {
            int i = line.indexOf(key, from);
            if (i < 0)
                return "";
            int after = i + key.length();
            char before = i == 0 ? '/' : line.charAt(i - 1);
            if ((before == '/' || before == '?' || before == '&') && after < line.length()
                    && (line.charAt(after) == '/' || line.charAt(after) == '=')) {
                int stop = after + 1;
                while (stop < line.length() && "/?& \r".indexOf(line.charAt(stop)) < 0)
                    stop++;
                return line.substring(after + 1, stop);
            }
            from = i + 1;
        }
        return "";
    }

    /**
     * The integer after key, or -1 when it is absent or not a number.
     */
    public static int parseIntValue(String request, String key) {
        try {
            return Integer.parseInt(extractValue(request, key));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * As parseIntValue, reading the value only up to terminator ("710.2" gives 710 with ".").
     */
    public static int parseIntValue(String request, String key, String terminator) {
        String v = extractValue(request, key);
        int t = v.indexOf(terminator);
        try {
            return Integer.parseInt(t < 0 ? v : v.substring(0, t));
        } catch (Exception e) {
            return -1;
        }
    }

    public static float parseFloatValue(String request, String key, float def) {
        try {
            return Float.parseFloat(extractValue(request, key));
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Writes status line, headers and body. contentType null means text/plain; body null means an
     * empty one.
     */
    public static void sendResponse(Socket s, String status, String contentType, String[] headers, byte[] body) {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        sb.append("Content-Type: ").append(contentType == null ? "text/plain; charset=utf-8" : contentType).append("\r\n");
        sb.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n");
        if (headers != null)
            for (String h : headers)
                sb.append(h).append("\r\n");
        sb.append("\r\n");
        try {
            OutputStream out = s.getOutputStream();
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            if (body != null)
                out.write(body);
            out.flush();
        } catch (Exception e) {
            CryptoUtils.logError("(http) send: " + e);
        }
    }

    public static void sendWithNoCache(Socket s, byte[] body) {
        sendResponse(s, "200 OK", null, noCacheHeaders, body);
    }

    /**
     * Sends assets/name. contentType null is taken from the name; status null is "200 OK". A
     * missing asset gets 404.
     */
    public static void serveAsset(Context context, Socket s, String name, String contentType, String status,
                                  String[] headers, byte[] buf) {
        byte[] body;
        try (InputStream in = context.getAssets().open(name)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            int r;
            while ((r = in.read(buf)) > 0)
                out.write(buf, 0, r);
            body = out.toByteArray();
        } catch (Exception e) {
            CryptoUtils.logError("(http) no asset " + name);
            sendResponse(s, "404 Not Found", null, headers, null);
            return;
        }
        if (contentType == null)
            contentType = name.endsWith(".htm") ? "text/html; charset=utf-8"
                    : name.endsWith(".js") ? "application/javascript; charset=utf-8" : "application/octet-stream";
        sendResponse(s, status == null ? "200 OK" : status, contentType, headers, body);
    }

    /**
     * Battery: {"level": percent, "current": microamperes}.
     */
    public static void sendLevelState(Socket s, StringBuilder sb, int level, int current) {
        sb.append("{\"level\":").append(level).append(",\"current\":").append(current).append('}');
        sendResponse(s, "200 OK", "application/json", noCacheHeaders, sb.toString().getBytes());
    }

    /**
     * The active camera's controls and values as JSON; info null (no camera started) gives only
     * the state.
     */
    public static void sendCameraInfo(Socket s, StringBuilder sb, CameraState info, int state) {
        JSONObject o = new JSONObject();
        try {
            o.put("state", state);
            if (info != null) {
                o.put("camera", info.cameraIndex);
                o.put("zoom", info.currentZoom).put("zoom_min", info.minZoom).put("zoom_max", info.maxZoom);
                o.put("ev", info.exposureCompensation).put("ev_min", info.evMin).put("ev_max", info.evMax);
                o.put("el", info.aeLock).put("el_available", info.aeLockAvailable);
                o.put("wb_mode", info.wbMode).put("wb_lock", info.wbLock).put("wb_level", info.wbValue);
                o.put("af_mode", info.focusMode).put("mf", info.focusDistance).put("mf_max", info.maxFocusValue);
                o.put("flash", info.flashAvailable).put("torch", info.torch);
            }
        } catch (Exception e) {
            CryptoUtils.logError(e.toString());
        }
        sb.append(o);
        sendResponse(s, "200 OK", "application/json", noCacheHeaders, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * strings.js: the remote's texts in the phone's language, as var STRINGS = {name: text}.
     */
    public static void sendStrings(Context context, Socket s, StringBuilder sb) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < remoteStrings.length; i++)
                o.put(remoteStringNames[i], context.getString(remoteStrings[i]));
        } catch (Exception e) {
            CryptoUtils.logError(e.toString());
        }
        sb.append("var STRINGS = ").append(o).append(";\n");
        sendResponse(s, "200 OK", "application/javascript; charset=utf-8", noCacheHeaders,
                sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
