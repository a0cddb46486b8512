/*
 * The mutable state of one camera: restoreSettings fills it from saved options, and
 * applyPreferences and setCrop read it when the camera's controls are applied.
 */
package com.telsavia.obsdroidcam.core;

import android.graphics.Rect;

/**
 * Per-camera state: what the camera offers and the values in use. -1 marks a control the camera
 * lacks.
 */
public class CameraState {
    // index of the camera this state was restored for, -1 before the first restore
    public int cameraIndex = -1;
    // exposure lock on (non-zero) or off
    public int aeLock;
    public boolean aeLockAvailable;

    public float currentZoom, minZoom, maxZoom, zoomRange;
    public boolean zoomRatioSupported;
    public Rect activeArray;

    public int exposureCompensation, evMin, evMax, evRange;

    public boolean flashAvailable;
    public int torch;

    // white balance: lock, manual level (0-100) and mode (the index in the picker, 8 = manual)
    public int wbLock, wbValue, wbMode;

    public int antibanding, noiseReductionMode;

    // focus: mode (the index in the picker, 4 = manual), manual distance and its maximum
    public int focusMode;
    public float focusDistance, maxFocusValue;

    /**
     * As in restoreSettings, -1 means no saved frame-rate choice.
     */
    public int fpsRangeIndex = -1;
}
