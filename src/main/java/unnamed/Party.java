package unnamed;

/**
 * Tables are static and indexed by member slot 0..3; only members and leader belong to the
 * instance.
 */
public final class Party {
    public static byte[] levels;
    public static int[] experience;
    public static short[][] skillLevels;
    public static int gold;
    public static short itemCount;
    public static Item[] items;
    public static int progress;
    public static int[] counters;
    // Each member's stats: 0 max HP, 1 max MP.
    public static int[][] baseStats;
    public static int[][] bonusStats;
    public static int[][] equipStats;
    public static int[][] skillStats;
    public static int[][] totals;
    public static byte[] memberIds;
    public static short[] timers;
    public static int[] currentHp;
    public static int[] currentMp;
    public static byte[] switches;
    // The party's figures on the map: x, y, facing.
    public int[][] members = new int[4][3];
    public int leader;

    // New-game values: the hero alone in slot 0 at level 1, with a stock item and a sword.
    public static void reset() {
        levels = new byte[] {1, 0, 0, 0};
        experience = new int[4];
        skillLevels = new short[4][6];
        gold = 0;
        items = new Item[] {new Item((short) 1, (byte) 0),
                new Item((short) 200, (byte) 1, (byte) 1, 50, 1, 99, 5, 0, (byte) 0)};
        // save writes exactly itemCount items.
        itemCount = (short) items.length;
        progress = 0;
        counters = new int[4];
        baseStats = new int[4][2];
        baseStats[0][0] = 100;
        baseStats[0][1] = 20;
        bonusStats = new int[4][2];
        equipStats = new int[4][2];
        skillStats = new int[4][2];
        totals = new int[4][2];
        memberIds = new byte[] {1, 0, 0, 0};
        timers = new short[4];
        currentHp = new int[4];
        currentMp = new int[4];
        switches = new byte[8];
        // Fills each member's HP and MP to its totals: the hero starts at 100/20, empty slots at
        // 0/0.
        for (byte m = 3; m >= 0; --m) {
            recalc(m);
            currentHp[m] = totals[m][0];
            currentMp[m] = totals[m][1];
        }
    }

    // Sums the four stat tables of member m into its totals.
    public static void recalc(byte m) {
        for (int s = totals[m].length - 1; s >= 0; --s) {
            totals[m][s] = baseStats[m][s] + bonusStats[m][s] + equipStats[m][s] + skillStats[m][s];
        }
    }
}
