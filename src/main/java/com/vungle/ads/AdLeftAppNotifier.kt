package com.vungle.ads

import kotlin.jvm.functions.Function0

class AdLeftAppNotifier(private val baseAd: u3ac1cu113bWu1bcaiu3c4dbu35baVu16a6uccu2d0eNu1240ju30b8ufeu3ae4uecu38f0Ou397eI) : Function0<Unit> {
    override fun invoke() {
        // A null adListener means this leave-app event is silently skipped.
        baseAd.adListener?.onAdLeftApplication(baseAd)
    }
}
