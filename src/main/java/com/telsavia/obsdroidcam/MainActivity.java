/*
 * The main screen binds to DroidcamService and shows what it reports. onCreate sets up the views,
 * binds the service (at once, or after the permission answer) and starts the ad flow. The
 * connection and AdManager are both given the activity's handler, so their reports arrive in
 * handleMessage: 8 when the service is bound, 5 and 32 from the service, and 200 to 204 from the
 * ads. onStart and onStop hand the camera and the stream over to the service's background rules.
 * The TextureView listener tells the service when it may draw into the preview.
 */
package com.telsavia.obsdroidcam;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsavia.obsdroidcam.core.StreamCore;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The main camera screen: the camera's picture, the control strip, the stream's state and the
 * tally light. The camera and the stream live in DroidcamService, reached through connection (AdLoader).
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        TextureView.SurfaceTextureListener {
    /**
     * The menu item id of the info entry, which opens InfoActivity.
     */
    public static final int MENU_INFO = 1;
    // AdManager's reports: consent form done (200 from the privacy options), ads ready
    public static final int MSG_PRIVACY_OPTIONS = 200, MSG_CONSENT = 203, MSG_ADS_READY = 204;

    public AdLoader connection;
    public DialogHelper picker;
    public CameraController controls;
    public AdManager adManager;
    // leaving once the app-open ad is dismissed
    public boolean exiting = false;
    // the service's engine state (StreamCore.STATE_*); 2 while streaming
    public int cameraState = StreamCore.STATE_OFF;

    public TextureView previewView;
    public ImageView tallyView;
    public TextView errorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate may already have finished the activity. Nothing is set up then, which is
        // why onStart, onStop, onResume, onDestroy and onBackPressed check their fields for null.
        if (isFinishing())
            return;
        picker = new DialogHelper(this);
        // The connection reports through the activity's handler, so the service's messages end up
        // in handleMessage.
        connection = new AdLoader(handler);
        controls = new CameraController(this);
        controls.setupListeners();

        previewView = findViewById(R.id.preview);
        previewView.setSurfaceTextureListener(this);
        tallyView = findViewById(R.id.tally_light);
        errorView = findViewById(R.id.error_text);
        statusLabel = findViewById(R.id.status_label);
        serverAddressView = findViewById(R.id.server_address);
        connectHintView = findViewById(R.id.connect_hint_txt);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            hideSystemUi();
        else
            enterFullscreen();

        // When requestAppPermissions returns true, binding is left to onRequestPermissionsResult,
        // which binds whatever the answer is.
        if (!requestAppPermissions(true))
            bindService();
        // The status is shown again on message 8, once the service is bound.
        updateStatus();
        fadeInStatusLabel();

        FrameLayout adContainer = findViewById(R.id.ad_container);
        adManager = new AdManager(this, handler, adContainer);
        // a banner of the old width is made anew
        adContainer.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> adManager.refreshBannerIfResized());
        startAds();
    }

    /**
     * Ads start once consent allows them; until then the ad consent dialog leads to the consent
     * form. Its "get pro" answer has no purchase flow here.
     */
    public void startAds() {
        // When consent already allows ads, the dialog is skipped; initializeMobileAds reports back
        // with MSG_ADS_READY.
        if (adManager.consentInfo.canRequestAds()) {
            adManager.initializeMobileAds(MSG_ADS_READY);
            return;
        }
        picker.showAdConsentDialog(answer -> {
            // Only answer 1 leads to the consent form, whose result comes back as MSG_CONSENT.
            if (answer == 1)
                adManager.showConsentForm(MSG_CONSENT);
        });
    }

    /** Coming back: the camera opens again, unless it runs, and a stream leaves the background. */
    @Override
    public void onStart() {
        super.onStart();
        if (connection != null) {
            // setBackground(false) runs first, so a stream kept in the background drops its
            // notification before the preview starts again.
            connection.setBackground(false);
            connection.startPreview(0);
        }
    }

    /** Leaving: the camera stops, unless a client streams (the service then follows bg_stream). */
    @Override
    public void onStop() {
        // A rotation or other configuration change does not count as leaving, so the camera and
        // the stream go on while the activity is recreated.
        if (connection != null && !isChangingConfigurations()) {
            if (connection.isActive())
                connection.setBackground(true);
            else
                connection.stopPreview();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // adManager is null when onCreate returned early for a finishing activity.
        if (adManager != null)
            adManager.loadAppOpenAd();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5: the privacy options from Settings; 8 (get pro) has no purchase flow here
        if (resultCode == 5)
            adManager.showConsentForm(MSG_PRIVACY_OPTIONS);
    }

    public void bindService() {
        // Once the service is connected, the connection reports it as message 8.
        connection.bindDroidcam(new Intent(this, DroidcamService.class), this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Binding happens whatever the user answered, including after a refused permission.
        bindService();
    }

    /* The service draws the camera into the preview while the view's surface exists. */

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        connection.setPreviewEnabled(true);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        connection.setPreviewEnabled(true);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the view release the SurfaceTexture once the service has stopped
        // drawing into it.
        connection.setPreviewEnabled(false);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onDestroy() {
        if (connection != null) {
            // The preview is turned off before unbinding, while the connection can still reach the
            // service.
            connection.setPreviewEnabled(false);
            connection.unbind(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // The surface is handed over before the preview is enabled, and then the controls and
            // status read the service's state for the first time.
            case 8:
                // the service is connected: it draws the camera into the preview
                connection.setPreviewSurface(previewView);
                connection.setPreviewEnabled(true);
                controls.refreshControls();
                updateStatus();
                break;
            case 5:
                updateErrorView();
                break;
            case 32:
                controls.refreshControls();
                updateStatus();
                break;
            // When consent is refused, the banner hides. When arg1 is 0 the ads start; any other
            // arg1 changes nothing.
            case MSG_CONSENT:
            case MSG_PRIVACY_OPTIONS:
                if (!adManager.consentInfo.canRequestAds())
                    adManager.setBannerVisible(false);
                else if (msg.arg1 == 0)
                    adManager.initializeMobileAds(MSG_ADS_READY);
                break;
            case MSG_ADS_READY:
                // Once the ads are ready, the banner shows and the app-open and rewarded ads are
                // loaded ahead of use.
                adManager.setBannerVisible(true);
                adManager.loadAppOpenAd();
                adManager.loadRewardedAd();
                break;
            case 201:
                // rewarded ad: 0 loaded, -1 failed, 2 dismissed, 4 reward earned
                if (msg.arg1 == 4)
                    Toast.makeText(this, R.string.thanks_for_using, Toast.LENGTH_SHORT).show();
                else if (msg.arg1 == 2) {
                    // After a rewarded ad closes, the banner comes back and the next rewarded ad
                    // is loaded.
                    adManager.setBannerVisible(true);
                    adManager.loadRewardedAd();
                }
                break;
            case 202:
                // app-open ad dismissed (0) or not shown (-1)
                if (exiting)
                    finish();
                else
                    adManager.setBannerVisible(true);
                break;
        }
        return true;
    }

    /** Shows the service's last error, if any. */
    public void updateErrorView() {
        String error = connection.getErrorText();
        errorView.setText(error);
        // A null error hides the view with GONE, so it takes up no space.
        errorView.setVisibility(error == null ? View.GONE : View.VISIBLE);
    }

    /** Status label, tally light, error, and the connect hint while no client streams. */
    public void updateStatus() {
        // Only STATE_STREAMING counts as streaming. STATE_CAMERA, with the camera on and no
        // client, shows the connect hint text; any other state shows the stopped text.
        cameraState = connection.getPreviewStateValue();
        boolean streaming = cameraState == StreamCore.STATE_STREAMING;
        ((TextView) statusLabel).setText(streaming ? R.string.app_active
                : cameraState == StreamCore.STATE_CAMERA ? R.string.connect_hint : R.string.app_stopped);
        // Tally 0 hides the light. A positive value picks its icon from TALLY_ICON_IDS, so it must
        // stay below that array's length.
        int tally = connection.getTallyState();
        tallyView.setVisibility(tally > 0 ? View.VISIBLE : View.INVISIBLE);
        if (tally > 0)
            tallyView.setImageResource(TALLY_ICON_IDS[tally]);
        ((TextView) serverAddressView).setText(serverAddress());
        updateErrorView();
        if (streaming) {
            hideConncectHint();
        } else {
            if (connectHintView == null)
                connectHintView = findViewById(R.id.connect_hint_txt);
            showConnectHint();
        }
    }

    /** Where a client finds this phone: its address and the server's port. */
    public String serverAddress() {
        // The last IPv4 address of the last interface that is up and not loopback wins. With no
        // such address, or on an error, the result is only ":" and the port, for example ":8181".
        String address = "";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback())
                    continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address)
                        address = a.getHostAddress();
            }
        } catch (Exception e) {
            // The error is logged, and any address found before it is kept.
            CryptoUtils.logError(e.toString());
        }
        return address + ":" + Settings.getIntFromString(this, "app_port", DroidcamService.DEFAULT_PORT);
    }

    /** The settings button: the Settings screen, without the extra that unlocks its locked options. */
    @Override
    public void onClick(View v) {
        // The more menu collapses first. Request code 1 sends the Settings answer to
        // onActivityResult.
        controls.collapseMoreMenu();
        startActivityForResult(new Intent(this, Settings.class), 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_INFO, Menu.NONE, R.string.info);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_INFO) {
            // Request code 2 sends InfoActivity's result to onActivityResult as well.
            startActivityForResult(new Intent(this, InfoActivity.class), 2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves manual adjust mode when it is open, and nothing else happens.
        if (controls != null && controls.isManualAdjustVisible()) {
            controls.clearMode();
            return;
        }
        // leaving: a fresh app-open ad first, then finish on its report (202)
        if (adManager != null && adManager.showAppOpenAdIfFresh(System.currentTimeMillis())) {
            exiting = true;
            return;
        }
        // When no fresh app-open ad is shown, back behaves as usual.
        super.onBackPressed();
    }
}
