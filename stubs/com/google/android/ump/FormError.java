package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform (consent SDK, not had here): a consent error.
 */
public class FormError {
    public static final class ErrorCode {
        public static final int INTERNAL_ERROR = 1;
    }

    private final int code;
    private final String message;

    public FormError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
