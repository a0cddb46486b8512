/*
 * Casts any object to AudioRouting.OnRoutingChangedListener; a non-matching object throws
 * ClassCastException, and null passes through.
 */
package com.telsavia.obsdroidcam;

import android.media.AudioRouting;

public abstract class RoutingListeners {

    public static AudioRouting.OnRoutingChangedListener asRoutingListener(Object listener) {
        return (AudioRouting.OnRoutingChangedListener) listener;
    }
}
