package dalbelio.DStrike;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void menuSlidesAndOpensHighScores() throws Exception {
        assertEquals(1, ((Integer) Phone.get("currentIndex")).intValue());
        Thread.sleep(1000);
        System.out.println("SIZE " + GameCanvas.screenWidth + "x" + GameCanvas.screenHeight);
        Phone.press(Phone.RIGHT);
        Thread.sleep(800);
        assertEquals(2, ((Integer) Phone.get("currentIndex")).intValue());
        Phone.press(Phone.FIRE, 4);
        Phone.press(Phone.SOFT1, 1);
    }
}
