/*
 * Walks a TypeDescriptor's items in order through getItem, read-only; index holds how many remain,
 * starting at size().
 */
package com.telsavia.obsdroidcam;

import java.util.Iterator;
import kotlin.jvm.internal.markers.KMappedMarker;

public final class ItemIterator implements Iterator, KMappedMarker
{
    public int index;
    public final TypeDescriptor sequence;

    @Override
    public boolean hasNext() {
        return index > 0;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public TypeDescriptor next() {
        // With size 3, index goes 3, 2, 1, so positions 0, 1, 2 are read; the post-decrement uses
        // the old value.
        return sequence.getItem(this.sequence.size() - index--);
    }

    public ItemIterator(final TypeDescriptor typeDescriptor) {
        sequence = typeDescriptor;
        index = typeDescriptor.size();
    }
}
