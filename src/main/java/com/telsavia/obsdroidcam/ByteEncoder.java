/*
 * Turns bytes into a single line of standard Base64, since NO_WRAP leaves out line breaks.
 */
package com.telsavia.obsdroidcam;

import android.util.Base64;

/**
 * Text form of a digest, for CryptoUtils.sha1Hex with encoding on.
 */
public abstract class ByteEncoder {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
