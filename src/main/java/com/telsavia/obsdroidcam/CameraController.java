/*
 * Turns taps on the camera toolbar and drags on a shared seek bar into calls on the camera object,
 * then redraws button text, icons, highlights and visibility from what that object reports.
 * setupListeners must run first, because it binds every view field and registers this controller
 * as the click and seek bar listener. The exposure, focus, white balance and zoom buttons set the
 * mode field, which decides which camera setter later seek bar moves reach and what the auto and
 * lock buttons do. refreshControls rebuilds the whole toolbar, while the update helpers redraw
 * single buttons after a change. Every click ends by asking the activity to update its status.
 */
package com.telsavia.obsdroidcam;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.telsavia.obsdroidcam.core.StreamCore;
import com.telsavia.obsdroidcam.core.ZoomPresets;

import java.util.Locale;

public class CameraController implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    public MainActivity activity;
    public AdLoader camera;

    public View manualAdjust;
    public SeekBar seekBar;
    public Button evButton;
    public Button afButton;
    public Button zoomButton;
    public Button wbButton;
    public Button awbLockButton;
    public ImageButton micButton;
    public ImageButton hFlipButton;
    public ImageButton vFlipButton;
    public ImageButton cropButton;
    public ImageButton gridButton;
    public ImageButton settingsButton;
    public ImageButton moreButton;
    public ImageButton flashButton;
    public Button autoButton;
    public ImageButton lockButton;

    public DialogHelper picker;

    /**
     * Set by updateAfButton and read by the focus button: when true, a tap opens the seek bar
     * directly instead of the mode list.
     */
    public boolean afLocked = false;
    /**
     * Set by updateWbButtons; when true, the white balance button opens the seek bar and
     * updateWbText shows the current progress.
     */
    public boolean wbLocked = false;
    // 0: none, 1: exposure, 2: focus, 3: white balance, 4: zoom
    public int mode = 0;

    public CameraController(MainActivity activity) {
        this.activity = activity;
        // The connection and picker references are copied once here, so the activity must set both
        // before this controller is built; later reassignments on the activity are not seen.
        this.camera = activity.connection;
        this.picker = activity.picker;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags with an even progress are forwarded, which halves the calls to the
        // camera; dragging from 10 to 13 sends 10 and 12 but not 11 or 13. Mode 0 matches no case,
        // so moves are ignored while no adjustment is active.
        if(fromUser && (progress % 2 == 0)) {
            switch(mode) {
                case 2:
                    // The label is redrawn only when the setter returns true, so a rejected value
                    // leaves the old text in place.
                    if (camera.setFocusProgress(progress)) {
                        updateManualFocusText();
                    }
                    break;
                case 3:
                    if (camera.setWhiteBalanceProgress(progress)) {
                        updateWbText();
                    }
                    break;
                case 1:
                    if (camera.setExposureProgress(progress)) {
                        updateEvText();
                    }
                    break;
                case 4:
                    if(camera.setZoomProgress(progress)) {
                        updateZoomText();
                    }
                    break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onClick(View v) {
        // All registered buttons share this listener and are told apart by view id.
        int viewId = v.getId();
        handleButton(viewId);
    }

    /**
     * Runs one action per view id and, for every id including unknown ones, finishes with
     * activity.updateStatus; the zoom branch of the auto button leaves the switch early by break
     * but still reaches that call.
     */
    public void handleButton(int viewId) {
        String toastMsg = null;
        switch (viewId) {
            // Camera controls
            // ---------------
            case R.id.camera_swap_button:
                // Closing the seek bar first keeps a pending adjustment from targeting the camera
                // that is about to be replaced.
                clearMode();
                final String[] names = camera.getCameraNames();
                if(names != null && names.length > 0) {
                    // The dialog title differs only by whether the activity reports the streaming
                    // state.
                    int title = activity.cameraState == StreamCore.STATE_STREAMING ? R.string.camera : R.string.default_camera;
                    picker.showListDialog(title, 0, names,
                            index -> {
                                // The error view is refreshed whether or not a camera was picked;
                                // a negative index changes nothing.
                                activity.updateErrorView();
                                if (index >= 0) {
                                    camera.setCameraId(index);
                                }
                            }
                    );
                } else {
                    Toast.makeText(activity, R.string.e_camera_config, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.camera_flash:
                // The icon follows the torch state returned by the toggle rather than a locally
                // tracked flag.
                setFlashIcon(camera.toggleTorch());
                break;
            case R.id.grid_toggle:
                camera.toggleGrid();
                break;
            case R.id.mic_toggle:
                setMicIcon(camera.toggleMute());
                break;
            case R.id.camera_hflip:
                camera.toggleHFlip();
                break;
            case R.id.camera_vflip:
                camera.toggleVFlip();
                break;
            case R.id.camera_crop:
                // Crop is toggled only when the context reports ready, and whatever toggleCrop
                // returns becomes the toast text.
                if(camera.isContextReady()) {
                    Toast.makeText(activity, camera.toggleCrop(), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.camera_more_toggle:
                Animation fadeIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
                moreButton.setVisibility(View.GONE);
                // The delay and the run time are each half the stock duration, so the fade fills
                // only the second half of it; with a 400 ms animation the buttons start at 200 ms
                // and are opaque at 400 ms. One Animation instance is shared by all buttons, so
                // they fade together.
                fadeIn.setStartOffset(fadeIn.getDuration() / 2);
                fadeIn.setDuration(fadeIn.getDuration() / 2);

                gridButton.startAnimation(fadeIn);
                gridButton.setVisibility(View.VISIBLE);

                cropButton.startAnimation(fadeIn);
                cropButton.setVisibility(View.VISIBLE);
                // Flip buttons are revealed only with a ready preview, the same rule
                // refreshControls applies.
                if(camera.isPreviewReady()) {
                    vFlipButton.startAnimation(fadeIn);
                    vFlipButton.setVisibility(View.VISIBLE);

                    hFlipButton.startAnimation(fadeIn);
                    hFlipButton.setVisibility(View.VISIBLE);
                }

                settingsButton.startAnimation(fadeIn);
                settingsButton.setVisibility(View.VISIBLE);
                break;
            // Buttons that enable the manual adjust seek bar
            // ----------------------------------------------
            case R.id.ev_button:
                setMode(1);
                break;
            case R.id.af_button:
                // With manual focus already active, the button goes straight to the seek bar;
                // otherwise a list of focus modes is offered, its array chosen by camera API
                // level.
                if(afLocked) {
                    setMode(2);
                } else {
                    clearMode();

                    int id = camera.getCameraApiLevel() < 2 ? R.array.af_list1 : R.array.af_list2;
                    picker.showListDialog(R.string.auto_focus, id, null, option -> {
                                activity.updateErrorView();
                                if(option >= 0) {
                                    camera.setFocusMode(option);
                                    updateAfButton();

                                    // Choosing an option may switch to manual focus, in which case
                                    // the seek bar opens at once; otherwise the chosen name is
                                    // shown as a toast.
                                    if(afLocked) {
                                        setMode(2);
                                    } else {
                                        String[] entries = activity.getResources().getStringArray(R.array.af_list2);
                                        String value =  entries[option];
                                        Toast.makeText(activity, value, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    }
                break;
            case R.id.zoom_button:
                setMode(4);
                break;
            case R.id.wb_button:
                // Works like focus: a locked white balance opens the seek bar, otherwise a mode
                // list chosen by API level is shown, and the choice may lead straight into mode 3.
                if(wbLocked) {
                    setMode(3);
                } else {
                    clearMode();
                    int arrid = camera.getCameraApiLevel() < 2 ? R.array.wb_list : R.array.wb_list2;
                    picker.showListDialog(R.string.white_bal, arrid, null, index -> {
                        activity.updateErrorView();
                        if (index >= 0) {
                            camera.setWhiteBalanceMode(index);
                            updateWbButtons();

                            if (wbLocked) {
                                setMode(3);
                            } else {
                                String[] entries = activity.getResources().getStringArray(R.array.wb_list2);
                                String value =  entries[index];
                                Toast.makeText(activity, value, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                break;
            case R.id.awb_lock_button:
                // toggleWbLock returns the new lock state, and only locking produces a toast.
                if(camera.toggleWbLock()) {
                    setAwbHighlight(true);
                    Toast.makeText(activity, R.string.white_bal_lock, Toast.LENGTH_SHORT).show();
                } else {
                    setAwbHighlight(false);
                }
                break;
            case R.id.auto_button:
                // The auto button means something different in each mode: mode 2 turns autofocus
                // on, mode 3 sets white balance mode 0, and mode 4 steps to the next zoom preset;
                // the toast text is the first entry of the matching list.
                if(mode == 2) {
                    camera.setAutoFocus(true);
                    updateAfButton();
                    String[] entries = activity.getResources().getStringArray(R.array.af_list2);
                    toastMsg = entries[0];
                } else if(mode == 3) {
                    camera.setWhiteBalanceMode(0);
                    updateWbButtons();
                    String[] entries = activity.getResources().getStringArray(R.array.wb_list2);
                    toastMsg = entries[0];
                } else if(mode == 4){
                    nextZoomPreset();
                    // Leaving here skips clearMode, so the seek bar stays open and the button can
                    // be tapped again to keep cycling presets.
                    break;
                }
                // In every other case, including modes 0 and 1, the seek bar is closed.
                clearMode();
                if(toastMsg != null) {
                    Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.lock_button:
                int msg = getExposureLockText();
                // A zero result means the mode was not exposure or the lock was turned off, so no
                // toast appears.
                if (msg > 0) {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        activity.updateStatus();
    }

    /**
     * Reverses the more toggle: the more button comes back and the extra buttons disappear only
     * when the more button is hidden, so a call with the menu already closed only clears the mode.
     */
    public void collapseMoreMenu() {
        clearMode();
        if(moreButton.getVisibility() != View.VISIBLE) {
            moreButton.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.GONE);
            gridButton.setVisibility(View.GONE);
            cropButton.setVisibility(View.GONE);
            hFlipButton.setVisibility(View.GONE);
            vFlipButton.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the exposure lock only in mode 1, updating the lock icon and the exposure button
     * highlight, and returns a string resource id when the lock is now on, or 0 in every other
     * case.
     */
    public int getExposureLockText() {
        int msg = 0;
        if(mode == 1) {
            final boolean locked = camera.toggleExposureLock();
            lockButton.setImageResource(locked ? R.drawable.ic_lock_on : R.drawable.ic_lock_off);
            setEvHighlight(locked);
            if(locked) {
                msg = R.string.exposure_lock;
            }
        }
        return msg;
    }

    /**
     * Tapping the button of the current mode closes the bar, so each adjustment button works as a
     * toggle; for a new mode, the auto and lock buttons are configured and the bar is moved to the
     * camera's current value before the panel is shown.
     */
    public void setMode(int id) {
        if (mode == id) {
            clearMode();
            return;
        }
        mode = id;

        switch (mode) {
            case 2:
                autoButton.setText(R.string.automatic);
                autoButton.setVisibility(View.VISIBLE);
                lockButton.setVisibility(View.GONE);
                // Seeding the bar here causes no camera write, because onProgressChanged ignores
                // changes where fromUser is false.
                seekBar.setProgress(camera.getFocusProgress());
                break;
            case 4:
                updateZoomText();
                // In zoom mode the auto button cycles presets, so it is shown only when there are
                // at least two.
                autoButton.setVisibility(hasMultipleZoomPresets() ? View.VISIBLE : View.GONE);
                lockButton.setVisibility(View.GONE);
                seekBar.setProgress(camera.getZoomProgress());
                break;
            case 3:
                autoButton.setText(R.string.automatic);
                autoButton.setVisibility(View.VISIBLE);
                lockButton.setVisibility(View.GONE);
                seekBar.setProgress(camera.getWhiteBalanceProgress());
                break;
            case 1:
                autoButton.setVisibility(View.GONE);
                // The lock button appears only when the camera reports exposure lock support, with
                // its icon taken from the current lock state.
                if (camera.isAeLockAvailable()) {
                    lockButton.setImageResource(camera.isExposureLocked() ?
                            R.drawable.ic_lock_on : R.drawable.ic_lock_off);
                    lockButton.setVisibility(View.VISIBLE);
                } else lockButton.setVisibility(View.GONE);
                seekBar.setProgress(camera.getExposureProgress());
                break;
        }
        manualAdjust.setVisibility(View.VISIBLE);
    }

    public void clearMode() {
        // Resetting mode to 0 also makes later seek bar moves inert, since no case in
        // onProgressChanged matches it.
        mode = 0;
        manualAdjust.setVisibility(View.GONE);
    }

    public void updateEvText() {
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getText(R.string.ev));

        // A null label leaves just the base exposure text with no trailing space.
        String remoteText = camera.getExposureLabel();
        if (remoteText != null) {
            builder.append(" ");
            builder.append(remoteText);
        }
        evButton.setText(builder.toString());
    }

    public final boolean hasMultipleZoomPresets() {
        ZoomPresets presets = camera.getZoomPresets();
        // Null presets, a null value array, or a single value all count as not multiple.
        return presets != null && presets.values != null && presets.values.length > 1;
    }

    public void updateAfButton() {
        int id = camera.getFocusMode();
        // A negative focus mode counts as unknown, and the button is hidden without touching
        // afLocked.
        if (id < 0) {
            // Hide focus button if unknown
            afButton.setVisibility(View.GONE);
            return;
        }

        int icon = 0;
        // Manual focus is recognised only as mode 4 on API level above 1; on level 1, mode 4 falls
        // to the default case.
        afLocked = camera.getCameraApiLevel() > 1 && id == 4;
        if (afLocked) {
            updateManualFocusText();
        } else {
            switch (id) {
                // Any mode other than 1, 2 or 3, including 0, gets the default label and icon.
                default:
                    afButton.setText(R.string.af_s);
                    icon = R.drawable.ic_tap_sm;
                    break;
                case 3:
                    afButton.setText(R.string.af);
                    icon = R.drawable.ic_infinite_sm;
                    break;
                case 2:
                    afButton.setText(R.string.af_c);
                    icon = R.drawable.ic_renew_sm;
                    break;
                case 1:
                    afButton.setText(R.string.af);
                    icon = R.drawable.ic_flower_sm;
                    break;
            }
        }
        // When afLocked is true, icon stays 0, so any end icon from an earlier mode is removed and
        // only the focus distance text shows.
        afButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, icon, 0);
        afButton.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the first preset strictly greater than the current zoom and wraps to index 0: with
     * values 1.0, 2.0 and 5.0 and zoom 2.0, the loop stops at 5.0, while with zoom 5.0 it runs
     * past the end and resets to 1.0. Values must be ascending for this to find the next step, and
     * labels needs an entry for each value.
     */
    public void nextZoomPreset() {
        ZoomPresets presets = camera.getZoomPresets();
        if(presets != null && presets.values != null) {
            float val = camera.getZoom();
            int i = 0;
            while (i < presets.values.length && presets.values[i] <= val) {
                i++;
            }
            // Wrap around to the first preset if none is above the current value
            if(i == presets.values.length) {
                i = 0;
            }
            String str = presets.labels[i];
            Float num = presets.values[i];
            // The bar is moved to the preset's progress position; setProgress from code is not a
            // user change, so the zoom itself is applied by the applySetting call below.
            int progress = camera.zoomToProgress(num);
            zoomButton.setText(str);
            autoButton.setText(str);
            seekBar.setProgress(progress);
            // Hide focus button if focus mode is unknown
            afButton.setVisibility(camera.getFocusMode() < 0 ? View.INVISIBLE : View.VISIBLE);
            camera.applySetting(1, Settings.KEYS[1], 0, num);
        }
    }

    public void setMicIcon(boolean isMuted) {
        micButton.setImageResource(isMuted ? R.drawable.ic_no_mic_sm : R.drawable.ic_mic_sm);
    }

    public void setFlashIcon(boolean isFlashOn) {
        flashButton.setImageResource(isFlashOn ? R.drawable.ic_flash_off : R.drawable.ic_flash_on);
    }

    public void updateManualFocusText() {
        // Locale.US fixes the decimal separator to a dot on every device, so a distance of 3.14
        // shows as 3.1.
        String focus = String.format(Locale.US, "%s %.1f",
                activity.getText(R.string.mf), camera.getFocusDistance());
        afButton.setText(focus);
    }

    public boolean isManualAdjustVisible() {
        return manualAdjust.getVisibility() == View.VISIBLE;
    }

    public final void updateWbText() {
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getText(R.string.wb));
        // The numeric progress is appended only while locked, the state in which the seek bar
        // controls white balance.
        if (wbLocked) {
            builder.append(" ");
            builder.append(camera.getWhiteBalanceProgress());
        }
        wbButton.setText(builder.toString());
    }

    /**
     * Must be called before any other method that touches a view field, as those fields stay null
     * until assigned here. The settings button is the only one routed to the activity rather than
     * to this controller.
     */
    public void setupListeners() {
        MainActivity act = activity;
        // Camera controls
        act.findViewById(R.id.camera_swap_button).setOnClickListener(this);
        // Adjustment bar
        manualAdjust = act.findViewById(R.id.manual_adjust);
        seekBar = act.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        // Adjust controls
        evButton = act.findViewById(R.id.ev_button);
        evButton.setOnClickListener(this);
        afButton = act.findViewById(R.id.af_button);
        afButton.setOnClickListener(this);
        zoomButton = act.findViewById(R.id.zoom_button);
        zoomButton.setOnClickListener(this);
        wbButton = act.findViewById(R.id.wb_button); // White balance
        wbButton.setOnClickListener(this);
        awbLockButton = act.findViewById(R.id.awb_lock_button);
        awbLockButton.setOnClickListener(this);
        micButton = act.findViewById(R.id.mic_toggle);
        micButton.setOnClickListener(this);
        hFlipButton = act.findViewById(R.id.camera_hflip);
        hFlipButton.setOnClickListener(this);
        vFlipButton = act.findViewById(R.id.camera_vflip);
        vFlipButton.setOnClickListener(this);
        cropButton = act.findViewById(R.id.camera_crop);
        cropButton.setOnClickListener(this);
        gridButton = act.findViewById(R.id.grid_toggle);
        gridButton.setOnClickListener(this);
        moreButton = act.findViewById(R.id.camera_more_toggle);
        moreButton.setOnClickListener(this);
        flashButton = act.findViewById(R.id.camera_flash);
        flashButton.setOnClickListener(this);
        autoButton = act.findViewById(R.id.auto_button);
        autoButton.setOnClickListener(this);
        lockButton = act.findViewById(R.id.lock_button);
        lockButton.setOnClickListener(this);
        // Setting button
        settingsButton = act.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(activity);
    }

    /**
     * Rebuilds every button from the camera's current capabilities, hiding each optional control
     * the camera lacks.
     */
    public void refreshControls() {
        updateWbButtons();
        updateAfButton();
        // Flip buttons are touched only while the more menu is expanded, so a refresh never
        // reveals them inside a collapsed menu.
        if(moreButton.getVisibility() != View.VISIBLE) {
            int v = camera.isPreviewReady() ? View.VISIBLE : View.GONE;
            hFlipButton.setVisibility(v);
            vFlipButton.setVisibility(v);
        }
        if (camera.isZoomSupported()) {
            updateZoomText();
            zoomButton.setVisibility(View.VISIBLE);
        } else zoomButton.setVisibility(View.GONE);

        if (camera.hasTorch()) {
            setFlashIcon(camera.getTorchState() != 0);
            flashButton.setVisibility(View.VISIBLE);
        } else flashButton.setVisibility(View.GONE);

        if (camera.getExposureInfo() != null) {
            updateEvText();
            setEvHighlight(camera.isExposureLocked());
            evButton.setVisibility(View.VISIBLE);
        } else evButton.setVisibility(View.GONE);

        // When recording is not ready, the microphone button keeps its space through INVISIBLE,
        // unlike the other optional controls, which use GONE.
        if (camera.isRecordingReady()) {
            setMicIcon(camera.isMicMuted());
            micButton.setVisibility(View.VISIBLE);
        } else micButton.setVisibility(View.INVISIBLE);
    }

    public void setEvHighlight(boolean locked) {
        // The locked state gets the highlight color and the closed lock icon; the unlocked state
        // gets the plain color and the open lock icon.
        evButton.setTextColor(locked ? 0xFF009688 : 0xFFFFFFFF);
        int iconId = (locked ? R.drawable.ic_lock_on_sm : R.drawable.ic_lock_off_sm);
        evButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, iconId, 0);
    }

    public final void updateZoomText() {
        float f = camera.getZoom();
        String num = String.format(Locale.US, "%.1f", f);
        zoomButton.setText(num);
        autoButton.setText(num);
        // Only on API level 2 with a known focus mode is the focus button hidden below zoom 0.98;
        // zoom 0.6 hides it, and 1.0 shows it.
        if(camera.getCameraApiLevel() == 2 && camera.getFocusMode() >= 0) {
            int visibility = f < 0.98f ? View.INVISIBLE : View.VISIBLE;
            afButton.setVisibility(visibility);
        }
    }

    public void updateWbButtons() {
        // A negative mode means white balance is unknown, so both white balance buttons are
        // hidden.
        int status = camera.getWhiteBalanceMode();
        if (status < 0) {
            wbButton.setVisibility(View.GONE);
            awbLockButton.setVisibility(View.GONE);
            return;
        }
        wbButton.setVisibility(View.VISIBLE);

        int resId;
        int i = camera.getCameraApiLevel();
        // Below API level 2 there is no lock button or locked state; mode 0 reads as automatic,
        // and any other mode as plain white balance.
        if (i < 2) {
            wbLocked = false;
            resId = status != 0 ? R.string.wb : R.string.awb;
            wbButton.setText(resId);
            awbLockButton.setVisibility(View.GONE);
        } else if (status == 0) {
            wbLocked = false;
            wbButton.setText(R.string.awb);
            awbLockButton.setVisibility(View.VISIBLE);

            setAwbHighlight(camera.isWbLocked());
        } else {
            // For any other mode, wbLocked becomes true only for mode 8; it must be set before
            // updateWbText, which reads it.
            wbLocked = status == 8;
            updateWbText();
            awbLockButton.setVisibility(View.GONE);
        }
    }

    public void setAwbHighlight(boolean locked) {
        // Uses the same highlight scheme as the exposure button, applied to the white balance lock
        // button.
        awbLockButton.setTextColor(locked ? 0xFF009688 : 0xFFFFFFFF);
        int iconId = (locked ? R.drawable.ic_lock_on_sm : R.drawable.ic_lock_off_sm);
        awbLockButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, iconId, 0);
    }
}
