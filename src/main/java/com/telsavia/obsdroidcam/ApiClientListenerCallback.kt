/*
 * Reports each call's outcome to the listener, treating every delivered response as success
 * regardless of content.
 */
package com.telsavia.obsdroidcam

class ApiClientListenerCallback(private val requestListener: Metrics.RequestListener) : Callback<Response> {

    override fun onFailure(call: Call<Response>?, t: Throwable?) = requestListener.onFailure()
    override fun onResponse(call: Call<Response>?, response: Response?) = requestListener.onSuccess()
}
