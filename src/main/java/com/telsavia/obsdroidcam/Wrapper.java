/*
 * Holds one fixed object for ValueProvider callers. of rejects null through Checks, while the
 * constructor and NULL_INSTANCE allow a null instance.
 */
package com.telsavia.obsdroidcam;

public final class Wrapper implements ValueProvider {
    public static final Wrapper NULL_INSTANCE = new Wrapper(null);
    public final Object instance; // Nullable

    public Wrapper(Object instance) {
        this.instance = instance;
    }

    public static ValueProvider of(Object object) {
        return new Wrapper(Checks.checkNotNull(object, "instance cannot be null"));
    }

    @Override
    public Object get() {
        return instance;
    }
}
