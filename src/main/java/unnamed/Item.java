/*
 * Holds one party item as Party.items stores it and GameView.save writes it field by field; the
 * two-argument constructor leaves rank, price, levels, both values and index at zero.
 */
package unnamed;

public final class Item {
    public short id;
    public byte type;
    public byte rank;
    public int price;
    public int minLevel;
    public int maxLevel;
    public int bonusValue;
    public int extraValue;
    public byte index;

    // A stock item (id < 200).
    public Item(short id, byte type) {
        this.id = id;
        this.type = type;
    }

    // Equipment.
    public Item(short id, byte type, byte rank, int price, int minLevel, int maxLevel, int bonusValue,
            int extraValue, byte index) {
        this.id = id;
        this.type = type;
        this.rank = rank;
        this.price = price;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.bonusValue = bonusValue;
        this.extraValue = extraValue;
        this.index = index;
    }
}
