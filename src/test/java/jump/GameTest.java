/*
 * Plays the game headlessly, with the test thread stepping CMainGame.GameLoop by hand instead of a
 * loop thread, so every frame runs when a test asks for it. Keys go in through MicroEmulator's
 * GameCanvasKeyAccess, and results are read from private game fields by reflection and from pixels
 * of freshly painted frames. Before each test, a fresh game is launched and a waker thread is
 * started to cut the game's long sleeps. After each test, the waker is stopped, the test thread's
 * interrupt flag is cleared, and the saved-level record store is deleted, so no test sees
 * another's progress.
 */
package jump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game through its own classes on MicroEmulator's headless 240 x 320 device. The test
 * thread runs CMainGame.GameLoop itself, and the level files are the real ones.
 */
public class GameTest {

    /**
     * Record store that holds the saved level; savedLevel reads it from the first byte of record
     * 1.
     */
    private static final String STORE = "Freddy_Episode_I";
    /**
     * 14 * 16 = 224, using the same 16-pixel tiles as the tests' col * 16 positions.
     */
    private static final int FLOOR = 14 * 16; // globalPosY of a player standing on the bottom row
    /**
     * Compared with pixel(), which drops alpha, so these are plain 24-bit RGB values.
     */
    private static final int PLAYER = 0xff8000, BLOCK = 0x806040, ENEMY_DEAD = 0x404040, MENU_START = 0x40c040;

    /**
     * app and canvas are replaced by each launch, and keys is bound to the canvas of that launch.
     */
    private game app;
    private game.CMainGame canvas;
    private GameCanvasKeyAccess keys;
    private Thread waker;

    /**
     * Runs once per class: the large device's 240 x 320 screen matches pixel()'s image size and
     * the 120, 160 centre used in the pixel checks.
     */
    @BeforeClass
    public static void device() {
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml"});
    }

    /** Starts the game as startApp does and runs the first pass: splash, start screen, level 1, menu. */
    @Before
    public void startGame() {
        // Started before launch, because launch's first pass already reaches the splash sleep.
        waker = cutSleeps(Thread.currentThread());
        launch();
    }

    @After
    public void stop() throws InterruptedException {
        // The join makes sure the waker cannot interrupt the test thread after this point.
        // Thread.interrupted then clears any interrupt it left pending.
        waker.interrupt();
        waker.join();
        Thread.interrupted();
        try {
            // Swallowed when no store exists, as in tests that never finish a stage.
            RecordStore.deleteRecordStore(STORE);
        } catch (RecordStoreException none) {
        }
    }

    @Test
    public void startLoadsLevelOneAndOpensTheMenuOverIt() {
        assertTrue(map().loaded);
        // Index 990 is row 15, column 30 of the 64-column map.
        assertEquals(0, player().groundMap[15 * 64 + 30]); // the player's copy of level 1's floor
        assertTrue((Boolean) get(canvas, "pause"));
        // Samples (95, 140), 5 pixels inside the corner that lies 30 left of and 25 above the
        // screen centre.
        assertEquals(MENU_START, pixel(120 - 30 + 5, 160 - 25 + 5));

        // A separate startApp and pause/resume cycle: the Displayable shown first must still be
        // current 500 ms after the resume.
        final Display display = Display.getDisplay(app);
        app.startApp();
        assertTrue(until(() -> display.getCurrent() != null, 1000));
        final Displayable shown = display.getCurrent();
        app.pauseApp();
        app.startApp();
        assertFalse("a resume keeps the running game", until(() -> display.getCurrent() != shown, 500));
        set(shown, "t", null); // its loop thread ends after its first pass
    }

    @Test
    public void menuMovesWrapsSkipsLoadAndRunsItsEntries() {
        // Pressed from entry 0, DOWN never stops on 1, because no level has been saved yet. After
        // a save, savedLevelSurvivesARestart reaches it.
        int[] down = {2, 3, 0};
        for (int i = 0; i < down.length; i++) {
            tap(Canvas.DOWN);
            assertEquals(down[i], ((Byte) get(canvas, "selectedMenu")).intValue());
        }
        // UP from 0 wraps to 3, then goes from 2 straight to 0, skipping 1 again.
        int[] up = {3, 2, 0};
        for (int i = 0; i < up.length; i++) {
            tap(Canvas.UP);
            assertEquals(up[i], ((Byte) get(canvas, "selectedMenu")).intValue());
        }

        // DOWN moves to entry 2, and FIRE opens the about screen. A second FIRE closes it.
        tap(Canvas.DOWN);
        tap(Canvas.FIRE);
        assertTrue((Boolean) get(canvas, "about"));
        tap(Canvas.FIRE);
        assertFalse((Boolean) get(canvas, "about"));

        // UP moves from 2 to 0, and FIRE there starts play. GAME_A then reopens the menu.
        tap(Canvas.UP);
        tap(Canvas.FIRE);
        assertFalse((Boolean) get(canvas, "pause"));
        tap(Canvas.GAME_A);
        assertTrue((Boolean) get(canvas, "pause"));

        // UP wraps from 0 to 3, and FIRE on that entry ends the MIDlet.
        tap(Canvas.UP);
        tap(Canvas.FIRE);
        assertTrue((Boolean) get(app, "destroyed"));
    }

