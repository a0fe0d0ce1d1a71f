/*
 * Runs the whole game as one full-screen canvas driven by a numbered state field. Each tick of run
 * sleeps for the state's frame time, calls update to advance that state, then asks for a repaint.
 * keyPressed turns key codes into action numbers and writes the wanted state into nextState. Only
 * the end of update moves to a new state, through setState, which drops the images of the state
 * being left and loads those of the state being entered, with explicit gc calls along the way.
 * paint draws from the same state number, using Assets text that loadStrings reads once in the
 * constructor and a 6 px bitmap font. Score, record flag and name-entry fields are static and
 * shared by the game-over, level-end and high-score states.
 */
package dalbelio.DStrike;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Counts play-state ticks. It is reset and a gc is run once it passes 100, so one gc happens
     * every 101 ticks of play.
     */
    int gcCounter = 0;

    /**
     * Set when entering state 11 or 20 if the score beats the ninth table row. It turns on name
     * entry in state 4 and changes which keys act there.
     */
    private static boolean newRecord = false;

    /**
     * The six characters of the name being typed. It is reset to six spaces after each save, so
     * the stored name is always six characters, padded with spaces.
     */
    private static char[] nameBuffer = new char[6];
    /**
     * The character on the current multi-tap key that has not been committed yet, or "" when none
     * is pending.
     */
    private static String lastKeyChar = "";
    /**
     * Time of the last digit press during name entry, or -1 when nothing is pending. update
     * commits the pending character 1250 ms after this.
     */
    private static long keyPressTime = -1L;
    /**
     * Set on entering state 16. paint shows the splash image for 4 s and the logo until 6 s, and
     * update leaves the state once 6 s have passed.
     */
    private static long splashStartTime = 0L;
    /**
     * Position 0..5 in nameBuffer. Every step that moves it checks against those bounds.
     */
    private static int nameCursor = 0;
    /**
     * Computed by computeScore on entering state 11 or 20, and shown and stored by the high-score
     * state.
     */
    private static int score = 0;
    /**
     * Row 0..8 of the table being typed into, or -1 when no row is being edited.
     */
    private static int editIndex = -1;
    /**
     * Default tick length in ms, used by states that run does not give their own delay.
     */
    public static long frameDelay = 50;
    /**
     * The target tick length for the current tick. run recomputes it each time from the state.
     */
    long sleepTime = -1L;
    /**
     * Time at the end of the previous tick. run subtracts it so that update and paint time count
     * toward the frame.
     */
    private long lastRunTime = System.currentTimeMillis();
    /**
     * Non-null while ticking should go on. stop clears it, and the next run sees null and ends the
     * chain.
     */
    private volatile Thread thread = null;
    /**
     * True while a chain of ticks is queued, so that start begins no second one.
     */
    private boolean ticking = false;
    /**
     * The owning midlet. It is used for the Display lookup and for notifyDestroyed in state 3.
     */
    private DStrike midlet;
    public Game game;
    /**
     * Exists only between the setState steps that create it and the steps that save and drop it.
     * Title, high-score and result states each load a fresh one.
     */
    private HighScores highScores;
    private static Runtime runtime = Runtime.getRuntime();
    private static Display display;
    /**
     * Action number of the key that is down, 0 when none. keyReleased clears it, and so does every
     * state change.
     */
    private int pendingAction;
    /**
     * Ticks since the last key press that set keyHeld.
     */
    private int heldTicks;
    /**
     * True while an action key is down. Keys that map to no action leave it false.
     */
    private boolean keyHeld;
    /**
     * The most recent key codes, oldest first, capped at the length of Assets.keySequence.
     */
    private Vector keyHistory;
    /**
     * Step counter of the loading state 6. One step runs per tick, and the bar shows at most 10
     * segments.
     */
    public int loadProgress = 0;
    private Image logoImage = null;
    private Image splashImage = null;
    private int splashTicks = 0;
    private Image backgroundImage = null;
    private Image footerImage = null;
    private Image frameImage = null;
    private Image fontImage = null;
    private Image borderImage = null;
    /**
     * How far, in px, the title frame image has risen from the bottom edge. It grows 2 px per tick
     * until it reaches the image height.
     */
    private int scrollOffset = 0;
    /**
     * Ticks spent on the title screen. It drives the label blink and the border, which is drawn
     * only on even ticks.
     */
    private int titleTick = 0;
    /**
     * Becomes true once the title frame has fully risen. Menu keys and labels are only live after
     * that.
     */
    private boolean slideFinished = false;
    /**
     * Menu item being slid to. It differs from currentIndex only while a slide is running.
     */
    private int targetIndex = 0;
    private int currentIndex = 0;
    /**
     * Pixels the menu labels have slid, 5 per tick. When it reaches Assets.slideWidth, targetIndex
     * becomes current and the offset resets to 0.
     */
    private int slideOffset = 0;
    /**
     * Slide direction: 1 for the left action, where labels move right, and 2 for the right action,
     * where labels move left.
     */
    private int slideDirection = 0;
    /**
     * Counts high-score ticks and drives the name cursor blink. It is also reset on entering game
     * over.
     */
    public int blinkCounter = 0;
    /**
     * Tick counter for the map and info screens. Its parity makes highlighted markers blink.
     */
    public int animTick = 0;
    /**
     * Set from the canvas size on the first tick, so that full-screen mode is already in effect.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Current state number. 0 is the first tick, and any number with no case in update, paint or
     * keyPressed does nothing there.
     */
    private int state = 0;
    /**
     * The state to enter, as asked for by update cases or keyPressed. update resets it to state
     * after each check so that a request is used only once.
     */
    public int nextState;
    /**
     * Title menu choice waiting to be applied, or -1. update in state 1 copies it into nextState
     * on the next tick.
     */
    private int pendingState = -1;
    /**
     * Collects characters of the strings file until a line feed ends an entry.
     */
    private String textBuffer = "";
    /**
     * Which group of strings loadStrings is filling (0 menu items, 1 help, 2 chapter titles, 3
     * messages, 4 page text), and the index within it.
     */
    byte parseStage = 0;
    byte parseIndex = 0;
    /**
     * Paint count in states 8 to 10. run resets it to 0 once more than a second has passed since
     * paintCountStart.
     */
    int paintCount = 0;
    long paintCountStart = System.currentTimeMillis();
    /**
     * Shared instance, created on first use by getInstance.
     */
    public static GameCanvas instance;

    /**
     * Creates the canvas on the first call, and every later call returns the same object.
     */
    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    /**
     * Reads the strings resource once, byte by byte, into Assets fields, and returns what is left
     * in textBuffer. If the resource is missing, the fields are left as they are and the current
     * textBuffer is returned. Any exception stops reading at that point: entries already filled
     * keep their values and the partial buffer is returned.
     */
    private String loadStrings() {
        InputStream input;
        try {
            if ((input = getClass().getResourceAsStream("/string.str")) != null) {
                DataInputStream stream =
                        new DataInputStream(input);
                parseStage = 0;
                parseIndex = 0;
                int ch;
                while ((ch = stream.read()) != -1) {
                    // The file is read in a fixed order: Assets.menuItemCount menu items, one help
                    // line, 4 chapter titles, 9 messages, one text page. Lines after the last
                    // stage stay in textBuffer, which is also returned. A line feed is handled
                    // before it is appended below, so every entry after the first starts with it.
                    // drawText treats it as an unknown glyph and moves 4 px.
                    if (ch == 10) { // 0x0A
                        switch (parseStage) {
                            default:
                                break;
                            case 0:
                                if (parseIndex < Assets.menuItemCount) {
                                    // Removes the last character read before the line feed from
                                    // the entry. A line feed with an empty buffer throws here,
                                    // which the catch turns into the end of loading.
                                    textBuffer = textBuffer.substring(0, -1 + textBuffer.length());
                                    Assets.menuItems[parseIndex] = new String(textBuffer);
                                    textBuffer = "";
                                    parseIndex++;
                                }
                                if (parseIndex == Assets.menuItemCount) {
                                    parseStage++;
                                    parseIndex = 0;
                                }
                                break;
                            case 1:
                                textBuffer = textBuffer.substring(0, -1 + textBuffer.length());
                                Assets.helpText = new String(textBuffer);
                                textBuffer = "";
                                parseStage++;
                                parseIndex = 0;
                                break;
                            case 2:
                                if (parseIndex < 4) {
                                    textBuffer = textBuffer.substring(0, -1 + textBuffer.length());
                                    Assets.chapterTitles[parseIndex] = new String(textBuffer);
                                    textBuffer = "";
                                    parseIndex++;
                                }
                                if (parseIndex == 4) {
                                    parseStage++;
                                    parseIndex = 0;
                                }
                                break;
                            case 3:
                                if (parseIndex < 9) {
                                    textBuffer = textBuffer.substring(0, -1 + textBuffer.length());
                                    Assets.messages[parseIndex] = new String(textBuffer);
                                    textBuffer = "";
                                    parseIndex++;
                                }
                                if (parseIndex == 9) {
                                    parseStage++;
                                    parseIndex = 0;
                                }
                                break;
                            case 4:
                                textBuffer = textBuffer.substring(0, -1 + textBuffer.length());
                                Assets.pageText = new String(textBuffer);
                                textBuffer = "";
                                parseStage++;
                                parseIndex = 0;
                                break;
                        }
                    }
                    // Bytes below 192, and the line feed itself, are added as the char of the same
                    // code. Bytes 192..255 become 1040..1103, so byte 192 turns into code 1040,
                    // which charIndex maps to glyph 0, and byte 255 turns into 1103, glyph 31.
                    if (ch < 192 || ch > 255) {
                        textBuffer = new StringBuffer().append(textBuffer).append((char) ch).toString();
                        continue;
                    }
                    // single-byte Cyrillic codes are shifted into the Unicode Cyrillic block
                    textBuffer = new StringBuffer().append(textBuffer).append((char) (ch + 848)).toString();
                }
                stream.close();
            }
            // Whatever followed the last line feed, or every line after the page text, is still in
            // textBuffer here.
            return textBuffer;
        } catch (Exception ex) {
            return textBuffer;
        }
    }

    /**
     * Sets full-screen mode, then fetches the midlet, because Display.getDisplay needs it, and
     * loads the strings before the first tick can paint any text.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        nameBuffer = new char[]{' ', ' ', ' ', ' ', ' ', ' '};
        keyHistory = new Vector();
        midlet = DStrike.getInstance();
        display = Display.getDisplay(midlet);
        loadStrings();
    }

    /**
     * A new Thread object is made on every call, but it is only started when no tick chain is
     * queued. A start soon after stop, while a tick is still queued, just makes that chain go on,
     * since run only checks that thread is non-null.
     */
    public final synchronized void start() {
        thread = new Thread(this);
        if (!ticking) {
            ticking = true;
            thread.start();
        }
    }

    /**
     * The next run sees null, clears ticking and returns without queueing itself, so the chain
     * ends after at most one more tick.
     */
    public final synchronized void stop() {
        thread = null;
    }

    /**
     * Each call is one tick, not a loop. It sleeps for what is left of the state's frame time,
     * updates, asks for a repaint, then queues itself again with callSerially, so later ticks run
     * on the display's event thread after the queued paint. For example, with a 30 ms frame and 10
     * ms already gone since the last tick, it sleeps 20 ms. An exception still queues the next
     * tick; after stop the chain ends.
     */
    public final void run() {
        synchronized (this) {
            if (thread == null) {
                ticking = false;
                return;
            }
        }
        try {
            // Time since the end of the last tick, which includes the paint and the wait in the
            // event queue.
            long elapsed = System.currentTimeMillis() - lastRunTime;
            // States without a case below keep frameDelay. States 1, 8 and 21 get 30 ms, state 6
            // gets 100 ms, and the others listed get 50 ms.
            sleepTime = frameDelay;
            switch (state) {
                case 1: // '\001'
                    sleepTime = 30L;
                    break;

                case 2: // '\002'
                case 7: // '\007'
                case 11: // '\013'
                case 15: // '\017'
                case 17: // '\021'
                case 18: // '\022'
                case 19: // '\023'
                    sleepTime = 50L;
                    break;

                case 4: // '\004'
                    sleepTime = 50L;
                    break;

                case 6: // '\006'
                    sleepTime = 100L;
                    break;

                case 8: // '\b'
                    sleepTime = 30L;
                    break;

                case 10: // '\n'
                    sleepTime = frameDelay;
                    break;

                case 16: // '\020'
                    sleepTime = 50L;
                    break;

                case 21: // '\025'
                    sleepTime = 30L;
                    break;

            }
            if (sleepTime > -1L && elapsed < sleepTime) {
                Thread.sleep(sleepTime - elapsed);
            }
            // Starts a new one-second window for paintCount once more than 1000 ms have passed.
            if (System.currentTimeMillis() - paintCountStart > 1000L) {
                paintCountStart = System.currentTimeMillis();
                paintCount = 0;
            }
            update();
            repaint();
            // Queues the next tick behind the repaint just requested, then stamps lastRunTime so
            // that the next elapsed time starts from here.
            display.callSerially(this);
            lastRunTime = System.currentTimeMillis();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            display.callSerially(this);
        }
    }

    /**
     * Moves the current state on by one tick. Each case may set nextState. Then the held-key
     * counter is updated, and a changed nextState goes through setState. Last, nextState is set
     * back to state, so a request made before this tick is used only once.
     */
    private void update() {
        switch (state) {
            default:
                break;

            // First tick only. It records the canvas size after full-screen mode has taken effect
            // and heads for the splash state 16.
            case 0: // '\0'
                screenWidth = getWidth();
                screenHeight = getHeight();
                nextState = 16;
                break;

            // Raises the frame image 2 px per tick, then snaps it to the full height. For a 41 px
            // image the offsets go 0, 2, ..., 38, 40, then 41, because 40 is not below 39. Only
            // after that does a menu slide advance.
            case 1: // '\001'
                titleTick++;
                if (scrollOffset < frameImage.getHeight() - 2) {
                    scrollOffset += 2;
                } else {
                    scrollOffset = frameImage.getHeight();
                    slideFinished = true;
                    if (targetIndex != currentIndex) {
                        slideOffset += 5;
                        if (slideOffset >= Assets.slideWidth) {
                            currentIndex = targetIndex;
                            slideOffset = 0;
                        }
                    }
                }
                // Menu choices made in keyPressed take effect here on the next tick, which goes
                // through the normal setState path.
                if (pendingState != -1) {
                    nextState = pendingState;
                }
                break;

            case 4: // '\004'
                blinkCounter++;
                // Commits the pending multi-tap character 1250 ms after the last digit press and
                // moves the cursor, which stops at the last of the six places.
                if (keyPressTime != -1L && newRecord && System.currentTimeMillis() - keyPressTime > 1250L) {
                    nameBuffer[nameCursor] = lastKeyChar.charAt(0);
                    lastKeyChar = "";
                    keyPressTime = -1L;
                    if (nameCursor < 5) {
                        nameCursor++;
                    }
                }
                break;

            // Loading runs one step per tick: step 2 creates the Game if needed, 3 resets it, 4
            // loads Assets.level, 5 prepares it, 6 runs one step and 7 finishes the level. Steps
            // 0, 1, 8 and 9 only wait. At step 10 the loading moves to the chapter screen 19, so
            // with the 100 ms tick of this state the bar fills in about a second.
            case 6:
                runtime.gc();
                runtime.gc();
                runtime.gc();
                runtime.gc();
                runtime.gc();
                switch (loadProgress) {
                    case 0: // '\0'
                    case 1: // '\001'
                    case 8: // '\b'
                    case 9: // '\t'
                        break;

                    case 2: // '\002'
                        if (game == null) {
                            game = new Game(screenWidth, screenHeight);
                        }
                        break;

                    case 3: // '\003'
                        game.reset();
                        break;

                    case 4: // '\004'
                        game.loadLevel(Assets.level);
                        break;

                    case 5: // '\005'
                        game.prepare();
                        break;

                    case 6: // '\006'
                        game.step();
                        break;

                    case 7: // '\007'
                        game.finishLevel();
                        break;

                    default:
                        nextState = 19;
                        break;
                }
                // Counts up after every step, including the one that asks for state 19. The bar in
                // drawLoading stops at 10 segments.
                loadProgress++;
                break;

            case 7:
                animTick++;
                break;

            // On this message screen only level 2, stage 1 moves on by itself to state 9.
            // Otherwise the select key does it.
            case 8:
                if (Assets.level == 2 && game.stage == 1) {
                    nextState = 9;
                }
                break;

            // State 9 lasts one tick and passes straight into play.
            case 9:

                nextState = 10;
                break;

            case 10:

                // In play a gc runs every 101 ticks.
                gcCounter++;
                if (gcCounter > 100) {
                    gcCounter = 0;
                    runtime.gc();
                }
                // While select is held, the current order is carried out each tick. Orders 4 and 8
                // clear the action, so those run once per press.
                if (pendingAction == 7) {
                    game.carryOutOrder();
                    if (game.order == 4 || game.order == 8) {
                        pendingAction = 0;
                    }
                }
                // The stage times out after ten times its limit in ticks. On level 1, stage 4
                // moves to the next stage with a reset timer. Any other timeout ends the game in
                // state 11.
                if (game.stageTimer > 10 * game.stageLimit) {
                    if (game.stage == 4 & Assets.level == 1) {
                        game.stage++;
                        game.stageTimer = 0;
                    } else {
                        nextState = 11;
                    }
                }
                // Result 6, also set by the key sequence in keyPressed, finishes the level.
                // Otherwise checkResult codes 1 to 5 show the message of the same index, code 7
                // shows message 8, and code 6 or any other value keeps playing.
                if (game.gameResult == 6) {
                    Assets.level++;
                    nextState = 20;
                } else {
                    switch (game.checkResult()) {
                        case 1: // '\001'
                            Assets.messageIndex = 1;
                            nextState = 8;
                            break;

                        case 2: // '\002'
                            Assets.messageIndex = 2;
                            nextState = 8;
                            break;

                        case 3: // '\003'
                            Assets.messageIndex = 3;
                            nextState = 8;
                            break;

                        case 4: // '\004'
                            Assets.messageIndex = 4;
                            nextState = 8;
                            break;

                        case 5: // '\005'
                            Assets.messageIndex = 5;
                            nextState = 8;
                            break;

                        case 7: // '\007'
                            Assets.messageIndex = 8;
                            nextState = 8;
                            break;

                        case 6: // '\006'
                    }
                }
                break;

            // The splash lasts 6 s of wall time, whatever the tick rate.
            case 16: // '\020'
                splashTicks++;
                if (System.currentTimeMillis() - splashStartTime > 6000L) {
                    nextState = 1;
                }
                break;

            case 17: // '\021'
                animTick++;
                break;

            case 18: // '\022'
                animTick++;
                break;

            // Below level 5, the value of computeScore is passed to highScores.setProgress and the
            // next level starts loading at once. At level 5 the state stays, and paint shows the
            // win screen until a key is pressed.
            case 20: // '\024'
                if (Assets.level <= 4) {
                    highScores.setProgress(computeScore());
                    nextState = 6;
                }
                break;
        }
        // A key press sets heldTicks to 0. It then counts up while a key is held and stops once
        // released.
        if (heldTicks <= 0 || keyHeld) {
            heldTicks++;
        }
        // Runs after the case above, so nextState values set there or by keyPressed since the last
        // tick are used here.
        if (state != nextState) {
            setState(nextState);
        }
        nextState = state;
    }

    /**
     * Changes state in two passes: first it frees what the old state held, then it loads what the
     * new state needs. state is set last, so during the loading every check still sees the old
     * state.
     */
    private void setState(int newState) {
        // Clears the action and held flag, so a key still down from the last screen does nothing
        // on the new one until it is pressed again.
        pendingAction = 0;
        keyHeld = false;
        runtime.gc();
        switch (state) {
            default:
                break;

            // Leaving the title drops its four images and saves, then releases, the table loaded
            // on entry.
            case 1: // '\001'
                pendingState = -1;
                runtime.gc();
                backgroundImage = null;
                frameImage = null;
                fontImage = null;
                borderImage = null;
                if (highScores != null) {
                    highScores.save();
                    highScores = null;
                }
                runtime.gc();
                break;

            // These states each loaded the footer and font images, which are dropped here.
            case 2: // '\002'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 17: // '\021'
            case 18: // '\022'
            case 20: // '\024'
                footerImage = null;
                fontImage = null;
                runtime.gc();
                break;

            case 4: // '\004'
                footerImage = null;
                fontImage = null;
                break;

            // The field is cleared only when play is really left. The map (7), the message screen
            // (8) and the quit prompt (21) can return to play and need it kept.
            case 10: // '\n'
                if (newState != 7 && newState != 8 && newState != 21) {
                    runtime.gc();
                    game.clear();
                    runtime.gc();
                }
                break;

            // Falls through into case 19 on purpose, so leaving game over also releases the footer
            // and font images.
            case 11: // '\013'
                runtime.gc();
                runtime.gc();
            case 19: // '\023'
                footerImage = null;
                fontImage = null;
                break;

            // Leaving the splash frees both splash images.
            case 16: // '\020'
                runtime.gc();
                logoImage = null;
                splashImage = null;
                runtime.gc();
                break;
        }
        runtime.gc();
        // Entering each state loads what its paint case uses. States with no case here need
        // nothing extra.
        switch (newState) {
            default:
                break;

            // Entering the title resets the slide and blink, loads the menu images and the table,
            // and picks the first menu item. Item 0 is only offered when saved progress is above
            // 0, otherwise the menu starts at item 1.
            case 1: // '\001'
                pendingState = -1;
                titleTick = 0;
                targetIndex = currentIndex;
                slideFinished = false;
                runtime.gc();
                backgroundImage = Assets.loadImage("/f.png");
                frameImage = Assets.loadImage("/bx.png");
                fontImage = Assets.loadImage("/ft.png");
                borderImage = Assets.loadImage("/fr.png");
                highScores = new HighScores();
                if (highScores != null) {
                    highScores.load();
                }
                if (highScores.getProgress() > 0) {
                    targetIndex = 0;
                    currentIndex = 0;
                } else {
                    targetIndex = 1;
                    currentIndex = 1;
                }
                runtime.gc();
                break;

            case 2: // '\002'
            case 7: // '\007'
            case 8: // '\b'
            case 17: // '\021'
            case 21: // '\025'
                footerImage = Assets.loadImage("/hg.png");
                fontImage = Assets.loadImage("/ft.png");
                break;

            case 3: // '\003'
                midlet.notifyDestroyed();
                break;

            // Entering the table loads it fresh. If a record was set, it finds the row to edit and
            // moves lower rows down.
            case 4: // '\004'
                footerImage = Assets.loadImage("/hg.png");
                fontImage = Assets.loadImage("/ft.png");
                highScores = new HighScores();
                if (highScores != null) {
                    highScores.load();
                }
                editIndex = -1;
                if (newRecord) {
                    // Scans from the bottom row up for the first row still above the score, and
                    // the new row goes just below it. For the rows 900, 800, ..., 100 and a score
                    // of 450, the scan stops at row 4 (500), so editIndex is 5. Equal scores do
                    // not stop the scan, so the new entry goes above them.
                    for (int i = 8; i >= 0; i--) {
                        if (editIndex == -1 && highScores.scores[i] > score) {
                            editIndex = i + 1;
                            break;
                        }
                    }
                    // No row was above the score, so it takes the top row.
                    if (editIndex == -1 && highScores.scores[0] <= score) {
                        editIndex = 0;
                    }
                    // Rows from editIndex to 7 move down one place. Row 8 drops out, and the new
                    // row gets the score and an empty name.
                    if (editIndex != -1) {
                        // shift lower entries down to make room for the new record
                        for (int i = 7; i >= editIndex; i--) {
                            highScores.names[i + 1] = highScores.names[i];
                            highScores.scores[i + 1] = highScores.scores[i];
                        }
                        highScores.scores[editIndex] = score;
                        highScores.names[editIndex] = "";
                    }
                }
                break;

            case 6: // '\006'
                fontImage = Assets.loadImage("/ft.png");
                loadProgress = 0;
                break;

            // Entering game over computes the score, reloads the table and builds the result text.
            // '|' marks a line break for drawText, and the final line depends on whether the score
            // beats row 8.
            case 11: // '\013'
                runtime.gc();
                footerImage = Assets.loadImage("/hg.png");
                fontImage = Assets.loadImage("/ft.png");
                String result[] = new String[1];
                score = computeScore();
                highScores = new HighScores();
                if (highScores != null) {
                    highScores.load();
                }
                result[0] =
                        new StringBuffer().append("   Игра закончена|||      очки : ").append(score).append("| ").toString();
                if (score > highScores.scores[8]) {
                    result[0] = new StringBuffer().append(result[0]).append("   Новый рекорд ").toString();
                    newRecord = true;
                } else {
                    result[0] = new StringBuffer().append(result[0]).append("    Нет рекорда ").toString();
                    newRecord = false;
                }
                Assets.resultText = result;
                Assets.messageIndex = 0;
                blinkCounter = 0;
                runtime.gc();
                break;

            // The help page and the chapter screen both start scrolled to y = 3.
            case 15: // '\017'
            case 19: // '\023'
                Assets.scrollY = 3;
                footerImage = Assets.loadImage("/hg.png");
                fontImage = Assets.loadImage("/ft.png");
                Assets.loadImage("/a.png");
                break;

            // Entering the splash loads its two images and starts its 6 s clock.
            case 16: // '\020'
                runtime.gc();
                logoImage = Assets.loadImage("/jb.png");
                splashImage = Assets.loadImage("/mcf.png");
                splashStartTime = System.currentTimeMillis();
                runtime.gc();
                break;

            // Fills the values that buildResultText puts into the info template. The first three
            // come from the stage, where -1, -2 and -3 stand for words, and the rest are counts
            // read from the game.
            case 18: // '\022'
                footerImage = Assets.loadImage("/hg.png");
                fontImage = Assets.loadImage("/ft.png");
                switch (game.stage) {
                    case 1: // '\001'
                        Assets.statValues[0] = -3;
                        Assets.statValues[1] = -2;
                        Assets.statValues[2] = -2;
                        break;

                    case 2: // '\002'
                        Assets.statValues[0] = -1;
                        Assets.statValues[1] = -3;
                        Assets.statValues[2] = -2;
                        break;

                    case 3: // '\003'
                        Assets.statValues[0] = -1;
                        Assets.statValues[1] = -1;
                        Assets.statValues[2] = -3;
                        break;
                }
                Assets.statValues[3] = game.shots;
                Assets.statValues[4] = game.hits;
                Assets.statValues[5] = game.coins + game.gems + game.keys + game.potions + game.scrolls;
                Assets.statValues[6] = game.lives;
                Assets.statValues[7] = game.bombs;
                Assets.statValues[8] = game.rings;
                Assets.statValues[9] = game.amulets;
                Assets.statValues[10] = game.relics;
                break;

            // Entering the level-end state computes the score and sets newRecord the same way game
            // over does, but without building result text.
            case 20: // '\024'
                runtime.gc();
                footerImage = Assets.loadImage("/hg.png");
                fontImage = Assets.loadImage("/ft.png");
                score = computeScore();
                highScores = new HighScores();
                if (highScores != null) {
                    highScores.load();
                }
                if (score > highScores.scores[8]) {
                    newRecord = true;
                } else {
                    newRecord = false;
                }
                runtime.gc();
                break;
        }
        state = newState;
    }

    /**
     * Any exception while painting is dropped, and the frame stays partly drawn.
     */
    protected final void paint(Graphics graphics) {
        try {
            switch (state) {
                // Title screen: the background, then the frame image raised by scrollOffset. Once
                // it is fully up, either two labels slide across the slot or the current label
                // blinks at its centre.
                case 1: // '\001'
                    graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(frameImage, 0, screenHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);
                    if (slideFinished) {
                        if (targetIndex != currentIndex) {
                            String currentName = Assets.menuItems[currentIndex];
                            String targetName = Assets.menuItems[targetIndex];
                            int currentWidth = currentName.length() * 6;
                            int targetWidth = targetName.length() * 6;
                            // Left action: the target label starts fully to the left of the slot
                            // and comes in. Its x, slideX - (slideWidth - w)/2 - w + offset,
                            // reaches slideX + (slideWidth - w)/2 when offset equals slideWidth.
                            // With a 60 px slot and a 5-letter label of 30 px, it ends 15 px
                            // inside the slot.
                            if (slideDirection == 1) {
                                drawText(graphics, currentName, Assets.slideX + (Assets.slideWidth - currentWidth) / 2 + slideOffset, Assets.slideY);
                                drawText(graphics, targetName, (Assets.slideX - (Assets.slideWidth - targetWidth) / 2 - targetWidth) + slideOffset, Assets.slideY);
                            } else
                            if (slideDirection == 2) {
                                // Right action: the target starts one slot width to the right of
                                // its centred place and moves left by slideOffset, so it is
                                // centred when the offset reaches slideWidth.
                                drawText(graphics, currentName, (Assets.slideX + (Assets.slideWidth - currentWidth) / 2) - slideOffset, Assets.slideY);
                                drawText(graphics, targetName, (Assets.slideX + Assets.slideWidth + (Assets.slideWidth - targetWidth) / 2) - slideOffset, Assets.slideY);
                            }
                            // Redraws the frame over the strips to the left and right of the slot,
                            // which hides the parts of the labels that have slid outside it.
                            graphics.setClip(0, Assets.slideY, Assets.slideX, Assets.slideHeight);
                            graphics.drawImage(frameImage, 0, screenHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(Assets.slideX + Assets.slideWidth, Assets.slideY, (screenWidth - Assets.slideWidth) / 2, Assets.slideHeight);
                            graphics.drawImage(frameImage, 0, screenHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);
                        } else
                        if (titleTick % Assets.blinkPeriod > 0 && titleTick % Assets.blinkPeriod < Assets.blinkPeriod / 2) {
                            String name;
                            int width = (name = Assets.menuItems[currentIndex]).length() * 6;
                            drawText(graphics, name, Assets.slideX + (Assets.slideWidth - width) / 2 + slideOffset, Assets.slideY);
                        }
                    }
                    // The border is drawn only on even ticks, and odd ticks return without it.
                    if (titleTick % 2 == 0) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(borderImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    return;

                case 2: // '\002'
                    drawBackground(graphics, 125, 157);
                    drawText(graphics, Assets.helpText, 3, 3);
                    drawFrame(graphics, false);
                    break;

                // Nine rows, 12 px apart from y = 25. Names longer than six characters are cut
                // both on screen and in the loaded table. The row being edited shows nameBuffer
                // with the current score.
                case 4: // '\004'
                    drawBackground(graphics, 125, 157);
                    drawText(graphics, "лучшие результаты", 10, 10);
                    drawFrame(graphics, false);
                    if (highScores != null) {
                        for (int j = 0; j < 9;) {
                            if (j != editIndex) {
                                if (highScores.names[j].length() > 6) {
                                    highScores.names[j] = highScores.names[j].substring(0, 6);
                                }
                                drawText(graphics, new StringBuffer().append(j + 1).append(". ").append(highScores.names[j]).toString(), 15, 25 + j * 12);
                                drawText(graphics, new StringBuffer().append("").append(highScores.scores[j]).toString(), 80, 25 + j * 12);
                            } else {
                                drawText(graphics, new StringBuffer().append(j + 1).append(". ").append(new String(nameBuffer)).toString(), 15, 25 + j * 12);
                                if (lastKeyChar != "") {
                                    lastKeyChar = String.valueOf(lastKeyChar.charAt(0));
                                }
                                drawText(graphics, new StringBuffer().append("").append(score).toString(), 80, 25 + j * 12);
                            }
                            j++;
                        }

                    }
                    // Blinking underline under the cursor character, shown when blinkCounter % 8
                    // is 1 to 3. The row text "1. " takes 6 + 6 + 4 px from x = 15, so the name
                    // starts at 31, close to 30 + 6 * nameCursor. The y value, 18 + (editIndex +
                    // 1) * 12, is 5 px below the row's top.
                    if (blinkCounter % 8 > 0 && blinkCounter % 8 < 4 && newRecord && editIndex != -1) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(30 + 6 * nameCursor, 18 + (editIndex + 1) * 12, 6, 2);
                        break;
                    }
                    return;

                case 6: // '\006'
                    drawBackground(graphics, 125, 157);
                    drawFrame(graphics, false);
                    graphics.setClip(0, 0, 128, 128);
                    drawLoading(graphics);
                    runtime.gc();
                    return;

                // Overview map: each map cell becomes 2 px, with the picture shifted by -5, -8.
                // The last 8 map rows are left out, and tile values 1..13 and 14..26 use different
                // colours and sizes.
                case 7: { // '\007'
                    drawFrame(graphics, true);
                    graphics.setColor(232, 183, 112);
                    graphics.fillRect(2, 2, 124, 146);
                    int row = 0;
                    int col = 0;
                    for (row = 0; row < game.mapRows - 8; row++) {
                        for (col = 0; col < game.mapCols; col++) {
                            byte tile;
                            if ((tile = game.tiles[row * game.mapCols + col]) > 0 && tile <= 13) {
                                graphics.setColor(7557147);
                                graphics.fillRect(-5 + col * 2, -8 + row * 2, 1, 1);
                            }
                            if (tile > 13 && tile <= 26) {
                                graphics.setColor(7373580);
                                graphics.fillRect(-5 + col * 2, -8 + row * 2, 2, 2);
                            }
                        }

                    }

                    // Counts through game.markers in step with the actor loop, so marker indices
                    // must be in rising order. Only the first 10 are looked at.
                    byte markerIndex = 0;
                    for (int index = 0; index < game.actors.size(); index++) {
                        byte highlighted = 0;
                        // Actors of kind 106 are never drawn. In three level and stage pairs,
                        // certain actors are highlighted, and on odd ticks the ones still alive
                        // are skipped, so they blink.
                        if (((Actor) game.actors.elementAt(index)).kind != 106) {
                            if (game.stage == 3 && Assets.level == 1 && ((Actor) game.actors.elementAt(index)).kind == 81) {
                                highlighted = 1;
                                if (((Actor) game.actors.elementAt(index)).kind == 81 && animTick % 2 != 0) {
                                    continue;
                                }
                            }
                            if (game.stage == 1 && Assets.level == 4 && markerIndex < 10 && index == game.markers[markerIndex]) {
                                highlighted = 1;
                                markerIndex++;
                                if (animTick % 2 != 0 && ((Actor) game.actors.elementAt(index)).health > 0) {
                                    continue;
                                }
                            }
                            if (game.stage == 1 && Assets.level == 3 && ((Actor) game.actors.elementAt(index)).kind == 81) {
                                highlighted = 1;
                                if (((Actor) game.actors.elementAt(index)).kind == 81 && ((Actor) game.actors.elementAt(index)).health > 0 && animTick % 2 != 0) {
                                    continue;
                                }
                            }
                            // Actors whose marks would start below y = 114 are not drawn, which
                            // keeps them inside the map area.
                            int top = -8 + 2 * ((Actor) game.actors.elementAt(index)).y / game.cellH + 3;
                            if (top <= 114) {
                                graphics.setColor(0);
                                // A black 4 px square 3 px right and 1 px below the actor's square
                                // forms a shadow. Highlighted actors with no health left are red,
                                // and all others are yellow.
                                graphics.fillRect(-5 + 2 * ((Actor) game.actors.elementAt(index)).x / game.cellW + 3, -8 + 2 * ((Actor) game.actors.elementAt(index)).y / game.cellH + 3, 4, 4);
                                if (highlighted != 0 && ((Actor) game.actors.elementAt(index)).health <= 0) {
                                    graphics.setColor(255, 0, 0);
                                } else {
                                    graphics.setColor(255, 255, 0);
                                }
                                graphics.fillRect(-5 + 2 * ((Actor) game.actors.elementAt(index)).x / game.cellW, -8 + 2 * ((Actor) game.actors.elementAt(index)).y / game.cellH + 2, 4, 4);
                            }
                        }
                    }

                    // The cursor's map position, drawn as a 6 px circle.
                    int cursorX = 3 + game.cursorX / game.cellW * 2 - 8;
                    int cursorY = 3 + game.cursorY / game.cellH * 2 - 8;
                    graphics.setColor(255, 255, 255);
                    graphics.drawArc(cursorX - 3, cursorY - 3, 6, 6, 0, 360);
                    int tailIndex;
                    // Index two entries before headIndex, wrapping within 8, so a headIndex of 1
                    // gives 7.
                    if ((tailIndex = game.headIndex - 2) < 0) {
                        tailIndex += 8;
                    }
                    // A sine of 1000 gives an 8 px line, and 500 gives 4. dy is negated and
                    // then subtracted, so a positive tail value draws downward.
                    int dx = 8 * game.sines[game.headIndex] / 1000;
                    int dy = -1 * (8 * game.sines[tailIndex] / 1000);
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(cursorX, cursorY, cursorX + dx, cursorY - dy);
                    // On level 1, stage 2, when showPaths is set, beacons of kind 70 show as
                    // blinking black dots.
                    if (game.stage == 2 && Assets.level == 1 && animTick % 2 == 0 && game.showPaths) {
                        graphics.setColor(0);
                        for (int index = 0; index < game.beacons.size(); index++) {
                            if (((Beacon) game.beacons.elementAt(index)).kind == 70) {
                                graphics.fillRect(-5 + 2 * ((Beacon) game.beacons.elementAt(index)).x / game.cellW, -8 + 2 * ((Beacon) game.beacons.elementAt(index)).y / game.cellH, 2, 2);
                            }
                        }
                    }
                    break;
                }

                // Play and its message screens draw the field first. States 8 and 9 put the
                // current message on top, and play draws the HUD instead.
                case 8: // '\b'
                case 9: // '\t'
                case 10: // '\n'
                    paintCount++;
                    game.drawField(graphics);
                    graphics.setClip(0, 0, 50, 65);
                    graphics.setColor(0);
                    runtime.gc();
                    if (state == 8 || state == 9) {
                        drawBackground(graphics, 125, 157);
                        drawText(graphics, Assets.messages[Assets.messageIndex], 3, 3);
                        drawFrame(graphics, false);
                        break;
                    }
                    game.drawHud();
                    break;

                case 11: // '\013'
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawBackground(graphics, 125, 157);
                    drawText(graphics, Assets.resultText[0], 10, 50);
                    drawFrame(graphics, false);
                    break;

                case 15: // '\017'
                    drawBackground(graphics, 125, 157);
                    drawText(graphics, Assets.pageText, 3, Assets.scrollY);
                    drawFrame(graphics, false);
                    break;

                // The splash image is shown for the first 4 s and the centred logo until 6 s.
                // After that paint draws nothing, until update leaves the state.
                case 16: // '\020'
                    if (System.currentTimeMillis() - splashStartTime < 4000L) {
                        graphics.setColor(255, 255, 255);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    if (System.currentTimeMillis() - splashStartTime < 6000L) {
                        graphics.setColor(255, 255, 255);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        int imageX = (screenWidth - logoImage.getWidth()) / 2;
                        int imageY = (screenHeight - logoImage.getHeight()) / 2;
                        graphics.drawImage(logoImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    return;

                case 17: // '\021'
                    drawBackground(graphics, 125, 157);
                    drawText(graphics, Assets.messages[Assets.messageIndex], 3, 3);
                    drawFrame(graphics, true);
                    break;

                // Info screen: the filled template from buildResultText at x = 90, next to the
                // labels in Assets.statsLabel.
                case 18: // '\022'
                    drawFrame(graphics, true);
                    graphics.setColor(232, 183, 112);
                    graphics.fillRect(2, 2, 124, 146);
                    drawText(graphics, "         состояние  ", 3, 3);
                    drawText(graphics, buildResultText(Assets.statValues), 90, 5);
                    drawText(graphics, Assets.statsLabel, 3, 5);
                    break;

                // Title of the chapter for the level, indexed from 1, drawn at the scroll position
                // that keyPressed changes.
                case 19: // '\023'
                    drawBackground(graphics, 125, 157);
                    drawText(graphics, Assets.chapterTitles[Assets.level - 1], Assets.textX, Assets.scrollY);
                    drawFrame(graphics, false);
                    graphics.setClip(108, 3, 17, 9);
                    graphics.setClip(108, 149, 17, 9);
                    break;

                // Draws the win screen only when the level has passed 4. Otherwise update leaves
                // this state on its first tick.
                case 20: // '\024'
                    if (Assets.level == 5) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        drawBackground(graphics, 125, 157);
                        drawText(graphics, "Победа!", 40, 50);
                        drawFrame(graphics, false);
                        break;
                    }
                    return;

                // Quit prompt, with labels at the bottom corners for the soft keys: action 5 goes
                // to the title, action 6 back to play.
                case 21: // '\025'
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawBackground(graphics, 125, 157);
                    drawText(graphics, "Хотите выйти?", 24, 70);
                    drawText(graphics, "ДА", 4, screenHeight - 8);
                    drawText(graphics, "НЕТ", 108, screenHeight - 8);
                    drawFrame(graphics, false);
                    break;
            }
        } catch (Exception exception) {
        }
    }

    public final void keyPressed(int keyCode) {
        // Records every press, even keys that map to no action, so the sequence check always sees
        // the latest Assets.keySequence.length codes.
        keyHistory.addElement(new Integer(keyCode));
        if (keyHistory.size() > Assets.keySequence.length) {
            keyHistory.removeElementAt(0);
        }
        // A matching sequence during play ends the level as a win on the next update.
        if (state == 10 && matchesKeySequence(Assets.keySequence)) {
            game.gameResult = 6;
        }
        // Raw codes are checked first. Anything else falls back to getGameAction, where UP, LEFT,
        // RIGHT, DOWN and FIRE map to the same actions as 2, 4, 6, 8 and 5: 1 up, 4 left, 2 right,
        // 3 down, 7 select.
        switch (keyCode) {
            default:
                switch (getGameAction(keyCode)) {
                    default:
                        pendingAction = 0;
                        keyHeld = false;
                        break;

                    case UP:
                        pendingAction = 1;
                        keyHeld = true;
                        break;

                    case LEFT:
                        pendingAction = 4;
                        keyHeld = true;
                        break;

                    case RIGHT:
                        pendingAction = 2;
                        keyHeld = true;
                        break;

                    case DOWN:
                        pendingAction = 3;
                        keyHeld = true;
                        break;

                    case FIRE:
                        pendingAction = 7;
                        keyHeld = true;
                        break;
                }
                break;

            case -7: 
            case KEY_POUND:
                pendingAction = 6;
                keyHeld = true;
                break;

            case -6: 
            case KEY_STAR:
                pendingAction = 5;
                keyHeld = true;
                break;

            case -5: 
            case 8: 
            case KEY_NUM5:
                // While a name is being entered in state 4, only raw code 8 selects, so the 5 key
                // stays free to type letters. In that case pendingAction and keyHeld are left as
                // they were.
                if (newRecord && keyCode == 8 || !newRecord || state != 4) {
                    pendingAction = 7;
                    keyHeld = true;
                }
                break;

            case 1: // '\001'
            case KEY_NUM2:
                pendingAction = 1;
                keyHeld = true;
                break;

            case 2: // '\002'
            case KEY_NUM4:
                pendingAction = 4;
                keyHeld = true;
                break;

            case 5: // '\005'
            case KEY_NUM6:
                pendingAction = 2;
                keyHeld = true;
                break;

            case 6: // '\006'
            case KEY_NUM8:
                pendingAction = 3;
                keyHeld = true;
                break;

            case KEY_NUM0:
                pendingAction = 12;
                keyHeld = true;
                break;

            case KEY_NUM1:
                pendingAction = 8;
                keyHeld = true;
                break;

            case KEY_NUM3:
                pendingAction = 9;
                keyHeld = true;
                break;

            case KEY_NUM7:
                pendingAction = 10;
                keyHeld = true;
                break;

            case KEY_NUM9:
                pendingAction = 11;
                keyHeld = true;
                break;

        }
        // Resets the held-tick count only for keys that set an action.
        if (keyHeld) {
            heldTicks = 0;
        }
        // Menu keys count only after the frame has fully risen and no slide is running.
        if (state == 1) {
            if (slideFinished && currentIndex == targetIndex) {
                switch (pendingAction) {
                    default:
                        break;

                    // Right action: next item. Past the last it wraps to item 0 with saved
                    // progress, or to item 1 without.
                    case 2: // '\002'
                        targetIndex = currentIndex + 1;
                        slideDirection = 2;
                        if (targetIndex > Assets.menuItemCount - 1) {
                            if (highScores.getProgress() > 0) {
                                targetIndex = 0;
                            } else {
                                targetIndex = 1;
                            }
                        }
                        break;

                    case 4: // '\004'
                        targetIndex = currentIndex - 1;
                        slideDirection = 1;
                        // Left action: previous item. With no progress, going below item 1 wraps
                        // to the last item, and with progress, going below item 0 does. For
                        // example, with no progress and current item 1, the target becomes
                        // menuItemCount - 1.
                        if (targetIndex < 1 && highScores.getProgress() == 0 || targetIndex < 0 && highScores.getProgress() > 0) {
                            targetIndex = Assets.menuItemCount - 1;
                        } else {
                            targetIndex = currentIndex - 1;
                        }
                        break;

                    case 7: // '\007'
                        switch (currentIndex) {
                            // Continue: the level comes from saved progress, the game is created
                            // if needed, its time comes from the saved bonus, and the counters are
                            // zeroed before loading.
                            case 0: // '\0'
                                Assets.level = highScores.getProgress();
                                if (game == null) {
                                    game = new Game(screenWidth, screenHeight);
                                }
                                game.timeLeft = highScores.bonus;
                                pendingState = 6;
                                game.shots = 0;
                                game.hits = 0;
                                game.coins = 0;
                                game.keys = 0;
                                game.gems = 0;
                                game.potions = 0;
                                game.scrolls = 0;
                                break;

                            // New game: starts from level 1 and clears the saved progress. The
                            // other items open the table, the help, the page and the exit state.
                            case 1: // '\001'
                                Assets.level = 1;
                                highScores.setProgress(0);
                                pendingState = 6;
                                break;

                            case 2: // '\002'
                                pendingState = 4;
                                break;

                            case 3: // '\003'
                                pendingState = 2;
                                break;

                            case 4: // '\004'
                                pendingState = 15;
                                break;

                            case 5: // '\005'
                                pendingState = 3;
                                break;
                        }
                        break;
                }
            }
        } else
        if (state == 19) {
            // Chapter screen: up and down scroll 4 px within fixed limits. From the start value of
            // 3 the position runs between 3 and -161. Select or either soft key shows the message
            // screen, which then leads into play.
            switch (pendingAction) {
                default:
                    break;

                case 1: // '\001'
                    if (Assets.scrollY <= 0) {
                        Assets.scrollY += 4;
                    }
                    break;

                case 3: // '\003'
                    if (Assets.scrollY > -160) {
                        Assets.scrollY -= 4;
                    }
                    break;

                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    nextState = 8;
                    break;
            }
        } else
        if (state == 17) {
            // States 7, 17 and 18 form a ring: right goes 7 to 17 to 18 to 7, and left goes the
            // other way. Any of the three exit keys returns to play.
            switch (pendingAction) {
                default:
                    break;

                case 2: // '\002'
                    nextState = 18;
                    break;

                case 4: // '\004'
                    nextState = 7;
                    break;

                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    nextState = 10;
                    break;
            }
        } else
        if (state == 18) {
            switch (pendingAction) {
                default:
                    break;

                case 2: // '\002'
                    nextState = 7;
                    break;

                case 4: // '\004'
                    nextState = 17;
                    break;

                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    nextState = 10;
                    break;
            }
        } else
        if (state == 7) {
            switch (pendingAction) {
                default:
                    break;

                case 2: // '\002'
                    nextState = 17;
                    break;

                case 4: // '\004'
                    nextState = 18;
                    break;

                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    nextState = 10;
                    break;
            }
        } else
        if (state == 8) {
            // Select on a message screen goes through state 9 into play.
            switch (pendingAction) {
                default:
                    break;

                case 7: // '\007'
                    nextState = 9;
                    break;
            }
        } else
        if (state == 20) {
            // At the end of a level or game, any key leads to name entry when a record was set,
            // otherwise to the title.
            if (newRecord) {
                nextState = 4;
            } else {
                nextState = 1;
            }
        } else
        if (state == 11) {
            if (newRecord) {
                nextState = 4;
            } else {
                nextState = 1;
            }
        } else
        if (state == 21) {
            // Soft key 5 returns to the title, where setState does not clear the game. Soft key 6
            // resumes play.
            switch (pendingAction) {
                default:
                    break;

                case 5: // '\005'
                    nextState = 1;
                    break;

                case 6: // '\006'
                    nextState = 10;
                    break;
            }
        } else
        if (state == 10) {
            // Play controls: speed up or down, fire, rotate, orders 1, 4 and 8, turret choice, the
            // quit prompt (5) and the map (6).
            switch (pendingAction) {
                default:
                    break;

                // speed is clamped to -2..3.
                case 1: // '\001'
                    game.moving = 1;
                    game.speed++;
                    if (game.speed > 3) {
                        game.speed = 3;
                    }
                    break;

                case 2: // '\002'
                    game.fire();
                    break;

                case 3: // '\003'
                    game.speed--;
                    if (game.speed < -2) {
                        game.moving = 1;
                        game.speed = -2;
                    }
                    break;

                case 4: // '\004'
                    game.rotate();
                    break;

                case 8: // '\b'
                    game.order = 1;
                    break;

                // turret cycles 0..3.
                case 9: // '\t'
                    game.turret++;
                    if (game.turret > 3) {
                        game.turret = 0;
                    }
                    break;

                case 5: // '\005'
                    nextState = 21;
                    break;

                case 10: // '\n'
                    game.order = 4;
                    break;

                case 11: // '\013'
                    game.order = 8;
                    break;

                case 6: // '\006'
                    nextState = 7;
                    break;
            }
        } else
        if (state == 2) {
            // Any exit key closes the help and returns to the title.
            switch (pendingAction) {
                default:
                    break;

                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    nextState = 1;
                    break;
            }
        } else
        if (state == 15) {
            // Scrolls the page within the same limits as the chapter screen, and exit keys return
            // to the title.
            switch (pendingAction) {
                default:
                    break;

                case 1: // '\001'
                    if (Assets.scrollY <= 0) {
                        Assets.scrollY += 4;
                    }
                    break;

                case 3: // '\003'
                    if (Assets.scrollY > -160) {
                        Assets.scrollY -= 4;
                    }
                    break;

                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    nextState = 1;
                    break;
            }
        } else
        if (state == 4) {
            // Exit keys return to the title. With a record pending, the typed name is stored at
            // editIndex, saved, and nameBuffer and the cursor are reset.
            switch (pendingAction) {
                default:
                    break;

                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    nextState = 1;
                    if (newRecord) {
                        highScores.names[editIndex] = new String(nameBuffer);
                        nameBuffer = new char[]{' ', ' ', ' ', ' ', ' ', ' '};
                        if (highScores != null) {
                            highScores.save();
                        }
                        highScores = null;
                    }
                    newRecord = false;
                    nameCursor = 0;
                    break;
            }
            // Multi-tap name entry. keyCode - KEY_NUM0 picks the digit's character set. While
            // lastKeyChar is found in the new key's set, each press steps to the next character
            // and wraps. For a set "abc" holding "b", position 1 gives index 2 ("c"), and from "c"
            // (1 + 2) % 3 gives 0 ("a"). A character not found in the new key's set commits the
            // pending one, moves the cursor and starts the new key at its first character. update
            // commits the pending character after 1250 ms without a press.
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 && newRecord) {
                // multi-tap input: repeated presses of a digit key cycle through its letters
                keyPressTime = System.currentTimeMillis();
                // The first press of a digit puts that key's first character at the cursor,
                // without moving the cursor.
                if (lastKeyChar == "") {
                    lastKeyChar = String.valueOf(Assets.digitChars[keyCode - KEY_NUM0].charAt(0));
                    nameBuffer[nameCursor] = lastKeyChar.charAt(0);
                } else {
                    int position = Assets.digitChars[keyCode - KEY_NUM0].indexOf(lastKeyChar);
                    int length = Assets.digitChars[keyCode - KEY_NUM0].length();
                    // A different key commits the pending character, moves the cursor if it is not
                    // yet on the last place, and starts the new key at its first character.
                    if (position == -1) {
                        nameBuffer[nameCursor] = lastKeyChar.charAt(0);
                        if (nameCursor < 5) {
                            nameCursor++;
                        }
                        lastKeyChar = String.valueOf(Assets.digitChars[keyCode - KEY_NUM0].charAt(0));
                    } else {
                        lastKeyChar = String.valueOf(Assets.digitChars[keyCode - KEY_NUM0].charAt(Math.abs((1 + position) % length)));
                        nameBuffer[nameCursor] = lastKeyChar.charAt(0);
                    }
                }
            } else
            if (pendingAction == 2 && newRecord) {
                // Digit keys are checked first, so 4 and 6 type letters here. Only other keys that
                // map to left or right move the cursor, and a pending character stays pending at
                // the new place.
                if (nameCursor < 5) {
                    nameCursor++;
                }
            } else
            if (pendingAction == 4 && newRecord) {
                if (nameCursor >= 1) {
                    nameCursor--;
                }
            } else
            if (keyCode == -7) {
                if (newRecord) {
                    newRecord = false;
                    highScores.scores[editIndex] = score;
                    highScores.names[editIndex] = new String(nameBuffer);
                    highScores.save();
                    nameBuffer = new char[]{' ', ' ', ' ', ' ', ' ', ' '};
                    score = -1;
                    editIndex = -1;
                } else {
                    // Sends the press through the whole method again as KEY_POUND, so it is added
                    // to keyHistory a second time and handled as action 6.
                    keyPressed(KEY_POUND);
                }
            }
        }
    }

    /**
     * Actions last only while a key is down. This is why carryOutOrder in play keeps running only
     * as long as select is held.
     */
    public final void keyReleased(int keyCode) {
        keyHeld = false;
        pendingAction = 0;
    }

    /**
     * Compares the history, oldest first, with the sequence. It returns true only when every
     * stored code matches and there are as many codes as the sequence has. The history is then
     * emptied, so the same presses cannot match twice. For a sequence a, b, c, the presses x, a,
     * b, c leave a, b, c in the capped history and match.
     */
    private boolean matchesKeySequence(int sequence[]) {
        int i = 0;
        do {
            if (i >= keyHistory.size()) {
                break;
            }
            if (((Integer) keyHistory.elementAt(i)).intValue() != sequence[i]) {
                break;
            }
            i++;
        } while (true);
        if (i == sequence.length) {
            keyHistory.removeAllElements();
            return true;
        }
        return false;
    }

    /**
     * For example, 5 shots, 2 hits, 3 collected items and 100 time left give 50 + 60 + 180 + 100 =
     * 390.
     */
    private int computeScore() {
        return game.shots * 10 + game.hits * 30
                + (game.coins + game.gems + game.keys + game.potions + game.scrolls) * 60 + game.timeLeft;
    }

    /**
     * A two-tone border drawn with fixed 128x160 coordinates. With showFooter the footer image
     * sits at y = 148 and the bottom lines are left out.
     */
    private void drawFrame(Graphics graphics, boolean showFooter) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (showFooter) {
            graphics.drawImage(footerImage, 0, 148, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(143, 141, 95);
        graphics.drawLine(0, 0, 126, 0);
        graphics.drawLine(0, 0, 0, 159);
        graphics.drawLine(126, 0, 126, 158);
        if (!showFooter) {
            graphics.drawLine(0, 158, 126, 158);
        }
        graphics.setColor(88, 88, 33);
        graphics.drawLine(1, 1, 125, 1);
        graphics.drawLine(1, 1, 1, 159);
        graphics.drawLine(127, 0, 127, 159);
        if (!showFooter) {
            graphics.drawLine(1, 159, 127, 159);
        }
    }

    private void drawText(Graphics graphics, String s, int offsetX, int offsetY) {
        if (s == null || s == "") {
            return;
        }
        int x = offsetX;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '|') {
                x = offsetX;
                offsetY += 7;
            } else {
                int k = charIndex(s.charAt(i));
                if (k != -1) {

                    // Clips to the 6 px box, then draws the whole strip shifted left by k * 6, so
                    // only glyph k shows. Glyph 54, the last one, starts 324 px into the strip.
                    graphics.setClip(x, offsetY, 6, 6);
                    graphics.drawImage(fontImage, x - k * 6, offsetY, Graphics.TOP | Graphics.LEFT);
                    x += 6;
                    // Glyphs 4, 25 and 27 take 2 extra px.
                    if (k == 4 || k == 25 || k == 27) {
                        x += 2;
                    }
                } else {
                    // Characters without a glyph, such as the space or the line feed kept from
                    // loadStrings, only move x by 4 px.
                    x += 4;
                }
                if (x >= 122) {
                    x = offsetX;
                    offsetY += 7;
                }
            }
        }
    }

    /**
     * Maps a character to its position in the font strip. Upper and lower case Cyrillic share
     * glyphs 0 to 31, digits take 32 to 41, and 13 punctuation marks take 42 to 54. For example,
     * '7' (55) gives 39, and anything else gives -1.
     */
    private static int charIndex(int ch) {
        int index;
        if (ch >= 1040 && ch <= 1071) {
            index = ch - 1040;
        } else if (ch >= 1072 && ch <= 1103) {
            index = ch - 1072;
        } else if (ch >= 48 && ch <= 57) {
            index = 32 + (ch - 48);
        } else if (ch == 43) {
            index = 42;
        } else if (ch == 45) {
            index = 43;
        } else if (ch == 34) {
            index = 44;
        } else if (ch == 61) {
            index = 45;
        } else if (ch == 47) {
            index = 46;
        } else if (ch == 46) {
            index = 47;
        } else if (ch == 44) {
            index = 48;
        } else if (ch == 58) {
            index = 49;
        } else if (ch == 59) {
            index = 50;
        } else if (ch == 63) {
            index = 51;
        } else if (ch == 33) {
            index = 52;
        } else if (ch == 42) {
            index = 53;
        } else if (ch == 35) {
            index = 54;
        } else {
            index = -1;
        }
        return index;
    }

    /**
     * Fills a fixed area from (2, 2) with the background colour, then draws 50 short streaks of
     * varied size, position and colour based on it. This way the pattern changes on every paint.
     */
    private static void drawBackground(Graphics graphics, int width, int height) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(Assets.bgColor[0], Assets.bgColor[1], Assets.bgColor[2]);
        graphics.fillRect(2, 2, width, height);
        for (int i = 0; i < 50;) {
            graphics.setColor(Assets.bgColor[0] - 10 - Assets.random(15), Assets.bgColor[1] - 10 - Assets.random(15), Assets.bgColor[2] + Assets.random(10));
            graphics.fillRect(3 + Assets.random(width - 30 - 5), 3 + Assets.random(height - 2), Assets.random(30) + 5, Assets.random(2));
            i++;
        }

    }

    private void drawLoading(Graphics graphics) {
        drawText(graphics, new StringBuffer().append("   загрузка  ").append(Assets.level).append("  уровня").toString(), 3, 49);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.drawRect(25, 64, 80, 13);
        // One segment per loading step, at most 10, 7 px apart from x = 28. The tenth ends at 96,
        // inside the 80 px box that starts at 25.
        for (int i = 0; i < loadProgress && i < 10;) {
            graphics.fillRect(28 + i * 7, 66, 5, 10);
            i++;
        }

    }

    /**
     * Replaces each '-' in the template, from left to right, with the next value. -1, -2 and -3
     * become words, and any other number is padded with zeros to three digits, so 7 becomes "007"
     * and 1234 stays as it is.
     */
    private static String buildResultText(int values[]) {
        int i = 0;
        String s;
        // each '-' placeholder in the template is replaced by the next value
        for (s = Assets.statsTemplate; s.indexOf('-', 0) != -1; i++) {
            if (values[i] == -1) {
                s = new StringBuffer().append(s.substring(0, s.indexOf('-', 0))).append("Yes").append(s.substring(s.indexOf('-', 0) + 1)).toString();
            } else
            if (values[i] == -2) {
                s = new StringBuffer().append(s.substring(0, s.indexOf('-', 0))).append("no").append(s.substring(s.indexOf('-', 0) + 1)).toString();
            } else
            if (values[i] == -3) {
                s = new StringBuffer().append(s.substring(0, s.indexOf('-', 0))).append("now").append(s.substring(s.indexOf('-', 0) + 1)).toString();
            } else {
                String number;
                for (number = Integer.toString(values[i]); number.length() < 3; number = new StringBuffer().append("0").append(number).toString()) {
                }
                s = new StringBuffer().append(s.substring(0, s.indexOf('-', 0))).append("").append(number).append(s.substring(s.indexOf('-', 0) + 1)).toString();
            }
        }

        return s;
    }
}
