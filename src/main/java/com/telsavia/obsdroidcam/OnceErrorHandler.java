/*
 * Passes at most one Throwable to the wrapped listener, since a volatile flag switched from 0 to 1
 * by compare-and-set lets one call through, even under concurrent calls.
 */
package com.telsavia.obsdroidcam;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class OnceErrorHandler extends ErrorHandlerNode {
    public final ErrorListener glUtil;

    public OnceErrorHandler(ErrorListener glUtil) {
        this.glUtil = glUtil;
    }

    @SuppressWarnings("FieldNamingConvention")
    private volatile int _invoked;
    /**
     * The updater finds its field by the string "_invoked", so renaming that field breaks it when
     * the class loads.
     */
    public static final AtomicIntegerFieldUpdater<OnceErrorHandler> surfaceTexture = AtomicIntegerFieldUpdater.newUpdater(OnceErrorHandler.class, "_invoked");

    @Override
    public Object invoke(Object o) {
        // The cast is unchecked, so an argument that is not a Throwable throws ClassCastException
        // before the flag changes.
        handle((Throwable) o);
        return VoidResult.INSTANCE;
    }

    @Override
    public void handle(Throwable t) {
        // Only the first error reaches the listener
        if(surfaceTexture.compareAndSet(this,0,1)) glUtil.invoke(t);
    }
}
