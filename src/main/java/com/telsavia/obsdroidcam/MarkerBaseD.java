/*
 * Empty abstract class with no members, state or behaviour of its own.
 */
package com.telsavia.obsdroidcam;

public abstract class MarkerBaseD
{
}
