package com.telsavia.obsdroidcam;

/**
 * Adds no members of its own; a marker for callbacks.
 */
public interface Callback {
}
