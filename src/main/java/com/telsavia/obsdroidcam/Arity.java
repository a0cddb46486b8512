/*
 * Contract for reporting an integer arity through getArity.
 */
package com.telsavia.obsdroidcam;

public interface Arity {
    int getArity();
}
