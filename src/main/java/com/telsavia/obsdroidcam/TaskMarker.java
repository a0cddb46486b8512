/*
 * Declares an empty interface with no methods or constants.
 */
package com.telsavia.obsdroidcam;

public interface TaskMarker {

}
