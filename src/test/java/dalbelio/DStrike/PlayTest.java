/*
 * Drives the game end to end through the Phone helper, pressing keys, waiting for screen states
 * and checking fields on Game, Assets and HighScores. Each test starts from the menu, starts a
 * game and returns to the menu, because one phone instance is started once and shared by all
 * tests. Game fields are changed through Phone.onTicks rather than directly from the test thread.
 * The stored high-score table is read with fresh HighScores objects, and tests that overwrite it
 * save the earlier copy back at the end.
 */
package dalbelio.DStrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game as a player runs it from the menu. Each test starts and ends on the menu.
 */
public class PlayTest {
    /**
     * Runs once before the whole class, so every test inherits whatever screen the previous test
     * left, which is why each one ends with quitToMenu or an equivalent press.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Star followed by the first soft key, the same pair the quit-prompt test uses after it
     * declines once with the second soft key.
     */
    private static void quitToMenu() throws Exception {
        Phone.press(Canvas.KEY_STAR, 21);
        Phone.press(Phone.SOFT1, 1);
    }

    /**
     * Presses every entry of Assets.keySequence in order; each caller then waits for state 19 or
     * 20 instead of finishing the stage's objectives.
     */
    private static void typeKeySequence() throws Exception {
        for (int i = 0; i < Assets.keySequence.length; i++) {
            Phone.press(Assets.keySequence[i]);
        }
    }

    @Test
    public void newGameLoadsThroughTheIntroAndBriefingToPlay() throws Exception {
        MenuTest.openItem(1, 6);
        // The level is checked only after this wait, so the briefing screen has loaded level 1
        // before the scroll keys are pressed.
        Phone.waitState(19, 5000);
        assertEquals(1, Assets.level);
        Phone.press(Phone.DOWN);
        assertEquals(-1, Assets.scrollY);
        Phone.press(Phone.UP);
        assertEquals(3, Assets.scrollY);
        Phone.press(Phone.FIRE, 8);
        assertEquals(0, Assets.messageIndex);
        Phone.press(Phone.FIRE, 10);
        assertEquals(1, Phone.game().stage);
        quitToMenu();
    }

