/*
 * Wraps a TypeDescriptor as Iterable views over its items or its names, so it can drive for-each
 * loops. Each view keeps the descriptor and builds a fresh ItemIterator or NameIterator on every
 * iterator() call.
 */
package com.telsavia.obsdroidcam;

import java.util.Iterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;

public abstract class Sequences
{
    public static final Iterable iterateItems(final TypeDescriptor sequence) {
        // A null descriptor fails here at once, before any view is built.
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        final class ItemIterable implements Iterable, KMappedMarker {

            ItemIterable() {
            }

            @Override
            public Iterator iterator() {
                // A new iterator per call gives each loop its own counter, so the view can be
                // walked again.
                return new ItemIterator(sequence);
            }
        }
        return new ItemIterable();
    }

    public static final Iterable iterateNames(final TypeDescriptor sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        final class NameIterable implements Iterable, KMappedMarker {

            NameIterable() {
            }

            @Override
            public Iterator iterator() {
                return new NameIterator(sequence);
            }
        }
        return new NameIterable();
    }
}
