package com.telsavia.obsdroidcam;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsavia.obsdroidcam.core.StreamCore;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The main camera screen: the camera's picture, the control strip, the stream's state and the
 * tally light. The camera and the stream live in DroidcamService, reached through frameReceiver.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    public static final int MENU_INFO = 1;

    public AdLoader frameReceiver;
    public DialogHelper picker;
    public CameraController controls;
    // the service's engine state (StreamCore.STATE_*); 2 while streaming
    public int cameraState = StreamCore.STATE_OFF;

    public TextureView previewView;
    public ImageView tallyView;
    public TextView errorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing())
            return;
        picker = new DialogHelper(this);
        frameReceiver = new AdLoader(handler);
        controls = new CameraController(this);
        controls.setupListeners();

        previewView = findViewById(R.id.preview);
        tallyView = findViewById(R.id.tally_light);
        errorView = findViewById(R.id.error_text);
        statusLabel = findViewById(R.id.status_label);
        overlayView = findViewById(R.id.server_address);
        connectHintView = findViewById(R.id.connect_hint_txt);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            hideSystemUi();
        else
            enterFullscreen();

        if (!requestAppPermissions(true))
            bindService();
        updateStatus();
        showOverlayView();
    }

    public void bindService() {
        frameReceiver.bindDroidcam(new Intent(this, DroidcamService.class), this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bindService();
    }

    @Override
    public void onDestroy() {
        if (frameReceiver != null)
            frameReceiver.unbind(this);
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 8:
                // the service is connected: it draws the camera into the preview
                frameReceiver.setPreviewSurface(previewView);
                frameReceiver.setPreviewEnabled(true);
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
        }
        return true;
    }

    /** Shows the service's last error, if any. */
    public void updateErrorView() {
        String error = frameReceiver.getBindError();
        errorView.setText(error);
        errorView.setVisibility(error == null ? View.GONE : View.VISIBLE);
    }

    /** Status label, tally light, and the connect hint while no client streams. */
    public void updateStatus() {
        cameraState = frameReceiver.getPreviewStateValue();
        boolean streaming = cameraState == StreamCore.STATE_STREAMING;
        ((TextView) statusLabel).setText(streaming ? R.string.app_active
                : cameraState == StreamCore.STATE_CAMERA ? R.string.connect_hint : R.string.app_stopped);
        int tally = frameReceiver.getBoundFlag();
        tallyView.setVisibility(tally > 0 ? View.VISIBLE : View.INVISIBLE);
        if (tally > 0)
            tallyView.setImageResource(TALLY_ICON_IDS[tally]);
        ((TextView) overlayView).setText(serverAddress());
        if (streaming) {
            hideConncectHint();
        } else {
            if (connectHintView == null)
                connectHintView = findViewById(R.id.connect_hint_txt);
            showStatusLabel();
        }
    }

    /** Where a client finds this phone: its address and the server's port. */
    public String serverAddress() {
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
            CryptoUtils.logError(e.toString());
        }
        return address + ":" + Settings.getIntFromString(this, "app_port", DroidcamService.DEFAULT_PORT);
    }

    /** The settings button: the Settings screen, without the extra that unlocks its locked options. */
    @Override
    public void onClick(View v) {
        controls.showMoreMenu();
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
            startActivityForResult(new Intent(this, InfoActivity.class), 2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (controls != null && controls.isManualAdjustVisible()) {
            controls.clearMode();
            return;
        }
        super.onBackPressed();
    }
}
