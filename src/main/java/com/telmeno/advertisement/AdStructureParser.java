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
            if (i.getType() == type) return i;
        }
        return null;
    }

    public static AdStructureList parse(final byte[] advertisementData) {
        final AdStructureList structures = new AdStructureList();
        int index = 0;
        while (index < advertisementData.length) {
            final byte length = advertisementData[index++];
            if (length == 0) break;
            final int type = ByteUtils.toUnsignedInt(advertisementData[index++]);
            if (type == 0) break;
            try {
                // the length byte also counts the type byte that was already read
                final byte[] data = Arrays.copyOfRange(advertisementData, index, index - 1 + length);
                structures.add(new AdStructure(length, type, data));
                index += length - 1;
            } catch (final ArrayIndexOutOfBoundsException e) {
                throw new UnsupportedOperationException("Advertisement does not respect AD type format, thus cannot be correctly parsed");
            }
        }

        return structures;
    }

}
