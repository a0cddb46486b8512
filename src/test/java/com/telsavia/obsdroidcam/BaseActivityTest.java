/*
 * Tests BaseActivity through a bare anonymous subclass: the filtering of remote config lines, one
 * config fetch over a local HTTP server, the emulator check that closes MainActivity, and auth
 * code checking. activity() sets only the context, so the methods under test run without any
 * activity lifecycle. Results are read back from the shared preferences through Settings.
 */
package com.telsavia.obsdroidcam;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import com.sun.net.httpserver.HttpServer;
import com.telsavia.obsdroidcam.core.HttpHelper;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    static BaseActivity activity() {
        BaseActivity a = new BaseActivity() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        };
        // Only the context is set; no lifecycle runs for this activity.
        a.context = RuntimeEnvironment.getApplication();
        return a;
    }

    @Test
    public void configLinesLandInPreferencesThroughTheirFilters() {
        Context ctx = RuntimeEnvironment.getApplication();
        String os = Build.VERSION.RELEASE;
        // Expected: ao under platform=ios stays unset while ac lands; up only counts under a
        // locale that lists the country, whose match ignores case, and 12 is stored as 12000;
        // plugin is keyed by the obs version and plugin:6 does not replace 4; u1 keeps 2, because
        // both later lines fall under a non-matching os.
        activity().applyConfigLines(200, String.join("\n",
                "# comment",
                "client:5",
                "",
                "platform=ios",
                "ao:7",
                "ac:3",
                "locale=de,fr",
                "up:9",
                "locale=us",
                "up:12",
                "obs=27.1",
                "plugin:4",
                "plugin:6",
                "os=" + os,
                "u1:2",
                "os=0.0",
                "u1:5",
                "u1:0",
                ""), "US");
        assertEquals(5, Settings.getIntPref(ctx, "LC70X3"));
        assertEquals(0, Settings.getIntPref(ctx, "a0ao"));
        assertEquals(3, Settings.getIntPref(ctx, "a1ac"));
        assertEquals(12000L, Settings.getLongPref(ctx, "uuIIt"));
        assertEquals(4, Settings.getIntPref(ctx, "LPV230_27.1"));
        assertEquals(2, Settings.getIntPref(ctx, "avp8242"));

        // A non-200 status stores nothing, and with no country given the locale line does not
        // block what follows.
        activity().applyConfigLines(404, "client:9\n", null);
        activity().applyConfigLines(200, "locale=xx\nclient:8\n", null);
        assertEquals(8, Settings.getIntPref(ctx, "LC70X3"));
        // A last line without a newline is still applied.
        activity().applyConfigLines(200, "client:7", null);
        assertEquals(7, Settings.getIntPref(ctx, "LC70X3"));
    }

    @Test
    public void configRequestHandsOnTheCountryThatTheAnswerNames() throws Exception {
        // Port 0 takes a free ephemeral port on loopback; the real one is read back from the
        // server address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            byte[] body = "locale=us,de\nclient:6\n".getBytes();
            x.getResponseHeaders().add(HttpHelper.COUNTRY_HEADER, "DE");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            HttpHelper.startRequest("http://" + server.getAddress().getHostString() + ":"
                    + server.getAddress().getPort() + "/app.c.txt", activity()::applyConfigLines);
            // The line only applies if the country comes from the response header, since DE is
            // listed but nothing else supplies it; the request is asynchronous, so the test polls.
            TestCameras.await(() -> Settings.getIntPref(RuntimeEnvironment.getApplication(), "LC70X3") == 6);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void emulatorCheckClosesTheMainScreen() {
        // Without ShadowEmulatorDetector the detector sees an emulator, so the screen finishes
        // during setup and never binds its connection.
        MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertNull(a.connection);
    }

    @Test
    public void authCodeNeedsItsHash() {
        BaseActivity a = activity();
        // A valid code is "ok:<number>:<nonce>:<hash>", where the hash is the SHA-1 hex of the
        // nonce joined with decodeCrashUrl().
        String hash = CryptoUtils.sha1Hex(("n1" + CryptoUtils.decodeCrashUrl()).getBytes(), false);
        assertEquals(7, a.parseAuthCode("ok:7:n1:" + hash));
        // A wrong nonce, a prefix other than ok, a non-numeric number, a missing hash or null all
        // give -1.
        assertEquals(-1, a.parseAuthCode("ok:7:n2:" + hash));
        assertEquals(-1, a.parseAuthCode("no:7:n1:" + hash));
        assertEquals(-1, a.parseAuthCode("ok:x:n1:" + hash));
        assertEquals(-1, a.parseAuthCode("ok:7:n1"));
        assertEquals(-1, a.parseAuthCode(null));
    }
}
