/*
 * Holds static byte tables and char-array text constants, with helpers for XOR decoding, SHA-1
 * hashing, a hash comparison, logging and integer difference. joinDecoded drives the decoding. For
 * each encoded part it takes a copy and XORs it, through xorInPlace, with the xorKeys entry that
 * keyIndices names for that position. It then appends either the bytes as text or the part's
 * encoded digest from sha1Hex. verifyChecksum and decodeCrashUrl both call it with hashing on,
 * over fragments and hashSalts respectively. The tables are shared static state, and joinDecoded
 * XORs only its own copies, so the tables stay unchanged between calls.
 */
package com.telsavia.obsdroidcam;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

public abstract class CryptoUtils {

    // XOR keys; each encoded part picks its key through keyIndices
    public static final byte[][] xorKeys = {
            new byte[16],
            new byte[16],
            new byte[16],
            new byte[16],
            new byte[16],
            new byte[16],
            new byte[16]
    };

    // index into xorKeys for the part at the same position
    public static final byte[] keyIndices = { 4, 0, 0, 3, 1, 2, 4, 2, 5 };

    public static final byte[] encryptedBlobs[] = {
        {
                0x7c, 0x47, (byte) 0x84, (byte) 0xba, (byte) 0xed, 0x07, 0x51, (byte) 0xa0, 0x71, 0x2a,
                (byte) 0xb7, 0x15, (byte) 0xc5, (byte) 0xd4, 0x2d, 0x77, 0x4d, (byte) 0xc0, (byte) 0x85,
                (byte) 0x9b, 0x5f, 0x0b, 0x58, (byte) 0xa9, 0x6b, 0x2e, (byte) 0xfe, (byte) 0x99, 0x30,
                0x5b, 0x2d, 0x77, 0x4c },

        {
                (byte) 0xfb, 0x3d, 0x56, (byte) 0xb3, 0x46, (byte) 0x8c, 0x11, 0x36, (byte) 0xb0, 0x74,
                0x38, (byte) 0xc9, 0x7d, (byte) 0xcb, (byte) 0xe3, (byte) 0xb5, (byte) 0xef, 0x11, (byte) 0x8c,
                0x13, (byte) 0x84, (byte) 0x9d, (byte) 0x90, 0x09, (byte) 0xa0, 0x3d, (byte) 0xfe, 0x79,
                0x5b, (byte) 0xd3, 0x79, 0x77, 0x44
        },

        {
                (byte) 0xa8, (byte) 0xfc, (byte) 0xf9, 0x67, (byte) 0x97, (byte) 0xfa, (byte) 0xc6, 0x3c,
                (byte) 0xe2, (byte) 0xa0, (byte) 0xf6, 0x16, (byte) 0xa8, (byte) 0xf4, 0x76, (byte) 0xf8,
                0x65, (byte) 0xc9, 0x56, 0x29, (byte) 0xfa, (byte) 0x90, 0x53, 0x6e,
                (byte) 0x89, (byte) 0xae, (byte) 0xc9, 0x08, (byte) 0xeb, 0x2b, 0x7d, 0x4f, (byte) 0x99
        },

        {
                (byte) 0x94, (byte) 0x90, (byte) 0xfb, 0x61, 0x2d, 0x4a, 0x63, (byte) 0xd0,
                0x60, (byte) 0xd7, 0x6a, 0x47, 0x28, (byte) 0x86, 0x5c, (byte) 0x86, (byte) 0xca, (byte) 0xda,
                0x63, 0x37, (byte) 0x9b, 0x7a, (byte) 0xfa, 0x0d, 0x73, 0x2c, 0x72, 0x35,
                (byte) 0xca, (byte) 0xfa, (byte) 0x9c, (byte) 0xc7, (byte) 0xee
        },

        {
                (byte) 0xe4, 0x1b, 0x22, (byte) 0xc6, 0x40, (byte) 0x94, (byte) 0xec, 0x09,
                0x67, (byte) 0xae, 0x32, (byte) 0xb9, (byte) 0xa3, (byte) 0xf1, 0x10, (byte) 0xdf, (byte) 0xfa,
                0x47, 0x40, (byte) 0x82, (byte) 0x8c, (byte) 0xf2, (byte) 0x8b, 0x60, (byte) 0xff, (byte) 0xbd,
                0x19, 0x7c, (byte) 0xd1, (byte) 0xe7, (byte) 0xab, (byte) 0xbf, (byte) 0x8c
        },

        {
                (byte) 0xbf, (byte) 0x98, (byte) 0x94, (byte) 0xba, 0x10, (byte) 0xcf, (byte) 0xbb, 0x6a,
                0x27, 0x32, 0x62, (byte) 0xcb, (byte) 0xa0, 0x77, (byte) 0xe8, (byte) 0xbe, 0x38, 0x76,
                0x36, (byte) 0xeb, 0x7a, 0x00, (byte) 0xcb, (byte) 0x80, 0x54, (byte) 0xc0, 0x25,
                0x61, 0x2a, (byte) 0xe2, (byte) 0xc2, 0x64, (byte) 0x98
        },

        {
                0x2a, 0x59, 0x2b, (byte) 0xd4, 0x0f, (byte) 0xce, 0x05, (byte) 0xc6, 0x24, 0x4f,
                0x14, 0x01, (byte) 0xc0, 0x61, 0x4f, 0x00, (byte) 0xf2, (byte) 0x96, 0x58,
                0x61, (byte) 0x95, (byte) 0xd0, 0x18, 0x70, (byte) 0xda, 0x6d, (byte) 0xf6, 0x57,
                (byte) 0xc1, (byte) 0xe1, 0x16, 0x78, 0x4a
        },

        {
                0x62, (byte) 0xb4, (byte) 0xfd, 0x3c, 0x57, (byte) 0xce, 0x72, (byte) 0xfa,
                (byte) 0xf6, 0x1d, 0x3c, (byte) 0xad, (byte) 0x9d, 0x2b, (byte) 0xd8, 0x31,
                (byte) 0xd6, (byte) 0xf7, 0x4f, 0x1e, 0x6e, (byte) 0xf5, 0x6e,
                (byte) 0x93, (byte) 0xbf, 0x61, (byte) 0xe9, 0x6d, (byte) 0x80, (byte) 0xfe, 0x7f,
                (byte) 0xd2, 0x20
        },

        {
                (byte) 0x8b, (byte) 0xc7, 0x1b, (byte) 0xe2, (byte) 0xe4, 0x11, (byte) 0x8f, (byte) 0xa0,
                (byte) 0x9c, (byte) 0xa7, 0x63, (byte) 0x9b, (byte) 0xc4, 0x5b, (byte) 0xdb, (byte) 0xa9,
                (byte) 0x9c, 0x4d, 0x70, (byte) 0xb3, (byte) 0x9d, 0x35, 0x35, (byte) 0x88,
                0x77, 0x0e, (byte) 0xc9, 0x1b, (byte) 0xc5, 0x19
        },

    };

