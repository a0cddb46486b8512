/*
 * Serializable holder for one boolean flag, which toString prints as true or false.
 */
package com.telsavia.obsdroidcam;

import java.io.Serializable;

public final class SerializableHolder implements Serializable {
    public boolean enabled;

    @Override
    public String toString() {
        return String.valueOf(enabled);
    }
}