    @Test
    public void playerFallsWalksToAWallJumpsAndTheViewFollows() {
        // Closes the menu; selectedMenu is still 0.
        tap(Canvas.FIRE);
        final game.CPlayer player = player();
        // Waits until the player has landed on row 14 and gravity checking is off.
        assertTrue(until(() -> y(player) == FLOOR && !player.checkGravitation, 3000));

        hold(Canvas.RIGHT, 1000);
        int x = x(player);
        // The player starts left of the block in column 8, so it must stop with x between 96 and
        // 128.
        assertTrue("the block in column 8 stops the player at " + x, x > 96 && x < 8 * 16);
        // The player is drawn at the screen centre whatever its x, so the view moves with it.
        assertEquals(PLAYER, pixel(120 + 8, 160 + 8));
        // The block is drawn (128 - x) pixels right of the player, for example at screen x 136 to
        // 151 when x is 112.
        assertEquals(BLOCK, pixel(120 + (8 * 16 - x) + 8, 160 + 8));

        tap(Canvas.UP);
        int top = FLOOR;
        long end = System.currentTimeMillis() + 2000;
        // Stops when the jump is over and the player is back on the floor, or after 2 s. top keeps
        // the smallest y seen on the way.
        while ((player.jumpInProgress || y(player) != FLOOR) && System.currentTimeMillis() < end) {
            canvas.GameLoop();
            top = Math.min(top, y(player));
        }
        assertEquals(FLOOR - 24, top);
        assertEquals(FLOOR, y(player));
        assertEquals(x, x(player));
    }

    @Test
    public void enemiesPaceAndKillOrAreKilledByStompAndFight() {
        tap(Canvas.FIRE);
        final game.CPlayer player = player();
        assertEquals(2, map().enemyCounter);
        final int onPlatform = 0, onFloor = 1; // spawned in map order: row 11, then row 14
        // 12 * 16 = 192 is where the floor enemy is expected to start; waiting for it to leave
        // that x shows it is pacing.
        assertTrue(until(() -> player.enemyPosX[onFloor] != 12 * 16, 1000));

        // Walking into the floor enemy from 30 pixels away must kill the player. The second wait
        // covers the respawn.
        place(player, player.enemyPosX[onFloor] - 30, FLOOR);
        keys.recordKeyPressed(canvas, Canvas.RIGHT);
        assertTrue(until(() -> player.isDead, 2000));
        release(Canvas.RIGHT);
        assertTrue(until(() -> !player.isDead, 4000));

        // From 20 pixels away, FIRE kills the enemy within 200 ms.
        place(player, player.enemyPosX[onFloor] - 20, FLOOR);
        tap(Canvas.FIRE);
        assertTrue(until(() -> !player.enemyAlive[onFloor], 200));

        int x = player.enemyPosX[onPlatform], y = player.enemyPosY[onPlatform];
        // Dropped 32 pixels above the platform enemy, the player lands on it and kills it.
        place(player, x, y - 32);
        assertTrue(until(() -> !player.enemyAlive[onPlatform], 1000));
        // 64 pixels left of the dead enemy, one pass must leave the player alive. The enemy is
        // then drawn 64 right of centre and y - FLOOR below it, in the dead colour.
        place(player, x - 64, FLOOR);
        canvas.GameLoop();
        assertFalse(player.isDead);
        assertEquals(ENEMY_DEAD, pixel(120 + 64 + 8, 160 + y - FLOOR + 8));
    }

