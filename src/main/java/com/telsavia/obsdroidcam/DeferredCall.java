/*
 * Wraps a Task as a raw Callable whose call passes that task to the static Task.execute and always
 * returns null.
 */
package com.telsavia.obsdroidcam;

import java.util.concurrent.Callable;

public final class DeferredCall implements Callable {

    public final Task owner;

    public DeferredCall(Task owner) {
        this.owner = owner;
    }

    @Override
    public final Object call() {
        Task.execute(owner);
        return null;
    }
}
