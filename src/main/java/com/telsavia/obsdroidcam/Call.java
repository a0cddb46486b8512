/*
 * Declares a cancellable request that runs synchronously or delivers its result to a callback.
 */
package com.telsavia.obsdroidcam;

import java.io.IOException;

public interface Call {

    void cancel();

    void enqueue(Callback callback);

    BaseResponse execute() throws IOException;

    boolean isCanceled();
}
