/*
 * A no-argument function that looks up ConfigService in the ServiceLocator instance for the held
 * context on each call, typed only as Function0<Any>.
 */
package com.vungle.ads

import android.content.Context
import com.telsavia.obsdroidcam.ConfigService
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class ServiceClassProvider(private val context: Context) : Lambda<Any>(0), Function0<Any> {
    override fun invoke() = ServiceLocator.getInstance(context).getService(ConfigService::class.java)
}
