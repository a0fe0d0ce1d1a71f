package dalbelio.DStrike;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone creates. It shows the game canvas and starts its chain of ticks.
 */
public final class DStrike extends MIDlet {
    private static DStrike instance;

    public DStrike() {
        instance = this;
    }

    public static DStrike getInstance() {
        return instance;
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
        GameCanvas.getInstance().start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.getInstance().stop();
    }
}
