/*
 * Runs each HTTP request on a new thread with HttpURLConnection and hands the status, the body,
 * and either an error text or a country header to a Callback. The five-argument startRequest posts
 * a fixed-length body. The one-argument form is a GET that asks for the country. The callback runs
 * on the worker thread, after the connection is closed.
 */
package com.telsavia.obsdroidcam.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP requests off the main thread. Without data the request is a GET, with data a POST of
 * that content type. The callback runs on the request's thread.
 */
public abstract class HttpHelper {
    // the header in which the answer names the phone's country
    public static final String COUNTRY_HEADER = "CF-IPCountry";

    public interface Callback {
        /**
         * @param code HTTP status, or -1 when no answer came
         * @param result the response body, or null
         * @param error what went wrong, or null
         */
        void onResult(int code, String result, String error);
    }

    public static void startRequest(String url, String contentType, byte[] data, int length, Callback callback) {
        request(url, contentType, data, length, false, callback);
    }

    /** A GET whose callback gets, in the place of the error, the country that the answer names. */
    public static void startRequest(String url, Callback callback) {
        request(url, null, null, 0, true, callback);
    }

    public static void request(String url, String contentType, byte[] data, int length, boolean country, Callback callback) {
        new Thread(() -> {
            // code stays -1 when the request fails before a status is read.
            int code = -1;
            String result = null, error = null, countryCode = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // The request allows 10 s to connect and 20 s for each read; a timeout becomes the
                // error text.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                if (data != null) {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    // Fixed-length streaming sends exactly length bytes without buffering the
                    // body; for example, length 10 writes data[0] to data[9].
                    conn.setFixedLengthStreamingMode(length);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(data, 0, length);
                    }
                }
                code = conn.getResponseCode();
                countryCode = conn.getHeaderField(COUNTRY_HEADER);
                // A status of 400 or above reads the error stream, so an error page's body is
                // still returned; a null error stream leaves result null.
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                if (in != null) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int r;
                    // The body is read in 4096-byte chunks until end of stream and then decoded as
                    // UTF-8.
                    while ((r = in.read(buf)) >= 0)
                        body.write(buf, 0, r);
                    in.close();
                    result = body.toString("UTF-8");
                }
            } catch (Exception e) {
                // Any failure, such as a bad URL or a timeout, becomes the error text, and code
                // keeps whatever was read before it.
                error = e.toString();
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            // With country set, the error text is dropped, so a failed request shows only as code
            // -1 with null values.
            callback.onResult(code, result, country ? countryCode : error);
        }).start();
    }
}
