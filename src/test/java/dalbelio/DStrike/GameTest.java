/*
 * Tests Game directly on level 1 loaded from its map file, without the emulator: each test drives
 * step, checkResult, fire and carryOutOrder and checks positions, counters and result codes.
 * Enemies added by enemyAt follow the map's two in the list.
 */
package dalbelio.DStrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the field, on level 1: the unit starts at cell (18, 11), pixel (148, 92), with a
 * wall right below it and open ground up to the map's top wall.
 */
public class GameTest {
    private Game game;

    @Before
    public void loadLevelOne() {
        // reset clears the counters only on level 1, so the level is set before it.
        Assets.level = 1;
        game = new Game(128, 160);
        game.reset();
        game.loadLevel(1);
        game.prepare();
    }

    private Actor enemyAt(int x, int y) {
        Actor enemy = new Actor(81, x, y, 2);
        game.actors.addElement(enemy);
        return enemy;
    }

    @Test
    public void levelFileIsRead() {
        // The first map line gives the limit; the map has 30 x 32 cells, two enemies, both marked,
        // and two beacons.
        assertEquals(110, game.stageLimit);
        assertEquals(30, game.mapCols);
        assertEquals(32, game.mapRows);
        assertEquals(2, game.actors.size());
        assertEquals(2, game.beacons.size());
        assertEquals(0, game.markers[0]);
        assertEquals(1, game.markers[1]);
        assertEquals(-1, game.markers[2]);
        assertEquals(148, game.cursorX);
        assertEquals(92, game.cursorY);
    }

    @Test
    public void wallsStopTheUnitUntilItIsSetGoingAgain() {
        // Heading 4 is down; the wall below blocks the first move and stops the unit.
        game.headIndex = 4;
        game.speed = 3;
        game.step();
        assertEquals(92, game.cursorY);
        assertEquals(0, game.moving);
        // Turning alone does not restart a stopped unit.
        game.headIndex = 0;
        game.step();
        assertEquals(92, game.cursorY);
        game.moving = 1;
        // At 3 px a tick the unit climbs 27 times, from 92 to 11; one more move would put its top
        // corners at y 5, in the top wall row, so it stops there.
        for (int i = 0; i < 40; i++) {
            game.step();
        }
        assertEquals(11, game.cursorY);
        assertEquals(148, game.cursorX);
        assertEquals(0, game.moving);
    }

    @Test
    public void shellsFlyAlongTheTurret() {
        // Eight steps at 2 px carry the unit from y 92 to 76.
        game.speed = 2;
        for (int i = 0; i < 8; i++) {
            game.step();
        }
        game.speed = 0;
        // One 4 px shell move for each quarter turn of the turret on heading 0: up, right, down,
        // left.
        int[][] moves = {{0, -4}, {4, 0}, {0, 4}, {-4, 0}};
        for (int turret = 0; turret < 4; turret++) {
            game.turret = turret;
            game.fire();
            game.step();
            Actor shell = (Actor) game.actors.lastElement();
            assertEquals(148 + moves[turret][0], shell.x);
            assertEquals(76 + moves[turret][1], shell.y);
            game.actors.removeElement(shell);
        }
        // Heading 1 plus one quarter turn is heading 3, down-right; along rounds 4 * 0.707 to 3 px
        // on each axis.
        game.headIndex = 1;
        game.turret = 1;
        game.fire();
        game.step();
        Actor shell = (Actor) game.actors.lastElement();
        assertEquals(151, shell.x);
        assertEquals(79, shell.y);
        assertEquals(5, game.shots);
    }

    @Test
    public void shellsWreckEnemiesAndEnemiesCostLives() {
        // Three cells to the right; the shell, at 4 px a tick, meets the enemy closing at 1 px a
        // tick on the fifth tick at x 168 and takes one health.
        Actor enemy = enemyAt(172, 92);
        game.turret = 1;
        game.fire();
        for (int i = 0; i < 6; i++) {
            assertEquals(0, game.checkResult());
        }
        assertEquals(1, enemy.health);
        assertEquals(1, game.hits);
        assertEquals(3, game.actors.size());
        int result = 0;
        // The enemy then walks on from 167 until it is under 8 px from the unit, which wrecks it
        // and returns 4.
        for (int i = 0; i < 30 && result == 0; i++) {
            result = game.checkResult();
        }
        assertEquals(4, result);
        assertEquals(0, enemy.health);
        assertEquals(2, game.lives);
    }

