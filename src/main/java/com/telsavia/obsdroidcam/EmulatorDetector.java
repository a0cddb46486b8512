/*
 * Guesses whether the app runs on an emulator and whether any package from a fixed list is
 * present. isEmulator scores seven Build properties, one point for each that is null, empty or
 * matches a marker string. isAnyPackageInstalled walks the list from knownPackageNames and asks
 * the PackageManager first for package info and then for activities behind a launch intent,
 * returning on the first hit. All methods are static and share no state.
 */
package com.telsavia.obsdroidcam;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class EmulatorDetector {

    // Counts build properties that look like an emulator; more than two hits means emulator.
    public static boolean isEmulator() {
        // Each of the seven blocks adds at most one point, so score ranges from 0 to 7.
        int score = 0;

        {
            String it = Build.PRODUCT;
            // Null and empty are tested first so the later string calls never run on null, and the
            // || chain stops at the first match.
            if (it == null
                    || it.length() == 0
                    || it.contains("sdk")
                    || it.contains("Andy")
                    || it.contains("ttVM_Hdragon")
                    || it.contains("Droid4X")
                    || it.contains("")) {
                score += 1;
            }

            // Several markers here use equals, which is exact and case-sensitive, while the others
            // use contains, which matches a substring.
            it = Build.MANUFACTURER;
            if (it == null
                    || it.length() == 0
                    || it.equals("unknown")
                    || it.equals("Genymotion")
                    || it.contains("Andy")
                    || it.contains("TiantianVM")) {
                score += 1;
            }

            it = Build.BRAND;
            if (it == null
                    || it.length() == 0
                    || it.equals("generic")
                    || it.equals("generic_x86")
                    || it.equals("")
                    || it.contains("Andy")) {
                score += 1;
            }

            it = Build.DEVICE;
            if (it == null
                    || it.length() == 0
                    || it.contains("generic")
                    || it.contains("Andy")
                    || it.contains("ttVM_Hdragon")
                    || it.contains("Droid4X")
                    || it.contains("")
                    || it.contains("")) {
                score += 1;
            }

            it = Build.MODEL;
            if (it == null
                    || it.length() == 0
                    || it.equals("sdk")
                    || it.equals("google_sdk")
                    || it.contains("Droid4X")
                    || it.contains("TiantianVM")
                    || it.contains("Andy")
                    || it.equals("Android SDK built for x86_64")
                    || it.equals("Android SDK built for x86")) {
                score += 1;
            }

            it = Build.HARDWARE;
            if (it == null
                    || it.length() == 0
                    || it.equals("goldfish")
                    || it.equals("")
                    || it.contains("")
                    || it.contains("")) {
                score += 1;
            }

            // Fingerprint checks use substrings only, because a marker can appear anywhere inside
            // the full fingerprint string.
            it = Build.FINGERPRINT;
            if (it == null
                    || it.length() == 0
                    || it.contains("generic")
                    || it.contains("unknown")
                    || it.contains("ttVM_Hdragon")
                    || it.contains("")) {
                score += 1;
            }
        }
        // Two hits give false and a third gives true, for example a null MODEL plus a goldfish
        // HARDWARE plus a generic BRAND.
        if (score > 2) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for the first listed package that resolves by either test, and false when none
     * match or the list is empty.
     */
    public static boolean isAnyPackageInstalled(PackageManager pm) {
        ArrayList names = knownPackageNames();
        Iterator mo = names.iterator();
        while (mo.hasNext()) {
            PackageEntry it = (PackageEntry) mo.next();
            String name = it.getName();
            // Each test has its own try, so a failure such as getPackageInfo throwing for a
            // package that is not installed falls through to the next test instead of ending the
            // scan.
            try {
                if (pm.getPackageInfo(name, 128) != null) {
                    return true;
                }
            } catch (Exception e) {
            }
            try {
                // Any exception from building the launch intent or querying activities is
                // swallowed, and the loop moves on to the next name.
                Intent intent = pm.getLaunchIntentForPackage(name);
                List resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo.size() > 0) {
                    return true;
                }
            } catch (Exception e2) {
            }
        }
        return false;
    }

    /**
     * Builds a new list of fourteen PackageEntry objects on every call, and isAnyPackageInstalled
     * checks their names in this fixed order.
     */
    public static ArrayList knownPackageNames() {
        ArrayList arrayList = new ArrayList<>();
        arrayList.add(new PackageEntry(new char[]{}));
        arrayList.add(new PackageEntry(new char[]{}));
        arrayList.add(new PackageEntry(new char[]{}));
        arrayList.add(new PackageEntry(new char[]{}));
        arrayList.add(new PackageEntry(new char[]{}));
        arrayList.add(new PackageEntry(new char[]{}));
        arrayList.add(new PackageEntry(new char[]{}));
        arrayList.add(new PackageEntry(new char[]{}));
        arrayList.add(new PackageEntry(new char[]{}));
        arrayList.add(new PackageEntry(new char[]{}));
        arrayList.add(new PackageEntry(new char[]{}));
        arrayList.add(new PackageEntry(new char[]{}));
        arrayList.add(new PackageEntry(new char[]{}));
        arrayList.add(new PackageEntry(new char[]{}));
        return arrayList;
    }
}
