/*
 * A no-argument function that, each time it is invoked, fetches AppService from the ServiceLocator
 * instance for the held context.
 */
package com.vungle.ads

import android.content.Context
import com.telsavia.obsdroidcam.AppService
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class AppServiceProvider(private val context: Context) : Lambda<Any>(0), Function0<Any> {
    override fun invoke() = ServiceLocator.getInstance(context).getService(AppService::class.java)
}
