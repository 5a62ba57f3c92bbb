package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
    public GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the canvas is kept and only told it shows again.
        if (canvas != null) {
            canvas.showNotify();
            return;
        }
        canvas = new GameCanvas(this, Display.getDisplay(this));
        Display.getDisplay(this).setCurrent(canvas);
        // The canvas runs its own loop on this thread.
        new Thread(canvas).start();
    }

    // The host pauses the MIDlet (its window minimised) without hiding the canvas: the canvas pauses itself.
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
