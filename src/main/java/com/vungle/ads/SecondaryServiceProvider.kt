/*
 * Each call gets the locator for the stored context and returns the secondary service typed only
 * as Any, leaving callers to cast it.
 */
package com.vungle.ads

import android.content.Context

import com.telsavia.obsdroidcam.SecondaryService;

/**
 * Resolves the [SecondaryService] from the ServiceLocator.
 */
class SecondaryServiceProvider(private val context: Context) : () -> Any {

    override fun invoke(): Any {
        return ServiceLocator.getInstance(context).getService(SecondaryService::class.java)
    }
}
