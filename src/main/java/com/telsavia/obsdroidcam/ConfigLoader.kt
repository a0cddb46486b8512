/*
 * Resolves config and SDK services from the ServiceLocator, holds a JSON setup and handles the
 * config API's network result. Each lookup function returns a lambda, so the service is fetched
 * each time the lambda is invoked, not when the lookup is created. ConfigCallback turns a
 * successful response into a call to initWithConfig, then reports true or false to its onComplete
 * handler.
 */
package com.telsavia.obsdroidcam

import android.content.Context
import com.vungle.ads.ServiceLocator
import com.vungle.ads.internal.protos.Sdk
import kotlinx.serialization.json.Json

/**
 * Service lookups, JSON settings and the config API callback.
 */
internal object ConfigLoader {

    internal fun configServiceLookup(context: Context): () -> ConfigService = {
        ServiceLocator.getInstance(context).getService(ConfigService::class.java)
    }

    /**
     * Parsing is lenient and skips unknown keys, and values equal to their defaults are left out
     * of the encoded output.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = false
    }

    internal fun sdkDependencyLookup(context: Context): () -> SdkDependency = {
        ServiceLocator.getInstance(context).getService(SdkDependency::class.java)
    }

    internal fun configDependencyLookup(context: Context): () -> ConfigDependency = {
        ServiceLocator.getInstance(context).getService(ConfigDependency::class.java)
    }

    internal fun initWithConfig(
        context: Context,
        appResponse: ConfigResponse,
        isConfigFromHeaderBidding: Boolean,
        metricEvent: MetricEvent,
    ) {
    }

    /**
     * Applies a successful config response and reports the outcome to [onComplete].
     */
    internal class ConfigCallback(
        private val context: Context,
        private val onComplete: (Boolean) -> Unit,
    ) : NetworkCallback<ConfigResponse> {
        override fun onResponse(
            call: NetworkCall<ConfigResponse>?,
            response: NetworkResponse<ConfigResponse>?,
        ) {
            // Every path through onResponse calls onComplete exactly once. A null response, an
            // unsuccessful status or a missing body all take the error branch below.
            if (response != null && response.isSuccessful && response.body() != null) {
                val configResponse = response.body() as ConfigResponse
                val metricEvent = MetricEvent(
                    Sdk.SDKMetric.SDKMetricType.CONFIG_LOADED_FROM_INIT
                )
                ConfigLoader.initWithConfig(context, configResponse, false, metricEvent)
                onComplete(true)
                return
            }
            // When the response is null, the logged code reads "null".
            ApiErrorLogger("config API: ${response?.code()}").logErrorNoReturnValue()
            onComplete(false)
        }

        override fun onFailure(call: NetworkCall<ConfigResponse>?, throwable: Throwable?) {
            FetchErrorLogger("Error while fetching config: ${throwable?.message}").logErrorNoReturnValue()
            onComplete(false)
        }
    }
}
