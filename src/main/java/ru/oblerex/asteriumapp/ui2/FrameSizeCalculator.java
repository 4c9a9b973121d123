package ru.oblerex.asteriumapp.ui2;

public class FrameSizeCalculator {
    // Frame lengths indexed by frame code
    static final int[] skipTable = {13, 14, 16, 18, 20, 21, 27, 32, 6};
    static final int[] skipTableCopy = {13, 14, 16, 18, 20, 21, 27, 32, 6};

    /**
     * Walks the frames starting at byte 6 and sums the lengths of the skipped frames.
     *
     * @param bytes Further investigation is performed on this array.
     * @return The summed length, or 0 if the walk failed.
     */
    public static int skippedLength(byte[] bytes) {
        int index = 6;
        int sum = 0;
        try {
            while (index < bytes.length) {
                // Check frame type
                int fCode = ((bytes[index] & 0xFF) >> 3) & 15;
                if (fCode >= 0 && (fCode < skipTable.length || 15 == fCode)) {
                    if (15 == fCode) {
                        ++index;
                    } else {
                        // skip frame
                        int skipped = skipTable[fCode] - 1;
                        index += skipped + 1;
                        sum += skipped;
                    }
                } else {
                    // Unknown code
                    ++index;
                }
            } // end while
        } catch (Exception e) {
            // Any exception during the walk makes the whole result 0, not a partial sum.
            sum = 0;
        }
        return sum;
    }
}
