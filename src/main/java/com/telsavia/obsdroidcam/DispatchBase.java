package com.telsavia.obsdroidcam;

/**
 * Declares no members, so subclasses inherit only what CoreDispatcher defines.
 */
public abstract class DispatchBase extends CoreDispatcher {
}
