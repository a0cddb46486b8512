/*
 * Pairs zoom values with their display labels; both arrays are kept as passed, with no copy and no
 * check that their lengths agree.
 */
package com.telsavia.obsdroidcam.core;

/**
 * Zoom steps the auto button cycles through, with their labels.
 */
public class ZoomPresets {
    public final Float[] values;
    public final String[] labels;

    public ZoomPresets(Float[] values, String[] labels) {
        this.values = values;
        this.labels = labels;
    }
}
