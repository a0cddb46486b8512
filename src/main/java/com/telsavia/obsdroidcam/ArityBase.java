/*
 * Empty abstract base class with no fields or methods.
 */
package com.telsavia.obsdroidcam;

public abstract class ArityBase {
}
