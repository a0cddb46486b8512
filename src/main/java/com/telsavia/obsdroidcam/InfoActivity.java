/*
 * Runs the app's info and help page, which holds links, share actions, USB setup guidance and a
 * bug-report flow. onCreate routes the listed buttons and links through onClick into
 * handleClickById. The launch extras "usb:setup", "app:setup" and "bug:report" decide which
 * sections are tinted or hidden, and whether onResume opens the bug report at once. A bug report
 * goes from the confirm dialog to the progress dialog, then captureLogcat, then the HttpHelper
 * upload, and finally a callback posted to the main thread that opens an email chooser.
 * refreshSetupState rereads the developer and ADB settings on each resume, so changes made in
 * system settings show up on return.
 */
package com.telsavia.obsdroidcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telsavia.obsdroidcam.core.HttpHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPOutputStream;

public class InfoActivity extends Activity implements View.OnClickListener {

    /**
     * Shared by the confirm, progress and info dialogs; the upload callback reads its
     * progressDialog state to decide whether to act.
     */
    public final DialogHelper dialogHelper = new DialogHelper(this);
    public PackageManager packageManager;
    /**
     * Stays empty until onCreate builds it from the package name; the rate button opens it.
     */
    public String storeUrl = "";

    public TextView clientSetupInfo, pluginSetupInfo, usbSetupInfo;
    public View openSettings;
    public Context context;
    /**
     * Built during activity construction, so it uses the looper of the thread creating the
     * activity. The upload callback posts through it to touch dialogs and start activities there.
     * The callback returning true affects only sent messages, not posted Runnables.
     */
    public final Handler mainHandler = new Handler(msg -> true);

    /**
     * The catch turns a failed start, such as no app handling the URL, into a toast instead of a
     * crash.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Error opening URL!", Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareText(Context context, String textToShare) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, textToShare);
        try {
            // Wrapping in a chooser shows the app picker each time instead of reusing a default
            // share target.
            context.startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception e) {
            Toast.makeText(context, "Error opening share options!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves every registered view, and the view id picks the action, so onResume
        // can trigger the same actions without a view.
        handleClickById(v.getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CryptoUtils.logIgnored("info page created");
        setContentView(R.layout.activity_info);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.terms_link).setOnClickListener(this);

        findViewById(R.id.btn_pro).setOnClickListener(this);
        findViewById(R.id.btn_follow).setOnClickListener(this);
        findViewById(R.id.btn_rate_app).setOnClickListener(this);
        findViewById(R.id.btn_bug_report).setOnClickListener(this);
        findViewById(R.id.btn_faqs_client).setOnClickListener(this);
        findViewById(R.id.btn_faqs_plugin).setOnClickListener(this);
        findViewById(R.id.link_droidcam_app).setOnClickListener(this);
        findViewById(R.id.link_droidcam_obs).setOnClickListener(this);

        clientSetupInfo = findViewById(R.id.client_setup_info);
        clientSetupInfo.setOnClickListener(this);
        pluginSetupInfo = findViewById(R.id.plugin_setup_info);
        pluginSetupInfo.setOnClickListener(this);
        openSettings = findViewById(R.id.open_settings);
        openSettings.setOnClickListener(this);
        usbSetupInfo = findViewById(R.id.usb_setup_info);

        // Kept for toasts and dialogs raised later from callbacks and posted Runnables.
        context = this;
        packageManager = this.getPackageManager();
        String packageName = this.getPackageName();
        storeUrl = "https://play.google.com/store/apps/details?id=" + packageName;
        StringBuilder sbx = new StringBuilder();
        try {
            PackageInfo pinfo = packageManager.getPackageInfo(packageName, 0);
            sbx.append(this.getText(R.string.app_name)).append(' ');
            sbx.append(pinfo.versionName);
            sbx.append(" NO-GMS");
            sbx.append(", ");
        } catch (Exception e) {
        }
        sbx.append("\u00A9 ").append(2025).append(" SAMPLESOFT");

        TextView versionInfo = findViewById(R.id.info_version);
        versionInfo.setText(sbx.toString());
        // Both buttons are hidden in every mode; the later hides in app setup mode repeat this.
        findViewById(R.id.btn_rate_app).setVisibility(View.GONE);
        findViewById(R.id.btn_pro).setVisibility(View.GONE);

        // "usb:setup" is checked first, so it wins when both extras are present, and the early
        // return keeps the USB section visible.
        if (getIntent().hasExtra("usb:setup")) {
            usbSetupInfo.setBackgroundColor(0x33FB1A67);
            return;
        } else if (getIntent().hasExtra("app:setup")) {
            clientSetupInfo.setBackgroundColor(0x33FB1A67);
            pluginSetupInfo.setBackgroundColor(0x33FB1A67);
        } else {
            // Without a setup extra the full page stays visible; the USB setup mode keeps it too,
            // and only the app setup mode hides the sections below.
            return;
        }

        // Reached only in "app:setup" mode.
        findViewById(R.id.usb_setup_title).setVisibility(View.GONE);
        usbSetupInfo.setVisibility(View.GONE);
        openSettings.setVisibility(View.GONE);
        findViewById(R.id.btn_bug_report).setVisibility(View.GONE);
        findViewById(R.id.btn_rate_app).setVisibility(View.GONE);
        findViewById(R.id.btn_follow).setVisibility(View.GONE);
        findViewById(R.id.btn_pro).setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume because the launch intent keeps its extras; app setup mode skips
        // the refresh since its USB section is hidden.
        if (getIntent().hasExtra("bug:report")) {
            handleClickById(R.id.btn_bug_report);
        } else if (!getIntent().hasExtra("app:setup")) {
            refreshSetupState();
        }
    }

    // Exposes the written bytes without copying them
    public static class LogCaptureStream extends ByteArrayOutputStream {
        public LogCaptureStream(int size) {
            super(size);
        }

        /**
         * Both are protected fields of ByteArrayOutputStream. The buffer can be longer than the
         * written data, so callers must pair getBuffer with getCount.
         */
        public int getCount() {
            return this.count;
        }

