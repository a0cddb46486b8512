/*
 * Produces a list by loading a builder from source, processing it, then combining it with values
 * from left and right.
 */
package com.telsavia.obsdroidcam

class K2Listing(@JvmField val source: SourceHolder, @JvmField val left: LeftInput, @JvmField val right: RightInput) : LambdaBase(0), ListSupplier {
    override fun invoke(): List<Any?> {
        val builder = (source.load())
        ListingUtils.process(builder)
        return builder.combine(left.first(), right.resolve().second())
    }
}
