/*
 * Drives InfoActivity under Robolectric. Each test builds the activity through open, sometimes
 * with one boolean extra that selects a mode, then checks views, started intents, toasts or the
 * result code. Values written by setGlobal only reach the activity when refreshSetupState or the
 * settings button reads them, and the USB setup text moves through three steps as they change. The
 * bug-report tests overwrite the address held in CryptoUtils.report_0 so it points at a local
 * HttpServer, confirm the dialog, and poll until an email intent is started. The saved array is
 * copied back afterwards so later tests see the old address.
 */
package com.telsavia.obsdroidcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    /**
     * Passing null gives a plain launch; any other string becomes a boolean extra set to true,
     * which is how the tests pick the setup, USB or bug-report mode. setup() runs create, start
     * and resume, so the views are laid out when the caller gets the activity.
     */
    static InfoActivity open(String extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class);
        if (extra != null)
            intent.putExtra(extra, true);
        return Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
    }

    static void setGlobal(String key, int value) {
        // Writes through the application's own content resolver, so the activity reads the same
        // table the test writes.
        android.provider.Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), key, value);
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pageShowsVersionAndSendsLinks() {
        InfoActivity a = open(null);
        assertEquals("OBS Camera 1.0 NO-GMS, \u00A9 2025 SAMPLESOFT",
                ((TextView) a.findViewById(R.id.info_version)).getText().toString());
        assertFalse(shown(a, R.id.btn_pro));
        assertFalse(shown(a, R.id.btn_rate_app));

        a.findViewById(R.id.terms_link).performClick();
        // getNextStartedActivity takes the oldest recorded start off the list, so each check
        // consumes exactly the intent its own click produced.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.samplesoft.example/camapp-terms-privacy.html", view.getDataString());

        a.findViewById(R.id.plugin_setup_info).performClick();
        // The click starts a wrapping intent, so the share intent is read from its EXTRA_INTENT
        // rather than from the started intent itself.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("camapp.example/obs", share.getStringExtra(Intent.EXTRA_TEXT));

        // The button is hidden, so the click handler is called directly; the activity answers with
        // result code 8 and finishes.
        a.handleClickById(R.id.btn_pro);
        assertEquals(8, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void setupModesHighlightAndHide() {
        InfoActivity app = open("app:setup");
        // The same highlight colour marks whichever section the chosen mode points at.
        assertEquals(0x33FB1A67, ((ColorDrawable) app.clientSetupInfo.getBackground()).getColor());
        for (int id : new int[]{R.id.usb_setup_title, R.id.usb_setup_info, R.id.open_settings,
                R.id.btn_bug_report, R.id.btn_follow})
            assertFalse(shown(app, id));
        // In app mode the USB text is left empty instead of being filled by the setup check.
        assertEquals("", app.usbSetupInfo.getText().toString());

        InfoActivity usb = open("usb:setup");
        assertEquals(0x33FB1A67, ((ColorDrawable) usb.usbSetupInfo.getBackground()).getColor());
        assertTrue(shown(usb, R.id.usb_setup_info));
        assertTrue(shown(usb, R.id.btn_bug_report));
        // USB mode still runs the setup check, so with developer options off its text asks to
        // enable them.
        assertEquals(usb.getString(R.string.enable_dev_options), usb.usbSetupInfo.getText().toString());
    }

    @Test
    public void setupStateFollowsDeveloperOptionsAndUsbDebugging() {
        InfoActivity a = open(null);
        // With neither global set, the first step asks for developer options and the settings
        // shortcut is shown.
        assertEquals(a.getString(R.string.enable_dev_options), a.usbSetupInfo.getText().toString());
        assertTrue(shown(a, R.id.open_settings));

        setGlobal("development_settings_enabled", 1);
        // refreshSetupState rereads both globals; the text only moves to the USB-debugging step
        // once developer options read 1.
        a.refreshSetupState();
        assertEquals(a.getString(R.string.enable_usb_debugging), a.usbSetupInfo.getText().toString());
        assertTrue(shown(a, R.id.open_settings));

        setGlobal("adb_enabled", 1);
        a.refreshSetupState();
        // With adb_enabled also 1 the check reports success and the settings shortcut hides.
        assertEquals(a.getString(R.string.usb_setup_ok), a.usbSetupInfo.getText().toString());
        assertFalse(shown(a, R.id.open_settings));
    }

    @Test
    public void openSettingsPicksTheScreenOrToasts() {
        InfoActivity a = open(null);
        a.openSettings.performClick();
        // Before developer options are on the button opens the device-info screen, afterwards the
        // developer settings screen.
        assertEquals("android.settings.DEVICE_INFO_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        setGlobal("development_settings_enabled", 1);
        a.openSettings.performClick();
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());

        // checkActivities(true) makes startActivity fail for intents no activity resolves, so the
        // third click takes the failure path and shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.openSettings.performClick();
        assertEquals(a.getString(R.string.e_phone_settings), ShadowToast.getTextOfLatestToast());
    }

    /** Points the crash-report address (a placeholder host) at a server on loopback. */
    static HttpServer reportServer(int status, String body, AtomicReference<String> upload) throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The handler unzips the gzip body and stores the Content-Type, a space and the text,
            // so tests can check both the label and the log.
            byte[] gz = ex.getRequestBody().readAllBytes();
            upload.set(ex.getRequestHeaders().getFirst("Content-Type") + " " + new String(
                    new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8));
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        StringBuilder sb = new StringBuilder(url);
        while (sb.length() < CryptoUtils.report_0.length - 1) sb.append('r');
        sb.append('/');
        // Copies into the existing array, so code holding that array sees the new address, and
        // every slot is overwritten.
        sb.getChars(0, sb.length(), CryptoUtils.report_0, 0);
        return server;
    }

    static Intent bugReport(int status, String body, AtomicReference<String> upload) throws Exception {
        // Cloned before reportServer changes the array in place, and copied back in finally even
        // when an assertion fails.
        char[] saved = CryptoUtils.report_0.clone();
        HttpServer server = reportServer(status, body, upload);
        try {
            InfoActivity a = open("bug:report");
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.bug_report_confirm),
                    ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            // The positive button starts the upload; the email intent only appears after the
            // server has answered.
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Up to 500 rounds of 20 ms, about ten seconds: the answer arrives asynchronously, so
            // each round idles the main looper to run posted work before checking for a started
            // activity.
            for (int i = 0; i < 500; i++) {
                ShadowLooper.idleMainLooper();
                Intent started = shadowOf(a).getNextStartedActivity();
                if (started != null)
                    return started.getParcelableExtra(Intent.EXTRA_INTENT);
                Thread.sleep(20);
            }
            throw new AssertionError("no email");
        } finally {
            server.stop(0);
            System.arraycopy(saved, 0, CryptoUtils.report_0, 0, saved.length);
        }
    }

    @Test
    public void bugReportUploadsLogcatThenEmailsItsId() throws Exception {
        AtomicReference<String> upload = new AtomicReference<>();
        Intent email = bugReport(200, "logcat-42", upload);
        // The stored upload is the Content-Type followed by the log text; passing it as the
        // message prints the whole upload if the prefix differs.
        assertTrue(upload.get(), upload.get().startsWith("droidcam/logcat I/DOBS: test log line 0\n"));
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The server's body becomes the id in the subject, after the fixed prefix.
        assertEquals("DroidCamOBS: logcat-42", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void bugReportErrorIsToastedAndEmailed() throws Exception {
        Intent email = bugReport(500, "down", new AtomicReference<>());
        // A 500 answer drops the id from the subject, and the body carries the status and the
        // server text, each ending in a newline.
        assertEquals("Error submitting logs", ShadowToast.getTextOfLatestToast());
        assertEquals("DroidCamOBS", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("error submitting logs: 500\ndown\n", email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
