/*
 * Forwards a call's outcome to the request listener: any response counts as success, any thrown
 * error as failure.
 */
package com.telsavia.obsdroidcam

class ApiClientListenerCallbackAlt(private val requestListener: Metrics.RequestListener) : Callback<Response> {

    override fun onFailure(call: Call<Response>?, t: Throwable?) = requestListener.onFailure()
    override fun onResponse(call: Call<Response>?, response: Response?) = requestListener.onSuccess()
}
