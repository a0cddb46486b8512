/*
 * Immutable holder of one byte. It orders and prints the byte as unsigned (0 to 255), while
 * equality and hashing use the raw signed value. Static helpers carry the logic that the instance
 * methods delegate to.
 */
package com.telsavia.obsdroidcam;

public final class ByteWrapper implements Comparable {
	public static final class Companion {
		public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
			this();
		}

		public Companion() {
		}
	}
	
	public static final Companion PLACEHOLDER = new Companion(null);

	public final byte value;
	
	public ByteWrapper(byte value) {
		this.value = value;
	}
	
	// Compares the values as unsigned bytes
	public int compareTo(Object another) {
		final int thisValue = this.getValue() & 0xFF;
		// The cast throws ClassCastException for any argument that is not a ByteWrapper. For
		// example, byte -1 masks to 255, so it sorts above byte 127.
		final int otherValue = ((ByteWrapper) another).getValue() & 0xFF;
		return thisValue < otherValue ? -1 : (thisValue == otherValue ? 0 : 1);
	}

	public boolean equals(Object obj) {
		return valueEquals(value, obj);
	}

	public int hashCode() {
		// The hash is the signed value, so -1 hashes to -1. This stays consistent with equals,
		// since both use the raw byte.
		return toInt(value);
	}
	
	public String toString() {
		return toUnsignedString(value);
	}

	public final byte getValue() {
		return value;
	}


	public static boolean valueEquals(byte value, Object obj) {
		// Null and every other type compare unequal instead of throwing.
		if (!(obj instanceof ByteWrapper)) {
			return false;
		}
		
		return value == ((ByteWrapper) obj).getValue();
	}

	public static String toUnsignedString(byte value) {
		// The mask lifts the range to 0..255, so byte -128 prints as "128".
		return String.valueOf(value & 0x000000FF);
	}

	public static final ByteWrapper valueOf(byte value) {
		return new ByteWrapper(value);
	}

	public static int toInt(byte value) {
		int i = value;
		return i;
	}
	
	public static byte toByte(byte value) {
		byte b = value;
		return b;
	}
}
