/*
 * Contract exposing a name string and a byte array of extras.
 */
package com.telsavia.obsdroidcam;

public interface Descriptor {
    String getName();
    byte[] getExtras();
}
