/*
 * Each invoke asks the context's ServiceLocator instance for the MetricService again, and no
 * result is held between calls.
 */
package com.telsavia.obsdroidcam

import android.content.Context
import com.vungle.ads.ServiceLocator

internal class MetricServiceProvider(private val context: Context) : () -> MetricService? {
    override fun invoke(): MetricService? {
        return ServiceLocator.getInstance(context).getService(MetricService::class.java)
    }
}