    @Test
    public void pickupsAreCountedAndVanishAndTheExitIsAWallWithoutThreeKeys() {
        tap(Canvas.FIRE);
        final game.CPlayer player = player();
        // Walking right from column 18 over row 14 reaches the pickups in columns 19 to 25, ending
        // at the key.
        place(player, 18 * 16, FLOOR);
        keys.recordKeyPressed(canvas, Canvas.RIGHT);
        assertTrue(until(() -> player.goody[101] == 1, 3000));
        release(Canvas.RIGHT);
        assertEquals(1, player.goody[2]);
        assertEquals(1, player.goody[3]);
        assertEquals(1, player.goody[4]);
        // One more than the 5 lives a fresh game has in the restart test.
        assertEquals(6, player.getLife());
        for (int col = 19; col <= 25; col++) {
            // Taken pickups are cleared from the map's own grid, not just from the player's copy.
            assertEquals(-1, map().groundMap[14 * 64 + col]);
        }

        // Column 60 holds the exit tile (type 102 in the tile test), so with one key the player
        // cannot get past 60 * 16.
        place(player, 58 * 16, FLOOR);
        hold(Canvas.RIGHT, 300);
        assertTrue("the exit stays a wall with one key", x(player) < 60 * 16);
        assertFalse(player.nextstage);
    }

    @Test
    public void hazardKillsDeathCostsALifeAndTheLastLifeRestartsTheGame() {
        tap(Canvas.FIRE);
        final game.CPlayer player = player();
        // At x = 36, walking left reaches the type-0 hazard in column 1.
        place(player, 2 * 16 + 4, FLOOR);
        hold(Canvas.LEFT, 200);
        assertTrue(player.isDead);
        assertTrue(until(() -> !player.isDead, 4000));
        // One death takes the life count from 5 to 4, and the respawn is at (64, 0).
        assertEquals(4, player.getLife());
        assertEquals(64, x(player));
        assertEquals(0, y(player));

        // The gap is cut only in the player's copy of the floor, under column 6, so the player
        // falls through and dies.
        player.groundMap[15 * 64 + 6] = -1; // a gap in the floor
        place(player, 6 * 16, FLOOR);
        assertTrue(until(() -> player.isDead, 1000));
        assertTrue(until(() -> !player.isDead, 4000));
        assertEquals(3, player.getLife());

        // With goody[100] set to 1, the next death replaces the player object instead of
        // respawning it. The new game is back at level 1, with 5 lives and the menu open.
        player.goody[100] = 1;
        place(player, 2 * 16 + 4, FLOOR);
        keys.recordKeyPressed(canvas, Canvas.LEFT);
        assertTrue(until(() -> player() != player, 5000));
        assertEquals(5, player().getLife());
        assertEquals(1, level());
        assertTrue((Boolean) get(canvas, "pause"));
    }

    @Test
    public void stageEndSavesAndLoadsTheNextLevelAndLevelTenEndsTheGame() throws RecordStoreException, InterruptedException {
        // Finishing level 1 both loads level 2 and stores 2 as the saved level.
        finishStage();
        assertEquals(2, level());
        assertEquals(2, savedLevel());
        assertTrue(map().loaded);

        set(canvas, "currentLevel", (byte) 10);
        // A stage finished at level 10 ends the MIDlet instead of loading level 11.
        try {
            finishStage();
        } catch (NullPointerException hostGone) {
            // After notifyDestroyed the host has no current MIDlet to load images for, and the
            // game's following pass draws the null splash image.
        }
        assertTrue((Boolean) get(app, "destroyed"));

        // A CMainGame with its real run: run on a thread that is not the one it started itself,
        // its loop must end within 1 s.
        Thread replaced = new Thread(new game.CMainGame(app, true)); // a thread that is not its t
        replaced.start();
        replaced.join(1000);
        assertFalse("a replaced loop thread ends", replaced.isAlive());
    }

    @Test
    public void savedLevelSurvivesARestartAndLoadPlaysIt() {
        // The new launch starts at level 1, but the saved level now makes entry 1 reachable, and
        // choosing it plays level 2.
        finishStage();
        launch();
        assertEquals(1, level());
        tap(Canvas.DOWN);
        assertEquals(1, ((Byte) get(canvas, "selectedMenu")).intValue());
        tap(Canvas.FIRE);
        assertEquals(2, level());
        assertTrue(map().loaded);
    }

    @Test
    public void cheatTurnsOnGodModeAndFireThenSkipsTheLevel() throws RecordStoreException {
        tap(Canvas.FIRE);
        final game.CPlayer player = player();
        // LEFT LEFT RIGHT RIGHT LEFT FIRE, tapped during play.
        int[] cheat = {Canvas.LEFT, Canvas.LEFT, Canvas.RIGHT, Canvas.RIGHT, Canvas.LEFT, Canvas.FIRE};
        for (int i = 0; i < cheat.length; i++) {
            tap(cheat[i]);
        }
        assertTrue(player.godMode);

        // In god mode, the hazard that killed the player in the hazard test no longer does.
        place(player, 2 * 16 + 4, FLOOR);
        hold(Canvas.LEFT, 300);
        assertFalse(player.isDead);

        // Once the cheat is on, FIRE skips to the next level and saves it.
        tap(Canvas.FIRE);
        assertEquals(2, level());
        assertEquals(2, savedLevel());
    }

