package unnamed;

// A list over the game view; items is null while it is closed.
public final class Dialog {
    public String[] items;
    public int selected;

    /**
     * Only items is cleared; selected keeps its old value until the list is opened again.
     */
    public void close() {
        items = null;
    }
}
