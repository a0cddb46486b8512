/*
 * Acts as the Main dispatcher when that dispatcher failed to load. dispatch, isDispatchNeeded and
 * dispatchYield all reach checkInitialized, which throws on both of its branches, so no runnable
 * is ever run. Only getImmediate and toString return normally.
 */
package com.telsavia.obsdroidcam;

public final class MissingMainDispatcher extends Dispatcher implements Delay {
    public final Throwable $stMatrix;
    public final String $vertexBuffer;

    public MissingMainDispatcher(Throwable throwable, String str) {
        $stMatrix = throwable;
        $vertexBuffer = str;
    }

    // Always throws: reports why the Main dispatcher is unavailable
    public final Void checkInitialized() {
        // With no cause recorded, MainDispatchers.ensureMainAvailable runs first; if it returns,
        // InitializationException is thrown instead.
        if ($stMatrix == null) {
            MainDispatchers.ensureMainAvailable();
            throw new InitializationException();
        }
        StringBuilder builder = new StringBuilder().append("Module with the Main dispatcher had failed to initialize");
        String str2 = $vertexBuffer;
        String str;
        // A non-null $vertexBuffer such as "boom" gives "...initialize. boom", and null adds
        // nothing; $stMatrix is chained as the cause.
        if (str2 == null || (str = ". " + str2) == null) {
            str = "";
        }
        throw new IllegalStateException(builder.append(str).toString(), $stMatrix);
    }

    public Void dispatch(DispatchContext context, Runnable runnable) {
        checkInitialized();
        // Never reached, because checkInitialized does not return; the throw satisfies the Void
        // return type.
        throw new InitializationException();
    }

    @Override
    public boolean isDispatchNeeded(DispatchContext context) {
        checkInitialized();
        throw new InitializationException();
    }

    @Override
    public void dispatchYield(DispatchContext context, Runnable runnable) {
        dispatch(context, runnable);
    }

    @Override
    public Dispatcher getImmediate() {
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder().append("Dispatchers.Main[missing");
        Throwable th = $stMatrix;
        return builder.append(th != null ? ", cause=" + th : "").append(']').toString();
    }
}
