/*
 * Callback that reports the ad's end to its listener, doing nothing when no listener is set.
 */
package com.vungle.ads

import kotlin.jvm.functions.Function0

class AdEndNotifier(private val baseAd: BaseAd) : Function0<Unit> {
    override fun invoke() {
        baseAd.adListener?.onAdEnd(baseAd)
    }
}
