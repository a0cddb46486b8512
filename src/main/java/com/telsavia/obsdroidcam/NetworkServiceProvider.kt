/*
 * Every call fetches the NetworkService from the ServiceLocator for the stored context, and
 * nothing is kept between calls.
 */
package com.telsavia.obsdroidcam

import android.content.Context
import com.vungle.ads.ServiceLocator

internal class NetworkServiceProvider(private val context: Context) : () -> NetworkService? {
    override fun invoke(): NetworkService? {
        return ServiceLocator.getInstance(context).getService(NetworkService::class.java)
    }
}
