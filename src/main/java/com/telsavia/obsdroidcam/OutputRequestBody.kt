/*
 * Wraps a request body so its bytes come from a prepared buffer while its media type comes from
 * the wrapped body.
 */
package com.telsavia.obsdroidcam

import java.io.IOException

class OutputRequestBody(requestBody: RequestBody, output: Buffer?) : RequestBody() {

    private val requestBody: RequestBody = requestBody
    private val output: Buffer? = output

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun contentLength(): Long {
        // Length is the buffer's size; a null buffer makes this throw.
        return output!!.size
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        // Writes the buffer's contents as one byte string; a null buffer throws here too.
        sink.write(output!!.readByteString())
    }
}
