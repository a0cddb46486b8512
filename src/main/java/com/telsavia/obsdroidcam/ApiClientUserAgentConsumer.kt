/*
 * Receives the fetched user agent, ending and logging its timing metric and storing it on the API
 * client, or logging an error when none arrives.
 */
package com.telsavia.obsdroidcam

import androidx.core.util.Consumer

class ApiClientUserAgentConsumer(private val uaMetric : Metric, private val apiClient: ApiClient) : Consumer<String?> {

    override fun accept(userAgent: String?) {
        if (userAgent == null) {
            Logger.e(
                "VungleApiClient",
                "Cannot Get UserAgent. Setting Default Device UserAgent"
            )
            ErrorLogger().logErrorNoReturnValue()
            // On null the metric is neither ended nor logged and the client's uaString stays
            // unchanged.
            return
        }
        uaMetric.markEnd()
        Metrics.logMetric(uaMetric)
        apiClient.uaString = userAgent
    }
}
