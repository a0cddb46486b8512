/*
 * Declares an empty abstract base type with no members.
 */
package com.telsavia.obsdroidcam;

public abstract class AbstractStream {
}
