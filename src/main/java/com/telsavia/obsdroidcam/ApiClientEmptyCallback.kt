/*
 * Discards a call's response and any failure, doing nothing on either.
 */
package com.telsavia.obsdroidcam

class ApiClientEmptyCallback() : Callback<Response> {

    override fun onFailure(call: Call<Response>?, e: Throwable?) = Unit
    override fun onResponse(call: Call<Response>?, response: Response?) = Unit
}
