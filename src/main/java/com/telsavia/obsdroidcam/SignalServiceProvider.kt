/*
 * Each invoke fetches the SignalService from the context's ServiceLocator instance again, and no
 * result is cached here.
 */
package com.telsavia.obsdroidcam

import android.content.Context
import com.vungle.ads.ServiceLocator

internal class SignalServiceProvider(private val context: Context) : () -> SignalService? {
    override fun invoke(): SignalService? {
        return ServiceLocator.getInstance(context).getService(SignalService::class.java)
    }
}
