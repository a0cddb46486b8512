/*
 * Each invoke fetches the DownloadService anew from the ServiceLocator instance for the stored
 * context, and nothing is cached here.
 */
package com.telsavia.obsdroidcam

import android.content.Context
import com.vungle.ads.ServiceLocator

internal class DownloadServiceProvider(private val context: Context) : () -> DownloadService? {
    override fun invoke(): DownloadService? {
        return ServiceLocator.getInstance(context).getService(DownloadService::class.java)
    }
}
