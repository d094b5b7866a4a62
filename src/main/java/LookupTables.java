/**
 * Holds constant tables: four groups of hex codes and a descending threshold array, which is built
 * once when the interface initializes.
 */
public interface LookupTables {
    // Code groups
    int[][] codeGroups = {
            {0x11,0x12,0x13,0x14,0x15,0x16},
            {0x08,0x09,0x0A,0x0B},
            {0x1B,0x1C,0xE3,0xE4,0xE5,0xE6,0xE7,0xE8,0xE9},
            {0x03,0x04,0x05,0x06}
    };

    // Thresholds
    int[] thresholds = createThresholds();

    /**
     * Each call returns a new array, so callers cannot alter the shared thresholds field through
     * it.
     */
    static int[] createThresholds() {
        // Values fall by 150 each step.
        return new int[] {750, 600, 450, 300, 150};
    }
}