    @Test
    public void tileTypesComeFromTheNamesAndByte99IsEmpty() {
        game.CMap map = map();
        // Each column of row 14 paired with its expected type. The block in column 8 is a tile
        // with type -1, while column 4 has no tile at all.
        int[] cols = {1, 12, 19, 20, 21, 23, 25, 60, 8};
        int[] types = {0, 1, 2, 3, 4, 100, 101, 102, -1};
        for (int i = 0; i < cols.length; i++) {
            assertEquals("column " + cols[i], types[i], map.groundMapType[14 * 64 + cols[i]]);
            assertTrue(map.groundMap[14 * 64 + cols[i]] != -1);
        }
        assertEquals(-1, map.groundMap[14 * 64 + 4]);
    }

    @Test
    public void aNameAfterTheLastSemicolonIsDroppedAndAFullMapMayEndEmpty() {
        game.CMap map = app.new CMap();
        map.LoadMap("/maps/trailing.map"); // 1024 cells, the last 1022 of them 99
        // The first two cells keep their tiles, and the last cell, 1023, loads as empty.
        assertEquals(-1, map.groundMap[0]);
        assertEquals(0, map.groundMap[1]);
        assertEquals(-1, map.groundMap[1023]);
    }

    @Test
    public void theExitOpensOnlyAtExactlyThreeKeys() {
        game.CPlayer player = app.new CPlayer();
        player.groundMap[5] = 8;
        player.groundMapType[5] = 102;
        // With two or four keys, specialTileEvent returns true and the tile stays an exit. Only
        // three keys pass it, setting nextstage and removing the tile.
        player.goody[101] = 2;
        assertTrue(player.specialTileEvent(102, 5));
        player.goody[101] = 4;
        assertTrue(player.specialTileEvent(102, 5));
        assertEquals(102, player.groundMapType[5]);
        player.goody[101] = 3;
        assertFalse(player.specialTileEvent(102, 5));
        assertTrue(player.nextstage);
        assertEquals(-1, player.groundMap[5]);
    }

    @Test
    public void enemyTurnsAtWallsGapsAndHazards() {
        game.CEnemy enemy = app.new CEnemy();
        // Every cell starts empty, so the only tiles are the ones placed below.
        for (int i = 0; i < 1024; i++) {
            enemy.groundMap[i] = -1;
            enemy.groundMapType[i] = -1;
        }
        for (int col = 0; col <= 4; col++) {
            enemy.groundMap[2 * 64 + col] = 0; // floor under columns 0 to 4, a gap after
        }
        enemy.groundMapType[2 * 64] = 0; // the floor's first tile is a hazard
        int[] range = pacedRange(enemy);
        // The left end, 16, is column 1, so the enemy never steps onto column 0's hazard. The
        // right end, 63 + 16 = 79, is the last pixel of column 4, the last floor tile before the
        // gap.
        assertEquals(16, range[0]);
        assertEquals(63, range[1]);

        enemy.groundMap[64 + 4] = 0; // a wall in the enemy's row
        // 47 + 16 = 63 stops one pixel short of the wall, which begins at 64.
        assertEquals(47, pacedRange(enemy)[1]);
    }

