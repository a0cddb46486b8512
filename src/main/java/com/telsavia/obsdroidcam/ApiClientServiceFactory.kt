/*
 * Supplies the ClientService instance from the service locator tied to the given context, each
 * time it is invoked.
 */
package com.telsavia.obsdroidcam

import android.content.Context

import com.vungle.ads.ServiceLocator

class ApiClientServiceFactory(private val context: Context) : Function0<Any?> {

    override fun invoke(): Any? {
        return ServiceLocator.getInstance(context).getService(ClientService::class.java)
    }
}
