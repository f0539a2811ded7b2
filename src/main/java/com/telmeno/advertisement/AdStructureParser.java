/*
 * Splits raw advertisement bytes into length-type-data records and finds records by type. parse()
 * walks the array one record at a time. filterByType and findByType scan its result in list order.
 */
package com.telmeno.advertisement;

import java.util.Arrays;

/**
 * Communications utility helper
 *
 */
public final class AdStructureParser {

    public static AdStructureList filterByType(final AdStructureList list, final int type) {
        final AdStructureList s = new AdStructureList();
        for (final AdStructure i : list) {
            if (i.getType() == type) s.add(i);
        }
        return s;
    }

    public static AdStructure findByType(final AdStructureList list, final int type) {
        for (final AdStructure i : list) {
            // Returns the first match in list order, or null when no record has the type.
            if (i.getType() == type) return i;
        }
        return null;
    }

    public static AdStructureList parse(final byte[] advertisementData) {
        final AdStructureList structures = new AdStructureList();
        int index = 0;
        while (index < advertisementData.length) {
            final byte length = advertisementData[index++];
            // A zero length byte ends parsing, so zero padding after the last record yields no
            // records.
            if (length == 0) break;
            try {
                final int type = ByteUtils.toUnsignedInt(advertisementData[index++]);
                if (type == 0) break;
                // the length byte also counts the type byte that was already read
                final int end = index - 1 + ByteUtils.toUnsignedInt(length);
                // Example: bytes 02 01 06 give length 2 and type 1, and end = 2 - 1 + 2 = 3, so
                // the data is the single byte at index 2.
                if (end > advertisementData.length) throw new ArrayIndexOutOfBoundsException(end);
                final byte[] data = Arrays.copyOfRange(advertisementData, index, end);
                structures.add(new AdStructure(length, type, data));
                index = end;
            } catch (final ArrayIndexOutOfBoundsException e) {
                // A record running past the array end, or a length byte with nothing after it,
                // surfaces as this exception.
                throw new UnsupportedOperationException("Advertisement does not respect AD type format, thus cannot be correctly parsed");
            }
        }

        return structures;
    }

}
