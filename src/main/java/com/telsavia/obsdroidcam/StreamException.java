/*
 * Checked IOException subtype with only the implicit no-argument constructor, carrying no message
 * or cause.
 */
package com.telsavia.obsdroidcam;

import java.io.IOException;

public final class StreamException extends IOException{}
