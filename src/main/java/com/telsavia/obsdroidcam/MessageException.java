package com.telsavia.obsdroidcam;

public final class MessageException extends AppException {
    /**
     * Hands the message unchanged to the AppException constructor, adding nothing else.
     */
    public MessageException(String message) {
        super(message);
    }
}
