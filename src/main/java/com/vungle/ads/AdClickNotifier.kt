/*
 * Callback that forwards a click to the ad's listener, doing nothing when no listener is set.
 */
package com.vungle.ads

import kotlin.jvm.functions.Function0

class AdClickNotifier(private val baseAd: BaseAd) : Function0<Unit> {
    override fun invoke() {
        baseAd.adListener?.onAdClicked(baseAd)
    }
}
