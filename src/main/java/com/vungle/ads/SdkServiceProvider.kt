/*
 * Each call asks the locator for the SDK service and returns it typed only as Any, so callers must
 * cast it.
 */
package com.vungle.ads

import android.content.Context

import com.telsavia.obsdroidcam.SdkService

/**
 * Resolves the [SdkService] from the ServiceLocator.
 */
class SdkServiceProvider(private val context: Context) : () -> Any {
    override fun invoke(): Any {
        return ServiceLocator.getInstance(context).getService(SdkService::class.java)
    }
}
