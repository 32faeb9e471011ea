/*
 * Runs a tile-based platform game as a MIDlet. startApp creates the CMainGame canvas, whose thread
 * calls GameLoop over and over to poll keys, load a level, update and draw, and show the pause
 * menu. CMap reads a level from a list of tile names and a byte grid of 64 columns by 16 rows of
 * 16-pixel tiles. Once the level is loaded, CMainGame copies the grid into CPlayer and into each
 * CEnemy, and each tests collisions against its own copy. Each frame, CMainGame.drawMap passes
 * enemy positions and alive flags to the player, copies the player's grid (from which pickups are
 * removed) back to the map, then moves the player and draws it at the screen centre. Death, game
 * over and level completion are raised as CPlayer flags; drawStatus turns them into a rebuilt
 * round on a new loop thread, and the level reached is kept as one byte in a record store.
 */
package jump;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet entry point. CEnemy, CMap and CPlayer are inner classes, so each needs an enclosing game
 * instance; the static CMainGame creates them through app.new.
 */
public class game extends MIDlet {
    private Display mDisplay;
    Command exitCommand;

    private void initialize() {
    }

    private Command get_exitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 1);
        }

        return exitCommand;
    }

    public void startApp() {
        // A call after pauseApp resumes the game that is already running.
        if (mDisplay != null) {
            return;
        }
        initialize();

        // Passing true to the GameCanvas constructor suppresses key events, so input comes only
        // from polling getKeyStates in UpdateInput; start also launches the loop thread.
        CMainGame mainGame = new CMainGame(this, true);
        mainGame.start();

        mDisplay = Display.getDisplay(this);
        mDisplay.setCurrent(mainGame);

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * A walker that patrols left and right on its own copy of the tile grid. It turns back at
     * walls, at ledges and at type-0 tiles. CMap creates one for each enemy tile, and CMainGame
     * drives its drawing and its death state.
     */
    public final class CEnemy {

        private int rootTile;
        private int globalPosX = 0;
        private int globalPosY = 0;
        private int xMod;
        private int yMod;
        private int id;
        private boolean movingLeft;
        /**
         * CMainGame.drawMap clears this when the player's enemyAlive entry for this index goes
         * false; from then on only the death frame is drawn.
         */
        private boolean isAlive = true;


        /**
         * Movement schedule: time1 is the reference time and diff the time elapsed past it. Both
         * being zero marks the first draw.
         */
        private long time1 = 0;
        private long diff = 0;
        /**
         * deadtime2 is when the death frame stops being drawn, two seconds after the first dead
         * draw.
         */
        private long deadtime = 0;
        private long deadtime2 = 0;

        /**
         * Frames 0 and 1 alternate while walking and frame 2 is the death frame. CMap copies them
         * from the enemy tile's images.
         */
        final Image[] enemyAnim = new Image[3];

        /**
         * Copies of the level grid, 64 columns by 16 rows with index row*64+col. CMainGame fills
         * them when loading finishes.
         */
        final int[] groundMap = new int[1024];
        final int[] groundMapType = new int[1024];
        final int[] groundMapNr = new int[1024];


        CEnemy() {


        }

        /**
         * Turns a grid index into the tile's top-left pixel. For example, tileId 130 is row 2,
         * column 2, which gives (32, 32).
         */
        void setup(int tileId) {
            int tileRow = 0;
            int tileCol = 0;
            tileRow = tileId / 64;
            tileCol = tileId % 64;
            globalPosX = tileCol * 16;
            globalPosY = tileRow * 16;
        }

        /**
         * Takes a one-pixel step in the current direction and reports whether the enemy must turn.
         * A blocked step is undone, so the enemy's position never moves into a wall or over a
         * ledge.
         */
        final boolean checkCollision() {

            int tileRow;
            int tileCol;
            int tileId;

            if (movingLeft == false) {
                globalPosX++;
                // The column just past the right edge. At x 33 the right edge reaches 49, which is
                // column 3.
                tileCol = (globalPosX + 16) / 16;
                tileRow = globalPosY / 16;
                tileId = tileRow * 64 + tileCol;
                // A solid tile ahead with no type token (type -1) counts as a wall.
                if ((groundMap[tileId] != -1) && (groundMapType[tileId] == -1)) {
                    globalPosX--;
                    return true;
                }

                tileRow = (globalPosY) / 16;
                // Adding 64 moves one row down, to the tile under the column ahead. Empty space
                // there (a ledge) or a type-0 tile sends the enemy back.
                tileId = tileRow * 64 + 64 + tileCol;
                if (((groundMap[tileId] == -1) && (groundMapType[tileId] == -1)) || ((groundMap[tileId] != -1) && (groundMapType[tileId] == 0))) {
                    globalPosX--;
                    return true;
                }

            }

            if (movingLeft == true) {
                globalPosX--;
                // When moving left, the test uses the column under the new left edge.
                tileCol = globalPosX / 16;
                tileRow = globalPosY / 16;
                tileId = tileRow * 64 + tileCol;
                if ((groundMap[tileId] != -1) && (groundMapType[tileId] == -1)) {
                    globalPosX++;
                    return true;
                }

                tileRow = (globalPosY) / 16;
                tileId = tileRow * 64 + 64 + tileCol;
                if (((groundMap[tileId] == -1) && (groundMapType[tileId] == -1)) || ((groundMap[tileId] != -1) && (groundMapType[tileId] == 0))) {
                    globalPosX++;
                    return true;
                }
            }

            return false;
        }

        /**
         * A blocked step flips the direction, so the enemy bounces between obstacles. The two
         * branches differ only in which way they flip.
         */
        final void updatePosX() {

            if (movingLeft == true) {
                if (checkCollision() == true) {
                    movingLeft = false;
                }
            } else {
                if (checkCollision() == true) {
                    movingLeft = true;
                }
            }
        }

        final void drawEnemy(int playerPosX, int playerPosY, int countRows, int countCols, int screenWidth, int screenHeight, boolean animState, long time, Graphics g) {

            // On the first draw only, the first step is scheduled 20 ms ahead and no step is
            // taken.
            if ((time1 == 0) && (diff == 0)) {
                time1 = time + 20;
            }

            diff = time - time1;

            // A step happens once more than 20 ms have passed beyond time1, and time1 is then set
            // to 20 ms past now. Steps therefore come at least 40 ms apart, one pixel each.
            if (diff > 20) {
                updatePosX();
                time1 = time + 20;
            }

            // The screen position is the world position relative to the player, who is drawn at
            // the screen centre. For example, enemy x 200, player x 64 and width 240 give 200 - 64
            // + 120 = 256.
            g.drawImage(enemyAnim[((animState == true) ? 0 : 1)], globalPosX - playerPosX + (screenWidth / 2), globalPosY - playerPosY + (screenHeight / 2), 0);

        }

        final void drawEnemyDeadAnim(int playerPosX, int playerPosY, int countRows, int countCols, int screenWidth, int screenHeight, boolean animState, long time, Graphics g) {

            // deadtime is zero only until the first dead draw, so the two-second window starts
            // then and is never restarted.
            if (deadtime == 0) {
                deadtime = time;
                deadtime2 = time + 2000;
            }

            if (time < deadtime2) {
                g.drawImage(enemyAnim[2], globalPosX - playerPosX + (screenWidth / 2), globalPosY - playerPosY + (screenHeight / 2), 0);
            }
        }


    }

    /**
     * Holds one level: the tile names from the definition resource, their images, the grid of tile
     * indices and types, and the enemies found in it. LoadMap fills it and drawMap renders the
     * part around the player.
     */
    public final class CMap {


        /**
         * Tile names from the definition file. A grid byte is an index into this array. The same
         * index selects the row of tileImages, whose second index holds up to three animation
         * frames.
         */
        final String[] fileNames = new String[256];
        final Image[][] tileImages = new Image[256][10];
        /**
         * Enemies created by LoadMap; slots 0 to enemyCounter-1 are filled.
         */
        final CEnemy[] enemy = new CEnemy[64];
        int enemyCounter = 0;

        Image backgroundImage;
        int tileId = 0;
        int tileRow = 0;
        int tileCol = 0;
        int playerRow = 0;
        int playerCol = 0;
        int screenWidth = 0;
        int screenHeight = 0;
        int screenCount = 0;
        int nameFound = 0;
        int foundPos = 0;
        /**
         * Number of names taken from the definition. CMainGame treats zero as "level not loaded
         * yet" and starts a load.
         */
        int fileNamesCounter = 0;

        /**
         * Raw grid bytes from the level resource, one per cell.
         */
        final byte[] mapTilePosition = new byte[1024];
        /**
         * For each cell, the fileNames index of its tile, or -1 when empty. groundMapType holds
         * the type code parsed from the tile's name, or -1 for plain ground.
         */
        final int[] groundMap = new int[1024];
        final int[] groundMapType = new int[1024];
        final int[] enemyMap = new int[1024];
        final int[] enemyMapPos = new int[1024];
        int enemyMapCounter = 0;

        final int[] backMap = new int[1024];
        final int[] backMapPos = new int[1024];
        int backMapCounter = 0;

        int playerMap = 0;
        int playerMapPos;

        Date date;
        long time1;
        long time2;

        /**
         * loaded is set at the end of LoadMap, and CMainGame copies the grids out once it sees it.
         */
        boolean loading;
        boolean loaded;

        int linesComplete = 0;
        int lineCurrent = 0;


        /**
         * Returns the map to its empty state: grid cells become -1, images and enemies are
         * dropped, and names are blanked.
         */
        void destroy() {

            for (int i = 0; i < groundMap.length; i++) {
                groundMap[i] = -1;
                enemyMapPos[i] = -1;
                enemyMap[i] = -1;
                backMapPos[i] = -1;
                backMap[i] = -1;
                groundMapType[i] = -1;
            }

            for (int i = 0; i < tileImages.length; i++) {
                for (int s = 0; s < 10; s++) {
                    tileImages[i][s] = null;
                }
            }

            for (int i = 0; i < enemy.length; i++) {
                enemy[i] = null;
            }

            for (int i = 0; i < fileNames.length; i++) {
                fileNames[i] = "";
            }

            enemyCounter = 0;
            backgroundImage = null;
            tileId = 0;
            tileRow = 0;
            tileCol = 0;
            playerRow = 0;
            playerCol = 0;
            screenWidth = 0;
            screenHeight = 0;
            screenCount = 0;
            nameFound = 0;
            foundPos = 0;
            fileNamesCounter = 0;
            enemyMapCounter = 0;
            backMapCounter = 0;
            playerMap = 0;
            playerMapPos = 0;
            date = null;
            time1 = 0;
            time2 = 0;
            loading = false;
            loaded = false;
            linesComplete = 0;
            lineCurrent = 0;
        }

        /**
         * Loads a level from two resources. mapName + "_def" holds tile names separated by ';',
         * and mapName itself holds one byte per grid cell that indexes those names. Only cells
         * whose name contains "ground" reach the grid. Their type comes from tokens in the name,
         * checked in order, so a later match overrides an earlier one.
         */
        final void LoadMap(String mapName) {

            try {
                backgroundImage = null;
                // If the background image is missing, it stays null; the exception is swallowed.
                backgroundImage = Image.createImage("/images/map_background.png");

            } catch (Exception ioe) {
            }


            // Reset first, so cells the file does not cover stay empty.
            for (int i = 0; i < groundMap.length; i++) {
                groundMap[i] = -1;
                enemyMapPos[i] = -1;
                backMapPos[i] = -1;
                groundMapType[i] = -1;
            }

            try {

                int tileCounter;
                String[] lines;


                Class c = this.getClass();
                InputStream is = c.getResourceAsStream(mapName + "_def");
                StringBuffer str = new StringBuffer();

                // Reads one byte at a time and appends each as a one-character String.
                byte[] b = new byte[1];

                try {
                    while (is.read(b) != -1) {
                        str.append(new String(b));
                    }
                } catch (Exception e) {
                }
                is.close();

                lines = split(str.toString(), ";");

                // Takes names in order and stops after the first one shorter than five characters.
                // That includes the "NULL" filler that split puts after the last piece, and the
                // stopping entry is still stored and counted.
                for (int i = 0; i < fileNames.length; i++) {
                    linesComplete++;
                    fileNames[i] = lines[i];
                    fileNamesCounter = fileNamesCounter + 1;

                    if ((fileNames[i] == "NULL") || (fileNames[i].length() < 5)) {
                        break;
                    }
                }

                tileCounter = 0;

                is = c.getResourceAsStream(mapName);

                try {
                    while (is.read(b) != -1) {
                        // Each byte is one cell in row-major order: byte i is row i/64, column
                        // i%64.
                        mapTilePosition[tileCounter++] = b[0];
                    }
                } catch (Exception e) {
                }
                is.close();

                for (int i = 0; i < tileCounter; i++) {

                    // A byte of 99 marks an empty cell.
                    if (mapTilePosition[i] == 99) {
                        continue;
                    }

                    int tileId = i;
                    String val = fileNames[mapTilePosition[i]];

                    val = val.trim();

                    // Names without "ground" are ignored, so those cells stay empty.
                    if (val.indexOf("ground") != -1) {


                        foundPos = mapTilePosition[i];

                        try {
                            // Images are loaded once per name index and shared by every cell that
                            // uses it.
                            if (tileImages[foundPos][0] == null) {
                                tileImages[foundPos][0] = null;
                                tileImages[foundPos][1] = null;
                                tileImages[foundPos][0] = Image.createImage("/media/" + val + ".png");

                                // A name with "p0" after its first character is animated. The same
                                // name with p1 and then p2 fills frames 1 and 2; for example,
                                // grass_p0 would also load grass_p1 and grass_p2.
                                if (val.indexOf("p0") > 0) {
                                    int str_pos = val.indexOf("p0");

                                    String sub1 = val.substring(0, str_pos);
                                    String sub2 = val.substring(str_pos + 2, val.length());

                                    String newval = sub1 + "p1" + sub2;
                                    tileImages[foundPos][1] = Image.createImage("/media/" + newval + ".png");

                                    newval = sub1 + "p2" + sub2;
                                    tileImages[foundPos][2] = Image.createImage("/media/" + newval + ".png");
                                }
                            }

                        } catch (Exception ioe) {
                        }

                        groundMap[tileId] = foundPos;


                        // A type token must not start the name (indexOf > 0). Type-0 tiles kill
                        // the player and send enemies back.
                        if (val.indexOf("_0_") > 0) {
                            groundMapType[tileId] = 0;
                        }


                        // Type 1 marks an enemy start. The cell keeps its grid entry, but drawMap
                        // skips it and the player's collision checks pass through it. A CEnemy is
                        // placed at the tile, with copies of the tile's three animation frames.
                        if (val.indexOf("_1_") > 0) {
                            groundMapType[tileId] = 1;

                            enemy[enemyCounter] = new CEnemy();
                            enemy[enemyCounter].setup(tileId);
                            enemy[enemyCounter].id = enemyCounter;

                            enemy[enemyCounter].enemyAnim[0] = Image.createImage(tileImages[foundPos][0]);
                            enemy[enemyCounter].enemyAnim[1] = Image.createImage(tileImages[foundPos][1]);
                            enemy[enemyCounter].enemyAnim[2] = Image.createImage(tileImages[foundPos][2]);

                            enemyCounter++;

                        }

                        // Types 2 to 4 and 100 to 102 are handled by CPlayer.specialTileEvent.
                        // Types 2 to 4 are counted pickups, 100 adds a life, 101 is counted toward
                        // the exit, and 102 is the exit itself.
                        if (val.indexOf("_2_") > 0) groundMapType[tileId] = 2;


                        if (val.indexOf("_3_") > 0) groundMapType[tileId] = 3;
                        if (val.indexOf("_4_") > 0) groundMapType[tileId] = 4;

                        if (val.indexOf("_100_") > 0) groundMapType[tileId] = 100;
                        if (val.indexOf("_101_") > 0) groundMapType[tileId] = 101;
                        if (val.indexOf("_102_") > 0) groundMapType[tileId] = 102;

                    }

                }

            } catch (IOException e) {
            }

            // The load is marked complete even when reading stopped part-way.
            loaded = true;
            lineCurrent = 0;
            linesComplete = 0;
        }

        /**
         * Splits on ch into a fixed 1024-slot array prefilled with "NULL", trimming each piece.
         * Only pieces followed by ch are kept, so text after the last separator is dropped; for
         * example, "a;b;c" yields a, b, then "NULL".
         */
        private String[] split(String in, String ch) {
            String result[] = new String[1024];

            for (int i = 0; i < result.length; i++) {
                result[i] = "NULL";
            }
            int pos = 0;
            int countelement = 0;

            for (int posold = 0; in.indexOf(ch, posold) != -1; posold = pos + 1) {
                pos = in.indexOf(ch, posold);
                result[countelement++] = in.substring(posold, pos).trim();
            }

            return result;
        }

        /**
         * Draws the background, then each non-empty, non-enemy tile within one tile past half the
         * view in each direction around the player's tile. posX and posY are the player's pixel
         * position, which maps to the screen centre.
         */
        final void drawMap(int posX, int posY, int countRows, int countCols, boolean animState, Graphics g) {

            tileId = 0;
            g.drawImage(backgroundImage, 0, 0, 0);

            playerRow = 0;
            playerCol = 0;

            // The player's cell; for example, posY 40 gives row 2.
            playerRow = (posY / 16) % 64;
            playerCol = (posX / 16) % 64;

            int halfCountRows = countRows / 2;
            int halfCountCols = countCols / 2;

            int halfScreenWidth = screenWidth / 2;
            int halfScreenHeight = screenHeight / 2;


            for (int i = 0; i < groundMap.length; i++) {
                tileId = i;
                if (groundMap[tileId] != -1) {
                    tileRow = 0;
                    tileCol = 0;
                    tileRow = tileId / 64;
                    tileCol = tileId % 64;

                    // The extra one-tile margin covers tiles that are only partly on screen.
                    if ((tileRow >= (playerRow - halfCountRows) - 1) && (tileRow <= (playerRow + halfCountRows) + 1) && (tileCol >= (playerCol - halfCountCols) - 1) && (tileCol <= (playerCol + halfCountCols) + 1) && (groundMapType[i] != 1)) {
                        // Tiles with a frame 1 alternate between frames 0 and 1 with animState;
                        // other tiles always use frame 0.
                        if (tileImages[groundMap[i]][1] != null) {

                            // For example, tile column 5, posX 64 and screen width 240 give 80 -
                            // (64 - 120) = 136.
                            g.drawImage(tileImages[groundMap[i]][(animState == true) ? 0 : 1],
                                    ((tileCol * 16) - (posX - halfScreenWidth)),
                                    ((tileRow * 16) - (posY - halfScreenHeight)),
                                    0);
                        } else if (tileImages[groundMap[i]][0] != null) {

                            g.drawImage(tileImages[groundMap[i]][0],
                                    ((tileCol * 16) - (posX - halfScreenWidth)),
                                    ((tileRow * 16) - (posY - halfScreenHeight)),
                                    0);
                        }
                    }
                }
            }
        }

    }

    /**
     * The player: walking, jumping, gravity and fighting, all tested against its own copy of the
     * grid and the enemy positions that CMainGame passes in each frame. Collected tiles are
     * removed from this copy, and CMainGame copies it back to the map.
     */
    public final class CPlayer {

        /**
         * Pixels per horizontal step; vertical steps use twice this.
         */
        private int playerSpeed = 2;

        boolean moveRight;
        boolean moveLeft;
        boolean jump;
        boolean jumpAllowed;
        boolean jumpInProgress;
        boolean jumpKeyIsPressed;
        boolean walkState;
        boolean checkGravitation;
        boolean fight;
        boolean fightInProgress;

        /**
         * While this is true, CMainGame clears isDead every frame. GameLoop sets it from the god
         * key state on each pass.
         */
        boolean godMode = true;
        /**
         * restart asks CMainGame for game over and nextstage for the next level; drawStatus acts
         * on both.
         */
        boolean restart;
        boolean nextstage;

        Date date;
        long startTime;
        long time1;
        long time2;
        long walkState_diff;
        long move_diff;
        long dead_time1;
        long dead_time2;
        long fightTime;
        long fightTime2;


        Image playerWalkRight_a;
        Image playerWalkRight_b;
        Image playerStandRight;
        Image playerJumpRight;
        Image playerDead;

        Image playerFightLeft;
        Image playerFightRight;

        Image playerWalkLeft_a;
        Image playerWalkLeft_b;
        Image playerStandLeft;
        Image playerJumpLeft;
        final Image[] playerIcon = new Image[64];

        final int[] groundMap = new int[1024];
        final int[] groundMapType = new int[1024];

        /**
         * Enemy top-left positions and alive flags by enemy index, written by CMainGame each
         * frame. A flag set false here by a fight or a stomp is read back to kill the matching
         * CEnemy.
         */
        final int[] enemyPosY = new int[64];
        final int[] enemyPosX = new int[64];
        /**
         * Counters indexed by tile type: 2, 3 and 4 are pickups, 100 is the life count, and 101
         * counts the pickups needed for the exit.
         */
        final int[] goody = new int[256];



        final boolean[] enemyAlive = new boolean[64];
        int tileNr;
        int playerCol;
        int playerRow;

        /**
         * A jump rises in 4-pixel steps until the total passes this value; 26 allows six steps, or
         * 24 pixels.
         */
        int allowedJumpHeight = 26;
        int actualJumpHeight = 0;

        boolean isDead = false;
        int animFrame = 0;
        int animPart = 0;

        /**
         * startPos is where the player respawns after a death. globalPos is the top-left pixel in
         * the level, and the player is treated as one 16-pixel tile.
         */
        private int startPosX = -1;
        private int globalPosX = -1;

        private int startPosY = -1;
        private int globalPosY = -1;

        private int playerDirection = 1; // 0 = left , 1 = right



        /**
         * Resets every field to its initial value and drops the images. Lives, alive flags and
         * counters all return to zero, so start and addLife must run again before play.
         */
        void destroy() {

            playerSpeed = 2;
            restart = false;
            fightInProgress = false;
            fight = false;
            walkState = false;
            jumpKeyIsPressed = false;
            checkGravitation = false;
            jumpInProgress = false;
            jump = false;
            moveLeft = false;
            moveRight = false;
            jumpAllowed = true;

            date = null;

            fightTime2 = 0;
            fightTime = 0;
            dead_time2 = 0;
            dead_time1 = 0;
            move_diff = 0;
            walkState_diff = 0;
            time2 = 0;
            time1 = 0;
            startTime = 0;

            playerJumpLeft = null;
            playerStandLeft = null;
            playerWalkLeft_b = null;
            playerWalkLeft_a = null;
            playerFightRight = null;
            playerFightLeft = null;
            playerDead = null;
            playerJumpRight = null;
            playerStandRight = null;
            playerWalkRight_b = null;
            playerWalkRight_a = null;

            for (int i = 0; i < playerIcon.length; i++) {
                playerIcon[i] = null;
            }

            for (int i = 0; i < groundMap.length; i++) {
                groundMap[i] = -1;
                groundMapType[i] = -1;
            }

            for (int i = 0; i < enemyPosX.length; i++) {
                enemyPosY[i] = 0;
                enemyPosX[i] = 0;
            }

            for (int i = 0; i < goody.length; i++) goody[i] = 0;

            for (int i = 0; i < enemyAlive.length; i++)
                enemyAlive[i] = false;

            allowedJumpHeight = 26;
            actualJumpHeight = 0;
            playerRow = 0;
            playerCol = 0;
            tileNr = 0;
            isDead = false;
            animPart = 0;
            animFrame = 0;
            globalPosY = -1;
            startPosY = -1;
            globalPosX = -1;
            startPosX = -1;
            playerDirection = 1;


        }

        /**
         * Marks all 64 enemy slots alive, clears the counters and loads the sprites. If one image
         * load fails, it and every image after it stay null.
         */
        public void start() {

            for (int e = 0; e < enemyAlive.length; e++)
                enemyAlive[e] = true;

            for (int i = 0; i < goody.length; i++) {
                goody[i] = 0;
            }


            try {
                playerJumpLeft = null;
                playerStandLeft = null;
                playerWalkLeft_b = null;
                playerWalkLeft_a = null;
                playerJumpRight = null;
                playerStandRight = null;
                playerWalkRight_b = null;
                playerWalkRight_a = null;

                playerWalkRight_a = Image.createImage("/images/player_walk1.png");
                playerWalkRight_b = Image.createImage("/images/player_walk2.png");
                playerStandRight = Image.createImage("/images/player_stand.png");
                playerJumpRight = Image.createImage("/images/player_jump.png");

                playerWalkLeft_a = Image.createImage("/images/player_walk1a.png");
                playerWalkLeft_b = Image.createImage("/images/player_walk2a.png");
                playerStandLeft = Image.createImage("/images/player_standa.png");
                playerJumpLeft = Image.createImage("/images/player_jumpa.png");

                playerFightLeft = Image.createImage("/images/player_fight1.png");
                playerFightRight = Image.createImage("/images/player_fight2.png");

                playerDead = Image.createImage("/images/player_dead.png");


            } catch (Exception ioe) {
            }

        }

        /**
         * Handles contact with a tile of type 2 or more. The tile is counted in goody[type] and
         * removed from the player's grid, and false is returned so movement continues; type 100
         * raises goody[100], the life count. The exit (102) stays and blocks, returning true,
         * until three 101 tiles are held; then it is removed and nextstage is set.
         */
        final boolean specialTileEvent(int goodyId, int tileId) {

            goody[goodyId]++;

            if (groundMapType[tileId] != 102) {
                groundMap[tileId] = -1;
                groundMapType[tileId] = -1;
            } else {
                if (goody[101] == 3) {
                    groundMap[tileId] = -1;
                    groundMapType[tileId] = -1;
                    nextstage = true;
                } else return true;
            }
            return false;
        }

        public void addLife(int Life) {
            goody[100] = goody[100] + Life;
        }

        public void removeLife(int Life) {
            goody[100] = goody[100] - Life;
        }

        public int getLife() {
            return goody[100];
        }


        /**
         * Applies the held movement flags at most once per 25 ms. Both side collision checks run
         * on every call, so enemy contact, fights and pickups are seen each frame. walkState
         * toggles every 100 ms to alternate the walk frames.
         */
        final void updateMove(long time) {

            if (move_diff == 0)
                move_diff = time + 25;

            if (time > move_diff) {

                if (moveRight) doMoveRight();
                if (moveLeft) doMoveLeft();
                if (jump) doMoveUp();
                if (checkGravitation) doMoveDown();
                move_diff = time + 25;
            }

            checkForLeftCollision();
            checkForRightCollision();

            if (walkState_diff == 0)
                walkState_diff = time + 100;

            if (time > walkState_diff) {
                if (walkState == true) {
                    walkState = false;
                } else {
                    walkState = true;
                }
                walkState_diff = time + 100;
            }


        }

        /**
         * The facing changes even while dead; only the movement flag is blocked.
         */
        final void MoveLeft() {

            if (!isDead) moveLeft = true;
            playerDirection = 0;
        }

        final void MoveRight() {

            if (!isDead) moveRight = true;
            playerDirection = 1;
        }

        final void MoveUp() {

            if (!isDead) jump = true;
        }

        final void StopMoveLeft() {

            moveLeft = false;
        }

        final void StopMoveRight() {

            moveRight = false;
        }

        /**
         * Ends a jump and resets its height so the next jump starts from zero. Gravity stays on to
         * bring the player down.
         */
        final void StopMoveUp() {

            actualJumpHeight = 0;
            jump = false;
            jumpInProgress = false;
        }

        /**
         * Raises the player 4 pixels per step and turns gravity on for after the jump. Once the
         * total passes allowedJumpHeight, the last step is undone: the steps reach 28 > 26, so the
         * rise ends at 24 pixels.
         */
        final void doMoveUp() {

            checkGravitation = true;
            jumpInProgress = true;
            globalPosY = globalPosY - (playerSpeed * 2);
            actualJumpHeight += (playerSpeed * 2);

            if (actualJumpHeight > allowedJumpHeight) {
                globalPosY += (playerSpeed * 2);
                StopMoveUp();
            }

        }

        final void doMoveRight() {

            // Walking off a surface turns gravity on, so doMoveDown looks for ground on the
            // following steps.
            if (checkForRightCollision() == false) {
                if (jumpInProgress == false)
                    checkGravitation = true;
                globalPosX = globalPosX + playerSpeed;
            }
        }

        final void doMoveLeft() {

            if (checkForLeftCollision() == false) {

                if (jumpInProgress == false)
                    checkGravitation = true;

                globalPosX = globalPosX - playerSpeed;
            }
        }

        /**
         * Falls 4 pixels per step when nothing is under the feet and no jump is rising. &&
         * evaluates checkForBottomCollision before the jump test, so stomps and landings are
         * detected even mid-jump.
         */
        final void doMoveDown() {

            if ((checkForBottomCollision() == false) && (jumpInProgress == false)) {
                globalPosY = globalPosY + (playerSpeed * 2);
            }
        }

        /**
         * Returns true when the right side is blocked. Each live enemy is tested first: overlap
         * normally kills the player, but during a fight the reach extends 16 pixels further right
         * and the enemy dies instead. Then the tile under the right edge is tested at head height
         * and, if that is empty, at foot height.
         */
        final boolean checkForRightCollision() {

            for (int e = 0; e < enemyAlive.length; e++) {
                if (enemyAlive[e] == true) {
                    if (fightInProgress == false) {
                        // A box overlap with a 4-pixel inset on the enemy's sides and top,
                        // measured at the player's foot line (y+16).
                        if (((globalPosX + 16) >= (enemyPosX[e] + 4)) && (globalPosX <= (enemyPosX[e] + 12)) && ((globalPosY + 16) >= (enemyPosY[e] + 4)) && ((globalPosY + 16) <= (enemyPosY[e] + 16))) {
                            isDead = true;
                        }
                    } else {
                        if (((globalPosX + 32) >= (enemyPosX[e] + 4)) && (globalPosX <= (enemyPosX[e] + 12)) && ((globalPosY + 16) >= (enemyPosY[e] + 4)) && ((globalPosY + 16) <= (enemyPosY[e] + 16))) {
                            enemyAlive[e] = false;
                        }
                    }
                }
            }

            playerRow = (globalPosY / 16) % 64;
            // x+15 is the rightmost pixel of the 16-pixel-wide player; for example, x 49 gives
            // column 4.
            playerCol = ((globalPosX + 15) / 16) % 64;
            tileNr = playerRow * 64 + playerCol;

            if (groundMap[tileNr] != -1) {
                // Type 0 kills but still blocks, type 1 (enemy start) never blocks, types 2 and up
                // go to specialTileEvent, and any other solid tile blocks.
                if (groundMapType[tileNr] == 0) isDead = true;
                if (groundMapType[tileNr] == 1) return false;

                if (groundMapType[tileNr] >= 2) {
                    if (specialTileEvent(groundMapType[tileNr], tileNr)) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return true;
            } else {
                // The head row was free, so the foot row (y+15) is tested.
                playerRow = ((globalPosY + 15) / 16) % 64;
                playerCol = ((globalPosX + 15) / 16) % 64;
                tileNr = playerRow * 64 + playerCol;
                if (groundMap[tileNr] != -1) {

                    if (groundMapType[tileNr] == 0) isDead = true;
                    if (groundMapType[tileNr] == 1) return false;

                    if (groundMapType[tileNr] >= 2) {
                        if (specialTileEvent(groundMapType[tileNr], tileNr)) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    return true;
                }


                return false;
            }
        }

        /**
         * Works like the right-side check but for the left side. The tile column is taken at x-1,
         * just outside the left edge, and a fight reaches 16 pixels further left.
         */
        final boolean checkForLeftCollision() {

            for (int e = 0; e < enemyAlive.length; e++) {
                if (enemyAlive[e] == true) {
                    if (fightInProgress == false) {
                        if (((globalPosX + 16) >= (enemyPosX[e] + 4)) && (globalPosX <= (enemyPosX[e] + 12)) && ((globalPosY + 16) >= (enemyPosY[e] + 4)) && ((globalPosY + 16) <= (enemyPosY[e] + 16))) {
                            isDead = true;
                        }
                    } else {
                        if (((globalPosX + 16) >= (enemyPosX[e] + 4)) && ((globalPosX - 16) <= (enemyPosX[e] + 12)) && ((globalPosY + 16) >= (enemyPosY[e] + 4)) && ((globalPosY + 16) <= (enemyPosY[e] + 16))) {
                            enemyAlive[e] = false;
                        }
                    }
                }
            }

            playerRow = (globalPosY / 16) % 64;
            // At x 0, (x-1)/16 truncates to 0 in Java integer division, so column 0 is tested.
            playerCol = ((globalPosX - 1) / 16) % 64;
            tileNr = playerRow * 64 + playerCol;

            if (groundMap[tileNr] != -1) {
                if (groundMapType[tileNr] == 0) isDead = true;
                if (groundMapType[tileNr] == 1) return false;

                if (groundMapType[tileNr] >= 2) {
                    if (specialTileEvent(groundMapType[tileNr], tileNr)) {
                        return true;
                    } else {
                        return false;
                    }
                }

                return true;
            } else {
                playerRow = ((globalPosY + 15) / 16) % 64;
                playerCol = ((globalPosX - 1) / 16) % 64;
                tileNr = playerRow * 64 + playerCol;
                if (groundMap[tileNr] != -1) {

                    if (groundMapType[tileNr] == 0) isDead = true;
                    if (groundMapType[tileNr] == 1) return false;

                    if (groundMapType[tileNr] >= 2) {
                        if (specialTileEvent(groundMapType[tileNr], tileNr)) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    return true;
                }
                return false;
            }
        }

        /**
         * Returns true when the player stands on something. A live enemy whose top 3 pixels the
         * player's feet touch is killed (a stomp). Then the tile under the feet is tested at x+13
         * and, if that is empty, at x.
         */
        final boolean checkForBottomCollision() {

            for (int e = 0; e < enemyAlive.length; e++) {
                if (enemyAlive[e] == true) {
                    if (((globalPosX + 16) >= (enemyPosX[e])) && (globalPosX <= (enemyPosX[e] + 16)) && ((globalPosY + 16) >= (enemyPosY[e])) && ((globalPosY + 16) <= (enemyPosY[e] + 3))) {
                        enemyAlive[e] = false;
                    }
                }
            }

            // Feet row; for example, y 30 gives (30+16)/16 = 2.
            playerRow = ((globalPosY + 16) / 16) % 64;
            // Feet below the grid's last row (15) mean a fall out of the map, which kills.
            if (playerRow > 15) {
                isDead = true;
                return true;
            }
            playerCol = ((globalPosX + 13) / 16) % 64;
            tileNr = playerRow * 64 + playerCol;

            if (groundMap[tileNr] != -1) {

                if (groundMapType[tileNr] == 0) isDead = true;
                if (groundMapType[tileNr] == 1) return false;

                if (groundMapType[tileNr] >= 2) {
                    if (specialTileEvent(groundMapType[tileNr], tileNr)) {
                        return true;
                    } else {
                        return false;
                    }
                }



                // While rising, feet more than 2 pixels into the tile mean the player is passing
                // through it rather than landing. The rise ends, and returning false lets the fall
                // continue.
                if ((jumpInProgress == true) && ((globalPosY + 16) % 16) > 2) {
                    jumpInProgress = false;

                    return false;
                }


                // Landing: gravity stops and y is moved up to the tile edge (37 becomes 32), then
                // a new jump is allowed.
                checkGravitation = false;

                while ((globalPosY % 16) != 0) {
                    globalPosY--;
                }

                jumpAllowed = true;

                return true;
            } else {

                playerRow = ((globalPosY + 16) / 16) % 64;
                playerCol = (globalPosX / 16) % 64;
                tileNr = playerRow * 64 + playerCol;
                if (groundMap[tileNr] != -1) {

                    if (groundMapType[tileNr] == 0) isDead = true;
                    if (groundMapType[tileNr] == 1) return false;

                    if (groundMapType[tileNr] >= 2) {
                        if (specialTileEvent(groundMapType[tileNr], tileNr)) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    if ((jumpInProgress == true) && ((globalPosY + 16) % 16) > 2) {
                        jumpInProgress = false;
                        return false;
                    }
                    checkGravitation = false;

                    while ((globalPosY % 16) != 0) {
                        globalPosY--;
                    }

                    jumpAllowed = true;

                    return true;
                }


                return false;
            }
        }

        /**
         * Draws the player at the screen centre. A fire press (fight) starts a 100 ms fight window
         * that ends on the first draw at or after that time. The sprite is chosen in this order:
         * moving right, moving left, jumping in the facing direction, then standing, with fight
         * frames taking over while a fight runs.
         */
        final void drawPlayer(int screenWidth, int screenHeight, long time, Graphics g) {
            int posX = screenWidth / 2;
            int posY = screenHeight / 2;


            if (fightInProgress == false) {
                if (fight == true) {
                    fightInProgress = true;
                    fightTime = time + 100;
                }
            } else {
                if ((fightInProgress == true) && (fight == true)) {
                    if (time >= fightTime) {
                        fight = false;
                        fightInProgress = false;
                    }
                }
            }

            if (moveRight) {
                if (fightInProgress == true) {
                    g.drawImage(playerFightRight, posX, posY, 0);
                } else {
                    g.drawImage(((walkState == true) ? playerWalkRight_a : playerWalkRight_b), posX, posY, 0);
                }

            } else if (moveLeft) {
                if (fightInProgress == true) {
                    // The left fight frame is drawn 32 pixels left of the player when walking, and
                    // 16 pixels left when standing.
                    g.drawImage(playerFightLeft, posX - 32, posY, 0);
                } else {
                    g.drawImage(((walkState == true) ? playerWalkLeft_a : playerWalkLeft_b), posX, posY, 0);
                }
            } else if (jump && playerDirection == 0) {
                g.drawImage(playerJumpLeft, posX, posY, 0);
            } else if (jump && playerDirection == 1) {
                g.drawImage(playerJumpRight, posX, posY, 0);
            } else {
                if (playerDirection == 0) {
                    if (fightInProgress == true) {
                        g.drawImage(playerFightLeft, posX - 16, posY, 0);
                    } else {
                        g.drawImage(playerStandLeft, posX, posY, 0);
                    }
                } else {
                    if (fightInProgress == true) {
                        g.drawImage(playerFightRight, posX, posY, 0);
                    } else {
                        g.drawImage(playerStandRight, posX, posY, 0);
                    }
                }
            }
        }


        /**
         * Plays the death sequence over many frames. One life is taken on the first call and the
         * body shows still for 1000 ms. It then rises 8 steps of 4 pixels and falls 4 pixels per
         * step until it has moved a screen height (screenHeight/4 steps). The player then respawns
         * at the start position if lives remain; otherwise restart is set.
         */
        final void drawPlayerDeadAnim(int screenWidth, int screenHeight, long time, Graphics g) {

            int posX = screenWidth / 2;
            int posY = screenHeight / 2;

            jump = false;
            moveRight = false;
            moveLeft = false;


            // dead_time1 is zero only on the first dead frame, and CMainGame resets it on every
            // frame the player is alive, so each death takes exactly one life.
            if (dead_time1 == 0) {
                dead_time1 = time;
                dead_time2 = dead_time1 + 1000;
                animFrame = 0;
                removeLife(1);
            }

            if (animPart == 0) {

                if ((time <= dead_time2) && (animFrame == 0)) {
                    g.drawImage(playerDead, posX, posY, 0);
                } else if ((time > dead_time2) && (animFrame == 0)) {
                    dead_time2 = time + 100;
                    animFrame = 0;
                    animPart = 1;
                }
            } else if (animPart == 1) {
                g.drawImage(playerDead, posX, posY - animFrame * 4, 0);
                if (animFrame < 8) {
                    if (time > dead_time2) {
                        dead_time2 = time + 10;
                        animFrame++;
                    }
                } else {
                    dead_time2 = time + 100;
                    animFrame = 0;
                    animPart = 2;
                }
            } else if (animPart == 2) {

                g.drawImage(playerDead, posX, posY + animFrame * 4, 0);
                if (animFrame < (screenHeight / 4)) {
                    if (time > dead_time2) {
                        dead_time2 = time + 10;
                        animFrame++;
                    }
                } else {
                    // Respawn restores the position and jump state; the life was already taken
                    // when the sequence began.
                    if (getLife() > 0) {

                        globalPosX = startPosX;
                        globalPosY = startPosY;
                        isDead = false;
                        checkGravitation = true;
                        animFrame = 0;
                        animPart = 0;
                        jumpAllowed = true;
                        jumpInProgress = false;
                    } else {
                        restart = true;
                    }
                }
            }
        }

    }


    /**
     * Game canvas and main loop. Its run thread calls GameLoop repeatedly. Replacing t hands the
     * loop to a new thread, and the old thread ends after the pass it is in, because only the
     * thread equal to t calls GameLoop.
     */
    public static class CMainGame extends GameCanvas implements Runnable {


        /**
         * The loop thread. Replacing or nulling it ends the old loop after its current pass.
         */
        private Thread t;
        private CMap map;
        private CPlayer player;
        /**
         * Level number from 1 to 10. It builds the map resource name and is saved as one byte.
         */
        private byte currentLevel;
        /**
         * Screen size, taken when the first load runs; zero before that.
         */
        private int resX;
        private int resY;
        /**
         * View size in tiles, derived from resX and resY.
         */
        private int countRows;
        private int countCols;
        private long fps;
        private long fps_counter;
        private long time1;
        private long time2;

        /**
         * Key sequence progress. Left, left, right, right, left, fire raise it from 0 to 6, which
         * turns god mode on, and a fire press at 6 takes it to 7. A key out of order sends it back
         * to 0.
         */
        byte god;
        /**
         * Set while a key is held, so each press advances god only once.
         */
        boolean godCheckedLeftKey;
        boolean godCheckedRightKey;
        boolean godCheckedFireKey;

        private Font font;
        private Image startImage;
        private Image publishImage;
        private Image statusImage;
        private Image overImage;
        private Image nextImage;
        private Image aboutImage;
        private Image endImage;

        /**
         * Pixels for the menu backdrop, drawn as 32 bands of 240 by 10.
         */
        final int[] rgbData;
        private Image[] numbers;
        private Image[] chars;
        private Image[] menu;
        private Image menuBullet;

        private Graphics g;
        /**
         * 0 is Start, 1 Load, 2 About, 3 Exit.
         */
        private byte selectedMenu;
        /**
         * True from the first-load block until the grids are copied out; it blocks the pause keys.
         */
        private boolean loading;
        /**
         * While set, the menu is drawn over the game and keys drive the menu instead of the
         * player.
         */
        private boolean pause;
        private boolean about;
        private boolean foundSaveGame;
        private boolean keyUpPressed;
        private boolean keyDownPressed;


        private boolean run;
        /**
         * Latch so that one fire press toggles the About screen only once; it is cleared on
         * release while paused.
         */
        private boolean aboutShown;

        private final game app;

        public CMainGame(game midlet, boolean suppress) {
            super(suppress);

            app = midlet;
            map = app.new CMap();
            player = app.new CPlayer();
            currentLevel = 1;  // Level
            countRows = 0;
            countCols = 0;
            fps = 0;
            fps_counter = 0;
            time1 = 0;
            time2 = 0;
            god = 0;
            font = null;

            rgbData = new int[320 * 10];
            numbers = new Image[10];
            chars = new Image[64];
            menu = new Image[8];
            menuBullet = null;
            selectedMenu = 0;

            // GameCanvas off-screen graphics, shown by flushGraphics; start fetches them again
            // after switching to full screen.
            g = getGraphics();

        }


        /**
         * One pass of the loop: poll keys, clear the screen, run the first load if the map has
         * none, and copy the loaded grids out. Then draw the game, the HUD and, while paused, the
         * menu, and flush. The loop never sleeps; timing comes from wall-clock checks in the
         * player and the enemies.
         */
        final void GameLoop() {

            UpdateInput();

            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());

            if (font == null) {
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setFont(font);
            }

            // On the first pass resX and resY are still 0, so this yields 0 and runs again on
            // later passes until the load has set them.
            if (countCols == 0) {
                countRows = resY / 16;
                countCols = resX / 16;
            }

            // A fresh CMap has fileNamesCounter 0, so this runs at start and after each destroy.
            // LoadMap runs synchronously on this thread.
            if ((map.fileNamesCounter == 0) && (loading == false)) {


                try {

                    statusImage = null;
                    startImage = null;
                    publishImage = null;
                    publishImage = Image.createImage("/images/game_publish.png");
                    startImage = Image.createImage("/images/game_start.png");
                    statusImage = Image.createImage("/images/game_status.png");

                    for (int i = 0; i <= 9; i++) {
                        numbers[i] = Image.createImage("/images/game_number_" + String.valueOf(i) + ".png");
                    }

                    menu[0] = Image.createImage("/images/menu_1.png");
                    menu[1] = Image.createImage("/images/menu_2.png");
                    menu[2] = Image.createImage("/images/menu_3.png");
                    menu[3] = Image.createImage("/images/menu_4.png");
                    menuBullet = Image.createImage("/images/bullet.png");


                    for (int p = 0; p < rgbData.length; p++) {
                        rgbData[p] = 0xc8000000; // prepare menu background alpha
                    }

                    chars[0] = Image.createImage("/images/game_chars_slash.png");


                } catch (Exception ioe) {
                }


                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());


                resX = getWidth();
                resY = getHeight();


                g.drawImage(publishImage, resX / 2 - 64, resY / 2 - 64, 0);
                flushGraphics();

                try {
                    // The publisher screen stays for 4 seconds and blocks the loop.
                    Thread.sleep(4000);
                } catch (Exception e) {
                }

                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(startImage, resX / 2 - 64, resY / 2 - 64, 0);

                flushGraphics();

                loading = true;
                map.LoadMap("/maps/lvl" + String.valueOf(currentLevel) + ".map");
                map.screenWidth = resX;
                map.screenHeight = resY;

            }


            // Runs in the same pass as the load. It hands copies of the grid to the player and to
            // every enemy, then shows the menu.
            if ((loading) && (map.loaded)) {

                for (int i = 0; i < map.groundMap.length; i++) {
                    player.groundMap[i] = map.groundMap[i];
                    player.groundMapType[i] = map.groundMapType[i];
                    player.checkGravitation = true;



                    for (int e = 0; e < map.enemyCounter; e++) {
                        map.enemy[e].groundMap[i] = map.groundMap[i];
                        map.enemy[e].groundMapType[i] = map.groundMapType[i];
                    }
                }

                startImage = null;


                if (t != null) {
                    t.setPriority(Thread.MAX_PRIORITY);
                }


                // Clearing loading lets the next branch draw the game on later passes.
                loading = map.loading = false;
                pause = true;

            } else if ((map != null) && (player != null) && (loading == false) && (map.loaded) && (player.restart == false) && (player.nextstage == false)) {

                drawMap(g);

                drawStatus(g);

                g.setColor(0xffffff);

                if (player.godMode) {
                    g.drawString("Supercat Mode!", 5, resY - 23, 0);
                }

            }

            // God mode follows god on every pass, so it is on only while god equals 6.
            if (god == 6) {
                player.godMode = true;
            } else {
                player.godMode = false;
            }


            // nextstage set here is acted on by drawStatus straight away, which moves to the next
            // level.
            if (god == 7) {
                god = 0;
                player.nextstage = true;
                drawStatus(g);
            }

            if (pause) {
                drawMenu(g);
            }

            flushGraphics();

        }


        /**
         * Sets the start position to (64, 0), column 4 of the top row, and gives five lives. The
         * save is read only to learn whether one exists: currentLevel is reset to 1, so a new game
         * starts at level 1, while foundSaveGame enables Load.
         */
        public void start() {
            setFullScreenMode(true);
            g = getGraphics();

            player.startPosX = player.globalPosX = 64;
            player.startPosY = player.globalPosY = 0;

            player.start();
            player.godMode = false;
            player.addLife(5);
            loadGame();
            currentLevel = 1;

            t = new Thread(this);
            t.start();

        }

        /**
         * Loops while this thread is still t; see the class comment.
         */
        public void run() {

            while (Thread.currentThread() == t) {


                GameLoop();

            }
        }

        /**
         * Stores currentLevel as one byte in record 1. If opening the existing store or
         * overwriting record 1 fails, the store is opened with create and the data appended. In a
         * new store the first record gets id 1, which loadGame reads.
         */
        final void saveGame() {

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);

            try {

                dout.writeByte(currentLevel);
            } catch (Exception e) {
                System.out.println(e.toString());
            }

            RecordStore rs = null;
            try {
                byte data[] = bout.toByteArray();
                rs = RecordStore.openRecordStore("Freddy_Episode_I", false);
                rs.setRecord(1, data, 0, data.length);
            } catch (RecordStoreException ex) {
                System.out.println(ex.toString());
                try {
                    byte data[] = bout.toByteArray();
                    rs = RecordStore.openRecordStore("Freddy_Episode_I", true);
                    rs.addRecord(data, 0, data.length);
                } catch (RecordStoreException ex1) {
                    System.out.println(ex1.toString());
                }
            } finally {

                try {
                    dout.close();
                    bout.close();
                    if (rs != null) {
                        rs.closeRecordStore();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reads the level byte from record 1. If the store cannot be opened or read, the level
         * falls back to 1. foundSaveGame turns on only for a level above 1, so a save at level 1
         * is not offered.
         */
        final void loadGame() {

            RecordStore rs = null;
            ByteArrayInputStream bin = null;
            DataInputStream din = null;


            try {
                rs = RecordStore.openRecordStore("Freddy_Episode_I", false);
                byte data[] = rs.getRecord(1);
                bin = new ByteArrayInputStream(data);
                din = new DataInputStream(bin);

                try {
                    currentLevel = din.readByte();
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
                rs.closeRecordStore();

            } catch (RecordStoreException ex) {
                currentLevel = 1;
                System.out.println(ex.toString());

            }

            if (currentLevel > 1) {
                foundSaveGame = true;
            }

        }

        /**
         * Darkens the screen with the translucent band pixels, then draws either the About screen
         * or the four menu entries around the centre. The selected entry gets a bullet on each
         * side, and the Load bullet shows only when a save exists.
         */
        final void drawMenu(Graphics g) {


            // 32 bands of 10 rows cover 240 by 320 pixels. The scan length of 240 reuses the first
            // 2400 values of rgbData for each band.
            for (int i = 0; i < 32; i++) {
                g.drawRGB(rgbData, 0, 240, 0, i * 10, 240, 10, true);
            }

            if (about == true) {
                drawAbout(g);

            } else {

                g.drawImage(menu[0], (resX / 2) - 30, (resY / 2) - 25, 0);
                if (selectedMenu == 0) {
                    g.drawImage(menuBullet, (resX / 2) - 42, (resY / 2) - 23, 0);
                    g.drawImage(menuBullet, (resX / 2) + 33, (resY / 2) - 23, 0);
                }


                g.drawImage(menu[1], (resX / 2) - 30, (resY / 2) - 8, 0);
                if ((selectedMenu == 1) && (foundSaveGame)) {
                    g.drawImage(menuBullet, (resX / 2) - 42, (resY / 2) - 6, 0);
                    g.drawImage(menuBullet, (resX / 2) + 33, (resY / 2) - 6, 0);
                }

                g.drawImage(menu[2], (resX / 2) - 30, (resY / 2) + 8, 0);
                if (selectedMenu == 2) {
                    g.drawImage(menuBullet, (resX / 2) - 42, (resY / 2) + 10, 0);
                    g.drawImage(menuBullet, (resX / 2) + 33, (resY / 2) + 10, 0);
                }

                g.drawImage(menu[3], (resX / 2) - 30, (resY / 2) + 25, 0);
                if (selectedMenu == 3) {
                    g.drawImage(menuBullet, (resX / 2) - 42, (resY / 2) + 27, 0);
                    g.drawImage(menuBullet, (resX / 2) + 33, (resY / 2) + 27, 0);
                }

            }
        }

        /**
         * Loads the About image on first use. UpdateInput clears aboutImage when the screen is
         * closed, so it is loaded again next time.
         */
        final void drawAbout(Graphics g) {

            if (aboutImage == null) {

                try {
                    aboutImage = Image.createImage("/images/about.png");

                } catch (Exception e) {
                }

            }
            g.drawImage(aboutImage, resX / 2 - 64, resY / 2 - 64, 0);

            flushGraphics();
        }

        /**
         * Draws a number from 0 to 999 with 5-pixel digit spacing. A single digit goes at posX+5
         * to line up with the ones of a two-digit number. For example, 47 draws 4 at posX and 7 at
         * posX+5, and 123 draws 1, 2 (23/10) and 3 at posX, +5 and +10.
         */
        final void drawNumber(int nr, int posX, int posY, Graphics g) {

            int firstDigit;
            if (nr > 99) {
                firstDigit = nr / 100;
            } else if (nr > 9) {
                firstDigit = nr / 10;
            } else
                firstDigit = nr;

            int lastDigit = nr % 10;
            int lastTwoDigits = nr % 100;

            if (nr <= 9) {
                g.drawImage(numbers[firstDigit], posX + 5, posY, 0);
            } else if ((nr > 9) && (nr <= 99)) {
                g.drawImage(numbers[firstDigit], posX, posY, 0);
                g.drawImage(numbers[lastDigit], posX + 5, posY, 0);
            } else if (nr > 99) {
                // hundreds, tens, ones
                g.drawImage(numbers[firstDigit], posX, posY, 0);
                g.drawImage(numbers[lastTwoDigits / 10], posX + 5, posY, 0);
                g.drawImage(numbers[lastDigit], posX + 10, posY, 0);
            }
        }


        /**
         * Shows the game-over image for 8 seconds, blocking the loop thread, then releases it.
         */
        final void drawGameOver(Graphics g) {

            try {
                overImage = Image.createImage("/images/game_over.png");

            } catch (Exception e) {
            }

            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());

            g.drawImage(overImage, resX / 2 - 64, resY / 2 - 64, 0);
            flushGraphics();

            try {
                Thread.sleep(8000);

            } catch (Exception e) {
            }

            overImage = null;

        }

        final void drawEndGame(Graphics g) {

            try {
                endImage = Image.createImage("/images/game_end.png");

            } catch (Exception e) {
            }

            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());

            g.drawImage(endImage, resX / 2 - 64, resY / 2 - 64, 0);
            flushGraphics();

            try {
                Thread.sleep(8000);

            } catch (Exception e) {
            }

            endImage = null;

        }

        /**
         * Shows the level summary for 10 seconds: the counts of the three pickup types and of
         * lives, each times its weight (3, 2, 1, 5), and the total. For example, 2, 1 and 4
         * pickups and 3 lives give 6 + 2 + 4 + 15 = 27.
         */
        final void drawNextImage(Graphics g) {

            try {
                nextImage = Image.createImage("/images/game_next.png");

            } catch (Exception e) {
            }

            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());

            g.drawImage(nextImage, resX / 2 - 64, resY / 2 - 64, 0);
            drawNumber(player.goody[4], (resX / 2 - 64) + 50, (resY / 2 - 64) + 17, g);
            drawNumber(player.goody[3], (resX / 2 - 64) + 50, (resY / 2 - 64) + 39, g);
            drawNumber(player.goody[2], (resX / 2 - 64) + 50, (resY / 2 - 64) + 61, g);
            drawNumber(player.getLife(), (resX / 2 - 64) + 50, (resY / 2 - 64) + 84, g);

            drawNumber(player.goody[4] * 3, (resX / 2 - 64) + 83, (resY / 2 - 64) + 17, g);
            drawNumber(player.goody[3] * 2, (resX / 2 - 64) + 83, (resY / 2 - 64) + 39, g);
            drawNumber(player.goody[2] * 1, (resX / 2 - 64) + 83, (resY / 2 - 64) + 61, g);
            drawNumber(player.getLife() * 5, (resX / 2 - 64) + 83, (resY / 2 - 64) + 84, g);

            int complete = player.goody[4] * 3 + player.goody[3] * 2 + player.goody[2] * 1 + player.getLife() * 5;
            drawNumber(complete, (resX / 2 - 64) + 83, (resY / 2 - 64) + 105, g);
            flushGraphics();

            try {
                Thread.sleep(10000);

            } catch (Exception e) {
            }

            nextImage = null;

        }

        /**
         * Resets the canvas for a new round. It lowers the loop thread's priority and drops it so
         * it ends after its pass, replaces the map and player, clears images, and sets up the
         * player as start does. Callers then run GameLoop, which reloads because the new map is
         * empty, and start a new thread.
         */
        private void destroy() {

            t.setPriority(Thread.MIN_PRIORITY);

            t = null;

            map.destroy();
            map = null;
            map = app.new CMap();

            player.destroy();
            player = null;
            player = app.new CPlayer();

            countCols = 0;
            countRows = 0;

            time2 = 0;
            time1 = 0;
            fps_counter = 0;
            fps = 0;
            font = null;

            aboutImage = null;
            nextImage = null;
            overImage = null;
            statusImage = null;
            publishImage = null;
            startImage = null;

            for (int i = 0; i < rgbData.length; i++) {
                rgbData[i] = 0;
            }

            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = null;
            }

            for (int i = 0; i < chars.length; i++) {
                chars[i] = null;
            }

            for (int i = 0; i < menu.length; i++) {
                menu[i] = null;
            }


            menuBullet = null;
            selectedMenu = 0;
            keyDownPressed = false;
            keyUpPressed = false;
            foundSaveGame = false;
            about = false;
            pause = false;
            loading = false;
            System.gc();

            player.startPosX = player.globalPosX = 64;
            player.startPosY = player.globalPosY = 0;

            player.start();

            player.addLife(5);
            // loadGame would overwrite currentLevel with the saved level. Restoring it keeps the
            // level set by the caller, such as one just advanced to, while foundSaveGame is still
            // refreshed.
            byte temp = currentLevel;
            loadGame();
            currentLevel = temp;

        }

        /**
         * Draws the HUD strip at the top: pickups 2, 3 and 4, then the 101 count out of 3, then
         * lives. If the player asked for a restart or the next stage, this also ends the round.
         * The level then advances and is saved with a summary (up to 10), or the end screen shows
         * at 10 and the MIDlet asks to be destroyed, or game over shows. The round is then rebuilt
         * and the loop moves to a new thread.
         */
        final void drawStatus(Graphics g) {

            if (player != null) {
                g.drawImage(statusImage, (resX / 2) - 64, 0, 0);
                drawNumber(player.goody[2], (resX / 2 - 64) + 11, 4, g);
                drawNumber(player.goody[3], (resX / 2 - 64) + 30, 4, g);
                drawNumber(player.goody[4], (resX / 2 - 64) + 49, 4, g);
                drawNumber(player.goody[101], (resX / 2 - 64) + 80, 4, g);
                g.drawImage(chars[0], (resX / 2 - 64) + 92, 4, 0);

                // 3 is the number of 101 tiles needed to open the exit.
                drawNumber(3, (resX / 2 - 64) + 93, 4, g);
                drawNumber(player.getLife(), (resX / 2 - 64) + 116, 4, g);


            }

            if ((player.restart == true) || (player.nextstage == true)) {

                if ((player.nextstage == true) && (currentLevel < 10)) {
                    currentLevel++;
                    saveGame();
                    drawNextImage(g);
                } else if ((player.nextstage == true) && (currentLevel == 10)) {
                    drawEndGame(g);
                    app.notifyDestroyed();
                }

                if (player.nextstage != true) {// go to start screen
                    drawGameOver(g);
                }

                destroy();
                // This nested pass, still on the old thread, loads the level because the map is
                // fresh.
                GameLoop();
                t = null;
                t = new Thread(this);
                t.start();
                t.setPriority(Thread.MAX_PRIORITY);
            }
        }

        /**
         * Runs each frame: draws the tiles and enemies, exchanges state between the enemies, the
         * player and the map, moves the player and draws it. Tile frames swap every 500 ms and
         * enemy frames every 250 ms, both from the clock.
         */
        final void drawMap(Graphics g) {

            Date date = new Date();
            long time = date.getTime();
            long diff = time % 1000;
            long diff_enemy = time % 500;

            if (diff < 500) {
                map.drawMap(player.globalPosX, player.globalPosY, countRows, countCols, true, g);
            } else {
                map.drawMap(player.globalPosX, player.globalPosY, countRows, countCols, false, g);
            }

            for (int e = 0; e < map.enemyCounter; e++) {



                // Kills found by the player's collision checks reach the enemy here.
                if (player.enemyAlive[e] == false) {
                    map.enemy[e].isAlive = false;
                }

                if (map.enemy[e].isAlive == true) {

                    if (diff_enemy < 250) {
                        map.enemy[e].drawEnemy(player.globalPosX, player.globalPosY, countRows, countCols, resX, resY, true, time, g);
                    } else {
                        map.enemy[e].drawEnemy(player.globalPosX, player.globalPosY, countRows, countCols, resX, resY, false, time, g);
                    }
                } else {
                    map.enemy[e].drawEnemyDeadAnim(player.globalPosX, player.globalPosY, countRows, countCols, resX, resY, true, time, g);
                }
            }

            // Feeds this frame's enemy positions and alive flags to the player's collision checks.
            for (int e = 0; e < map.enemyCounter; e++) {
                player.enemyAlive[e] = map.enemy[e].isAlive;
                player.enemyPosX[e] = map.enemy[e].globalPosX;
                player.enemyPosY[e] = map.enemy[e].globalPosY;
            }


            // Pickups change only the player's grid copy, so it is copied back to the map and
            // collected tiles stop being drawn.
            for (int i = 0; i < map.groundMapType.length; i++) {
                map.groundMap[i] = player.groundMap[i];
                map.groundMapType[i] = player.groundMapType[i];
            }

            // Movement runs after the map is drawn, so the scene shows the position from before
            // this step; the player sprite is always centred.
            player.updateMove(time);

            if (player.godMode)
                player.isDead = false;

            if (player.isDead) {
                player.drawPlayerDeadAnim(resX, resY, time, g);
            } else {
                // Resetting this on every live frame makes the next death take a life.
                player.dead_time1 = 0;
                player.drawPlayer(resX, resY, time, g);
            }

        }

        /**
         * Recomputes the rate when fps_counter reaches 50, treating the time since the last
         * computation as 50 frames: 1000 ms gives 50000 / 1000 = 50. time2 starts at 0, so the
         * first result is about 0.
         */
        final long GetFps() {
            if (fps_counter == 50) {
                Date date = new Date();
                time1 = date.getTime();
                long diff = time1 - time2;
                if (diff != 0) {
                    fps = 50000 / diff;
                }
                time2 = time1;
                fps_counter = 0;
            } else {
                fps_counter++;
            }
            return fps;
        }

        /**
         * Polls the key latch once per pass. While playing, keys drive the player; while paused,
         * up and down move the menu and fire activates the selected entry. Each held key acts once
         * per press, using flags that are cleared on release.
         */
        public void UpdateInput() {


            int keyState = getKeyStates();

            if (player != null) {
                if ((keyState & GameCanvas.LEFT_PRESSED) != 0) {

                    if (!pause)
                        player.MoveLeft();

                    // Left advances god from 0 to 1, from 1 to 2 and from 4 to 5; at any other
                    // value it resets god to 0.
                    if ((!player.godMode) && (!godCheckedLeftKey)) {

                        if (god == 0) {
                            god = 1;
                        } else if (god == 1) {
                            god = 2;
                        } else if (god == 4) {
                            god = 5;
                        } else {
                            god = 0;
                        }
                        godCheckedLeftKey = true;
                    }
                } else if ((keyState & GameCanvas.LEFT_PRESSED) == 0) {

                    if (!pause)
                        player.StopMoveLeft();
                    godCheckedLeftKey = false;
                }


                if ((keyState & GameCanvas.RIGHT_PRESSED) != 0) {

                    if (!pause)
                        player.MoveRight();

                    if (player.godMode == false) {
                        if (godCheckedRightKey == false) {
                            // Right advances god from 2 to 3 and from 3 to 4; at any other value
                            // it resets god to 0.
                            if (god == 2) {
                                god = 3;
                            } else if (god == 3) {
                                god = 4;
                            } else {
                                god = 0;
                            }
                            godCheckedRightKey = true;
                        }
                    }
                }

                if ((keyState & GameCanvas.RIGHT_PRESSED) == 0) {

                    if (!pause)
                        player.StopMoveRight();
                    godCheckedRightKey = false;
                }


                if ((keyState & GameCanvas.UP_PRESSED) != 0) {

                    if (!pause) {

                        // A jump needs ground contact since the last one (jumpAllowed), no jump in
                        // progress, and the key released since the previous jump, so holding up
                        // does not repeat it.
                        if ((player.jumpAllowed) && (player.jumpInProgress == false) && (player.jumpKeyIsPressed == false)) {
                            player.jumpAllowed = false;
                            player.jumpInProgress = true;
                            player.jumpKeyIsPressed = true;
                            player.MoveUp();

                        }

                    } else {

                        if ((keyUpPressed == false) && (about == false)) {

                            // Up wraps, so 0 goes to 3. Load (1) is skipped when there is no save;
                            // for example, 2 goes to 1 and then to 0.
                            if (selectedMenu > 0) {
                                selectedMenu--;
                            } else {
                                selectedMenu = 3;
                            }

                            if ((selectedMenu == 1) && (foundSaveGame == false)) {
                                selectedMenu--;
                            }
                            keyUpPressed = true;
                        }

                    }

                }

                if ((keyState & GameCanvas.UP_PRESSED) == 0) {

                    if (!pause) {
                        player.jumpKeyIsPressed = false;
                    } else {
                        keyUpPressed = false;
                    }

                }

                if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {

                    if (pause) {

                        if ((keyDownPressed == false) && (about == false)) {
                            // Down wraps 3 to 0 and skips Load when there is no save; for example,
                            // 0 goes to 2.
                            if (selectedMenu < 3) {
                                selectedMenu++;
                            } else {
                                selectedMenu = 0;
                            }

                            if ((selectedMenu == 1) && (foundSaveGame == false)) {
                                selectedMenu++;
                            }
                            keyDownPressed = true;
                        }

                    }


                }

                if ((keyState & GameCanvas.DOWN_PRESSED) == 0) {

                    if (pause) {
                        keyDownPressed = false;
                    }
                }

                if ((keyState & GameCanvas.FIRE_PRESSED) != 0) {

                    if (!pause) {

                        // Fire starts a fight only when none is running; drawPlayer ends it.
                        if (!player.fightInProgress) {
                            player.fight = true;
                        }

                        if ((player.godMode == true) && (godCheckedFireKey == false)) {

                            // In god mode, a further fire press asks for the level skip (god 7).
                            if (god == 6) {
                                god = 7;
                            }
                            godCheckedFireKey = true;
                        } else if ((player.godMode == false) && (godCheckedFireKey == false)) {

                            if (god == 5) {
                                god = 6;
                            } else {
                                god = 0;
                            }
                            godCheckedFireKey = true;

                        }

                    } else {
                        // Any menu activation resets the key sequence.
                        god = 0;
                        switch (selectedMenu) {
                            case 0: // Start
                                if (!about) {
                                    // Start resumes play; it is blocked while About is showing.
                                    t.setPriority(Thread.MAX_PRIORITY);
                                    pause = false;
                                }
                                break;
                            case 1: // Load
                                // Load: destroy resets the round, loadGame sets the saved level,
                                // and the nested GameLoop loads that level on this thread before
                                // the loop moves to a new thread.
                                destroy();
                                loadGame();
                                GameLoop();
                                t = null;
                                t = new Thread(this);
                                t.start();
                                t.setPriority(Thread.MAX_PRIORITY);
                                break;
                            case 2: // About
                                // About opens or closes once per press, using the aboutShown
                                // latch.
                                if ((!about) && (aboutShown == false)) {
                                    about = true;
                                    aboutShown = true;
                                } else if ((about) && (aboutShown == false)) {
                                    about = false;
                                    aboutShown = true;
                                    aboutImage = null;
                                }
                                break;
                            case 3: // Exit
                                if (!about) {
                                    app.notifyDestroyed();
                                }
                                break;
                            default:
                                break;
                        }
                    }


                }

                if ((keyState & GameCanvas.FIRE_PRESSED) == 0) {

                    if (pause) {
                        aboutShown = false;
                    }

                    godCheckedFireKey = false;
                }


                // Either game key pauses, except while a level is loading.
                if ((keyState & GameCanvas.GAME_B_PRESSED) != 0) {
                    if (!loading) {
                        pause = true;
                    }
                }


                if ((keyState & GameCanvas.GAME_A_PRESSED) != 0) {
                    if (!loading) {
                        pause = true;
                    }
                }

            }
        }


    }


}
