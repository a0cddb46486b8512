package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter class (not had here); the app names it as the key of
 * its network extras.
 */
public final class AdMobAdapter {
}
