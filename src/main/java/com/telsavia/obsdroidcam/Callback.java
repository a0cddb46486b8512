package com.telsavia.obsdroidcam;

/**
 * Adds no members of its own; implementers owe only what BaseFunction declares.
 */
public interface Callback extends BaseFunction {
}
