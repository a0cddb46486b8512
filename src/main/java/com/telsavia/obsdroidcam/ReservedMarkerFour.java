/*
 * Declares an empty abstract class in this package with no members.
 */
package com.telsavia.obsdroidcam;

public abstract class ReservedMarkerFour {}