    /**
     * Eight parts of six bytes each; decodeCrashUrl decodes them with the keys at keyIndices
     * positions 0 to 7, that is keys 4, 0, 0, 3, 1, 2, 4, 2.
     */
    public static final byte[][] hashSalts = {

            {   0x21, 0x12, 0x1e, 0x73, 0x70, (byte) 0xbf },

            {   (byte) 0xf8, 0x6a, 0x73, (byte) 0xbf, 0x34, 0x39 },

            {   (byte) 0xf8, 0x4a, 0x59, 0x3f, 0x2e, 0x35 },

            {   (byte) 0xd7, 0x5a, 0x16, 0x5b, 0x46, 0x38 },

            {   0x29, 0x69, 0x34, (byte) 0xd9, 0x04, 0x49 },

            {   (byte) 0xd6, (byte) 0xcb, (byte) 0xc7, (byte) 0x81, (byte) 0xe4, 0x01 },

            {   0x3b, 0x53, 0x70, 0x4f, 0x1a, 0x7e },

            {   (byte) 0xfe, (byte) 0xc3, 0x4a, 0x19, (byte) 0xbc, (byte) 0xaa }

    };

    // encoded parts of the reference hash used by verifyChecksum
    public static final byte[][] fragments = {

            {   0x0f, 0x73, 0x57 },

            {   (byte) 0xfa, (byte) 0x8c, 0x36 },

            {   0x31, 0x44, (byte) 0xbd },

            {   (byte) 0xca, 0x21, (byte) 0x9d },

            {   0x17, (byte) 0xd7, 0x05 },

            {   (byte) 0xa7, 0x77, 0x2b },

            {   (byte) 0xcc, 0x33 }
    };

