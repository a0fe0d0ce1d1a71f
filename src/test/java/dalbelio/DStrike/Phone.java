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
    static long splashMillis;

    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "dalbelio.DStrike.DStrike"});
        for (int i = 0; i < 100 && GameCanvas.instance == null; i++) {
            Thread.sleep(50);
        }
        canvas = GameCanvas.instance;
        waitState(16, 3000);
        long splash = System.currentTimeMillis();
        waitState(1, 9000);
        splashMillis = System.currentTimeMillis() - splash;
    }

    static Game game() {
        return canvas.game;
    }

    static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    static int state() throws Exception {
        return getInt("state");
    }

    static void waitState(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                fail("state " + state() + ", wanted " + wanted);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the menu, until its frame has slid in and no item is sliding.
     */
    static void waitMenu() throws Exception {
        waitState(1, 5000);
        while (!((Boolean) get("slideFinished")).booleanValue() || getInt("currentIndex") != getInt("targetIndex")) {
            Thread.sleep(20);
        }
    }

    /**
     * Presses and releases a key, held for a few ticks.
     */
    static void press(final int key) throws Exception {
        onTicks(() -> canvas.keyPressed(key));
        Thread.sleep(150);
        onTicks(() -> canvas.keyReleased(key));
        Thread.sleep(60);
    }

    static void press(int key, int wanted) throws Exception {
        press(key);
        waitState(wanted, 5000);
    }

    /**
     * From the menu, new game through the loading, the chapter intro and the briefing to play.
     */
    static void newGame() throws Exception {
        waitMenu();
        if (getInt("currentIndex") == 0) {
            press(RIGHT);
            waitMenu();
        }
        press(FIRE, 6);
        waitState(19, 5000);
        press(FIRE, 8);
        press(FIRE, 10);
    }

    /**
     * Runs the change on the display's event thread, between two ticks, and waits for it.
     */
    static void onTicks(Runnable change) throws Exception {
        final Object done = new Object();
        final boolean[] ran = {false};
        synchronized (done) {
            Display.getDisplay(DStrike.getInstance()).callSerially(() -> {
                change.run();
                synchronized (done) {
                    ran[0] = true;
                    done.notify();
                }
            });
            while (!ran[0]) {
                done.wait(2000);
            }
        }
    }
}
