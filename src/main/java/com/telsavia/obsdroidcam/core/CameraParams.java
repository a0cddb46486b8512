/*
 * A snapshot of camera capabilities for the UI; getSupportedZoomRatios returns the zoom labels,
 * not numeric ratios.
 */
package com.telsavia.obsdroidcam.core;

/**
 * What the service's camera offers, for the UI.
 */
public class CameraParams {
    // the engine is set up
    public boolean initialized;
    // the active camera zooms
    public boolean zoomReady;
    // grid lines over the picture
    public boolean showGrid;
    // the camera names for the picker
    public String[] cameraNames;
    public String[] zoomLabels;

    public String[] getSupportedZoomRatios() {
        return zoomLabels;
    }
}
