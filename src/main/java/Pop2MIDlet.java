/*
 * The first startApp creates the canvas, shows it and runs it on its own thread; destroyApp asks
 * the canvas to write its save.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Pop2MIDlet extends MIDlet {
    static PrinceOfPersiaCanvas canvas = null;
    public static long magicNumber = 305419896L;

    protected final void startApp() {
        try {
            if (canvas == null) {
                canvas = new PrinceOfPersiaCanvas(this);
                Display.getDisplay(this).setCurrent(canvas);
                new Thread(canvas).start();
            }
        } catch (Exception exc) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.writeSave();
        }
    }
}
