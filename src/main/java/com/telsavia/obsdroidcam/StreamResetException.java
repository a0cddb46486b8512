/*
 * IOException for a reset stream that keeps the ErrorCode, so callers can read the reason as a
 * value, not only the message.
 */
package com.telsavia.obsdroidcam;

import java.io.IOException;
import kotlin.jvm.internal.Intrinsics;

public final class StreamResetException extends IOException
{
    public final ErrorCode errorCode;

    public StreamResetException(ErrorCode errorCode) {
        super(Intrinsics.stringPlus("stream was reset: ", errorCode));
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        this.errorCode = errorCode;
    }
}
