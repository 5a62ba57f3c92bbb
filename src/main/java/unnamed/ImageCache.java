package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    public static Image[] images = new Image[32];
    private static String[] names = new String[32];

    // Gives the first free slot to the image's name.
    public static int register(String name) {
        int id = 0;
        while (names[id] != null) {
            ++id;
        }
        names[id] = name;
        return id;
    }

    // Reads /<name>.png into its slot, leaving null where there is no such file.
    public void load(int id) {
        try {
            images[id] = Image.createImage("/" + names[id] + ".png");
        } catch (IOException ex) {
            images[id] = null;
        }
    }

    public static void release(int id) {
        // A negative id, such as -1 for no image, is ignored.
        if (id < 0) {
            return;
        }
        names[id] = null;
        images[id] = null;
    }

    public static void collect() {
        System.gc();
    }

    /**
     * Empties every slot, then asks for a collection.
     */
    public static void releaseAll() {
        for (int id = names.length - 1; id >= 0; --id) {
            release(id);
        }
        collect();
    }
}
