package com.telsavia.obsdroidcam;

/**
 * Declares no members of its own.
 */
public abstract class DispatchBase {
}
