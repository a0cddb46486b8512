package com.vungle.ads

import android.content.Context

import com.telsavia.obsdroidcam.ContextService;

/**
 * Creates a new [ContextService] for the given context.
 */
class ContextServiceFactory(private val context: Context) : () -> ContextService {
    /**
     * Each call builds a fresh instance; nothing is cached between calls.
     */
    override fun invoke(): ContextService {
        return ContextService(context)
    }
}
