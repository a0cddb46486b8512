package com.telsavia.obsdroidcam.core;

/**
 * What the service's camera offers, for the UI.
 */
public class CameraParams {
    // the engine is set up
    public boolean eventsInit;
    // the active camera zooms
    public boolean zoomReady;
    // grid lines over the picture
    public boolean headless;
    // the camera names for the picker
    public String[] supportedSizes;
    public String[] zoomLabels;

    public String[] getSupportedZoomRatios() {
        return zoomLabels;
    }
}
