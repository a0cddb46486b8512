/*
 * Delegates proxy choice and failure reports to the system default selector, falling back to a
 * direct connection when it throws.
 */
package com.telsavia.obsdroidcam

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

class ApiClientProxySelector : ProxySelector() {

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        try {
            // Errors from the default selector are swallowed so reporting a failure never throws.
            getDefault().connectFailed(uri, sa, ioe)
        } catch (e: Exception) {
            // no-op
        }
    }

    override fun select(uri: URI?): List<Proxy> = try {
        getDefault().select(uri)
    } catch (e: Exception) {
        // A single NO_PROXY entry makes the caller connect directly.
        listOf(Proxy.NO_PROXY)
    }
}
