/*
 * Base activity for the app's screens. On creation it exits on an emulator, sets the layout and
 * reads package info. It then builds a config URL and passes applyConfigLines as the callback that
 * stores numeric settings through Settings. It also offers permission checks, system-bar handling
 * chosen by orientation, animated hint and status views, and checking of auth replies. Subclasses
 * implement handleMessage, which is the callback of the shared main-looper handler.
 */
package com.telsavia.obsdroidcam;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.DecelerateInterpolator;

import com.telsavia.obsdroidcam.core.HttpHelper;

import java.util.ArrayList;
import java.util.Arrays;

abstract public class BaseActivity extends Activity {
    /**
     * Four entries where indexes 0 and 1 share the idle icon, so either value shows idle.
     */
    public static final int [] TALLY_ICON_IDS = new int[] {
            R.drawable.ic_tally_idle, R.drawable.ic_tally_idle,
            R.drawable.ic_tally_preview, R.drawable.ic_tally_program
    };

    /**
     * Camera and audio, the set requestAppPermissions asks for when nonCritical is false.
     */
    public static final String [] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};

    public static final String [] CAMERA_PERMISSION = new String[]{Manifest.permission.CAMERA, };
    public static final String [] AUDIO_PERMISSION = new String[]{Manifest.permission.RECORD_AUDIO, };
    public static final String [] NOTIFICATION_PERMISSION = new String[]{
      Manifest.permission.POST_NOTIFICATIONS
    };
    public static final String [] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Subclasses must assign these views. fadeInStatusLabel does not null-check statusLabel, and
     * showConnectHint only checks connectHintView, so serverAddressView must be set whenever
     * connectHintView is.
     */
    public View statusLabel;
    public View serverAddressView;
    public View connectHintView;
    /**
     * Set to this in onCreate and used by applyConfigLines to write preferences.
     */
    public Context context = null;
    public PackageInfo packageInfo = null;

    public long DISTANT_FUTURE_MILLIS = 9999999999000L;
    /**
     * Bound to the main looper, so every message reaches the subclass's handleMessage on the UI
     * thread whichever thread sent it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), this::handleMessage);

    abstract public boolean handleMessage(Message msg);

    /**
     * POST_NOTIFICATIONS is checked only above API 32, so older devices always get false.
     */
    public static boolean needsNotificationPermission(Context ctx) {
        return Build.VERSION.SDK_INT > 32 && hasMissingPermissions(ctx, NOTIFICATION_PERMISSION);
    }

    /**
     * Avoids doubling the brand, compared case-insensitively: manufacturer "Acme" with model "acme
     * X1" gives "acme X1", while model "X1" gives "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Returns true at the first permission not granted; an empty array gives false.
     */
    public static boolean hasMissingPermissions(Context ctx, String [] perms) {
        for (String perm : perms)
            if (ctx.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
                return true;
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before anything else so that no layout, lookup or request happens on an
        // emulator.
        if (EmulatorDetector.isEmulator()) {
            finish();
            return;
        }
        context = this;
        setContentView(R.layout.activity_main);

        String packageName = getPackageName();
        if (!packageName.equals("com.telsavia.obsdroidcam"))
            finish();
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            finish();
        }

        // The URL is the bytes of CryptoUtils.update_1 followed by the package name and ".c.txt";
        // the reply is handed to applyConfigLines.
        String url = new String(CryptoUtils.update_1) + packageInfo.packageName;
        url += ".c.txt";

        HttpHelper.startRequest(url, this::applyConfigLines);
    }

    // Filter lines (platform=, locale=, os=, obs=) scope the next setting line only
    public void applyConfigLines(int status, String rawStr, String cCountry) {
        // A non-200 status or a null body leaves every stored preference as it was.
        if (status != 200 || rawStr == null)
            return;
        String osversion = Build.VERSION.RELEASE;
        // A null or empty country falls back to "xx", which is then matched against locale filters
        // by substring.
        String cLocale = (cCountry != null && cCountry.length() != 0) ? cCountry.toLowerCase() : "xx";

        // a last line without its newline is read as well
        rawStr += "\n";
        // Each pass cuts the first line off rawStr and looks up the next newline, so the loop ends
        // once the appended newline is consumed.
        int nl = rawStr.indexOf('\n');
        String platformFilter = "", osfilter = "", locfilter = "", plugin = "";
        while (nl >= 0) {
            String row = rawStr.substring(0, nl);
            CryptoUtils.logIgnored(row);
            rawStr = rawStr.substring(nl + 1);
            nl = rawStr.indexOf('\n');
            // Comments, lines starting with a space and blank lines are skipped without clearing
            // the filters, so a filter still reaches past them to the next setting line.
            if (row.startsWith("#") || row.startsWith(" ") || row.isEmpty()) {
                continue;
            } else if (row.startsWith("os=")) {
                osfilter = row.substring(3);
                continue;
            } else if (row.startsWith("locale=")) {
                locfilter = row.substring(7);
                continue;
            } else if (row.startsWith("platform=")) {
                platformFilter = row.substring(9);
                continue;
            } else if (row.startsWith("obs=")) {
                plugin = row.substring(4);
                continue;
            }

            // Each non-empty filter must contain the device value as a substring. For example,
            // platform=ios,android passes; locale=de,fr with country "FR" passes as "fr"; os=13,14
            // with release "14" passes. On any failure all filters are cleared and the setting
            // line is dropped.
            if ((platformFilter.length() != 0 && !platformFilter.contains("android")) ||
                    (locfilter.length() != 0 && !locfilter.contains(cLocale)) ||
                    (osfilter.length() != 0 && !osfilter.contains(osversion))) {
                platformFilter = "";
                locfilter = "";
                osfilter = "";
                plugin = "";
                continue;
            }

            // Each setting prefix is an independent check. A number that does not parse is
            // silently ignored, keeping the stored value.
            if (row.startsWith("client:")) {
                try {
                    int val = Integer.parseInt(row.substring(7));
                    Settings.setIntPref(context, "LC70X3", val);
                } catch (Exception e) {}
            }

            // Needs a preceding obs= line. For example, obs=28 followed by plugin:5 stores 5 under
            // "LPV230_28"; without obs= the line is ignored.
            if (row.startsWith("plugin:") && plugin.length() > 0) {
                try {
                    int val = Integer.parseInt(row.substring(7));
                    String PN2 = "LPV230_" + plugin;
                    Settings.setIntPref(context, PN2, val);
                    CryptoUtils.logIgnored(PN2 + " => " + val);
                } catch (Exception e) {}
            }

            if (row.startsWith("ao:")) {
                try {
                    int val = Integer.parseInt(row.substring(3));
                    Settings.setIntPref(context, "a0ao", val);
                } catch (Exception e) {}
            }

            if (row.startsWith("ac:")) {
                try {
                    int val = Integer.parseInt(row.substring(3));
                    Settings.setIntPref(context, "a1ac", val);
                } catch (Exception e) {}
            }

            // Stored as a long after multiplying by 1000, so up:30 stores 30000.
            if (row.startsWith("up:")) {
                try {
                    int val = Integer.parseInt(row.substring(3));
                    Settings.putLongPref(context, "uuIIt", val * 1000);
                } catch (Exception e) {}
            }

            // Only positive values are stored; zero or negative leaves the preference untouched.
            if (row.startsWith("u1:")) {
                try {
                    int val = Integer.parseInt(row.substring(3));
                    if (val > 0)
                        Settings.setIntPref(context, "avp8242", val);
                } catch (Exception e) {}
            }

            // Cleared after every setting line, which is what limits a filter to the one line that
            // follows it.
            platformFilter = ""; locfilter = ""; osfilter = ""; plugin = "";
        }
    }

    /**
     * Only landscape hides the system bars; any other requested orientation shows them. The bars
     * are changed before the orientation request.
     */
    public void applyOrientation(int orientation) {
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            hideSystemUi();
        else
            enterFullscreen();
        setRequestedOrientation(orientation);
    }

    /**
     * With nonCritical true it asks for camera and audio, plus notifications on API 33+; otherwise
     * it asks for camera and audio only. Returns true when a request was issued with request code
     * 0, and false when everything is already granted.
     */
    public boolean requestAppPermissions(boolean nonCritical) {
        ArrayList<String> perms = new ArrayList<>(4);

        if (nonCritical) {
            perms.addAll(Arrays.asList(CAMERA_PERMISSION));
            perms.addAll(Arrays.asList(AUDIO_PERMISSION));
            if (Build.VERSION.SDK_INT > 32)
                perms.addAll(Arrays.asList(NOTIFICATION_PERMISSION));
        } else {
            perms.addAll(Arrays.asList(REQUIRED_PERMISSIONS));
        }

        String[] permsArray = perms.toArray(new String[0]);
        if (hasMissingPermissions(this, permsArray)) {
            requestPermissions(permsArray, 0);
            return true;
        }

        return false;
    }

    /**
     * On API 35+ with an insets controller it shows the action bar, lets content draw behind the
     * bars and shows them. Otherwise it clears all legacy visibility flags to 0.
     */
    public final void enterFullscreen() {
        if (Build.VERSION.SDK_INT >= 35) {
            WindowInsetsController cntrl = getWindow().getInsetsController();
            if (cntrl != null) {
                ActionBar bar = getActionBar();
                bar.show();
                getWindow().setDecorFitsSystemWindows(false);
                cntrl.show(WindowInsets.Type.systemBars());
                return;
            }
        }
        getWindow().getDecorView().setSystemUiVisibility(0);
    }

    /**
     * In landscape both views are hidden. In portrait, views that are GONE are shown at once. If
     * the hint is visible but the address is not, the hint view is fetched again and both fade in,
     * at 1200 ms and 2000 ms delays. If both are already visible, nothing changes.
     */
    public void showConnectHint() {
        if (connectHintView == null)
            return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (metrics.widthPixels > metrics.heightPixels) {
            if (connectHintView.getVisibility() == View.VISIBLE) {
                connectHintView.setVisibility(View.GONE);
                serverAddressView.setVisibility(View.GONE);
            }
            return;
        }

        if (connectHintView.getVisibility() == View.GONE) {
            connectHintView.setVisibility(View.VISIBLE);
            serverAddressView.setVisibility(View.VISIBLE);
            return;
        }

        if (serverAddressView.getVisibility() != View.VISIBLE) {
            connectHintView = findViewById(R.id.connect_hint_txt);
            connectHintView.setAlpha(0f);
            connectHintView.setTranslationY(10f);
            connectHintView.setVisibility(View.VISIBLE);
            connectHintView.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(1200)
                    .setDuration(600)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(null)
                    .start();

            serverAddressView.setAlpha(0f);
            serverAddressView.setTranslationY(20f);
            serverAddressView.setVisibility(View.VISIBLE);
            serverAddressView.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(2000)
                    .setDuration(800)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(null)
                    .start();
        }
    }

    /**
     * Nulling connectHintView makes later showConnectHint calls return early until a subclass
     * assigns the view again.
     */
    public void hideConncectHint() {
        if (connectHintView == null)
            return;
        connectHintView.setVisibility(View.GONE);
        serverAddressView.setVisibility(View.GONE);
        connectHintView = null;
    }

    /**
     * Expects exactly four colon-separated parts starting with "ok". The code in parts[1] is
     * returned only if parts[3] equals sha1Hex of parts[2] concatenated with
     * CryptoUtils.decodeCrashUrl(). For example, "ok:7:abc:<hex>" gives 7 when the hex matches. A
     * null reply, a wrong shape, a non-integer code or a mismatch gives -1.
     */
    public int parseAuthCode(String authResponse) {
        if (authResponse == null)
            return -1;
        String [] parts = authResponse.split(":");
        if (parts.length != 4 || !parts[0].equals("ok"))
            return -1;

        int code;
        try {
            code = Integer.parseInt(parts[1]);
        } catch (Exception e) {
            return -1;
        }
        String hsum = parts[2] + CryptoUtils.decodeCrashUrl();
        String hash = CryptoUtils.sha1Hex(hsum.getBytes(), false);
        return parts[3].equals(hash) ? code : -1;
    }

    /**
     * On API 35+ with a controller it closes the options menu, hides the action bar and hides the
     * bars, letting a swipe bring them back briefly. Otherwise it uses the sticky immersive legacy
     * flags.
     */
    public final void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 35) {
            WindowInsetsController cntrl = getWindow().getInsetsController();
            if (cntrl != null) {
                closeOptionsMenu();
                ActionBar bar = getActionBar();
                bar.hide();
                cntrl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                cntrl.hide(WindowInsets.Type.systemBars());
                return;
            }
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The label starts transparent and 10 px low, then after 500 ms slides into place and fades in
     * over 600 ms.
     */
    public void fadeInStatusLabel() {
        statusLabel.setAlpha(0f);
        statusLabel.setTranslationY(10f);
        statusLabel.setVisibility(View.VISIBLE);

        statusLabel.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(500)
                .setDuration(600)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(null)
                .start();
    }

}
