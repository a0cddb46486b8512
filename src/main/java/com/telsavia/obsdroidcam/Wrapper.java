package com.telsavia.obsdroidcam;

public final class Wrapper implements ValueProvider {
    /**
     * Shared instance whose get() returns null.
     */
    public static final Wrapper mvpMatrixLocation = new Wrapper(null);
    public final Object frameAvailable; // Nullable

    public Wrapper(Object instance) {
        this.frameAvailable = instance;
    }

    public static ValueProvider of(Object object) {
        // Rejects null here, though the public constructor accepts it.
        return new Wrapper(Checks.checkNotNull(object, "instance cannot be null"));
    }

    @Override
    public Object get() {
        return frameAvailable;
    }
}
