package com.vungle.ads

import kotlin.jvm.functions.Function0

class AdClickNotifier(private val baseAd: u3ac1cu113bWu1bcaiu3c4dbu35baVu16a6uccu2d0eNu1240ju30b8ufeu3ae4uecu38f0Ou397eI) : Function0<Unit> {
    override fun invoke() {
        // Does nothing while adListener is null; the listener receives this same ad.
        baseAd.adListener?.onAdClicked(baseAd)
    }
}
