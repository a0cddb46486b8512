/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.telsavia.obsdroidcam;

public abstract class AbstractFactory {
}
