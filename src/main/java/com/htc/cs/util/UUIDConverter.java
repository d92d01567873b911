/*
 * Converts between UUID strings, UUID objects and 16-byte arrays. uuidToByteArray and
 * byteArrayToUUID are inverses: they store the first three UUID fields byte-reversed and the last
 * eight bytes in order.
 */
package com.htc.cs.util;

import java.util.UUID;

public class UUIDConverter {

    public static final UUID EMPTY_UUID = new UUID(0, 0);

    /**
     * Null or empty input yields EMPTY_UUID, not null, and malformed text makes fromString throw
     * IllegalArgumentException.
     */
    public static java.util.UUID toUUID(String uuid) {
        if (uuid != null && !uuid.equals(""))
            return java.util.UUID.fromString(uuid);
        return EMPTY_UUID;
    }

    public static byte[] uuidToByteArray(java.util.UUID u) {
        byte[] b = null;
        if (u != null) {
            long least = u.getLeastSignificantBits();
            long most = u.getMostSignificantBits();
            b = new byte[16];
            // Each pass places one byte of most and one of least. For example,
            // 00112233-4455-6677-8899-aabbccddeeff becomes 33 22 11 00 55 44 77 66 88 99 aa bb cc
            // dd ee ff.
            for (int i = 0; i < 8; i++) {
                if (i < 4) {
                    b[3 - i] = (byte) (most >>> ((7 - i) * 8));
                } else if (i < 6) {
                    b[9 - i] = (byte) (most >>> ((7 - i) * 8));
                } else {
                    b[13 - i] = (byte) (most >>> ((7 - i) * 8));
                }
                // Java masks long shift counts to six bits, so (15 - i) * 8, running from 120 to
                // 64, acts as 56 down to 0.
                b[i + 8] = (byte) (least >>> ((15 - i) * 8));
            }
        }
        return b;
    }

    public static UUID byteArrayToUUID(byte[] b) {
        UUID u = null;
        // Null or any length other than 16 returns null.
        if (b != null && b.length == 16) {
            long least = 0;
            long most = 0;
            for (int i = 0; i < 8; i++) {
                if (i < 4) {
                    // Masking with 0xFF stops a negative byte's sign extension from overwriting
                    // the bits already shifted in.
                    most = (most << 8) | (b[3 - i] & 0xFF);
                } else if (i < 6) {
                    most = (most << 8) | (b[9 - i] & 0xFF);
                } else if (i < 8) {
                    most = (most << 8) | (b[13 - i] & 0xFF);
                }
                least = (least << 8) | (b[i + 8] & 0xFF);
            }
            u = new UUID(most, least);
        }
        return u;
    }
}
