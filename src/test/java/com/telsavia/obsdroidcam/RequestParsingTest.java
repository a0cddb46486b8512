/*
 * Checks, without Android, the static helpers that read values from raw request text: extractValue
 * returns what follows a key in the request line, parseIntValue and parseFloatValue turn that into
 * numbers with fallbacks, and parseTallyState maps a tally word to a state number.
 */
package com.telsavia.obsdroidcam;

import static org.junit.Assert.*;

import com.telsavia.obsdroidcam.core.ResponseHelper;
import com.telsavia.obsdroidcam.core.StreamServer;
import org.junit.Test;

public class RequestParsingTest {
    @Test
    public void valuesComeFromTheRequestLineOnly() {
        // The header also names tally/program, yet preview comes back because only the first line
        // is read.
        String r = "PUT /v1/tally/preview HTTP/1.1\r\nX-tally/program: 1\r\n\r\n";
        assertEquals("preview", ResponseHelper.extractValue(r, "tally"));
        // A key with nothing after it gives an empty string, and ev does not match inside dev.
        assertEquals("", ResponseHelper.extractValue("PUT /v1/tally HTTP/1.1", "tally"));
        assertEquals("5", ResponseHelper.extractValue("PUT /v3/camera/ev/5 HTTP/1.1", "ev"));
        assertEquals("", ResponseHelper.extractValue("PUT /dev/3 HTTP/1.1", "ev"));
        // The query form key=value is read too.
        assertEquals("1920x1080", ResponseHelper.extractValue("GET /video?video=1920x1080 HTTP/1.1", "video"));
        assertEquals(3, StreamServer.parseTallyState("PUT /v1/tally/program HTTP/1.1"));
        assertEquals(-1, StreamServer.parseTallyState("PUT /v1/tally/live HTTP/1.1"));
    }

    @Test
    public void numbersAreNegativeOrDefaultWhenMissingOrBad() {
        assertEquals(50, ResponseHelper.parseIntValue("PUT /v2/camera/zoom_level/50 HTTP/1.1", "zoom_level"));
        assertEquals(-1, ResponseHelper.parseIntValue("PUT /v2/camera/zoom_level/x HTTP/1.1", "zoom_level"));
        assertEquals(-1, ResponseHelper.parseIntValue("PUT /v2/camera/zoom_level HTTP/1.1", "zoom_level"));
        // The extra argument ends the value at the dot, so 710.2 gives 710.
        assertEquals(710, ResponseHelper.parseIntValue("GET /v5/video/avc/1280x720/client/710.2 HTTP/1.1", "client", "."));
        assertEquals(-1, ResponseHelper.parseIntValue("GET /v5/video/avc/1280x720 HTTP/1.1", "client", "."));
        assertEquals(2.5f, ResponseHelper.parseFloatValue("PUT /v3/camera/zoom/2.5 HTTP/1.1", "zoom", 0), 0);
        // An empty value gives the default passed in.
        assertEquals(0f, ResponseHelper.parseFloatValue("PUT /v3/camera/zoom/ HTTP/1.1", "zoom", 0), 0);
    }
}