    @Test
    public void playKeysDriveFireAndGiveOrders() throws Exception {
        Phone.newGame();
        Game game = Phone.game();
        Phone.press(Phone.UP);
        assertEquals(1, game.speed);
        Phone.press(Phone.DOWN);
        assertEquals(0, game.speed);
        Phone.press(Phone.LEFT);
        assertEquals(7, game.headIndex);
        Phone.press('3');
        assertEquals(1, game.turret);
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.shots);
        Phone.press('1');
        Phone.press(Phone.FIRE);
        assertTrue(game.showPaths);
        // The bomb and potion counts are set first, so the '7' and '9' orders have something to
        // spend: bombs go from 2 to 1 and potions from 1 to 0.
        Phone.onTicks(() -> game.bombs = 2);
        Phone.press('7');
        Phone.press(Phone.FIRE);
        assertEquals(1, game.bombs);
        Phone.onTicks(() -> game.potions = 1);
        Phone.press('9');
        Phone.press(Phone.FIRE);
        assertEquals(0, game.potions);
        assertEquals(4, game.lives);
        quitToMenu();
    }

    @Test
    public void mapMessageAndStatisticsScreens() throws Exception {
        Phone.newGame();
        Phone.press(Phone.RIGHT);
        // Pound with the count 7 opens the map; the RIGHT presses after it page onward to the
        // statistics whose values are asserted.
        Phone.press(Canvas.KEY_POUND, 7);
        Phone.press(Phone.RIGHT, 17);
        Phone.press(Phone.RIGHT, 18);
        assertEquals(-3, Assets.statValues[0]);
        assertEquals(1, Assets.statValues[3]);
        assertEquals(3, Assets.statValues[6]);
        Phone.press(Phone.RIGHT, 7);
        // Paging back with LEFT and then FIRE returns to play, and the shot fired by the earlier
        // RIGHT press is still counted.
        Phone.press(Phone.LEFT, 18);
        Phone.press(Phone.LEFT, 17);
        Phone.press(Phone.FIRE, 10);
        assertEquals(1, Phone.game().shots);
        quitToMenu();
    }

    /**
     * On level 4, stage 1, the map marks ten enemies; with eleven on the field it is still drawn
     * through to the unit's white cursor.
     */
    @Test
    public void mapMarksTenOfElevenEnemies() throws Exception {
        Phone.newGame();
        final Game game = Phone.game();
        Phone.press(Canvas.KEY_POUND, 7);
        // Replaces the field with eleven actors in one column at x 81 and y from 20 to 180 in
        // steps of 16. prepare is called after level and actors change so the new stage layout
        // takes effect.
        Phone.onTicks(() -> {
            Assets.level = 4;
            game.actors.removeAllElements();
            for (int i = 0; i < 11; i++) {
                game.actors.addElement(new Actor(81, 20 + 16 * i, 40, 2));
            }
            game.prepare();
        });
        final Image screen = Image.createImage(128, 160);
        Phone.onTicks(() -> Phone.canvas.paint(screen.getGraphics()));
        int[] pixel = new int[1];
        // Converts the cursor position to a map cell by integer division and scales it by two;
        // with cursorX 80 and cellW 16 the x is 3 + 5 * 2 - 8 = 5.
        screen.getRGB(pixel, 0, 1, 3 + game.cursorX / game.cellW * 2 - 8, 3 + game.cursorY / game.cellH * 2 - 8, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        // Puts level 1 back and empties the actors, so the FIRE presses that follow can leave the
        // map and play from a known state.
        Phone.onTicks(() -> {
            Assets.level = 1;
            game.actors.removeAllElements();
        });
        Phone.press(Phone.FIRE, 8);
        Phone.press(Phone.FIRE, 10);
        quitToMenu();
    }

    @Test
    public void quitPromptNoReturnsToPlayYesToTheMenu() throws Exception {
        Phone.newGame();
        Phone.press(Canvas.KEY_STAR, 21);
        Phone.press(Phone.SOFT2, 10);
        quitToMenu();
    }

    /**
     * Each stage's objective met in turn gives its message; back at the start the level is won,
     * saved as progress, and the next level loads. Continue then starts the saved level.
     */
    @Test
    public void stagesLeadToTheNextLevelAndContinueResumesIt() throws Exception {
        Phone.newGame();
        final Game game = Phone.game();
        // Zeroing every actor's health meets the first objective, and message 1 is expected once
        // state 8 is reached.
        Phone.onTicks(() -> {
            for (int i = 0; i < game.actors.size(); i++) {
                ((Actor) game.actors.elementAt(i)).health = 0;
            }
        });
        Phone.waitState(8, 2000);
        assertEquals(1, Assets.messageIndex);
        Phone.press(Phone.FIRE, 10);
        // Clearing the beacons meets the second objective, which brings message 2.
        Phone.onTicks(() -> game.beacons.removeAllElements());
        Phone.waitState(8, 2000);
        assertEquals(2, Assets.messageIndex);
        Phone.press(Phone.FIRE, 10);
        Phone.onTicks(() -> {
            // Setting every tile of value 3 to 0 meets the third objective, which brings message
            // 3.
            for (int i = 0; i < game.tiles.length; i++) {
                if (game.tiles[i] == 3) {
                    game.tiles[i] = 0;
                }
            }
        });
        Phone.waitState(8, 2000);
        assertEquals(3, Assets.messageIndex);
        Phone.press(Phone.FIRE, 10);
        Phone.waitState(19, 5000);
        assertEquals(2, Assets.level);
        // A fresh HighScores reads the stored record, so these asserts check what was saved and
        // not the game's copy.
        HighScores saved = new HighScores();
        saved.load();
        assertEquals(2, saved.getProgress());
        assertTrue(saved.bonus > 0);
        Phone.press(Phone.FIRE, 10);
        quitToMenu();

        // The menu cursor must be on the first item, and level is reset to 1, so the FIRE press
        // can only reach level 2 by loading saved progress.
        Phone.waitMenu();
        assertEquals(0, Phone.getInt("currentIndex"));
        Assets.level = 1;
        Phone.press(Phone.FIRE, 6);
        assertEquals(2, Assets.level);
        // The timer restarts at the stored bonus and the shot count at zero.
        assertEquals(saved.bonus, game.timeLeft);
        assertEquals(0, game.shots);
        Phone.waitState(19, 5000);
        Phone.press(Phone.FIRE, 10);
        quitToMenu();
    }

    @Test
    public void keySequenceWinsTheLevelAndTheLastOneShowsVictory() throws Exception {
        Phone.newGame();
        typeKeySequence();
        Phone.waitState(19, 5000);
        assertEquals(2, Assets.level);
        Phone.press(Phone.FIRE, 10);
        // Jumping to level 4 makes the next win go past the last level, so state 20 is reached
        // with level 5.
        Phone.onTicks(() -> Assets.level = 4);
        typeKeySequence();
        Phone.waitState(20, 2000);
        // After half a second the state is checked again, to confirm that state 20 stays and does
        // not move on by itself.
        Thread.sleep(500);
        assertEquals(20, Phone.state());
        assertEquals(5, Assets.level);
        Phone.press(Phone.FIRE, 1);
    }

    /**
     * Level 1 is won with a record. On level 2 the last life goes with a score that beats none of
     * a full table, so the game over leads back to the menu.
     */
    @Test
    public void lastLifeGoneEndsTheGame() throws Exception {
        Phone.newGame();
        final Game game = Phone.game();
        Phone.press(Phone.RIGHT);
        typeKeySequence();
        Phone.waitState(19, 5000);
        assertTrue(((Boolean) Phone.get("newRecord")).booleanValue());
        Phone.press(Phone.FIRE, 10);
        // One copy keeps the stored table so it can be saved back at the end; the second copy
        // fills nine entries with 100000 so the coming score beats none of them.
        HighScores table = new HighScores();
        table.load();
        HighScores full = new HighScores();
        full.load();
        for (int i = 0; i < 9; i++) {
            full.scores[i] = 100000;
        }
        full.save();
        // With one life left, moving the first actor onto the cursor costs that life, and message
        // 8 follows.
        Phone.onTicks(() -> {
            game.lives = 1;
            ((Actor) game.actors.elementAt(0)).x = game.cursorX;
            ((Actor) game.actors.elementAt(0)).y = game.cursorY;
        });
        Phone.waitState(8, 2000);
        assertEquals(8, Assets.messageIndex);
        Phone.press(Phone.FIRE, 11);
        Phone.press(Phone.FIRE, 1);
        // Writes the earlier table back so later tests see the record from level 1 and not the
        // full table.
        table.save();
    }

    /**
     * Level 1, stage 4 gets a fresh timer; stage 5 running out ends the game. The score is a
     * record, so a name is typed by multi-tap and saved with a soft key.
     */
    @Test
    public void timeRunsOutAndARecordTakesAName() throws Exception {
        Phone.newGame();
        final Game game = Phone.game();
        Phone.press(Phone.RIGHT);
        Phone.onTicks(() -> {
            game.stage = 4;
            // Puts the timer just past ten times the limit; within 200 ms the stage advances to 5
            // and the timer restarts below 10.
            game.stageTimer = 10 * game.stageLimit + 1;
            game.cursorX = 20;
        });
        Thread.sleep(200);
        assertEquals(5, game.stage);
        assertTrue(game.stageTimer < 10);
        Phone.onTicks(() -> game.stageTimer = 10 * game.stageLimit + 1);
        Phone.waitState(11, 2000);
        assertTrue(Assets.resultText[0].indexOf("очки : 10|") > 0);
        Phone.press(Phone.FIRE, 4);
        // The slot of the new record is read before typing, so the saved name and score can be
        // checked at that index.
        int slot = Phone.getInt("editIndex");
        // This exact run of presses, the 1400 ms pause and the cursor moves is what the assertions
        // expect to spell "БДА" padded with spaces.
        Phone.press('2');
        Phone.press('2');
        Phone.press('3');
        Thread.sleep(1400);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        Phone.press('2');
        Phone.press(Phone.SOFT2, 1);

        HighScores table = new HighScores();
        table.load();
        assertEquals("БДА   ", table.names[slot]);
        assertEquals(10, table.scores[slot]);
        // Opening the high-score screen from the menu checks that the loaded table shown there
        // holds the same name.
        MenuTest.openItem(2, 4);
        assertEquals("БДА   ", ((HighScores) Phone.get("highScores")).names[slot]);
        Phone.press(Phone.SOFT1, 1);
    }
}
