/*
 * Every call fetches the ValidationService again from the ServiceLocator for the stored context,
 * and no result is cached here.
 */
package com.telsavia.obsdroidcam

import android.content.Context
import com.vungle.ads.ServiceLocator

internal class ValidationServiceProvider(private val context: Context) : () -> ValidationService? {
    override fun invoke(): ValidationService? {
        return ServiceLocator.getInstance(context).getService(ValidationService::class.java)
    }
}