    // decodes hashSalts, hashing and encoding each part
    public static String decodeCrashUrl() {
        // Hashing is on, so the result is eight encoded SHA-1 digests joined end to end, one per
        // hashSalts part, rather than the decoded bytes themselves.
        return joinDecoded(hashSalts, true);
    }

    public static final char[] upgradeMessage = { 'G', 'e', 't', ' ', 'p', 'r', 'o', ' ', 'u', 'p', 'g', 'r', 'a', 'd', 'e', ' ', 'f', 'o', 'r', ' ', 'H', 'D', ' ', 'v', 'i', 'd', 'e', 'o' };

    public static final char[] det1 = { 'u', 's', 'i', 'n', 'g', ' ', 'a', 'p', 'p', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e' };

    public static final char[] report_0 = { 'h', 't', 't', 'p', 's', ':', '/', '/', 'v', 'e', 'n', 'd', 'o', 'r', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 'c', 'r', 'a', 's', 'h', '-', 'r', 'e', 'p', 'o', 'r', 't', '/' };

    public static final char[] report_1 = { 'h', 't', 't', 'p', 's', ':', '/', '/', 'p', 'l', 'a', 'y', '.', 'g', 'o', 'o', 'g', 'l', 'e', '.', 'c', 'o', 'm', '/', 's', 't', 'o', 'r', 'e', '/', 'a', 'p', 'p', 's', '/', 'd', 'e', 't', 'a', 'i', 'l', 's', '?', 'i', 'd', '=' };

    public static final char[] update_0 = { 't', 'x', '.', 'v', 'e', 'n', 'd', 'o', 'r', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e' };

    public static final char[] update_1 = { 'h', 't', 't', 'p', 's', ':', '/', '/', 'u', 'p', 'd', 'a', 't', 'e', '.', 'v', 'e', 'n', 'd', 'o', 'r', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/' };

    public static final char[] billing_0 = { 'b', 'i', 'l', 'l', 'i', 'n', 'g', '/', 'a', 'n', 'd', 'r', 'o', 'i', 'd', '/', 'b', 'i', 'l', 'l', 'i', 'n', 'g', '.', 'p', 'h', 'p', '?', 'v', '2' };

    /**
     * Query-parameter prefixes, each ending in '=' so that a value can follow directly.
     */
    public static final char[] paramP = { 'p', '=' };

    public static final char[] paramUuid = { 'u', 'u', 'i', 'd', '=' };

    public static final char[] paramType = { 't', 'y', 'p', 'e', '=' };

    public static final char[] paramOrderId = { 'o', 'r', 'd', 'e', 'r', 'I', 'D', '=' };

    public static final char[] paramPackage = { 'p', 'a', 'c', 'k', 'a', 'g', 'e', '=' };

    public static final char[] paramProduct = { 'p', 'r', 'o', 'd', 'u', 'c', 't', '=' };

    /**
     * Check the hash of the given data against the decoded reference hash
     *
     * @throws Exception If the hashes differ
     */
    public static void verifyChecksum(byte[] nativeObtainedMetadata) throws Exception {

        // Compare the computed hash with the hash decoded from "fragments"
        if (!sha1Hex(nativeObtainedMetadata, true).equals(joinDecoded(CryptoUtils.fragments, true))) {
            // Thrown when the two strings differ; a null result from sha1Hex for the data makes
            // the comparison above throw NullPointerException first, so callers get an exception
            // either way.
            throw new Exception("");
        }
    }

    // XOR-decode each part with its key and append it, hashed and encoded when requested.
    public static String joinDecoded(byte[][] encodedParts, boolean encrypt) {

        StringBuilder sb = new StringBuilder();
        // Working buffer reused across parts of equal length, so the encoded arrays passed in are
        // never XORed themselves.
        byte current[] = null;

        // join fragments
        for (int i = 0; i < encodedParts.length; i++) {
            // Worked example with fragments, whose lengths are 3,3,3,3,3,3,2: part 0 allocates a
            // copy, parts 1 to 5 overwrite that same buffer, and part 6 allocates a new 2-byte
            // copy.
            if (current != null && current.length == encodedParts[i].length) {
                System.arraycopy(encodedParts[i], 0, current, 0, current.length);
            } else {
                current = Arrays.copyOf(encodedParts[i], encodedParts[i].length);
            }
            // The key is chosen by position, so encodedParts may have at most keyIndices.length
            // (9) parts; a tenth part would throw ArrayIndexOutOfBoundsException.
            xorInPlace(current, 0, current.length, CryptoUtils.xorKeys[CryptoUtils.keyIndices[i]]);
            // Each part is appended before the buffer is overwritten, which makes the reuse
            // harmless. With hashing off, the bytes become text through the platform default
            // charset. A null from sha1Hex is appended as the four characters null.
            sb.append(encrypt ? CryptoUtils.sha1Hex(current, true) : new String(current));
        }

        return sb.toString();
    }

    // SHA-1 of the data, either encoded or as 40 hex digits; null on failure
    public static String sha1Hex(byte[] toHash, boolean encoding) {

        try {
            // A new MessageDigest is obtained on every call, so no digest state is shared between
            // calls or threads.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");

            digest.update(toHash);
            byte[] hash = digest.digest();

            // SHA-1 yields 20 bytes, and %040x left-pads the positive BigInteger with zeros, so a
            // digest starting with 0x00 still gives 40 lowercase hex digits.
            return encoding ? ByteEncoder.encode(hash) : String.format("%040x", new BigInteger(1, hash));

        } catch (Exception e) {
            // Any failure, including a missing algorithm or null input, becomes null instead of an
            // exception.
            return null;
        }
    }

    // xor-decode or xor-encode a byte array with a key
    public static void xorInPlace(byte[] buf, int off, int len, byte[] key) {

        // The key index restarts at 0 whatever off is and wraps with i % key.length; with a
        // 16-byte key, i = 16 uses key[0] again. Applying it twice with the same key and range
        // restores the bytes. Callers must keep off + len within buf, and an empty key throws
        // ArithmeticException.
        for (int i = 0; i < len; i++, off++) {
            buf[off] ^= key[i % key.length];
        }
    }

    /**
     * Accepts and discards its arguments; nothing is logged.
     */
    public static void logIgnored(Object... args) {
    }

    public static void logInfo(Object... args) {

        // Both log methods use the tag DOBS and the same message built by joinArgs.
        Log.i("DOBS",
                CryptoUtils.joinArgs(args));
    }

    public static void logError(Object... args) {

        Log.e("DOBS",
                CryptoUtils.joinArgs(args));
    }

    // space-separated string of the arguments
    public static String joinArgs(Object... args) {

        StringBuilder sb = new StringBuilder();
        // A null argument throws NullPointerException at toString.
        for (Object object : args) {
            // The separator is added only once the builder holds something, so an empty first
            // argument leaves no leading space: ("", "a") gives "a".
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(object.toString());
        }

        // trim also strips whitespace at the outer ends of the first and last arguments' own text;
        // no arguments give an empty string.
        return sb.toString().trim();
    }

    /**
     * Compute the delta between two integers
     *
     * @param a Int 1
     * @param b Int 2
     * @return Delta between the maximum and the minimum
     */
    public static int distance(int a, int b) {

        // Absolute difference, e.g. distance(3, 10) is 7. The subtraction can overflow:
        // distance(Integer.MAX_VALUE, -1) wraps to Integer.MIN_VALUE.
        return (a > b)
                ? (a - b)
                : (b - a);
    }

}