        public byte[] getBuffer() {
            return this.buf;
        }
    }

    // Captures recent logcat output, gzip-compressed and capped at about 32 KiB
    public LogCaptureStream captureLogcat() {

        // The cap is checked against compressed bytes after each write of up to 4096 input bytes.
        // Because gzip holds data internally, the loop stops only once at least 32768 bytes are
        // out, and closing then adds the remaining deflate output and the trailer, so the final
        // size can exceed 32 KiB.
        final int MAX_COMPRESSED_LEN = 32 * 1024;
        // Starting at the cap avoids regrowing the buffer in the common case.
        LogCaptureStream baos = new LogCaptureStream(MAX_COMPRESSED_LEN);

        Process logcat = null;
        try (GZIPOutputStream outputStream = new GZIPOutputStream(baos)) {
            // With -t, logcat prints the latest 9000 lines and exits, so the read loop ends at end
            // of stream.
            logcat = Runtime.getRuntime().exec("logcat -t 9000");
            
            byte[] buf = new byte[4096];
            int r;
            InputStream inputStream = logcat.getInputStream();
            while ((r = inputStream.read(buf)) >= 0) {
                outputStream.write(buf, 0, r);
                if (baos.getCount() >= MAX_COMPRESSED_LEN) {
                    break;
                }
            }
            // Closing here writes the gzip trailer before the count is read; the second close from
            // try-with-resources does nothing on an already closed stream.
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            // Discarding partial data makes the count 0, which leads to the empty-capture dialog
            // below.
            baos.reset();
            CryptoUtils.logError(e.toString());
        } finally {
            // Runs even after the early break, stopping a logcat process that may still be
            // writing.
            if (logcat != null)
                logcat.destroy();
        }

        if (baos.getCount() == 0) {
            dialogHelper.showInfoDialog(R.string.bug_report, 0,
                    "Error: Got empty log capture", null);
            return null;
        }
        return baos;
    }

    public void sendBugReport() {
        LogCaptureStream logcat = captureLogcat();
        if (logcat != null) {
            // The upload URL is decoded from the CryptoUtils.report_0 bytes with the platform
            // default charset.
            String crashReportUrl = new String(CryptoUtils.report_0);
            // Passing the raw buffer with its count sends only the written bytes, without copying
            // the array.
            HttpHelper.startRequest(
                crashReportUrl,
                "droidcam/logcat", logcat.getBuffer(), logcat.getCount(),
                (int resCode, String results, String error) -> {
                // If the progress dialog is no longer showing when the response arrives, the
                // response is dropped.
                if (dialogHelper.progressDialog.isShowing()) {
                    mainHandler.post(() -> {
                        dialogHelper.dismissDialogs();
                        // Success needs HTTP 200 and a body starting with "logcat". For example, a
                        // body "logcat-123" gives the subject "DroidCamOBS: logcat-123".
                        if (resCode == HttpURLConnection.HTTP_OK && results != null
                                && results.startsWith("logcat")) {
                            String subj = "DroidCamOBS: " + results;
                            sendEmail(subj,
                                    "Please describe the problem or steps to repeat:\n");
                        } else {
                            Toast.makeText(context, "Error submitting logs", Toast.LENGTH_SHORT).show();
                            // A failure still opens an email with the status, e.g. "error
                            // submitting logs: 500" followed by any body text.
                            StringBuilder sb = new StringBuilder();
                            sb.append("error submitting logs: ").append(resCode).append("\n");
                            if (results != null && results.length() > 0) {
                                sb.append(results).append("\n");
                            }
                            sendEmail("DroidCamOBS", sb.toString());
                        }
                    });
                }
            });
        }
    }

    public void handleClickById(int id) {
        switch (id) {
            case R.id.terms_link:
                openUrl(this, "https://www.samplesoft.example/camapp-terms-privacy.html");
                break;
            case R.id.btn_faqs_client:
                openUrl(this, "https://camapp.example/more-help");
                break;
            case R.id.btn_faqs_plugin:
                openUrl(this, "https://camapp.example/more-help-obs");
                break;
            case R.id.client_setup_info:
            case R.id.link_droidcam_app:
                shareText(this, "camapp.example");
                break;
            case R.id.link_droidcam_obs:
            case R.id.plugin_setup_info:
                shareText(this, "camapp.example/obs");
                break;
            case R.id.btn_bug_report: {
                if (EmulatorDetector.isAnyPackageInstalled(packageManager)) {
                    CryptoUtils.logError("!!");
                }
                // The upload starts only when the dialog reports 1. The progress dialog is shown
                // first so the upload callback's isShowing check passes.
                dialogHelper.showConfirmDialog(R.string.bug_report,
                        R.string.bug_report_confirm, confirm -> {
                    if (confirm == 1) {
                        dialogHelper.showProgressDialog(context);
                        sendBugReport();
                    }
                });
                break;
            }
            case R.id.btn_follow:
                openUrl(this, "https://twitter.com/samplesoft");
                break;
            case R.id.btn_rate_app:
                openUrl(this, storeUrl);
                break;
            case R.id.open_settings:
                // Opens developer settings when they are enabled and device info otherwise. If
                // that fails it falls back to the main settings screen, and if that also fails it
                // shows a toast.
                final boolean isDevOn = Settings.isDevelopmentEnabled(this);
                try {
                    if (isDevOn) {
                        startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
                    } else {
                        startActivity(new Intent("android.settings.DEVICE_INFO_SETTINGS"));
                    }
                } catch (Exception ex) {
                    try {
                        startActivity(new Intent("android.settings.SETTINGS"));
                    } catch (Exception ex2) {
                        Toast.makeText(context, R.string.e_phone_settings, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btn_pro:
                // Hands result code 8 back to the launching activity before closing this page.
                setResult(8);
                finish();
                break;
        }
    }

    public void sendEmail(String subject, String text) {
        Intent intent=new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare "mailto:" limits the chooser to email apps, and the recipient
        // goes in EXTRA_EMAIL.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@samplesoft.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        startActivity(Intent.createChooser(intent, "Email"));
    }

    /**
     * Developer options are checked before ADB, so only the first missing step is shown; for
     * example, with developer options on and ADB off the text asks for USB debugging and the
     * settings button stays visible. Only when both are on is the tint cleared and the button
     * hidden.
     */
    public final void refreshSetupState() {
        if (!Settings.isDevelopmentEnabled(this)) {
            usbSetupInfo.setText(R.string.enable_dev_options);
        } else if (!Settings.isAdbEnabled(this)) {
            usbSetupInfo.setText(R.string.enable_usb_debugging);
        } else {
            usbSetupInfo.setText(R.string.usb_setup_ok);
            usbSetupInfo.setBackgroundColor(0x0);
            openSettings.setVisibility(View.GONE);
            return;
        }

        openSettings.setVisibility(View.VISIBLE);
    }

}
