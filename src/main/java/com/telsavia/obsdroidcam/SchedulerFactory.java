/*
 * Builds Scheduler objects from five Provider sources. get() reads one value from each provider on
 * every call, casts each to the type the Scheduler constructor expects, and hands them to
 * newInstance. create is a static shortcut for the constructor. The only state is the five final
 * providers.
 */
package com.telsavia.obsdroidcam;

import java.util.concurrent.Executor;

public final class SchedulerFactory implements Supplier {
    /**
     * Its value is cast to Executor in get() and becomes the Scheduler's first argument.
     */
    public final Provider frameAvailable;
    public final Provider mvpMatrixLocation;
    public final Provider stMatrixLocation;
    public final Provider positionLocation;
    public final Provider textureCoordLocation;

    public SchedulerFactory(
            Provider frameAvailable,
            Provider mvpMatrixLocation,
            Provider stMatrixLocation,
            Provider positionLocation,
            Provider textureCoordLocation) {
        this.frameAvailable = frameAvailable;
        this.mvpMatrixLocation = mvpMatrixLocation;
        this.stMatrixLocation = stMatrixLocation;
        this.positionLocation = positionLocation;
        this.textureCoordLocation = textureCoordLocation;
    }

    @Override
    public Scheduler get() {
        // Providers are read in argument order. A provider returning the wrong type fails here
        // with ClassCastException, not when the factory is built.
        return newInstance(
                (Executor) frameAvailable.get(),
                (MvpMatrix) mvpMatrixLocation.get(),
                (StMatrix) stMatrixLocation.get(),
                (Position) positionLocation.get(),
                (TextureCoord) textureCoordLocation.get());
    }

    public static SchedulerFactory create(
            Provider frameAvailable,
            Provider mvpMatrixLocation,
            Provider stMatrixLocation,
            Provider positionLocation,
            Provider textureCoordLocation) {
        return new SchedulerFactory(
                frameAvailable,
                mvpMatrixLocation,
                stMatrixLocation,
                positionLocation,
                textureCoordLocation);
    }

    /**
     * get() uses this, and callers holding the five values can call it directly.
     */
    public static Scheduler newInstance(
            Executor executor,
            MvpMatrix mvpMatrixLocation,
            StMatrix stMatrixLocation,
            Position positionLocation,
            TextureCoord textureCoordLocation) {
        return new Scheduler(executor, mvpMatrixLocation, stMatrixLocation, positionLocation, textureCoordLocation);
    }
}
