/*
 * Holds a package name as a char array and builds a new String on every getName call.
 */
package com.telsavia.obsdroidcam;

/**
 * A package name kept as characters, as EmulatorDetector lists them.
 */
public class PackageEntry {
    public final char[] name;

    public PackageEntry(char[] name) {
        this.name = name;
    }

    public String getName() {
        return new String(name);
    }
}
