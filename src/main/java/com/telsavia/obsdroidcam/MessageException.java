package com.telsavia.obsdroidcam;

public final class MessageException extends Exception {
    /**
     * Hands the message unchanged to the Exception constructor, adding nothing else.
     */
    public MessageException(String message) {
        super(message);
    }
}
