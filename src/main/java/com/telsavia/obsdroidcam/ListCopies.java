/*
 * Delegates to the list's own copy method, passing capacity through unchanged.
 */
package com.telsavia.obsdroidcam;

abstract public class ListCopies {

    public static ListTypes.MutableList copyWithCapacity(ListTypes.CopyableList list, int capacity) {
        return list.mutableCopyWithCapacity_2(capacity);
    }

}
