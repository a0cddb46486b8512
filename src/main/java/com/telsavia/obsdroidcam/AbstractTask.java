/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.telsavia.obsdroidcam;

public abstract class AbstractTask {
}
