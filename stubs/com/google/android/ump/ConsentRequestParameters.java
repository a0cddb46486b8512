package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform (not had here): consent request parameters.
 */
public final class ConsentRequestParameters {
    /**
     * Has no setters, unlike UMP's Builder.
     */
    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
