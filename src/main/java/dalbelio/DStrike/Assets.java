package dalbelio.DStrike;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Strings, layout values and shared state for a 128x160 screen. The strings are filled by
 * GameCanvas from /string.str.
 */
public final class Assets {
    /**
     * Main menu items: continue, new game, high scores, help, text page, exit.
     */
    public static final int menuItemCount = 6;
    public static String[] menuItems = new String[menuItemCount];
    public static String helpText = "";
    public static String[] chapterTitles = new String[4];
    public static String[] messages = new String[9];
    public static String pageText = "";

    public static int level = 1;
    public static int messageIndex = 0;
    public static int scrollY = 3;
    public static String[] resultText = {""};

    /**
     * Statistics screen: 3 stage objectives, then shots, hits, items found, lives, bombs, rings,
     * amulets and relics. statsTemplate holds one '-' per value.
     */
    public static int[] statValues = new int[11];
    public static String statsTemplate = "||-|-|-|-|-|-|-|-|-|-|-";
    public static String statsLabel = "||этап 1|этап 2|этап 3|выстрелы|попадания|находки|жизни|бомбы|кольца|амулеты|реликвии";

    public static int[] bgColor = {232, 183, 112};

    /**
     * The window inside the menu's frame panel in which the item name slides.
     */
    public static int slideX = 14;
    public static int slideY = 136;
    public static int slideWidth = 100;
    public static int slideHeight = 8;
    public static int blinkPeriod = 20;
    public static int textX = 3;

    /**
     * Multi-tap letters of the digit keys 0..9 for name entry.
     */
    public static String[] digitChars = {
        "0", ".,?!1", "АБВГ2", "ДЕЖЗ3", "ИЙКЛ4", "МНОП5", "РСТУ6", "ФХЦЧ7", "ШЩЪЫ8", "ЬЭЮЯ9"
    };

    /**
     * Digit keys 0 8 0 2 0 typed during play win the level.
     */
    public static int[] keySequence = {
        Canvas.KEY_NUM0, Canvas.KEY_NUM8, Canvas.KEY_NUM0, Canvas.KEY_NUM2, Canvas.KEY_NUM0
    };

    private static Random random = new Random();

    public static int random(int n) {
        return Math.abs(random.nextInt() % n);
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception ex) {
            return null;
        }
    }
}
