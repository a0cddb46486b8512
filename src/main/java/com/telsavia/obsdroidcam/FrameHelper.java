/*
 * Holds a static frameAvailable hook whose body does nothing when called.
 */
package com.telsavia.obsdroidcam;

abstract public class FrameHelper {
    public static void frameAvailable() {
    }
}