    /** The least and greatest x an enemy starting at (32, 16) reaches in 200 steps. */
    private static int[] pacedRange(game.CEnemy enemy) {
        // 66 is row 1, column 2. Running 200 steps lets the enemy turn at both ends.
        enemy.setup(64 + 2);
        int[] range = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < 200; i++) {
            enemy.updatePosX();
            int x = (Integer) get(enemy, "globalPosX");
            range[0] = Math.min(range[0], x);
            range[1] = Math.max(range[1], x);
        }
        return range;
    }

    private void launch() {
        // The overridden run leaves GameLoop to the test thread. start() is still called so the
        // game does its own startup work first.
        app = new game();
        canvas = new game.CMainGame(app, true) {
            public void run() {
                // The test thread runs GameLoop, so the loop thread that start() spawns ends at once.
            }
        };
        // Must be taken after the canvas exists, since the key access is tied to it.
        keys = MIDletBridge.getGameCanvasKeyAccess(canvas);
        canvas.start();
        // The first pass, which goes through splash, start screen, level 1 and the menu.
        canvas.GameLoop();
    }

    /** Sends the current player through the open exit: the score screen, then the next level. */
    private void finishStage() {
        // Closes the menu first if it is open, so the walk to the exit runs in play.
        if ((Boolean) get(canvas, "pause")) {
            tap(Canvas.FIRE);
        }
        final game.CPlayer player = player();
        // Three keys, the one count that opens the exit, with the player placed 4 pixels before
        // column 59.
        player.goody[101] = 3;
        place(player, 59 * 16 - 4, FLOOR);
        keys.recordKeyPressed(canvas, Canvas.RIGHT);
        // A new player object means the next level has been loaded.
        assertTrue(until(() -> player() != player, 2000));
        release(Canvas.RIGHT);
    }

    private void tap(int action) {
        // Pressed and released with no pass between, so release's two passes are what see the key.
        keys.recordKeyPressed(canvas, action);
        release(action);
    }

    private void hold(int action, long ms) {
        keys.recordKeyPressed(canvas, action);
        // A condition that never holds, so this just runs passes for ms while the key is down.
        until(() -> false, ms);
        release(action);
    }

    /** Releases a key and runs the two passes that see it latched and then up. */
    private void release(int action) {
        // Two passes are needed: the first still sees the key latched, and the second sees it up.
        keys.recordKeyReleased(canvas, action);
        canvas.GameLoop();
        canvas.GameLoop();
    }

    /** Runs GameLoop until done holds or ms have passed, and says whether done held. */
    private boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        // done is checked before each pass, so a condition that already holds runs no pass at all.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            canvas.GameLoop();
        }
        return true;
    }

    /** The colour at (x, y) of the frame the canvas shows. */
    private int pixel(int x, int y) {
        // Paints into a fresh 240 x 320 image rather than reading the device screen, so the frame
        // matches the game's current state.
        Image shot = Image.createImage(240, 320);
        canvas.paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte to match the 24-bit constants.
        return rgb[0] & 0xffffff;
    }

    private game.CPlayer player() {
        // Read on each call, because a stage change or a restart replaces the player object.
        return (game.CPlayer) get(canvas, "player");
    }

    private game.CMap map() {
        return (game.CMap) get(canvas, "map");
    }

    private int level() {
        return (Byte) get(canvas, "currentLevel");
    }

    private static int savedLevel() throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(STORE, false);
        try {
            // The first byte of record 1 is the saved level. The store is closed even when the
            // read fails.
            return store.getRecord(1)[0];
        } finally {
            store.closeRecordStore();
        }
    }

    private static int x(game.CPlayer player) {
        return (Integer) get(player, "globalPosX");
    }

    private static int y(game.CPlayer player) {
        return (Integer) get(player, "globalPosY");
    }

    private static void place(game.CPlayer player, int x, int y) {
        set(player, "globalPosX", x);
        set(player, "globalPosY", y);
        // Lets the player fall or land from the new spot; the landing wait in the fall test ends
        // only once this is false again.
        player.checkGravitation = true;
    }

    /**
     * The splash, score, game-over and end screens hold the game thread in Thread.sleep for
     * seconds. This helper interrupts each such sleep once, which the game's own catch blocks
     * treat as the wait being over. A second interrupt would be left pending and break the next
     * image load.
     */
    private static Thread cutSleeps(final Thread sleeper) {
        // Polls the sleeper's stack every 2 ms to see whether its top frame is Thread.sleep.
        Thread waker = new Thread() {
            public void run() {
                boolean woken = false;
                while (!isInterrupted()) {
                    StackTraceElement[] stack = sleeper.getStackTrace();
                    boolean sleeping = stack.length > 0 && stack[0].getClassName().equals("java.lang.Thread") && stack[0].getMethodName().equals("sleep");
                    if (sleeping && !woken) {
                        sleeper.interrupt();
                    }
                    // woken stays true for as long as the same sleep lasts, so each sleep gets one
                    // interrupt. It resets once the sleep ends, ready for the next one.
                    woken = sleeping;
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // A daemon, so a waker left running cannot keep the JVM alive.
        waker.setDaemon(true);
        waker.start();
        return waker;
    }

    private static Object get(Object owner, String name) {
        try {
            // Access failures are rethrown unchecked so the tests need not declare them.
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of owner's class or of a class above it, private ones included. */
    private static Field field(Object owner, String name) {
        // Walks up from the runtime class, which also covers the anonymous CMainGame subclass made
        // by launch, whose fields are declared on its superclass.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new IllegalStateException("no field " + name);
    }
}
