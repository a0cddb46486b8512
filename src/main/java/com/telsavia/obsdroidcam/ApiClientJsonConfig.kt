/*
 * Sets JSON decoding to tolerate unknown keys and bad values, and omits nulls.
 */
package com.telsavia.obsdroidcam

class ApiClientJsonConfig : Function1<JsonBuilder, Unit> {

    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.coerceInputValues = true
        builder.explicitNulls = false
    }
}
