/*
 * Simulates and draws one level of a top-down driving and shooting game on a grid of 8x8-pixel
 * cells. A level is set up by reset, loadLevel (which fills tiles, actors, beacons and the start
 * cell from a text file) and prepare, in that order. Each play tick then calls checkResult, which
 * runs step to move the unit, shells and enemies and turns the outcome into a result code.
 * Turning, firing and orders change the unit's state between ticks. drawField must run before
 * drawHud, since it stores the Graphics that drawHud paints with.
 */
package dalbelio.DStrike;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The field of one level and the unit the player drives on it. Tiles: 0 ground, 1..10 things to
 * pick up (coin, gem, key, potion, scroll, extra life, bomb, ring, amulet, relic), 11..13 scenery,
 * 14..26 walls. Stages: 1 wreck every enemy, 2 drive to every beacon, 3 pick up every key, 4 and
 * on drive back to the start cell.
 */
public final class Game {
    /**
     * Sine of the 8 headings times 1000; heading 0 is up, each step 45 degrees clockwise.
     */
    final int[] sines = {0, 707, 1000, 707, 0, -707, -1000, -707};
    /**
     * Cells are 8 px square: cell (col, row) covers pixels col*8..col*8+7, and a thing placed in
     * it has its centre at col*8+4.
     */
    final int cellW = 8;
    final int cellH = 8;

    /**
     * Map size in cells; tiles holds the map row by row, with cell (col, row) at index row *
     * mapCols + col.
     */
    int mapCols;
    int mapRows;
    byte[] tiles;
    /**
     * Enemies (kind 81) and shells (kind 106) share this list; wrecked enemies stay in it with
     * health 0.
     */
    Vector actors = new Vector();
    Vector beacons = new Vector();
    /**
     * Indexes into actors of the level's first enemies, at most 10, with -1 in unused slots;
     * prepare sets them.
     */
    int[] markers = new int[10];

    /**
     * The unit's centre in whole pixels, taken from unitX and unitY by truncation.
     */
    int cursorX;
    int cursorY;
    int headIndex;
    /**
     * Pixels per tick along the hull heading; 0 keeps the unit still.
     */
    int speed;
    /**
     * 1 while the unit may drive; step sets it to 0 on meeting a wall, and in this class only
     * reset sets it back to 1.
     */
    int moving;
    /**
     * Turret offset from the hull in quarter turns, so a shell's heading is (headIndex + 2 *
     * turret) mod 8.
     */
    int turret;
    int order;
    boolean showPaths;

    /**
     * The current objective; stageDone treats any stage of 4 or more as driving back to the start
     * cell.
     */
    int stage;
    /**
     * Ticks spent in the current stage: step adds one per tick, and finishing a stage sets it to
     * 0.
     */
    int stageTimer;
    /**
     * Read from the map's first line; a stage's time bar spans 10 * stageLimit ticks.
     */
    int stageLimit;
    int gameResult;
    /**
     * Summed over levels won: each adds (10 * stageLimit - stageTimer) / 10.
     */
    int timeLeft;

    /**
     * Run counters; reset clears them only when Assets.level is 1, so they add up over the levels
     * of a run.
     */
    int shots;
    int hits;
    int coins;
    int gems;
    int keys;
    int potions;
    int scrolls;
    int lives;
    int bombs;
    int rings;
    int amulets;
    int relics;

    /**
     * The view's size in pixels, used by drawField to centre and clamp the view.
     */
    private int width;
    private int height;
    /**
     * Pixel centre of the map's 'S' cell.
     */
    private int startX;
    private int startY;
    /**
     * The unit's position in thousandths of a pixel, so that diagonal moves are not lost.
     */
    private int unitX;
    private int unitY;
    /**
     * Stored by drawField and used by drawHud and drawRow.
     */
    private Graphics graphics;

    public Game(int width, int height) {
        this.width = width;
        this.height = height;
        lives = 3;
    }

