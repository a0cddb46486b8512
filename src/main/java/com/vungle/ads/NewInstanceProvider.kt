/*
 * A no-argument function that constructs a fresh ServiceBuilder for the held context on every
 * call, so no instance is shared.
 */
package com.vungle.ads

import android.content.Context
import com.telsavia.obsdroidcam.ServiceBuilder
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class NewInstanceProvider(private val context: Context) : Lambda<ServiceBuilder>(0), Function0<ServiceBuilder> {
    override fun invoke() = ServiceBuilder(context)
}
