/*
 * Gives ResourceHolderBase a concrete type; it adds nothing and passes its key and provider
 * straight to the base constructor.
 */
package com.vungle.ads

import com.telsavia.obsdroidcam.ResourceHolderBase
import com.telsavia.obsdroidcam.ResourceKey
import com.telsavia.obsdroidcam.ResourceProvider

class ObsResourceHolder(key: ResourceKey, provider: ResourceProvider) : ResourceHolderBase(key, provider)