    /**
     * Forgets the last level. The counters carry over, except on level 1, where a new run starts.
     */
    void reset() {
        actors.removeAllElements();
        beacons.removeAllElements();
        stage = 1;
        stageTimer = 0;
        gameResult = 0;
        speed = 0;
        // moving = 1 so the unit drives as soon as speed is set.
        moving = 1;
        headIndex = 0;
        turret = 0;
        order = 1;
        showPaths = false;
        if (Assets.level == 1) {
            shots = hits = coins = gems = keys = potions = scrolls = 0;
            bombs = rings = amulets = relics = timeLeft = 0;
            lives = 3;
        }
        // A run that lost every life starts the next level with 3 again, even when the other
        // counters carry over.
        if (lives <= 0) {
            lives = 3;
        }
    }

    /**
     * Reads /l<level>.map: the stage limit, then one line per map row.
     */
    void loadLevel(int level) {
        // Any failure, a missing file included, is printed and swallowed, leaving whatever was set
        // before it.
        try {
            InputStream input = getClass().getResourceAsStream("/l" + level + ".map");
            Vector lines = new Vector();
            StringBuffer line = new StringBuffer();
            int ch;
            // Bytes are split on '\n' with '\r' dropped, so both line endings work; each byte
            // becomes one char, and a line is stored only once its '\n' is read.
            while ((ch = input.read()) != -1) {
                if (ch == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (ch != '\r') {
                    line.append((char) ch);
                }
            }
            input.close();
            stageLimit = Integer.parseInt((String) lines.elementAt(0));
            // Every line after the first is a map row, and the first row's length sets the width:
            // level 1 has 32 rows of 30 cells.
            mapRows = lines.size() - 1;
            mapCols = ((String) lines.elementAt(1)).length();
            tiles = new byte[mapCols * mapRows];
            for (int row = 0; row < mapRows; row++) {
                String cells = (String) lines.elementAt(row + 1);
                for (int col = 0; col < cells.length(); col++) {
                    char c = cells.charAt(col);
                    // Centre pixel of the cell: col 18, row 11 gives (148, 92).
                    int x = col * cellW + cellW / 2;
                    int y = row * cellH + cellH / 2;
                    // '1'..'9' give tiles 1..9 and 'a'..'q' give 10..26; 'E', 'B', 'S' and any
                    // other char leave ground under them.
                    if (c >= '1' && c <= '9') {
                        tiles[row * mapCols + col] = (byte) (c - '0');
                    } else if (c >= 'a' && c <= 'q') {
                        tiles[row * mapCols + col] = (byte) (c - 'a' + 10);
                    } else if (c == 'E') {
                        // Enemies start with 2 health, so two shell hits or one bomb wreck them.
                        actors.addElement(new Actor(81, x, y, 2));
                    } else if (c == 'B') {
                        beacons.addElement(new Beacon(70, x, y));
                    } else if (c == 'S') {
                        startX = x;
                        startY = y;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Puts the unit on the start cell and marks the level's enemies.
     */
    void prepare() {
        // Scaled by 1000 to match the thousandths that step adds.
        unitX = startX * 1000;
        unitY = startY * 1000;
        cursorX = startX;
        cursorY = startY;
        int marker = 0;
        for (int i = 0; i < markers.length; i++) {
            markers[i] = -1;
        }
        // Enemies past the tenth go unmarked.
        for (int i = 0; i < actors.size() && marker < markers.length; i++) {
            if (((Actor) actors.elementAt(i)).kind == 81) {
                markers[marker++] = i;
            }
        }
    }

    void finishLevel() {
        stage = 1;
        stageTimer = 0;
        Assets.messageIndex = 0;
    }

    void clear() {
        // Drops the map; step and drawField need a level loaded again before they are used.
        tiles = null;
        actors.removeAllElements();
        beacons.removeAllElements();
    }

    void rotate() {
        // Adding 7 mod 8 turns 45 degrees counter-clockwise: heading 0 (up) becomes 7 (up-left).
        headIndex = (headIndex + 7) % 8;
    }

    /**
     * A shell leaves the unit along the turret's heading.
     */
    void fire() {
        // The shell starts at the unit's centre with 30 ticks; moveShell spends one per 4 px move
        // and removes it on its 30th.
        Actor shell = new Actor(106, cursorX, cursorY, 30);
        // For example, heading 1 with turret 1 gives heading 3, down-right.
        shell.heading = (headIndex + 2 * turret) % 8;
        actors.addElement(shell);
        shots++;
    }

    /**
     * Carries out the order: 1 scout, 4 drop a bomb, 8 use a potion.
     */
    void carryOutOrder() {
        if (order == 1) {
            // Scouting only sets showPaths; reset clears it.
            showPaths = true;
        } else if (order == 4 && bombs > 0) {
            bombs--;
            for (int i = 0; i < actors.size(); i++) {
                Actor enemy = (Actor) actors.elementAt(i);
                // The bomb reaches live enemies within 2 cells (16 px, inclusive) on both axes;
                // each takes 2 damage, enough to wreck one at full health, and hits counts each
                // enemy struck.
                if (enemy.kind == 81 && enemy.health > 0 && Math.abs(enemy.x - cursorX) <= 2 * cellW
                        && Math.abs(enemy.y - cursorY) <= 2 * cellH) {
                    enemy.health -= 2;
                    hits++;
                }
            }
        } else if (order == 8 && potions > 0) {
            potions--;
            lives++;
        }
    }

    /**
     * One play tick: 1..3 a stage done, 4 a life lost, 5 time running out, 6 the level won, 7 the
     * last life gone, otherwise 0.
     */
    int checkResult() {
        // livesBefore tells the tick that lost a life apart from later ticks.
        int livesBefore = lives;
        if (lives > 0) {
            step();
        }
        if (lives <= 0) {
            // Pushes the timer past the whole bar, so drawHud draws it empty; 7 comes only on the
            // tick the last life went, and 0 on every later call.
            stageTimer = 10 * stageLimit + 1;
            return livesBefore > 0 ? 7 : 0;
        }
        // A lost life outranks a finished stage on the same tick.
        if (lives < livesBefore) {
            return 4;
        }
        if (stageDone()) {
            // Finishing stage 4 wins the level: with stageLimit 110 and stageTimer 1 this adds
            // (1100 - 1) / 10 = 109 to timeLeft.
            if (stage >= 4) {
                gameResult = 6;
                timeLeft += (10 * stageLimit - stageTimer) / 10;
                return 6;
            }
            stage++;
            stageTimer = 0;
            // Returns the number of the stage just finished, 1..3.
            return stage - 1;
        }
        // Equality makes the warning come on one tick per stage, at 80% of the bar: tick 880 when
        // stageLimit is 110.
        if (stageTimer == 8 * stageLimit) {
            return 5;
        }
        return 0;
    }

    /**
     * Stage 1 needs no live enemy, 2 no beacon left, 3 no key tile (3) left, and any later stage
     * the unit in the start cell.
     */
    private boolean stageDone() {
        if (stage == 1) {
            for (int i = 0; i < actors.size(); i++) {
                Actor actor = (Actor) actors.elementAt(i);
                if (actor.kind == 81 && actor.health > 0) {
                    return false;
                }
            }
            return true;
        }
        if (stage == 2) {
            return beacons.size() == 0;
        }
        if (stage == 3) {
            for (int i = 0; i < tiles.length; i++) {
                if (tiles[i] == 3) {
                    return false;
                }
            }
            return true;
        }
        // Compares cell columns and rows, not pixels, so any point of the start cell counts.
        return cursorX / cellW == startX / cellW && cursorY / cellH == startY / cellH;
    }

    /**
     * One tick of the field: the unit, pick-ups, beacons, shells and enemies.
     */
    void step() {
        stageTimer++;
        if (moving == 1 && speed != 0) {
            // x moves by the sine and y by sines[(h + 6) % 8], minus the cosine: at speed 3 on
            // heading 0 the unit rises 3000 thousandths, 3 px, per tick.
            int nextX = unitX + speed * sines[headIndex];
            int nextY = unitY + speed * sines[(headIndex + 6) % 8];
            // The whole 6x6 box is tested at the new pixel; if it would touch a wall, the unit
            // stays put and stops.
            if (blocked(nextX / 1000, nextY / 1000)) {
                moving = 0;
            } else {
                unitX = nextX;
                unitY = nextY;
                cursorX = unitX / 1000;
                cursorY = unitY / 1000;
            }
        }
        // Only the cell under the unit's centre is picked up.
        int cell = cursorY / cellH * mapCols + cursorX / cellW;
        if (tiles[cell] >= 1 && tiles[cell] <= 10) {
            pickUp(tiles[cell]);
            tiles[cell] = 0;
        }
        // Walks backwards so that removing an element does not skip the next one.
        for (int i = beacons.size() - 1; i >= 0; i--) {
            Beacon beacon = (Beacon) beacons.elementAt(i);
            // A beacon is reached when the unit's centre is under one cell (8 px) away on both
            // axes.
            if (Math.abs(beacon.x - cursorX) < cellW && Math.abs(beacon.y - cursorY) < cellH) {
                beacons.removeElementAt(i);
            }
        }
        // Going backwards, elements added later, such as shells fired after the map's enemies,
        // move first.
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.kind == 106) {
                if (!moveShell(actor)) {
                    actors.removeElementAt(i);
                }
            } else if (actor.health > 0) {
                moveEnemy(actor);
            }
        }
    }

    /**
     * Tile 10 falls to default and counts as a relic; step calls this only with 1..10.
     */
    private void pickUp(int tile) {
        switch (tile) {
            case 1:
                coins++;
                break;
            case 2:
                gems++;
                break;
            case 3:
                keys++;
                break;
            case 4:
                potions++;
                break;
            case 5:
                scrolls++;
                break;
            case 6:
                lives++;
                break;
            case 7:
                bombs++;
                break;
            case 8:
                rings++;
                break;
            case 9:
                amulets++;
                break;
            default:
                relics++;
                break;
        }
    }

    /**
     * Moves a shell 4 px; false when it has ended at a wall, the map's edge, an enemy or its
     * last tick.
     */
    private boolean moveShell(Actor shell) {
        shell.health--;
        // along(4, 707) rounds 2.828 to 3, so a diagonal shell moves 3 px on each axis.
        shell.x += along(4, sines[shell.heading]);
        shell.y += along(4, sines[(shell.heading + 6) % 8]);
        if (shell.health <= 0 || wall(shell.x, shell.y)) {
            return false;
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor enemy = (Actor) actors.elementAt(i);
            // Being under 4 px from a live enemy's centre on both axes is a hit; only the first
            // such enemy in list order loses 1 health.
            if (enemy.kind == 81 && enemy.health > 0 && Math.abs(enemy.x - shell.x) < cellW / 2
                    && Math.abs(enemy.y - shell.y) < cellH / 2) {
                enemy.health--;
                hits++;
                return false;
            }
        }
        return true;
    }

    /**
     * A live enemy within 6 cells closes in 1 px; reaching the unit wrecks it and costs a life.
     */
    private void moveEnemy(Actor enemy) {
        int dx = cursorX - enemy.x;
        int dy = cursorY - enemy.y;
        // Beyond 6 cells (48 px) on either axis the enemy waits.
        if (Math.abs(dx) > 6 * cellW || Math.abs(dy) > 6 * cellH) {
            return;
        }
        // The enemy steps 1 px toward the unit on each axis, trying x and y apart, so it slides
        // along a wall it cannot cross; the wall test uses only its centre point.
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        if (!wall(enemy.x + stepX, enemy.y)) {
            enemy.x += stepX;
        }
        if (!wall(enemy.x, enemy.y + stepY)) {
            enemy.y += stepY;
        }
        // Coming under one cell away on both axes wrecks the enemy and costs a life, which
        // checkResult reports as 4 or 7.
        if (Math.abs(cursorX - enemy.x) < cellW && Math.abs(cursorY - enemy.y) < cellH) {
            enemy.health = 0;
            lives--;
        }
    }

    /**
     * distance * sine / 1000, rounded half away from zero.
     */
    private static int along(int distance, int sine) {
        // For distance 4 and sine -707: (-2828 - 500) / 1000 = -3, since Java division truncates
        // toward zero.
        return (distance * sine + (sine < 0 ? -500 : 500)) / 1000;
    }

    /**
     * The unit is 6 x 6 px: blocked when a corner is in a wall or off the map.
     */
    private boolean blocked(int x, int y) {
        return wall(x - 3, y - 3) || wall(x + 3, y - 3) || wall(x - 3, y + 3) || wall(x + 3, y + 3);
    }

    private boolean wall(int x, int y) {
        // Off-map counts as wall, so neither the unit, shells nor enemies leave the map.
        if (x < 0 || y < 0 || x >= mapCols * cellW || y >= mapRows * cellH) {
            return true;
        }
        // Tiles 14 and up are walls; pick-ups and scenery (11..13) can be crossed.
        return tiles[y / cellH * mapCols + x / cellW] >= 14;
    }

    /**
     * The part of the map around the unit, kept inside the map.
     */
    void drawField(Graphics g) {
        graphics = g;
        // Centres the view on the unit, then clamps it to the map: level 1 is 240 px wide, so with
        // a 128 px view and cursorX 148, viewX = min(84, 112) = 84; max(0, ...) keeps a map
        // smaller than the view at its corner.
        int viewX = Math.max(0, Math.min(cursorX - width / 2, mapCols * cellW - width));
        int viewY = Math.max(0, Math.min(cursorY - height / 2, mapRows * cellH - height));
        g.setClip(0, 0, width, height);
        g.setColor(150, 130, 80);
        g.fillRect(0, 0, width, height);
        // Only rows and columns overlapping the view are drawn.
        for (int row = viewY / cellH; row < mapRows && row * cellH < viewY + height; row++) {
            for (int col = viewX / cellW; col < mapCols && col * cellW < viewX + width; col++) {
                int tile = tiles[row * mapCols + col];
                int x = col * cellW - viewX;
                int y = row * cellH - viewY;
                if (tile >= 14) {
                    g.setColor(90, 80, 60);
                    g.fillRect(x, y, cellW, cellH);
                } else if (tile > 0) {
                    // Pick-ups are drawn gold and scenery green, both inset 2 px.
                    g.setColor(tile <= 10 ? 0xffd700 : 0x507030);
                    g.fillRect(x + 2, y + 2, cellW - 4, cellH - 4);
                }
            }
        }
        g.setColor(0x0000ff);
        for (int i = 0; i < beacons.size(); i++) {
            Beacon beacon = (Beacon) beacons.elementAt(i);
            g.drawRect(beacon.x - viewX - 3, beacon.y - viewY - 3, 6, 6);
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.kind == 106) {
                g.setColor(0xffffff);
                g.fillRect(actor.x - viewX - 1, actor.y - viewY - 1, 2, 2);
            } else {
                g.setColor(actor.health > 0 ? 0xff0000 : 0x404040);
                g.fillRect(actor.x - viewX - 3, actor.y - viewY - 3, 6, 6);
            }
        }
        int x = cursorX - viewX;
        int y = cursorY - viewY;
        // Same rule as fire, so the black turret line points where a shell would go.
        int turretHeading = (headIndex + 2 * turret) % 8;
        g.setColor(0x00c000);
        g.fillRect(x - 3, y - 3, 6, 6);
        g.setColor(0xffffff);
        g.drawLine(x, y, x + along(6, sines[headIndex]), y + along(6, sines[(headIndex + 6) % 8]));
        g.setColor(0);
        g.drawLine(x, y, x + along(4, sines[turretHeading]), y + along(4, sines[(turretHeading + 6) % 8]));
    }

    /**
     * Lives, bombs and potions as rows of squares, and the stage's time left as a bar.
     */
    void drawHud() {
        drawRow(0x00c000, lives, 2);
        drawRow(0x000000, bombs, 8);
        drawRow(0xff00ff, potions, 14);
        int limit = 10 * stageLimit;
        graphics.setColor(0xffff00);
        // The bar is 46 px at the stage's start and shrinks with stageTimer: with stageLimit 110,
        // at tick 550 it is 46 * 550 / 1100 = 23 px, and it is empty from 10 * stageLimit on.
        graphics.fillRect(2, 20, limit > stageTimer ? 46 * (limit - stageTimer) / limit : 0, 3);
    }

    private void drawRow(int color, int count, int y) {
        graphics.setColor(color);
        // At most 8 squares are drawn, however high the count.
        for (int i = 0; i < count && i < 8; i++) {
            graphics.fillRect(2 + i * 6, y, 4, 4);
        }
    }
}
