/*
 * Each call looks up the InjectorService again from the ServiceLocator tied to the stored context,
 * without keeping any reference.
 */
package com.telsavia.obsdroidcam

import android.content.Context
import com.vungle.ads.ServiceLocator

internal class InjectorServiceProvider(private val context: Context) : () -> InjectorService? {
    override fun invoke(): InjectorService? {
        return ServiceLocator.getInstance(context).getService(InjectorService::class.java)
    }
}
