/*
 * Callback that tells the ad's listener the user left the application, doing nothing when no
 * listener is set.
 */
package com.vungle.ads

import kotlin.jvm.functions.Function0

class AdLeftAppNotifier(private val baseAd: BaseAd) : Function0<Unit> {
    override fun invoke() {
        baseAd.adListener?.onAdLeftApplication(baseAd)
    }
}
