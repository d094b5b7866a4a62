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
     * Runs once, when the interface's constant fields are initialized; the returned array is
     * shared by every user of thresholds and stays writable.
     */
    static int[] createThresholds() {
        // These nine tables are never returned or read, so changing them has no effect.
        int[] table1 = new int[] {300, 400, 500};
        int[] table2 = new int[] {150, 200, 250};
        int[] table3 = new int[] {100, 140, 200};
        int[] table4 = new int[] {50, 40, 30};
        int[] table5 = new int[] {80, 60, 40};
        int[] table6 = new int[] {20, 30, 30};
        int[] table7 = new int[] {10, 20, 30};
        int[] table8 = new int[] {10, 5, 3};
        int[] table9 = new int[] {10, 5, 3};

        // Only this array is returned, its values falling by 150 each step.
        int[] thresholds = new int[] {750, 600, 450, 300, 150};

        return thresholds;
    }
}
