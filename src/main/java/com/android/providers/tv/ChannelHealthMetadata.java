/*
 * Builds one validated, tab-separated text row per channel and hashes a list of such rows into a
 * lowercase hex SHA-256 digest that does not depend on the rows' starting order.
 */
package com.android.providers.tv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

final class ChannelHealthMetadata {
    private ChannelHealthMetadata() {}

    /**
     * Any field outside its allowed range is rejected. Each accepted row is therefore pure ASCII
     * with no tab or newline inside a field, which keeps column splitting unambiguous.
     */
    static String row(long channelId, String packageName, String type, int browsable, int searchable, int transientRow) {
        if (channelId < 0 || packageName == null || !packageName.matches("[A-Za-z0-9_.]{1,255}")
                || type == null || !type.matches("[A-Z0-9_]{1,64}")
                || !isBinary(browsable) || !isBinary(searchable) || !isBinary(transientRow)) {
            throw new IllegalArgumentException("invalid_channel_metadata");
        }
        return channelId + "\t" + packageName + "\t" + type + "\t" + browsable + "\t" + searchable + "\t" + transientRow;
    }

    static String sortedHash(List<String> rows) {
        // This sorts the caller's list in place, so the list comes back sorted. Ordering is by
        // string, so a row starting "10\t" sorts before one starting "9\t".
        Collections.sort(rows);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String row : rows) {
                digest.update((row + '\n').getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hash = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // This writes the high nibble, then the low one. For example, byte 0xA3
                // sign-extends, but (value >>> 4) & 0xf still yields 0xA, giving "a3".
                hash.append(Character.forDigit((value >>> 4) & 0xf, 16));
                hash.append(Character.forDigit(value & 0xf, 16));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static boolean isBinary(int value) {
        return value == 0 || value == 1;
    }
}
