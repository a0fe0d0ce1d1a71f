package dalbelio.DStrike;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless phone, as the host does, and presses its keys on
 * the display's event thread, where MicroEmulator delivers them.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static GameCanvas canvas;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "dalbelio.DStrike.DStrike"});
        for (int i = 0; i < 100 && GameCanvas.instance == null; i++) {
            Thread.sleep(50);
        }
        canvas = GameCanvas.instance;
        waitState(16, 2000);
        waitState(1, 8000);
    }

    static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static int state() throws Exception {
        return ((Integer) get("state")).intValue();
    }

    static void waitState(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                fail("state " + state() + ", wanted " + wanted);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Presses and releases a key, holding it for a few ticks.
     */
    static void press(final int key) throws Exception {
        serially(new Runnable() {
            public void run() {
                canvas.keyPressed(key);
            }
        });
        Thread.sleep(150);
        serially(new Runnable() {
            public void run() {
                canvas.keyReleased(key);
            }
        });
        Thread.sleep(100);
    }

    static void press(int key, int wanted) throws Exception {
        press(key);
        waitState(wanted, 3000);
    }

    private static void serially(Runnable runnable) {
        Display.getDisplay(DStrike.getInstance()).callSerially(runnable);
    }
}
