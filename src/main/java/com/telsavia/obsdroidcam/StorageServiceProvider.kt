/*
 * Every call asks the ServiceLocator for the stored context for the StorageService again, and
 * nothing is stored between calls.
 */
package com.telsavia.obsdroidcam

import android.content.Context
import com.vungle.ads.ServiceLocator

internal class StorageServiceProvider(private val context: Context) : () -> StorageService? {
    override fun invoke(): StorageService? {
        return ServiceLocator.getInstance(context).getService(StorageService::class.java)
    }
}
