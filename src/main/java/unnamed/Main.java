package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
    public GameCanvas canvas;

    protected void startApp() {
        if (canvas != null) {
            return;
        }
        canvas = new GameCanvas(this, Display.getDisplay(this));
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
