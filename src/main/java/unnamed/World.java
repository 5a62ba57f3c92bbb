package unnamed;

public final class World {
    // A chest's or other place's state and value; chest n of maps.txt is entries[n].
    public static final class Entry {
        public byte state;
        public byte value;
    }

    public static Entry[] entries;
    public static byte[] flags;

    public static void reset() {
        // Every slot gets its own object, so no entry is null after a reset.
        entries = new Entry[115];
        for (int i = 114; i >= 0; --i) {
            entries[i] = new Entry();
        }
        flags = new byte[90];
    }
}