    @Test
    public void lastLifeEndsTheGameOnce() {
        game.lives = 1;
        // Only 2 px away, the enemy touches the unit on the first tick.
        enemyAt(150, 92);
        assertEquals(7, game.checkResult());
        assertTrue(game.stageTimer > 10 * game.stageLimit);
        // 7 is not repeated once the last life is gone.
        assertEquals(0, game.checkResult());
    }

    @Test
    public void bombsAndPotionsNeedOneLeft() {
        // 16 px away is just inside the bomb's 2-cell reach; the first call has no bomb and
        // changes nothing.
        Actor enemy = enemyAt(164, 92);
        game.order = 4;
        game.carryOutOrder();
        assertEquals(2, enemy.health);
        game.bombs = 1;
        game.carryOutOrder();
        assertEquals(0, enemy.health);
        assertEquals(1, game.hits);
        assertEquals(0, game.bombs);
        // The map's first enemy is out of reach and untouched.
        assertEquals(2, ((Actor) game.actors.elementAt(0)).health);
        game.order = 8;
        game.carryOutOrder();
        assertEquals(3, game.lives);
        game.potions = 1;
        game.carryOutOrder();
        assertEquals(4, game.lives);
        assertEquals(0, game.potions);
        game.order = 1;
        game.carryOutOrder();
        assertTrue(game.showPaths);
    }

    @Test
    public void thingsArePickedUpButNotScenery() {
        // The cell under the unit, (18, 11).
        int cell = 11 * game.mapCols + 18;
        game.tiles[cell] = 3;
        game.step();
        assertEquals(1, game.keys);
        assertEquals(0, game.tiles[cell]);
        game.tiles[cell] = 6;
        game.step();
        assertEquals(4, game.lives);
        // Tile 12 is scenery and stays.
        game.tiles[cell] = 12;
        game.step();
        assertEquals(12, game.tiles[cell]);
    }

    @Test
    public void stagesFollowTheirObjectives() {
        // Clearing each objective in turn finishes stages 1 to 3; the unit already sits on its
        // start cell, so stage 4 ends on the next tick.
        assertEquals(0, game.checkResult());
        for (int i = 0; i < 2; i++) {
            ((Actor) game.actors.elementAt(i)).health = 0;
        }
        assertEquals(1, game.checkResult());
        assertEquals(2, game.stage);
        assertEquals(0, game.stageTimer);
        game.beacons.removeAllElements();
        assertEquals(2, game.checkResult());
        for (int i = 0; i < game.tiles.length; i++) {
            if (game.tiles[i] == 3) {
                game.tiles[i] = 0;
            }
        }
        assertEquals(3, game.checkResult());
        game.timeLeft = 10;
        assertEquals(6, game.checkResult());
        assertEquals(6, game.gameResult);
        // 10 plus (1100 - 1) / 10, the stage timer being 1.
        assertEquals(10 + 109, game.timeLeft);
    }

    @Test
    public void timeWarningComesOnceAStage() {
        // The next tick brings the timer to 8 * 110 = 880.
        game.stageTimer = 8 * game.stageLimit - 1;
        assertEquals(5, game.checkResult());
        assertEquals(0, game.checkResult());
    }

    @Test
    public void countersCarryToTheNextLevelAndClearForANewRun() {
        // Level 2 keeps the counters but refills the lost lives; level 1 then clears them.
        game.shots = 5;
        game.lives = 0;
        Assets.level = 2;
        game.reset();
        assertEquals(5, game.shots);
        assertEquals(3, game.lives);
        assertEquals(0, game.actors.size());
        game.lives = 1;
        Assets.level = 1;
        game.reset();
        assertEquals(0, game.shots);
        assertEquals(3, game.lives);
    }
}
