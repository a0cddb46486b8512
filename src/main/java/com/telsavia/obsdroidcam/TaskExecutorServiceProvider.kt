/*
 * Each invoke looks up the TaskExecutorService from the context's ServiceLocator instance again,
 * without keeping any reference between calls.
 */
package com.telsavia.obsdroidcam

import android.content.Context
import com.vungle.ads.ServiceLocator

internal class TaskExecutorServiceProvider(private val context: Context) : () -> TaskExecutorService? {
    override fun invoke(): TaskExecutorService? {
        return ServiceLocator.getInstance(context).getService(TaskExecutorService::class.java)
    }
}
