/*
 * In tests that load this shadow, Robolectric calls this isEmulator in place of EmulatorDetector's
 * own, and it always returns false.
 */
package com.telsavia.obsdroidcam;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Tests of the main screen begin behind the emulator check: under this shadow the test host is
 * no emulator.
 */
@Implements(EmulatorDetector.class)
public class ShadowEmulatorDetector {
    @Implementation
    public static boolean isEmulator() {
        return false;
    }
}
