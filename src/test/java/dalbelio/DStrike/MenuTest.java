/*
 * Drives the running MIDlet in MicroEmulator through its splash and main menu, reading
 * GameCanvas's private fields by reflection: the state code (1 for the menu; 2, 4 and 15 for the
 * help, high-score and text pages), currentIndex and scrollY. One phone serves every test, so each
 * starts by waiting for the menu.
 */
package dalbelio.DStrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void splashForSixSecondsThenMenu() throws Exception {
        // Phone.start timed the splash from state 16 until the menu.
        assertTrue(Phone.splashMillis > 5500);
        Phone.waitMenu();
        assertEquals("Новая игра", Assets.menuItems[1].trim());
    }

    /**
     * With no saved progress item 0 (continue) is skipped both ways.
     */
    @Test
    public void menuSlidesAndSkipsContinueWithoutProgress() throws Exception {
        Phone.waitMenu();
        assertEquals(1, Phone.getInt("currentIndex"));
        // Left from item 1 wraps to 5 and right from 5 wraps to 1, skipping 0 each way.
        slide(Phone.LEFT, 5);
        slide(Phone.RIGHT, 1);
        slide(Phone.RIGHT, 2);
        slide(Phone.LEFT, 1);
    }

    private static void slide(int key, int index) throws Exception {
        Phone.press(key);
        Phone.waitMenu();
        assertEquals(index, Phone.getInt("currentIndex"));
    }

    @Test
    public void highScoresAndBack() throws Exception {
        openItem(2, 4);
        assertEquals(9, ((HighScores) Phone.get("highScores")).names.length);
        Phone.press(Phone.SOFT2, 1);
    }

    @Test
    public void helpAndTextPageAndBack() throws Exception {
        openItem(3, 2);
        Phone.press(Phone.FIRE, 1);
        openItem(4, 15);
        assertEquals(3, Assets.scrollY);
        // Each DOWN scrolls the page 4 px, and UP scrolls it back 4 px.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(-5, Assets.scrollY);
        Phone.press(Phone.UP);
        assertEquals(-1, Assets.scrollY);
        Phone.press(Phone.SOFT1, 1);
    }

    /**
     * The MIDlet's destroyApp stops the ticks, and its startApp starts them again.
     */
    @Test
    public void destroyStopsTheTicksAndStartResumesThem() throws Exception {
        Phone.waitMenu();
        // titleTick stops counting after destroyApp and grows again after startApp.
        DStrike.getInstance().destroyApp(true);
        Thread.sleep(200);
        int ticks = Phone.getInt("titleTick");
        Thread.sleep(300);
        assertEquals(ticks, Phone.getInt("titleTick"));
        DStrike.getInstance().startApp();
        Thread.sleep(300);
        assertTrue(Phone.getInt("titleTick") > ticks);
    }

    static void openItem(int index, int wanted) throws Exception {
        choose(index);
        Phone.press(Phone.FIRE, wanted);
    }

    static void choose(int index) throws Exception {
        Phone.waitMenu();
        // Presses RIGHT until the item is current; the wrap makes this end for any index the menu
        // reaches.
        while (Phone.getInt("currentIndex") != index) {
            Phone.press(Phone.RIGHT);
            Phone.waitMenu();
        }
    }
}
