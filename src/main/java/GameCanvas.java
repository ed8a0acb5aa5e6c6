/*
 * Runs a ten-pin bowling game on a 128 by 128 full-screen canvas. Key callbacks forward events to
 * the controller, queueKey buffers key events, and advance drains that buffer for the current
 * screen (screenId) and then steps a 20 ms fixed-tick simulation of ball, pins and camera in
 * 13-bit fixed-point numbers, returning a result code. drawScene projects the lane, pins and
 * scoreboard onto the screen and overlays the active MenuList, while paint, reached only through
 * refresh, adds the soft-key labels. All state is static and shared, so setController, then
 * loadAll and loadResources, must run before selectGame and enterGame start play. Resources come
 * from packed files read through readResource, and progress lives in a single record store record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance exists, created by setController; it is the Displayable that show makes
 * current and the object whose class loads resources, while every other member is static and
 * shared by all callers.
 */
public final class GameCanvas extends FullCanvas implements SoundListener
{
    /**
     * Receives every forwarded key, the render call from paint and the startApp and pauseApp calls
     * from the visibility callbacks; it must be set before the canvas is shown or receives keys.
     */
    private static GameController controller;
    /**
     * Set by show so that the showNotify following its setCurrent call does not call startApp; the
     * first showNotify clears it again.
     */
    private static boolean ignoreNextShow;
    /**
     * Command id on the left soft key, -1 when the slot is empty; the label, image and priority
     * fields below describe the same command and are rewritten together by placeSoftKey.
     */
    private static int leftSoftKey;
    private static String leftSoftLabel;
    private static Image leftSoftImage;
    private static int leftSoftPriority;
    private static int rightSoftKey;
    private static String rightSoftLabel;
    private static Image rightSoftImage;
    private static int rightSoftPriority;
    /**
     * Per-command data from registerCommand, keyed by the command id ORed with a tag in the top
     * byte: 0 for the label resource id, 0x1000000 for the loaded label text, 0x2000000 for an
     * optional image and 0x3000000 for the kind that serves as soft-key priority.
     */
    private static Hashtable commands;
    private static Font softKeyFont;
    private static boolean painting;
    private static GameCanvas instance;
    /**
     * Key codes currently held, in press order; pressedCount is the index of the last one, so -1
     * means none are held.
     */
    private static int[] pressedKeys;
    private static int pressedCount;
    /**
     * Soft-key font height plus 6 pixels; menus subtract it from 128 so they stay above the
     * soft-key labels.
     */
    private static int lineHeight;
    private static Hashtable sounds;
    private static Sound currentSound;
    private static int soundVolume;
    private static boolean lightsEnabled;
    /**
     * Name of the packed resource file whose bytes sit in fileData; readEntry always reads from
     * this single cached file, so callers load the file they need first.
     */
    private static String loadedFile;
    private static byte[] fileData;
    /**
     * 22 text settings: filled from the p resource by key number and then overridden by the
     * matching numbered application properties.
     */
    private static String[] properties;
    /**
     * Character table from entry 0 of string file 0; each byte of a string entry is an index into
     * it.
     */
    private static char[] charMap;
    /**
     * Direction of the last press or repeat, reset to 0 on release; dirX steers the ball through
     * spinBall while it rolls.
     */
    private static int dirX;
    private static int dirY;
    private static boolean leftHeld;
    private static boolean rightHeld;
    /**
     * Toggled by a press event whose raw key code is 0; while set, drawScene skips the 3D scene
     * but still draws menus.
     */
    private static boolean sceneHidden;
    public static ProgressBar panel;
    /**
     * Set by endGame; advance turns it into result 2 at the end of its current call and clears it.
     */
    private static boolean exitRequested;
    private static int location;
    /**
     * 0 plays against a generated opponent and keeps quickHighScores, 1 plays challenges picked
     * from the challenge menu, 2 opens the setup screen for several players; selectGame derives it
     * from states 2, 3 and 4.
     */
    private static int gameMode;
    private static int challengeType;
    private static int laneIndex;
    private static int challengeLevel;
    private static int challengeStage;
    /**
     * Best result per location and challenge-menu row: type 0 stores a full game score, other
     * types without levels and other than 8 store the most pins knocked by one ball.
     */
    private static int[][] challengeHighScores;
    private static int[] quickHighScores;
    /**
     * 1 marks a completed challenge, indexed by location and challenge-menu row.
     */
    private static int[][] challengesCompleted;
    private static boolean[] locationsUnlocked;
    /**
     * Bit set of one-time hints already shown; unlockAchievement sets each bit once and saves, so
     * each hint text appears only on the first visit to its screen.
     */
    private static int trophies;
    private static int frameCount;
    /**
     * Balls per frame passed to startBoard: 3 in normal games, which allows the last frame's bonus
     * ball, and 1 in levelled challenges, where every ball ends the frame.
     */
    private static int rollsPerFrame;
    private static int playerCount;
    private static int currentPlayer;
    private static int currentFrame;
    private static int currentRoll;
    /**
     * Pins per ball for each player: frame f uses indexes 2f and 2f+1 and the last frame's third
     * ball uses index 2*frameCount; rows have (frameCount+2)*2+1 slots so the look-ahead reads in
     * frameScore stay in range.
     */
    private static int[][] playerRolls;
    /**
     * Generated opponent's balls in the same layout, filled one frame at a time when the player's
     * frame ends in a quick game.
     */
    private static int[] opponentRolls;
    private static boolean gameInProgress;
    private static boolean gameOver;
    private static boolean trophy1;
    private static boolean trophy2;
    private static boolean trophy3;
    private static boolean trophy4;
    private static boolean trophy5;
    private static boolean trophy6;
    private static boolean trophy7;
    private static int totalPins;
    private static boolean challengeWon;
    private static int laneCount;
    private static boolean newHighScore;
    private static int[][] targetScores;
    private static int[] viewSize;
    private static MenuList titleMenu;
    /**
     * Flat entity table, 13 ints per entity: 0 type, 1 kind, 2 mass, 3 radius, 4 flag bits, 5
     * friction, 6 tilt, 7 and 8 fall direction, 9 spin, 10 lift, 11 lane, 12 pin marker. A type of
     * 0 marks a free slot that newEntity reuses.
     */
    private static int[] entities;
    /**
     * Fixed-point x and y per entity index, with velocities in the parallel array; both grow with
     * entities so every index in use has its pair.
     */
    private static int[][] positions;
    private static int[][] velocities;
    /**
     * drawOrder lists the type 1 and type 2 entities that drawScene paints; depthKeys is scratch
     * space for their y values while they are sorted.
     */
    private static int[] drawOrder;
    private static int[] depthKeys;
    private static int drawCount;
    private static int entityCount;
    /**
     * Six resource kinds: kindBatchSizes says how many items one loading step handles, kindSizes
     * how many ints each kind's table holds, kindTableIds which resource holds that table, and
     * kindTables the loaded tables; kinds 1 (label string ids) and 2 (image ids) are loaded item
     * by item.
     */
    private static int[] kindBatchSizes;
    private static int[] kindSizes;
    private static int[] kindTableIds;
    /**
     * 48 boundaries read from resource 65556, six per group: group g asks for items
     * kindRanges[g*6+k] up to but not including kindRanges[g*6+k+6] of kind k, so each group ends
     * where the next one begins.
     */
    private static int[] kindRanges;
    /**
     * Per-kind request bit sets: word 0 holds the item count and the following words hold one bit
     * per item, 32 to a word.
     */
    private static int[][] kindBits;
    private static int[][] kindTables;
    private static String[] labels;
    private static boolean kindsDirty;
    /**
     * Pending key events, four ints each: type, action, raw key code and mapped key; queueKey
     * appends and advance drains, both while holding this array's lock.
     */
    private static int[] eventQueue;
    private static int eventCount;
    private static Random random;
    private static int pendingState;
    /**
     * elapsed counts simulated milliseconds; timeBudget is the real time not yet simulated,
     * negative while steps are owed.
     */
    private static int elapsed;
    private static int timeBudget;
    /**
     * Code handed back once by advance and then cleared: 1 after command 9, 2 after endGame or a
     * failed table read.
     */
    private static int result;
    private static boolean saveDisabled;
    /**
     * Command ids pushed for the current screen, at most three, so restoreSoftKeys can place them
     * again after clearSoftKeys.
     */
    private static int[] softKeyStack;
    private static int softKeyCount;
    private static int cellWidth;
    private static int headerHeight;
    private static int rowCount;
    private static int[] boardSize;
    private static int[] markerPos;
    private static int boardWidth;
    private static int[] pinSpriteBase;
    private static int[] aimColors;
    private static int[] powerColors;
    private static int[] ballSizeSteps;
    /**
     * Eight camera presets of x offset within lane 0, y and tilt, rebuilt by setCamera; loadCamera
     * adds the lane offset to x.
     */
    private static int[][] cameraPositions;
    private static int[] cameraTarget;
    private static int[] screenPos;
    private static int[] liftPos;
    private static int[] markerScreenPos;
    private static int[] spritePos;
    private static int[] railTopLeft;
    private static int[] railTopRight;
    private static int[] railBottomLeft;
    private static int[] railBottomRight;
    private static int[] horizonPos;
    private static int[] aimStart;
    private static int[] aimEnd;
    /**
     * Projection scale and the y position of the camera, both set by setCamera; projectPoint
     * divides focalLength by each point's distance cameraDepth - y.
     */
    private static int focalLength;
    private static int cameraDepth;
    private static int clockMs;
    private static boolean blinking;
    private static int blinkTime;
    private static boolean blinkVisible;
    private static boolean hintShown;
    private static boolean markMessage;
    private static int markMessageTime;
    private static int introTime;
    private static int frameHintTime;
    private static String[] playerChoices;
    private static String[] frameChoices;
    private static int ballIndex;
    private static int cameraIndex;
    /**
     * Current screen: 1 loading, 2 player setup, 3 hint pages, 4 challenge menu, 5 and 6 challenge
     * and level text, 7 start of a ball, 8 ball placing, 9 power meter, 10 aim swing, 11 and 12
     * the roll in lane and pin views, 13 result, 14 tip overlay, 15 frame summary.
     */
    private static int screenId;
    private static int previousScreen;
    private static int screenTime;
    private static int loadTotal;
    private static int loadStep;
    private static int players;
    private static MenuList hintMenu;
    private static MenuList setupMenu;
    private static MenuList challengeMenu;
    private static MenuList challengeInfoMenu;
    private static MenuList levelInfoMenu;
    private static MenuList frameInfoMenu;
    private static MenuList resultMenu;
    private static MenuList tipMenu;
    private static int rollTime;
    private static int waitTime;
    private static String[] hintPages;
    private static int hintPage;
    private static String[] tipLines;
    private static int tipIndex;
    private static int resumeState;
    private static boolean rebuildSetup;
    private static boolean resumeAfterLoad;
    /**
     * Lane rectangle in fixed point as x, y, width 14745 and length 147456; lane n is shifted by n
     * << 15 along x.
     */
    private static int[] laneBounds;
    /**
     * Left and right gutter strips, each 2457 wide, given as x, y, width and length relative to a
     * lane; the right one starts at 14745 - 2457 = 12288.
     */
    private static int[][] gutters;
    private static boolean ballRolling;
    private static int pinsDown;
    /**
     * Angle units: a full turn is 51470 and a quarter turn 12867, radians times 8192; a positive
     * angle sends the ball toward +x.
     */
    private static int aimAngle;
    private static int ballSpeed;
    private static int cameraTilt;
    private static boolean pinView;
    /**
     * Power taken from the meter, 0 to 81920; it sets the launch speed and the steering speed and
     * strength.
     */
    private static int power;
    private static int powerMeter;
    private static boolean powerFalling;
    private static int spinMeter;
    private static boolean spinReversing;
    private static int[] collisionNormal;
    private static int[] normalA;
    private static int[] normalB;
    private static int[] tangent;
    private static int[] relativeVelocity;
    private static int[] rotated;
    private static boolean pinsReached;
    private static int spinSpeed;
    private static int spinStrength;
    /**
     * Clip rectangle saved and restored around each cell by drawSpriteScaled.
     */
    private static int[] savedClip = new int[4];

    static
    {
        // Coordinates use 13 fractional bits, 8192 per unit, so the lane is 1.8 units wide (14745)
        // and 18 units long (147456).
        laneBounds = new int[]{0, 0, 14745, 147456};
        // The right gutter's x is computed from laneBounds, so laneBounds must be assigned first.
        gutters = new int[][]{{0, 0, 2457, 147456}, {laneBounds[0] + laneBounds[2] - 2457, 0, 2457, 147456}};
        collisionNormal = new int[2];
        normalA = new int[2];
        normalB = new int[2];
        tangent = new int[2];
        relativeVelocity = new int[2];
        rotated = new int[2];
        // Player counts offered by the setup menu; the setup key handler steps over the last entry
        // when cycling.
        playerChoices = new String[]{"2", "3", "4", "5", "6", "20"};
        frameChoices = new String[]{"5", "10", "20"};
        players = 1;
        rebuildSetup = true;
        resumeAfterLoad = false;
        // One colour per slice of the aim band, drawn from top to bottom by drawCurvedBand.
        aimColors = new int[]{16640574, 16640574, 7655955, 7655955, 16640574, 16640574, 16640574, 16640574, 16640574,
                16640574, 16640574, 16640574, 16640574};
        powerColors = new int[]{16777215, 16777215, 16777215};
        // Ball sprite size thresholds in pixels, largest first; drawScene picks sprite step + 1
        // for the first threshold the projected size exceeds.
        ballSizeSteps = new int[]{16, 14, 11, 9, 8};
        cameraPositions = new int[8][3];
        cameraTarget = new int[3];
        screenPos = new int[3];
        liftPos = new int[3];
        markerScreenPos = new int[3];
        spritePos = new int[3];
        railTopLeft = new int[3];
        railTopRight = new int[3];
        railBottomLeft = new int[3];
        railBottomRight = new int[3];
        horizonPos = new int[3];
        aimStart = new int[3];
        aimEnd = new int[3];
        blinkVisible = true;
        boardSize = new int[2];
        markerPos = new int[4];
        // Offset added to pin sprite numbers for each location.
        pinSpriteBase = new int[]{0, 59, 105};
        // Room for 16 events, though queueKey accepts at most four at a time.
        eventQueue = new int[64];
        random = new Random();
        softKeyStack = new int[3];
        // One batch per loading step: kind 1 loads 100 strings per step and kind 2 ten images.
        kindBatchSizes = new int[]{1, 100, 10, 10, 1};
        kindSizes = new int[]{3, 216, 344, 1, 0, 1};
        kindTableIds = new int[]{196614, 196613, 262144, 262145, 0, 262146};
        kindBits = new int[6][];
        kindTables = new int[6][];
        // 16 entities of 13 ints; newEntity doubles this and the parallel arrays when a
        // seventeenth is needed.
        entities = new int[208];
        positions = new int[16][];
        velocities = new int[16][];
        drawOrder = new int[16];
        depthKeys = new int[16];
        viewSize = new int[2];
        location = 0;
        // Progress arrays hold one location with five challenge rows each.
        challengeHighScores = new int[1][5];
        quickHighScores = new int[1];
        challengesCompleted = new int[1][5];
        locationsUnlocked = new boolean[1];
        // Defaults before any save is loaded; reset later lowers laneCount to 3, the number of
        // challenge rows that map to distinct types in challengeTypeAt.
        frameCount = 10;
        laneCount = 5;
        // Target running scores after frame indexes 3, 6 and 9 (columns 0 to 2) per location, read
        // by targetFor and the frame summary.
        targetScores = new int[][]{{28, 61, 99}, {48, 120, 174}, {50, 148, 222}};
        lightsEnabled = true;
    }

    /**
     * The held-key list starts with five slots and no keys held.
     */
    public GameCanvas()
    {
        pressedKeys = new int[5];
        pressedCount = -1;
    }

    /**
     * Records the key as held and forwards it: the left and right soft keys (-6 and -7) are sent
     * as the command they carry with action 3, any other key as a press with action 0; an empty
     * soft-key slot sends nothing.
     */
    protected final void keyPressed(int keyCode)
    {
        clearKeys(3);
        // Grows the held-key array by one slot when the next index would fall outside it.
        if (++pressedCount >= pressedKeys.length)
        {
            int[] old;
            pressedKeys = new int[(old = pressedKeys).length + 1];
            System.arraycopy(old, 0, pressedKeys, 0, old.length);
        }
        pressedKeys[pressedCount] = keyCode;
        if (keyCode == -6)
        {
            if (leftSoftKey != -1)
            {
                controller.onKey(leftSoftKey, 3);
                return;
            }
        } else if (keyCode == -7)
        {
            if (rightSoftKey != -1)
            {
                controller.onKey(rightSoftKey, 3);
                return;
            }
        } else
        {
            controller.onKey(keyCode, 0);
        }
    }

    /**
     * Wraps one packed resource entry in a stream; id -1 gives null.
     */
    public static DataInputStream openResource(int id)
    {
        if (id != -1)
        {
            return new DataInputStream(new ByteArrayInputStream(readResource(id)));
        }
        return null;
    }

    /**
     * Returns record 1 of the named store, or null when the store does not exist or any step
     * fails; the store is opened without being created.
     */
    private static byte[] readRecordStore(String name)
    {
        byte[] data = null;
        try
        {
            RecordStore store;
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            store.closeRecordStore();
        } catch (Exception e)
        {
        }
        return data;
    }

    /**
     * Stops the current sound only when the given value is 0.
     */
    public static void stopSoundIfZero(int value)
    {
        if (value == 0)
        {
            stopSound(currentSound);
        }
    }

    /**
     * Splits the id into a file number in the high 16 bits and an entry index in the low 16 bits,
     * loads file r followed by that number into the cache and copies out the entry; 65556 reads
     * entry 20 of file r1.
     */
    public static byte[] readResource(int id)
    {
        byte[] data = null;
        if (id != -1)
        {
            int file = id >>> 16;
            int entry = id & 0xffff;
            String name = new StringBuffer().append("r").append(file).toString();
            loadResourceFile(name);
            data = readEntry(entry);
        }
        return data;
    }

    /**
     * Entry layout in the cached file: a big-endian int at offset 4 holds the entry count and a
     * table of entry start offsets begins at offset 8.
     */
    private static byte[] readEntry(int entry)
    {
        int length = fileData.length;
        int count = readIntAt(4);
        int offset = readIntAt(8 + (entry << 2));
        int size;
        // An entry runs to the next entry's start and the last one to the end of the file: with 3
        // entries at offsets 20, 50 and 90 in a 120-byte file, entries 1 and 2 are 40 and 30
        // bytes.
        if (entry == count - 1)
        {
            size = length - offset;
        } else
        {
            size = readIntAt(8 + (entry << 2) + 4) - offset;
        }
        byte[] data = new byte[size];
        System.arraycopy(fileData, offset, data, 0, size);
        return data;
    }

    /**
     * Stops the given sound, ignoring null and any exception the player throws.
     */
    private static void stopSound(Sound sound)
    {
        if (sound != null)
        {
            try
            {
                sound.stop();
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Fills %U with a single value, or %0U, %1U and so on when there are several, replacing only
     * the first occurrence of each token; an exception leaves the text filled as far as it got.
     */
    private static String fillPlaceholders(String text, String[] values)
    {
        try
        {
            if (values.length == 1)
            {
                text = replaceToken(text, "%U", values[0]);
            } else
            {
                // With values 7, 2 and 9 the tokens %0U, %1U and %2U become 7, 2 and 9.
                for (int i = 0; i < values.length; i++)
                {
                    text = replaceToken(text, new StringBuffer().append("%").append(i).append("U").toString(), values[i]);
                }
            }
        } catch (Exception e)
        {
        }
        return text;
    }

    /**
     * Repaints synchronously: painting is true only while serviceRepaints runs, so paint draws
     * only the frames requested here and leaves system repaints blank.
     */
    public static void refresh()
    {
        painting = true;
        instance.repaint();
        instance.serviceRepaints();
        painting = false;
    }

    /**
     * Calls startApp each time the canvas becomes visible, except the once right after show; any
     * Throwable from the controller is swallowed.
     */
    protected final void showNotify()
    {
        try
        {
            if (ignoreNextShow)
            {
                ignoreNextShow = false;
                return;
            }
            controller.startApp();
        } catch (Throwable e)
        {
        }
    }

    /**
     * Decodes an image from a packed resource entry; id -1 gives null.
     */
    public static Image loadImage(int id)
    {
        Image image = null;
        if (id != -1)
        {
            byte[] data;
            image = Image.createImage(data = readResource(id), 0, data.length);
        }
        return image;
    }

    /**
     * Empties both soft-key slots; the priorities are left as they are and are overwritten when
     * the slots are next filled.
     */
    public static void clearSoftKeys()
    {
        leftSoftKey = -1;
        leftSoftImage = null;
        leftSoftLabel = null;
        rightSoftKey = -1;
        rightSoftImage = null;
        rightSoftLabel = null;
    }

    /**
     * Keeps digit, star and pound codes unchanged and maps the fire and arrow game actions onto
     * keys 5, 2, 8, 4 and 6, so game logic only tests number keys; anything else, or a failing
     * getGameAction, gives 0.
     */
    public static int mapKey(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND)
        {
            return keyCode;
        }
        int action = 0;
        try
        {
            action = instance.getGameAction(keyCode);
        } catch (Exception e)
        {
        }
        if (action != 0)
        {
            int key;
            if (action == FIRE)
            {
                key = KEY_NUM5;
            } else if (action == UP)
            {
                key = KEY_NUM2;
            } else if (action == DOWN)
            {
                key = KEY_NUM8;
            } else if (action == LEFT)
            {
                key = KEY_NUM4;
            } else if (action == RIGHT)
            {
                key = KEY_NUM6;
            } else
            {
                key = 0;
            }
            return key;
        }
        return 0;
    }

    public static int getLineHeight()
    {
        return lineHeight;
    }

    public static int getSoundVolume()
    {
        return soundVolume;
    }

    /**
     * Stores the label id, its loaded text, an optional image and the kind under four tagged keys;
     * id 5 uses keys 5, 0x1000005, 0x2000005 and 0x3000005. Registering an id again overwrites
     * these, except that an earlier image stays when the new image is null.
     */
    public static void registerCommand(int id, int labelId, Image image, int kind)
    {
        commands.put(new Integer(0 | id), new Integer(labelId));
        commands.put(new Integer(0x1000000 | id), loadString(labelId));
        if (image != null)
        {
            commands.put(new Integer(0x2000000 | id), image);
        }
        commands.put(new Integer(0x3000000 | id), new Integer(kind));
    }

    /**
     * Returns null for id -1 and an empty string for -2; any failure also gives null.
     */
    public static String loadString(int id)
    {
        String text = null;
        if (id == -1)
        {
            return null;
        }
        if (id == -2)
        {
            return "";
        }
        try
        {
            // The character table is loaded once from entry 0 of file l0_0: two leading bytes are
            // skipped and a UTF string follows.
            if (charMap == null)
            {
                String name = new StringBuffer().append("l").append(0).append("_").append(0).toString();
                loadResourceFile(name);
                byte[] data = readEntry(0);
                DataInputStream stream;
                (stream = new DataInputStream(new ByteArrayInputStream(data))).readByte();
                stream.readByte();
                String chars = stream.readUTF();
                stream.close();
                charMap = chars.toCharArray();
            }
            // The string itself is entry (id & 0xffff) of file l0_ followed by (id >>> 16);
            // because the file cache holds only one file, this replaces any r file cached before.
            int file = id >>> 16;
            int entry = id & 0xffff;
            String name = new StringBuffer().append("l").append(0).append("_").append(file).toString();
            loadResourceFile(name);
            byte[] data = readEntry(entry);
            StringBuffer buffer = new StringBuffer(data.length);
            for (int i = 0; i < data.length; i++)
            {
                // Masking with 0xff makes bytes 128 to 255 index the upper half of the table
                // instead of going negative.
                buffer.append(charMap[data[i] & 0xff]);
            }
            text = buffer.toString();
        } catch (Exception e)
        {
        }
        return text;
    }

    /**
     * Sets light 0 to level 100 through the device control API while lights are enabled.
     */
    public static void enableLights()
    {
        if (lightsEnabled)
        {
            DeviceControl.setLights(0, 100);
        }
    }

    /**
     * The id must have been registered, since the looked-up value is unboxed without a null check.
     */
    public static int getCommandKind(int id)
    {
        return ((Integer) commands.get(new Integer(0x3000000 | id))).intValue();
    }

    /**
     * Does nothing while the volume is 0 or for id -1; otherwise stops and forgets the current
     * sound before starting the new one, so only one plays at a time.
     */
    public static void playSound(int id, int loops)
    {
        if (soundVolume != 0 && id != -1)
        {
            stopAndClearSound();
            currentSound = createSound(id, loops);
        }
    }

    /**
     * Keeps one file cached: asking for the loaded name returns at once, otherwise the cache is
     * dropped and the whole file is read. Returns false, with loadedFile left null, when the
     * resource is missing or reading fails.
     */
    private static boolean loadResourceFile(String name)
    {
        boolean loaded = false;
        if (name.equals(loadedFile))
        {
            loaded = true;
        } else
        {
            loadedFile = null;
            fileData = null;
            try
            {
                fileData = new byte[4];
                InputStream stream;
                if ((stream = instance.getClass().getResourceAsStream(name)) != null)
                {
                    // The first four bytes give the total file size including themselves; the
                    // buffer is then sized to that total.
                    stream.read(fileData, 0, 4);
                    int size = readIntAt(0);
                    int read = 4;
                    fileData = new byte[size];
                    // read may return fewer bytes than asked, so each pass advances by what the
                    // call returned until size bytes are in place.
                    for (; read < size; read += stream.read(fileData, read, size - read))
                    {
                    }
                    stream.close();
                    loadedFile = name;
                    loaded = true;
                }
            } catch (Exception e)
            {
            }
        }
        return loaded;
    }

    /**
     * Mode 1 puts the command on the left, any mode other than 0 and 1 on the right, and mode 0
     * chooses by kind: kinds 0 and 1 prefer the left and other kinds the right. A kind that does
     * not win its preferred slot goes to the other side, overwriting whatever is there.
     */
    public static void placeSoftKey(int id, int mode)
    {
        String label = (String) commands.get(new Integer(0x1000000 | id));
        Image image = (Image) commands.get(new Integer(0x2000000 | id));
        int kind = ((Integer) commands.get(new Integer(0x3000000 | id))).intValue();
        boolean toLeft = true;
        int replaced = -1;
        // In mode 0 a command that outranks the occupant (a lower kind on the left, a higher kind
        // on the right) takes the slot and the occupant moves across; clearSoftKeys empties both
        // slots, so any command on the other side is dropped. Example: the left holds kind 1 and a
        // kind 0 command arrives, so the old one moves right.
        if (mode == 0)
        {
            if (kind != 0 && kind != 1)
            {
                if (rightSoftKey == -1)
                {
                    toLeft = false;
                } else if (kind > rightSoftPriority)
                {
                    replaced = rightSoftKey;
                    toLeft = false;
                }
            } else if (leftSoftKey != -1)
            {
                if (kind < leftSoftPriority)
                {
                    replaced = leftSoftKey;
                } else
                {
                    toLeft = false;
                }
            }
            if (replaced != -1)
            {
                clearSoftKeys();
                if (toLeft)
                {
                    placeSoftKey(replaced, 3);
                } else
                {
                    placeSoftKey(replaced, 1);
                }
            }
        } else if (mode != 1)
        {
            toLeft = false;
        }
        if (toLeft)
        {
            leftSoftKey = id;
            leftSoftImage = image;
            leftSoftLabel = label;
            leftSoftPriority = kind;
            return;
        }
        rightSoftKey = id;
        rightSoftImage = image;
        rightSoftLabel = label;
        rightSoftPriority = kind;
    }

    /**
     * Stops the current sound but keeps the reference, so setSoundEnabled can resume it later.
     */
    public static void stopMusic()
    {
        if (currentSound != null)
        {
            try
            {
                currentSound.stop();
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Makes this canvas current; ignoreNextShow is set first so the resulting showNotify skips
     * startApp.
     */
    public static void show(boolean flag)
    {
        ignoreNextShow = true;
        Display.getDisplay(GameController.instance).setCurrent(instance);
    }

    /**
     * Stops the current sound and keeps it for a later resume.
     */
    public static void silence()
    {
        stopSound(currentSound);
    }

    /**
     * Forwards repeats of non-soft keys with action 2; soft keys never repeat a command.
     */
    protected final void keyRepeated(int keyCode)
    {
        if (keyCode != -6 && keyCode != -7)
        {
            controller.onKey(keyCode, 2);
        }
    }

    /**
     * Draws only inside refresh: the controller renders the frame, then the clip is reset to the
     * full 128 by 128 screen so the soft-key labels in the bottom corners are not cut by whatever
     * clip render left.
     */
    public final void paint(Graphics g)
    {
        if (painting)
        {
            controller.render(g);
            g.setClip(0, 0, 128, 128);
            g.setFont(softKeyFont);
            if (leftSoftKey != -1)
            {
                if (leftSoftImage != null)
                {
                    // Images sit 2 pixels from the left and bottom edges, so a 10-pixel-high image
                    // starts at row 116.
                    g.drawImage(leftSoftImage, 2, 126 - leftSoftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else
                {
                    // Text labels get a black outline by drawing the label one pixel up, down,
                    // left and right of its spot, then the white label on top.
                    g.setColor(0);
                    g.drawString(leftSoftLabel, 2, 125, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftSoftLabel, 3, 124, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftSoftLabel, 4, 125, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftSoftLabel, 3, 126, Graphics.BOTTOM | Graphics.LEFT);
                    g.setColor(0xffffff);
                    g.drawString(leftSoftLabel, 3, 125, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (rightSoftKey != -1)
            {
                if (rightSoftImage != null)
                {
                    g.drawImage(rightSoftImage, 126 - rightSoftImage.getWidth(), 126 - rightSoftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    // The right key is the last thing drawn, so the image branch can return
                    // directly.
                    return;
                }
                g.setColor(0);
                g.drawString(rightSoftLabel, 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightSoftLabel, 126, 124, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightSoftLabel, 127, 125, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightSoftLabel, 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(0xffffff);
                g.drawString(rightSoftLabel, 126, 125, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * Removes the released code from the held list by counting matches and shifting later entries
     * down by the count found so far, then forwards the release with action 1 unless it is a soft
     * key.
     */
    protected final void keyReleased(int keyCode)
    {
        int removed = 0;
        for (int i = 0; i <= pressedCount; i++)
        {
            if (pressedKeys[i] == keyCode)
            {
                removed++;
            }
            if (i + removed <= pressedCount)
            {
                pressedKeys[i] = pressedKeys[i + removed];
            }
        }
        pressedCount -= removed;
        if (keyCode != -6 && keyCode != -7)
        {
            controller.onKey(keyCode, 1);
        }
    }

    /**
     * Required by SoundListener; sound state changes are ignored.
     */
    public final void soundStateChanged(Sound sound, int event)
    {
    }

    /**
     * Uses a Sound cached under the id when the sounds table has one, else builds one from the
     * resource bytes with this canvas as listener; gain is set to 40 before playing with the given
     * loop count. A failure returns whatever was built so far, possibly null.
     */
    private static Sound createSound(int id, int loops)
    {
        Sound sound = null;
        try
        {
            if ((sound = (Sound) sounds.get(new Integer(id))) == null)
            {
                (sound = new Sound(readResource(id), 1)).setSoundListener(instance);
            }
            sound.setGain(40);
            if (loops == 0)
            {
                loops = 0;
            }
            sound.play(loops);
        } catch (Exception e)
        {
        }
        return sound;
    }

    /**
     * Volume 0 stops and forgets the current sound; any other value stops the current sound and
     * then resumes it, so a sound stopped earlier continues.
     */
    public static void setSoundEnabled(int volume)
    {
        soundVolume = volume;
        if (volume == 0)
        {
            stopAndClearSound();
            return;
        }
        stopSound(currentSound);
        if (soundVolume != 0 && currentSound != null)
        {
            try
            {
                currentSound.resume();
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Replaces only the first occurrence of the token; text without it is returned unchanged.
     */
    private static String replaceToken(String text, String token, String value)
    {
        int index;
        if ((index = text.indexOf(token)) >= 0)
        {
            return new StringBuffer().append(text.substring(0, index)).append(value)
                    .append(text.substring(index + token.length())).toString();
        }
        return text;
    }

    /**
     * Big-endian int at offset in the cached file; the bytes 00 00 01 2C read as 300.
     */
    private static int readIntAt(int offset)
    {
        return (fileData[offset] & 0xff) << 24 | (fileData[offset + 1] & 0xff) << 16 | (fileData[offset + 2] & 0xff) << 8 | fileData[offset + 3] & 0xff;
    }

    /**
     * Creates the single canvas the first time and replaces the controller on every call, so a
     * second call switches the receiver of key and lifecycle calls without making a new canvas.
     */
    public static void setController(GameController gameController)
    {
        if (instance == null)
        {
            instance = new GameCanvas();
        }
        controller = gameController;
    }

    /**
     * Unlike silence, forgets the sound as well, so setSoundEnabled has nothing to resume.
     */
    public static void stopAndClearSound()
    {
        stopSound(currentSound);
        currentSound = null;
    }

    /**
     * Pauses the controller whenever the canvas leaves the screen, swallowing any Throwable.
     */
    protected final void hideNotify()
    {
        try
        {
            controller.pauseApp();
        } catch (Throwable e)
        {
        }
    }

    /**
     * Prepares text settings, the command table, the soft-key font and the sound cache; it needs
     * the canvas from setController because resources are looked up through its class.
     */
    public static void loadAll()
    {
        properties = new String[22];
        try
        {
            InputStream stream;
            if ((stream = instance.getClass().getResourceAsStream("p")) != null)
            {
                // The p resource is a series of key bytes each followed by a UTF string; key k
                // fills properties[k - 1], so keys run from 1 to 22, and reading stops at end of
                // file.
                DataInputStream data = new DataInputStream(stream);
                try
                {
                    while (true)
                    {
                        byte key = data.readByte();
                        properties[key - 1] = data.readUTF();
                    }
                } catch (EOFException e)
                {
                    data.close();
                }
            }
        } catch (Exception e)
        {
        }
        // An application property named with the prefix and the number i, when present, replaces
        // setting i, so descriptor values win over the packed ones.
        for (int i = 1; i <= 22; i++)
        {
            String value;
            if ((value = GameController.instance.getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString())) != null)
            {
                properties[i - 1] = value;
            }
        }
        (new String[1])[0] = loadString(2);
        commands = new Hashtable();
        leftSoftKey = -1;
        rightSoftKey = -1;
        // Small bold monospace font; its height plus 6 pixels of padding is the soft-key band that
        // menus keep clear.
        lineHeight = (softKeyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL)).getHeight() + 2 + 2 + 2;
        sounds = new Hashtable();
    }

    /**
     * Setting 16, stored under key byte 16 in the p resource.
     */
    public static String getResetCodeSetting()
    {
        return properties[15];
    }

    /**
     * Side 1 is the left slot and 3 the right one; any other side gives -1.
     */
    public static int getSoftKey(int side)
    {
        if (side == 1)
        {
            return leftSoftKey;
        }
        if (side == 3)
        {
            return rightSoftKey;
        }
        return -1;
    }

    /**
     * Only mode 0 acts: it reports a release with action 1 for every held key, in press order, and
     * empties the list; other modes, such as the 3 passed by keyPressed, leave the list as it is.
     */
    public static void clearKeys(int mode)
    {
        if (mode == 0)
        {
            for (int i = 0; i <= pressedCount; i++)
            {
                controller.onKey(pressedKeys[i], 1);
            }
            pressedCount = -1;
        }
    }

    /**
     * Clears all load requests and asks for groups 1 and 3; unlike the new-game path in
     * selectGame, group 2 is not requested.
     */
    private static void resetGameState()
    {
        clearKindBits();
        setKindBits(1);
        setKindBits(3);
    }

    /**
     * Writes the persistent and in-game state as one record unless markStarted has turned saving
     * off. The write order is the format loadGame reads: unlock flags, completed challenges,
     * challenge and quick high scores, trophies, seven trophy booleans, twelve game ints, each
     * player's balls, the opponent's balls, totalPins and two game flags.
     */
    private static void saveGame()
    {
        if (!saveDisabled)
        {
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(bytes);
                String locationsLog = "[Application] Locations unlocked";
                for (int i = 0; i < locationsUnlocked.length; i++)
                {
                    locationsLog = new StringBuffer().append(locationsLog).append(locationsUnlocked[i] ? " true" : " false").toString();
                    stream.writeBoolean(locationsUnlocked[i]);
                }
                String completedLog = "[Application] Challenges completed";
                for (int i = 0; i < challengesCompleted.length; i++)
                {
                    for (int j = 0; j < 5; j++)
                    {
                        stream.writeInt(challengesCompleted[i][j]);
                        completedLog = new StringBuffer().append(completedLog).append(" ").append(challengesCompleted[i][j]).toString();
                    }
                }
                String challengeLog = "[Application] Challenge high scores";
                for (int i = 0; i < challengeHighScores.length; i++)
                {
                    for (int j = 0; j < 5; j++)
                    {
                        stream.writeInt(challengeHighScores[i][j]);
                        challengeLog = new StringBuffer().append(challengeLog).append(" ").append(challengeHighScores[i][j]).toString();
                    }
                }
                String quickLog = "[Application] Quick game high scores";
                for (int i = 0; i < quickHighScores.length; i++)
                {
                    stream.writeInt(quickHighScores[i]);
                    quickLog = new StringBuffer().append(quickLog).append(" ").append(quickHighScores[i]).toString();
                }
                stream.writeInt(trophies);
                stream.writeBoolean(trophy1);
                stream.writeBoolean(trophy2);
                stream.writeBoolean(trophy3);
                stream.writeBoolean(trophy4);
                stream.writeBoolean(trophy5);
                stream.writeBoolean(trophy6);
                stream.writeBoolean(trophy7);
                stream.writeInt(gameMode);
                stream.writeInt(location);
                stream.writeInt(challengeType);
                stream.writeInt(laneIndex);
                stream.writeInt(challengeLevel);
                stream.writeInt(challengeStage);
                stream.writeInt(playerCount);
                stream.writeInt(frameCount);
                stream.writeInt(rollsPerFrame);
                stream.writeInt(currentPlayer);
                stream.writeInt(currentFrame);
                stream.writeInt(currentRoll);
                int phases = (frameCount + 2 << 1) + 1;
                new StringBuffer().append("[Application] Pins players ").append(playerCount).append(" total phases ").append(phases)
                        .toString();
                // Two ints per frame, plus a third for frame index 9; with 10 frames that third
                // one is index 20, the last frame's bonus ball.
                for (int p = 0; p < playerCount; p++)
                {
                    for (int frame = 0; frame < frameCount; frame++)
                    {
                        stream.writeInt(playerRolls[p][frame << 1]);
                        stream.writeInt(playerRolls[p][(frame << 1) + 1]);
                        if (frame == 9)
                        {
                            stream.writeInt(playerRolls[p][(frame << 1) + 2]);
                        }
                    }
                }
                for (int frame = 0; frame < frameCount; frame++)
                {
                    stream.writeInt(opponentRolls[frame << 1]);
                    stream.writeInt(opponentRolls[(frame << 1) + 1]);
                    if (frame == 9)
                    {
                        stream.writeInt(opponentRolls[(frame << 1) + 2]);
                    }
                }
                stream.writeInt(totalPins);
                // Multi-player games are saved with both flags false, so after loadGame
                // canContinue does not offer to resume one.
                if (gameMode == 2)
                {
                    stream.writeBoolean(false);
                    stream.writeBoolean(false);
                } else
                {
                    stream.writeBoolean(gameInProgress);
                    stream.writeBoolean(gameOver);
                }
                stream.close();
                // The record is written only after every field went into the byte stream; an
                // IOException skips the write.
                writeRecord(bytes.toByteArray());
            } catch (IOException e)
            {
            }
        }
    }

    /**
     * First resets every progress field to its default, then overwrites them from the saved record
     * when one exists. With full true the current game is reset too and then read back from the
     * record; with full false only progress is read and the running game is left alone.
     */
    public static void loadGame(boolean full)
    {
        try
        {
            boolean resetGame = full;
            for (int i = 0; i < 1; i++)
            {
                locationsUnlocked[0] = true;
            }
            for (int i = 0; i < 1; i++)
            {
                for (int j = 0; j < 5; j++)
                {
                    challengesCompleted[0][j] = 0;
                }
            }
            for (int i = 0; i < 1; i++)
            {
                for (int j = 0; j < 5; j++)
                {
                    challengeHighScores[0][j] = 0;
                }
            }
            for (int i = 0; i < 1; i++)
            {
                quickHighScores[0] = 0;
            }
            trophies = 0;
            trophy1 = false;
            trophy2 = false;
            trophy3 = false;
            trophy4 = false;
            trophy5 = false;
            trophy6 = false;
            trophy7 = false;
            if (resetGame)
            {
                reset();
                gameMode = 0;
                location = 0;
                playerRolls = null;
                opponentRolls = null;
                gameInProgress = false;
                gameOver = false;
            }
            byte[] data;
            // A short or damaged record stops reading at the failing field, leaving the rest at
            // the defaults set above or at earlier values.
            if ((data = readRecordStore(new StringBuffer().append("gamedata").append(0).toString())) != null)
            {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                String locationsLog = "Locations unlocked ";
                for (int i = 0; i < 1; i++)
                {
                    locationsUnlocked[0] = stream.readBoolean();
                    new StringBuffer().append(locationsLog).append(locationsUnlocked[0] ? " true" : " false").toString();
                }
                String completedLog = "[Application] Challenges completed";
                for (int i = 0; i < 1; i++)
                {
                    for (int j = 0; j < 5; j++)
                    {
                        challengesCompleted[0][j] = stream.readInt();
                        completedLog = new StringBuffer().append(completedLog).append(" ").append(challengesCompleted[0][j]).toString();
                    }
                }
                String challengeLog = "[Application] Challenge high scores";
                for (int i = 0; i < 1; i++)
                {
                    for (int j = 0; j < 5; j++)
                    {
                        challengeHighScores[0][j] = stream.readInt();
                        challengeLog = new StringBuffer().append(challengeLog).append(" ").append(challengeHighScores[0][j]).toString();
                    }
                }
                String quickLog = "[Application] Quick game high scores";
                for (int i = 0; i < 1; i++)
                {
                    quickHighScores[0] = stream.readInt();
                    new StringBuffer().append(quickLog).append(" ").append(quickHighScores[0]).toString();
                }
                trophies = stream.readInt();
                trophy1 = stream.readBoolean();
                trophy2 = stream.readBoolean();
                trophy3 = stream.readBoolean();
                trophy4 = stream.readBoolean();
                trophy5 = stream.readBoolean();
                trophy6 = stream.readBoolean();
                trophy7 = stream.readBoolean();
                new StringBuffer().append("[Application] Trophies given ").append(trophy1).append(" ").append(trophy2)
                        .append(" ").append(trophy3).append(" ").append(trophy4).append(" ").append(trophy5).append(" ").append(trophy6)
                        .append(" ").append(trophy7).toString();
                if (full)
                {
                    gameMode = stream.readInt();
                    location = stream.readInt();
                    challengeType = stream.readInt();
                    laneIndex = stream.readInt();
                    challengeLevel = stream.readInt();
                    challengeStage = stream.readInt();
                    playerCount = stream.readInt();
                    frameCount = stream.readInt();
                    rollsPerFrame = stream.readInt();
                    currentPlayer = stream.readInt();
                    currentFrame = stream.readInt();
                    currentRoll = stream.readInt();
                    // Rows are rebuilt from the saved frameCount with the same (frameCount+2)*2+1
                    // size that startBoard uses.
                    playerRolls = new int[playerCount][(frameCount + 2 << 1) + 1];
                    for (int p = 0; p < playerCount; p++)
                    {
                        for (int frame = 0; frame < frameCount; frame++)
                        {
                            playerRolls[p][frame << 1] = stream.readInt();
                            playerRolls[p][(frame << 1) + 1] = stream.readInt();
                            if (frame == 9)
                            {
                                playerRolls[p][(frame << 1) + 2] = stream.readInt();
                            }
                        }
                    }
                    opponentRolls = new int[(frameCount + 2 << 1) + 1];
                    for (int frame = 0; frame < frameCount; frame++)
                    {
                        opponentRolls[frame << 1] = stream.readInt();
                        opponentRolls[(frame << 1) + 1] = stream.readInt();
                        if (frame == 9)
                        {
                            opponentRolls[(frame << 1) + 2] = stream.readInt();
                        }
                    }
                    totalPins = stream.readInt();
                    gameInProgress = stream.readBoolean();
                    gameOver = stream.readBoolean();
                }
            }
        } catch (IOException e)
        {
        }
    }

    /**
     * True only for a started, unfinished game while saving is allowed.
     */
    public static boolean canContinue()
    {
        if (gameInProgress && !gameOver && !saveDisabled)
        {
            return true;
        }
        return false;
    }

    /**
     * Clears gameInProgress and saves, so a later loadGame finds no game to resume; skipped
     * entirely while saving is off.
     */
    private static void resetAndSave()
    {
        if (!saveDisabled)
        {
            gameInProgress = false;
            saveGame();
        }
    }

    /**
     * Builds a screen-flow table in the Object array from one resource: slot 7 keeps the raw
     * bytes, slot 1 the target screen for each button, slot 2 a data offset per screen, slot 10
     * the counters and slot 16 the listener. Screens are numbered frame screens first, then switch
     * screens, then branch screens, and each switch and branch reads its own bytes through
     * loadSwitch and loadBranch.
     */
    public static void initFlow(Object[] state, int resourceId, ScreenListener listener)
    {
        // Flag slot: 0 set when a button leads somewhere, 1 turns history recording on, 2 and 3
        // drive computeProgress.
        state[0] = new boolean[4];
        state[10] = new int[12];
        ((int[]) state[10])[0] = -1;
        ((int[]) state[10])[1] = -1;
        state[16] = listener;
        byte[] data = readResource(resourceId);
        state[7] = data;
        // Byte 0 is the button count and byte 1 is skipped; each button then has a big-endian
        // short naming its target screen.
        int count = data[0] & 0xff;
        int pos = 2;
        state[1] = new short[count];
        for (int i = 0; i < count; i++)
        {
            ((short[]) state[1])[i] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
        }
        pos++;
        // After one skipped byte come three counts: frame screens, switch screens and branch
        // screens; index 3 of slot 10 marks where switches start and index 5 where branches start.
        int frames = data[pos++] & 0xff;
        ((int[]) state[10])[2] = frames;
        ((int[]) state[10])[3] = ((int[]) state[10])[2];
        int slots = data[pos++] & 0xff;
        ((int[]) state[10])[4] = slots;
        ((int[]) state[10])[5] = ((int[]) state[10])[3] + ((int[]) state[10])[4];
        int bonuses = data[pos++] & 0xff;
        // Example: 3 frames, 2 switches and 1 branch give 6 screens, each with one byte in slot 8
        // and one big-endian short offset in slot 2.
        int total = ((int[]) state[10])[2] + ((int[]) state[10])[4] + bonuses;
        state[8] = new byte[total];
        for (int i = 0; i < total; i++)
        {
            ((byte[]) state[8])[i] = data[pos++];
        }
        state[2] = new short[total];
        for (int i = 0; i < total; i++)
        {
            ((short[]) state[2])[i] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
        }
        ((int[]) state[10])[1] = data[pos] & 0xff;
        state[15] = new MenuList[((int[]) state[10])[2]];
        state[12] = new short[((int[]) state[10])[2]][];
        state[13] = new short[((int[]) state[10])[4]][];
        state[14] = new short[bonuses][];
        state[9] = new byte[((int[]) state[10])[2]];
        // Switches take screen numbers from the frame count upward and branches follow them, so
        // with the example above the switches are screens 3 and 4 and the branch is screen 5.
        int index = ((int[]) state[10])[2];
        int n = 0;
        while (n < ((int[]) state[10])[4])
        {
            loadSwitch(state, index);
            n++;
            index++;
        }
        n = 0;
        while (n < bonuses)
        {
            loadBranch(state, index);
            n++;
            index++;
        }
        // History stack sized for every screen; index 6 of slot 10 is its depth.
        state[5] = new short[((int[]) state[10])[2] + bonuses + ((int[]) state[10])[4]];
        ((int[]) state[10])[6] = 0;
        ((boolean[]) state[0])[1] = false;
    }

    /**
     * Screens numbered below the frame-screen count are frame screens.
     */
    public static final boolean isFrameScreen(Object[] state, int index)
    {
        if (index < ((int[]) state[10])[2])
        {
            return true;
        }
        return false;
    }

    /**
     * Steps over count records of a big-endian int and a flag byte, 5 bytes each, and returns the
     * offset just past them; the first image and object slots are cleared.
     */
    public static int parseFrameData(byte[] data, int offset, int count, Image[][] images, Object[][] objects)
    {
        images[0] = null;
        objects[0] = null;
        int[] values = new int[count];
        byte[] flags = new byte[count];
        for (int i = 0; i < count; i++)
        {
            values[i] = (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
            flags[i] = data[offset++];
        }
        return offset;
    }

    /**
     * Reads the switch screen's list at the offset stored for it in slot 2: a count byte, then
     * that many single-byte entries, where 255 becomes -1; the list goes into slot 13 at the
     * screen's position among the switches.
     */
    public static final void loadSwitch(Object[] state, int index)
    {
        byte[] data = (byte[]) state[7];
        // With 3 frame screens and switches starting at 3, screen 4 reads offset slot 3 + (4 - 3)
        // = 4.
        int pos = ((short[]) state[2])[((int[]) state[10])[2] + (index - ((int[]) state[10])[3])];
        int count;
        short[] slots = new short[count = data[pos++] & 0xff];
        for (int i = 0; i < count; i++)
        {
            slots[i] = (short) (data[pos++] & 0xff);
            if (slots[i] == 255)
            {
                slots[i] = -1;
            }
        }
        ((short[][]) state[13])[index - ((int[]) state[10])[3]] = slots;
    }

    /**
     * Reads exactly two bytes for a branch screen, each 255 becoming -1, into slot 14 at the
     * screen's position among the branches.
     */
    public static final void loadBranch(Object[] state, int index)
    {
        byte[] data = (byte[]) state[7];
        // Branch offsets follow those of frames and switches in slot 2, hence frames + switches +
        // (index - first branch).
        int pos = ((short[]) state[2])[((int[]) state[10])[2] + ((int[]) state[10])[4] + (index - ((int[]) state[10])[5])];
        short[] slot;
        (slot = new short[2])[0] = (short) (data[pos++] & 0xff);
        slot[1] = (short) (data[pos] & 0xff);
        if (slot[0] == 255)
        {
            slot[0] = -1;
        }
        if (slot[1] == 255)
        {
            slot[1] = -1;
        }
        ((short[][]) state[14])[index - ((int[]) state[10])[5]] = slot;
    }

    /**
     * -1 is ignored; -2 replays the first button in slot 3 when that list is not empty; -3 goes
     * back, taking the screen on top of the history (-1 when empty) as target and dropping the
     * depth by one. A button of 0 or more looks up its target, and the listener hears the current
     * screen and button even when the table has no target for it.
     */
    public static final void processButton(Object[] state, int button)
    {
        short previous = -1;
        if (((int[]) state[10])[6] > 0)
        {
            previous = ((short[]) state[5])[((int[]) state[10])[6] - 1];
        }
        if (button != -1)
        {
            if (button == -2)
            {
                if (state[3] != null && ((short[]) state[3]).length > 0)
                {
                    processButton(state, ((short[]) state[3])[0]);
                    return;
                }
            } else
            {
                if (button == -3)
                {
                    ((boolean[]) state[0])[0] = false;
                    ((int[]) state[10])[1] = previous;
                    ((int[]) state[10])[6] = ((int[]) state[10])[6] - 1;
                    return;
                }
                if (button >= 0)
                {
                    short target;
                    if (button < ((short[]) state[1]).length && (target = ((short[]) state[1])[button]) != -1)
                    {
                        ((boolean[]) state[0])[0] = true;
                        ((int[]) state[10])[1] = target;
                        // Leaving a frame screen stores the current menu's focused row in slot 9
                        // under that screen.
                        if (isFrameScreen(state, ((int[]) state[10])[0]))
                        {
                            ((byte[]) state[9])[((int[]) state[10])[0]] = (byte) ((MenuList) state[11]).focusedIndex;
                        }
                        // Heading for the screen on top of the history counts as going back: the
                        // history is popped instead of growing, so going from A to B and back to A
                        // does not leave A on the stack twice.
                        if (previous == target)
                        {
                            ((boolean[]) state[0])[0] = false;
                            ((int[]) state[10])[6] = ((int[]) state[10])[6] - 1;
                        } else if (((boolean[]) state[0])[1])
                        {
                            short[] history = (short[]) state[5];
                            int depth = ((int[]) state[10])[6];
                            ((int[]) state[10])[6] = depth + 1;
                            history[depth] = (short) ((int[]) state[10])[0];
                        }
                    }
                    ((ScreenListener) state[16]).onAction(((int[]) state[10])[0], button);
                }
            }
        }
    }

    /**
     * Empties and drops the cached menu of a frame screen; a second call finds the slot null and
     * does nothing.
     */
    public static final void releaseFrame(Object[] state, int index)
    {
        if (((MenuList[]) state[15])[index] != null)
        {
            ((MenuList[]) state[15])[index].clearAllItems();
            ((MenuList[]) state[15])[index] = null;
        }
    }

    /**
     * Returns -1 unless progress tracking is on. Slot 10 holds the total at 7, the count done at 8
     * and a tail share at 11; the first phase fills 0 to 100 - tail, jumping to 100 when done
     * equals total, and the second phase fills the tail. With tail 20, total 50 and done 25 the
     * phases give 25*80/50 = 40 and 80 + 25*20/50 = 90.
     */
    public static final int computeProgress(Object[] state)
    {
        int progress = -1;
        if (((boolean[]) state[0])[2])
        {
            int base = 100 - ((int[]) state[10])[11];
            if (((boolean[]) state[0])[3])
            {
                progress = base + ((int[]) state[10])[8] * ((int[]) state[10])[11] / ((int[]) state[10])[7];
            } else
            {
                progress = ((int[]) state[10])[8] * base / ((int[]) state[10])[7];
                if (((int[]) state[10])[8] == ((int[]) state[10])[7])
                {
                    progress = 100;
                }
            }
        }
        return progress;
    }

    /**
     * Font tables come from the shared panel, which must be set before any menu is built.
     */
    private static Object[] getFontData(int index)
    {
        return panel.getFontTable()[index];
    }

    /**
     * Single-value fill that replaces the first %U.
     */
    private static String replaceOne(String text, String value)
    {
        return fillPlaceholders(text, new String[]{value});
    }

    /**
     * Resets the panel and asks advance to return 2 at the end of its current call.
     */
    private static void endGame()
    {
        panel.reset();
        exitRequested = true;
    }

    /**
     * Clears the current game, turns on the unlock flag of location 0 and sets laneCount to 3, the
     * number of challenge rows; high scores and trophies are untouched.
     */
    private static void reset()
    {
        laneCount = 3;
        playerCount = 0;
        frameCount = 0;
        rollsPerFrame = 0;
        currentPlayer = 0;
        currentFrame = 0;
        currentRoll = 0;
        challengeType = 0;
        laneIndex = 0;
        challengeLevel = 0;
        challengeStage = 0;
        locationsUnlocked[0] = true;
        totalPins = 0;
        gameInProgress = false;
        gameOver = false;
    }

    /**
     * Starts a fresh scoreboard, or changes nothing when count is 0 or less. Rows get
     * (frames+2)*2+1 slots, 25 for 10 frames, and the game is marked in progress and unfinished
     * with no new high score yet.
     */
    private static void startBoard(int count, int frames, int rolls)
    {
        if (count <= 0)
        {
            return;
        }
        playerCount = count;
        frameCount = frames;
        rollsPerFrame = rolls;
        currentPlayer = 0;
        currentFrame = 0;
        currentRoll = 0;
        setBoardRows(playerCount);
        playerRolls = new int[playerCount][(frameCount + 2 << 1) + 1];
        opponentRolls = new int[(frameCount + 2 << 1) + 1];
        gameInProgress = true;
        gameOver = false;
        newHighScore = false;
    }

    /**
     * Moves to the next player, wrapping from the last one to player 0, and restarts at the first
     * ball.
     */
    private static void nextPlayer()
    {
        if (currentPlayer < playerCount - 1)
        {
            currentPlayer++;
        } else
        {
            currentPlayer = 0;
        }
        currentRoll = 0;
    }

    private static boolean isLastPlayer()
    {
        if (currentPlayer == playerCount - 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Advances to the next frame at the first ball; on the last frame it leaves the frame
     * unchanged and marks the game over instead.
     */
    private static void nextFrame()
    {
        if (currentFrame < frameCount - 1)
        {
            currentFrame++;
            currentRoll = 0;
            return;
        }
        gameOver = true;
    }

    /**
     * Pins from the first ball of a player's frame.
     */
    private static int firstBallOf(int player, int frame)
    {
        return playerRolls[player][frame << 1];
    }

    /**
     * One opponent ball, roll 0 or 1 of a frame.
     */
    private static int opponentBall(int frame, int roll)
    {
        return opponentRolls[(frame << 1) + roll];
    }

    /**
     * Running total up to and including frame; noBonus counts pins only, as the scoreboard does
     * for the challenge types it lists.
     */
    private static int scoreFor(int player, int frame, boolean noBonus)
    {
        return frameScore(frame, playerRolls[player], noBonus);
    }

    private static int opponentScore(int frame)
    {
        return frameScore(frame, opponentRolls, false);
    }

    /**
     * Recursive running total. Frame indexes past the end are clamped. The last frame adds its
     * third ball, roll index frameCount * 2. Otherwise a strike adds the next two balls (reaching
     * two frames ahead after a strike, or the last frame's second ball) and a spare adds the next
     * first ball.
     */
    private static int frameScore(int frame, int[] rolls, boolean noBonus)
    {
        if (frame < 0)
        {
            return 0;
        }
        // Frames past the end give the final total.
        if (frame > frameCount - 1)
        {
            frame = frameCount - 1;
        }
        int previous = frameScore(frame - 1, rolls, noBonus);
        // Example: frame 0 of 10 and 0 and frame 1 of 3 and 4 give 10 + 3 + 4 = 17 for frame 0 and
        // 17 + 7 = 24 for frame 1.
        int total = previous + (rolls[frame << 1] + rolls[(frame << 1) + 1]);
        if (frame + 1 == frameCount)
        {
            total += rolls[frameCount << 1];
        } else if (!noBonus)
        {
            if (rolls[frame << 1] == 10)
            {
                int withNext = total + rolls[frame + 1 << 1];
                if (rolls[frame + 1 << 1] == 10)
                {
                    // After two strikes in a row the third counted ball is the first ball two
                    // frames ahead, or, when frame + 1 is the last frame, that last frame's second
                    // ball at index 2*frameCount - 1.
                    total = withNext + rolls[frame + 2 == frameCount ? (frameCount << 1) - 1 : frame + 2 << 1];
                } else
                {
                    total = withNext + rolls[(frame + 1 << 1) + 1];
                }
            } else if (rolls[frame << 1] + rolls[(frame << 1) + 1] == 10)
            {
                total += rolls[frame + 1 << 1];
            }
        }
        return total;
    }

    /**
     * True when the ball just recorded for the current frame and roll is 10, so on roll 1 a second
     * ball of 10 also counts.
     */
    private static boolean isStrike()
    {
        if (playerRolls[currentPlayer][(currentFrame << 1) + currentRoll] == 10)
        {
            return true;
        }
        return false;
    }

    /**
     * Targets exist only for frame indexes 3, 6 and 9; any other frame gives 0.
     */
    private static int targetFor(int loc, int frame)
    {
        if (frame == 3)
        {
            return targetScores[loc][0];
        }
        if (frame == 6)
        {
            return targetScores[loc][1];
        }
        if (frame == 9)
        {
            return targetScores[loc][2];
        }
        return 0;
    }

    /**
     * Only challenge type 3 has levels.
     */
    private static boolean hasLevels(int type)
    {
        if (type == 3)
        {
            return true;
        }
        return false;
    }

    /**
     * For type 3, stages 0, 1 and 2 map to levels 0, 1 and 2; anything else gives level 0.
     */
    private static int levelFor(int type, int stage)
    {
        if (type == 3)
        {
            if (stage == 0)
            {
                return 0;
            }
            if (stage == 1)
            {
                return 1;
            }
            if (stage == 2)
            {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Maps a challenge-menu row to a type by dropping 6 and 7 from the list 0, 6, 7, 8, 3: rows 0,
     * 1 and 2 give 0, 8 and 3, and rows 3 and 4 give 0 because the compacted array keeps its
     * default zeros there.
     */
    private static int challengeTypeAt(int index)
    {
        int[] types = {0, 6, 7, 8, 3};
        int[] compact = new int[5];
        int count = 0;
        for (int i = 0; i < 5; i++)
        {
            if (types[i] != 6 && types[i] != 7)
            {
                compact[count] = types[i];
                count++;
            }
        }
        return compact[index];
    }

    /**
     * Builds the title menu from label 16 in an 85-pixel column starting at x 21 and shows
     * commands 0 and 13 as soft keys.
     */
    private static void initBoardView()
    {
        viewSize[0] = 128;
        viewSize[1] = 128;
        (titleMenu = new MenuList()).setup(1, 1, 1);
        titleMenu.setFonts(getFontData(2), getFontData(2), getFontData(0));
        String text = getLabel(16);
        titleMenu.setItem(0, 1, text, 0);
        // The menu height is capped at the screen height minus the soft-key band.
        int maxHeight = 128 - lineHeight;
        int height = titleMenu.measureHeight(85, maxHeight);
        titleMenu.setOrigin(21, 1, 85, height);
        titleMenu.reset();
        clearSoftKeys();
        softKeyCount = 0;
        pushSoftKey(0);
        pushSoftKey(13);
    }

    /**
     * Spawns ten pins on a lane as a triangle of rows holding 1 to 4 pins, each row 24 hundredths
     * farther from the ball's start than the one before and centred by shifting it half its width
     * left. Bit b of mask keeps pin b in play; a clear bit flags the pin 2, which keeps it out of
     * collisions and drawing. 1023 keeps all ten, 33 only pins 0 and 5.
     */
    private static void placePinRow(int laneNo, int mask)
    {
        int bit = 0;
        for (int row = 0; row < 4; row++)
        {
            for (int col = 0; col <= row; col++)
            {
                // Inputs are hundredths: toPixel(32768) is 4, so lane n adds 400, which spawnBody
                // scales by 8192/100 into n << 15; pins get mass 1.5, radius 0.06 and friction
                // 0.94.
                int pin = spawnBody(1, 2, 89 + col * 30 - (row * 30 >> 1) + laneNo * toPixel(32768) * 100, 166 - row * 24, 1500, 6, 940, laneNo);
                if ((mask >> bit & 1) == 0)
                {
                    setFlag(pin, 2);
                }
                bit++;
            }
        }
    }

    /**
     * Finds the first pin of the current lane and sets field 12 to 1 on each of the ten entities
     * from there whose bit in mask is set; this relies on placePinRow having created those ten
     * pins as consecutive entities.
     */
    private static void markPinsDown(int mask)
    {
        int first = 0;
        for (int i = 0; i < entityCount; i++)
        {
            int type = entityField(i, 0);
            if (type == 1 && laneIndex == entityField(i, 11) && entityField(i, 1) == 2)
            {
                first = i;
                break;
            }
        }
        int bit = 0;
        for (int i = first; i < first + 10; i++)
        {
            if ((mask >> bit & 1) != 0)
            {
                setEntityField(i, 12, 1);
            }
            bit++;
        }
    }

    /**
     * Reuses the first slot whose type is 0, keeping its position and velocity arrays; otherwise
     * appends a slot, doubling the entity table and its parallel arrays when full, and gives it
     * new zeroed position and velocity pairs.
     */
    private static int newEntity(int type, int kind)
    {
        for (int i = 0; i < entityCount; i++)
        {
            if (entities[i * 13] == 0)
            {
                setEntityField(i, 0, type);
                setEntityField(i, 1, kind);
                return i;
            }
        }
        int index = entityCount;
        entityCount = index + 1;
        if (index * 13 >= entities.length)
        {
            // resizeArray with count, start and delta all equal to the length doubles the array
            // and copies the old contents, so 16 entities become room for 32.
            entities = (int[]) resizeArray(entities, entities.length, entities.length, entities.length);
            positions = (int[][]) resizeArray(positions, positions.length, positions.length, positions.length);
            velocities = (int[][]) resizeArray(velocities, velocities.length, velocities.length, velocities.length);
            drawOrder = (int[]) resizeArray(drawOrder, drawOrder.length, drawOrder.length, drawOrder.length);
            depthKeys = (int[]) resizeArray(depthKeys, depthKeys.length, depthKeys.length, depthKeys.length);
        }
        positions[index] = new int[2];
        velocities[index] = new int[2];
        setEntityField(index, 0, type);
        setEntityField(index, 1, kind);
        return index;
    }

    private static int entityField(int index, int field)
    {
        return entities[index * 13 + field];
    }

    private static void setEntityField(int index, int field, int value)
    {
        entities[index * 13 + field] = value;
    }

    /**
     * Flag bits in field 4: 1 knocked over, 2 out of play, 4 moving.
     */
    private static void setFlag(int index, int flag)
    {
        entities[index * 13 + 4] |= flag;
    }

    private static void clearFlag(int index, int flag)
    {
        entities[index * 13 + 4] &= ~flag;
    }

    private static boolean hasFlag(int index, int flag)
    {
        if ((entities[index * 13 + 4] & flag) != 0)
        {
            return true;
        }
        return false;
    }

    // true while something on the given lane is still moving
    private static boolean isLaneMoving(int laneNo)
    {
        for (int i = 0; i < entityCount; i++)
        {
            int type;
            // Only bodies on the lane that are still flagged moving and not lifted off the floor
            // count; a speed above 24 on either axis means the lane has not settled.
            if ((type = entityField(i, 0)) == 1 && laneNo == entityField(i, 11) && absValue(entityField(i, 10)) < 1 && hasFlag(i, 4))
            {
                int tilt = entityField(i, 6);
                int[] velocity;
                if (absValue((velocity = velocities[i])[0]) > 24 || absValue(velocity[1]) > 24 || type == 2 && tilt > 0 && tilt < 12867)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks a body as falling in the direction of its velocity: tilt restarts at 0 and grows each
     * step, fields 7 and 8 get the unit direction and field 9 the spin that later turns that
     * direction.
     */
    private static void knockOver(int index, int[] direction, int spin)
    {
        setFlag(index, 1);
        // A direction of (3, 4) units has length 5 and becomes (0.6, 0.8), stored as (4915, 6553).
        int lengthSquared = distanceSq(0, 0, direction[0], direction[1]);
        int length = fixedSqrt(lengthSquared);
        setEntityField(index, 6, 0);
        setEntityField(index, 7, divFixed(direction[0], length));
        setEntityField(index, 8, divFixed(direction[1], length));
        setEntityField(index, 9, spin);
    }

    /**
     * Stops every type 9 entity by clearing its moving flag.
     */
    private static void clearPins()
    {
        for (int i = 0; i < entityCount; i++)
        {
            if (entityField(i, 0) == 9 && hasFlag(i, 4))
            {
                clearFlag(i, 4);
            }
        }
    }

    /**
     * Grows an int[] or int[][] when count + delta exceeds its length, then shifts the part from
     * start onward by delta within the result; a negative delta shifts left. With count, start and
     * delta all equal to n the array doubles and the shift moves nothing.
     */
    private static Object resizeArray(Object array, int count, int start, int delta)
    {
        if (delta >= 0)
        {
            Object source = array;
            if ((array instanceof int[] ? ((int[]) source).length : source instanceof int[][] ? ((int[][]) source).length : -1)
                    < count + delta)
            {
                int size = count + delta;
                Object grown = array instanceof int[] ? new int[size] : array instanceof int[][] ? new int[size][] : null;
                copyArray(array, 0, grown, 0, count);
                array = grown;
            }
        } else
        {
            start -= delta;
        }
        copyArray(array, start, array, start + delta, count - start);
        return array;
    }

    /**
     * Clears every request bit of every kind and marks the kinds dirty, so the next selectGame
     * frees items that are no longer requested.
     */
    private static void clearKindBits()
    {
        for (int kind = 0; kind < 6; kind++)
        {
            int[] bits;
            int size = (bits = kindBits[kind])[0];
            int words = (size - 1 >> 5) + 1;
            for (int i = 1; i <= words; i++)
            {
                bits[i] = 0;
            }
        }
        kindsDirty = true;
    }

    /**
     * Sets request bits for the tracked kinds over group g's item range: if kind 1's boundaries
     * for groups 1 and 2 are 10 and 40, items 10 to 39 are requested.
     */
    private static void setKindBits(int group)
    {
        int base = group * 6;
        for (int kind = 0; kind < 6; kind++)
        {
            if (isKindTracked(kind))
            {
                int from = kindRanges[base + kind];
                int to = kindRanges[base + kind + 6];
                int[] bits = kindBits[kind];
                int count = to - from;
                for (int i = 0; i < count; i++)
                {
                    int bit = from + i;
                    // Item i lives in word (i >> 5) + 1, past the count in word 0; item 37 is bit
                    // 5 of word 2.
                    bits[(bit >> 5) + 1] |= 1 << (bit & 0x1f);
                }
            }
        }
    }

    /**
     * Returns the cached label, or loads it on demand when it has not been loaded; an id of -1 in
     * the table gives null, and on-demand text is not cached.
     */
    private static String getLabel(int index)
    {
        String text;
        int id;
        if ((text = labels[index]) == null && (id = kindTables[1][index]) != -1)
        {
            text = loadString(id);
        }
        return text;
    }

    /**
     * Reads the resource named by the first int of table 5 as big-endian ints, four bytes each;
     * bytes after the last full group of four are ignored.
     */
    public static int[] readIntArray(int index)
    {
        byte[] data;
        int count;
        int[] values = new int[count = (data = readResource(kindTables[5][0])).length >> 2];
        int pos = 0;
        for (int i = 0; i < count; i++)
        {
            values[i] = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
        }
        return values;
    }

    /**
     * Loads a kind's table once; later calls keep the existing table.
     */
    private static void loadKind(int kind)
    {
        if (kindTables[kind] == null)
        {
            kindTables[kind] = new int[kindSizes[kind]];
            readInts(kindTables[kind], kindTableIds[kind]);
        }
    }

    /**
     * Sums, per kind, the requested items divided by its batch size rounded up: 150 strings at 100
     * per step and 25 images at 10 per step make 2 + 3 = 5 steps.
     */
    public static int countLoadSteps()
    {
        int total = 0;
        for (int kind = 0; kind < 6; kind++)
        {
            int used;
            if ((used = countBits(kindBits[kind])) > 0)
            {
                total += (used - 1) / kindBatchSizes[kind] + 1;
            }
        }
        return total;
    }

    /**
     * Handles one loading step: in the first kind that has requests it loads up to its batch size
     * of items, lowest item number first, clearing each bit before loading, then returns without
     * touching later kinds. Kind 1 items become labels and kind 2 items become images handed to
     * the Renderer.
     */
    public static void loadNextBatch()
    {
        for (int kind = 0; kind < 6; kind++)
        {
            int used = countBits(kindBits[kind]);
            if (used > 0)
            {
                int batch = kindBatchSizes[kind];
                while (true)
                {
                    if (batch-- <= 0)
                    {
                        return;
                    }
                    int[] bits = kindBits[kind];
                    // Scans for the first nonzero data word and then its lowest set bit; data word
                    // 2 (bits[3]) holding binary 1000 gives item 2*32 + 3 = 67.
                    int words = (bits[0] - 1 >> 5) + 1;
                    int word = 0;
                    int found;
                    while (true)
                    {
                        if (word >= words)
                        {
                            found = -1;
                            break;
                        }
                        if (bits[word + 1] != 0)
                        {
                            int value = bits[word + 1];
                            int shift = 0;
                            int lowest;
                            while (true)
                            {
                                if (value == 0)
                                {
                                    lowest = -1;
                                    break;
                                }
                                if ((value & 1) != 0)
                                {
                                    lowest = shift;
                                    break;
                                }
                                value >>>= 1;
                                shift++;
                            }
                            found = word << 5 | lowest;
                            break;
                        }
                        word++;
                    }
                    if (found < 0)
                    {
                        return;
                    }
                    kindBits[kind][(found >> 5) + 1] &= ~(1 << (found & 0x1f));
                    switch (kind)
                    {
                        case 1:
                            labels[found] = loadString(kindTables[1][found]);
                            continue;
                        case 2:
                            Renderer.setImage(found, loadImage(kindTables[2][found]));
                            continue;
                        default:
                            continue;
                    }
                }
            }
        }
    }

    /**
     * Only kinds 1 and 2 are requested, counted and freed item by item.
     */
    private static boolean isKindTracked(int kind)
    {
        if (kind != 2 && kind != 1)
        {
            return false;
        }
        return true;
    }

    /**
     * Fills values with big-endian ints from the resource; an IOException leaves the rest unfilled
     * and sets result to 2, which advance then returns.
     */
    private static void readInts(int[] values, int id)
    {
        try
        {
            DataInputStream stream = openResource(id);
            int length = values.length;
            for (int i = 0; i < length; i++)
            {
                values[i] = stream.readInt();
            }
            stream.close();
        } catch (IOException e)
        {
            result = 2;
        }
    }

    private static void copyArray(Object source, int sourcePos, Object target, int targetPos, int length)
    {
        System.arraycopy(source, sourcePos, target, targetPos, length);
    }

    private static void zeroRange(int[] values, int start, int length, int unused)
    {
        for (int i = 0; i < length; i++)
        {
            values[start + i] = 0;
        }
    }

    /**
     * Clearing the sign bit keeps the remainder in 0 to bound - 1; bound must be positive.
     */
    private static int randomBelow(int bound)
    {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * Replaces the save by deleting the store and creating it again with a single record, the
     * store's first, which readRecordStore reads as record 1; a null array only deletes.
     */
    private static void writeRecord(byte[] data)
    {
        String name = new StringBuffer().append("gamedata").append(0).toString();
        try
        {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e)
        {
        }
        if (data != null)
        {
            try
            {
                RecordStore store;
                (store = RecordStore.openRecordStore(name, true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Removes the save entirely.
     */
    public static void deleteSave()
    {
        writeRecord(null);
    }

    /**
     * Remembers the command in the three-slot stack and places it with automatic side choice;
     * callers reset softKeyCount first.
     */
    private static void pushSoftKey(int id)
    {
        softKeyStack[softKeyCount++] = id;
        placeSoftKey(id, 0);
    }

    /**
     * Rebuilds both slots from the stack in push order, giving the same sides as the original
     * pushes because placement depends only on kinds and order.
     */
    private static void restoreSoftKeys()
    {
        clearSoftKeys();
        for (int i = 0; i < softKeyCount; i++)
        {
            placeSoftKey(softKeyStack[i], 0);
        }
    }

    /**
     * Runs one controller tick: applies queued key events to the current screen, then simulates 20
     * ms steps until the time budget is paid, and returns the pending result code once, clearing
     * it.
     */
    public static int advance(int delta)
    {
        synchronized (eventQueue)
        {
            // Events are handled in queue order while the lock keeps queueKey out.
            int pos = 0;
            while (pos < eventCount)
            {
                int type = eventQueue[pos++];
                int action = eventQueue[pos++];
                int rawKey = eventQueue[pos++];
                int key = eventQueue[pos++];
                if (type == 0)
                {
                    // Command 9 raises result to 1 unless a higher code is already pending.
                    if (action == 3 && key == 9)
                    {
                        if (result < 1)
                        {
                            result = 1;
                        }
                        continue;
                    }
                    // A press whose raw key is 0 only toggles the scene display.
                    if (action == 0 && rawKey == 0)
                    {
                        sceneHidden = !sceneHidden;
                        continue;
                    }
                    // Commands 0, 1 and 32 act as a select press (-32768) and commands 5 and 13 as
                    // a back press (-32767), so soft keys and the 5 key share one path below.
                    if (action == 3)
                    {
                        if (key != 1 && key != 0 && key != 32)
                        {
                            if (key == 5 || key == 13)
                            {
                                action = 0;
                                key = -32767;
                            }
                        } else
                        {
                            action = 0;
                            key = -32768;
                        }
                    }
                    handling:
                    {
                        if (action == 0 || action == 1)
                        {
                            // select is a press of key 5 or a select command; repeats and releases
                            // never select.
                            boolean select = (key == KEY_NUM5 || key == -32768) && action == 0;
                            // The tip overlay steps through its lines and returns to the screen it
                            // covered after the last one.
                            if (screenId == 14)
                            {
                                if (tipMenu != null)
                                {
                                    tipMenu.keyPressed(key, action);
                                }
                                if (select)
                                {
                                    // At the last line or with no lines, the list is cleared so
                                    // showNextHint will not reopen it.
                                    if (tipLines == null || tipIndex >= tipLines.length - 1)
                                    {
                                        tipLines = null;
                                        changeState(previousScreen);
                                        break handling;
                                    }
                                    tipIndex++;
                                    showNextHint();
                                }
                            } else if (screenId == 13)
                            {
                                // On the result screen, select saves except in multi-player games,
                                // then quick games end the session, multi-player returns to setup
                                // and challenges return to the challenge menu.
                                resultMenu.keyPressed(rawKey, action);
                                if (select)
                                {
                                    if (gameMode != 2)
                                    {
                                        saveGame();
                                    }
                                    if (gameMode == 0)
                                    {
                                        endGame();
                                        break handling;
                                    }
                                    if (gameMode == 2)
                                    {
                                        changeState(2);
                                        break handling;
                                    }
                                    changeState(4);
                                    screenTime = 0;
                                    break handling;
                                }
                            }
                            // Hint pages ignore keys while the camera moves; after the last page
                            // the camera jumps to preset 2 and play moves on to setup or the
                            // challenge menu.
                            if (screenId == 3)
                            {
                                if (!isCameraMoving())
                                {
                                    hintMenu.keyPressed(rawKey, action);
                                    if (select)
                                    {
                                        if (hintPage < hintPages.length - 1)
                                        {
                                            hintPage++;
                                            showHintPage();
                                        } else
                                        {
                                            loadCamera(2);
                                            if (gameMode == 2)
                                            {
                                                changeState(2);
                                            } else
                                            {
                                                changeState(4);
                                            }
                                        }
                                    }
                                }
                            } else if (screenId == 2)
                            {
                                // Player option before the key, used to tell which way the cursor
                                // moved.
                                int previousPlayers = setupMenu.selectedOption[1];
                                // A select command reaches the menu as action 3 rather than as a
                                // press.
                                if (action == 0 && key == -32768)
                                {
                                    setupMenu.keyPressed(rawKey, 3);
                                } else
                                {
                                    setupMenu.keyPressed(rawKey, action);
                                }
                                // The last player option is stepped over: arriving from option 0
                                // means the cursor wrapped left, so it goes on to the second-last
                                // option, otherwise it goes round to option 0. With six options, 0
                                // moving left ends at 4 and 4 moving right ends at 0.
                                if (setupMenu.selectedOption[1] == playerChoices.length - 1)
                                {
                                    if (previousPlayers == 0)
                                    {
                                        setupMenu.selectedOption[1] = playerChoices.length - 2;
                                    } else
                                    {
                                        setupMenu.selectedOption[1] = 0;
                                    }
                                }
                                clearSoftKeys();
                                softKeyCount = 0;
                                pushSoftKey(0);
                                pushSoftKey(5);
                                if (select)
                                {
                                    // Only selecting the first row starts the game, with the
                                    // chosen player and frame counts and three balls per frame.
                                    if (setupMenu.focusedIndex == 0)
                                    {
                                        loadCamera(3);
                                        String playersText = playerChoices[setupMenu.selectedOption[1]];
                                        String framesText = frameChoices[setupMenu.selectedOption[2]];
                                        startBoard(players = Integer.parseInt(playersText), Integer.parseInt(framesText), 3);
                                        screenTime = 0;
                                        totalPins = 0;
                                        changeState(7);
                                    }
                                } else if (action == 0 && key == -32767)
                                {
                                    endGame();
                                }
                            } else if (screenId == 4)
                            {
                                if (select)
                                {
                                    // Challenge menu: select sets the level from the stage and
                                    // opens the challenge info; moving the cursor picks the row,
                                    // which becomes laneIndex and, through challengeTypeAt, the
                                    // challenge type.
                                    challengeLevel = levelFor(challengeType, challengeStage);
                                    changeState(5);
                                } else if (action == 0 && key == -32767)
                                {
                                    endGame();
                                } else
                                {
                                    challengeMenu.keyPressed(rawKey, action);
                                    challengeType = challengeTypeAt(laneIndex = challengeMenu.focusedIndex);
                                }
                            } else if (screenId == 5)
                            {
                                challengeInfoMenu.keyPressed(rawKey, action);
                                if (select)
                                {
                                    // Only challenges with levels show the level screen before
                                    // play.
                                    if (hasLevels(challengeType))
                                    {
                                        changeState(6);
                                    } else
                                    {
                                        beginGame();
                                    }
                                }
                            } else if (screenId == 6)
                            {
                                levelInfoMenu.keyPressed(rawKey, action);
                                if (select)
                                {
                                    beginGame();
                                }
                            } else if (screenId == 15)
                            {
                                frameInfoMenu.keyPressed(rawKey, action);
                                if (select)
                                {
                                    changeState(7);
                                }
                            } else if (screenId == 16)
                            {
                                // Select on screen 16 stops the ball's sideways speed, stops type
                                // 9 entities and goes to placement; on screen 8 it stops the
                                // ball's sideways speed and starts the power meter.
                                if (select)
                                {
                                    velocities[ballIndex][0] = 0;
                                    clearPins();
                                    changeState(8);
                                }
                            } else if (screenId == 8)
                            {
                                if (select)
                                {
                                    velocities[ballIndex][0] = 0;
                                    changeState(9);
                                }
                            } else if (screenId == 9)
                            {
                                if (select)
                                {
                                    // Power bands: low is 81920*5406/8192 = 54060 and high 61440.
                                    // Above high the aim swing speed runs from 28 to 45, between
                                    // the bands from 20 to 28, and at or below low it is 36; full
                                    // power 81920 gives 28 + 17 = 45.
                                    int low = mulFixedLong(81920, 5406);
                                    int high = mulFixedLong(81920, 6144);
                                    int speed;
                                    if (power > high)
                                    {
                                        speed = 28 + mulFixedLong(divFixed(power - high, 81920 - high), 17);
                                    } else if (power > low)
                                    {
                                        speed = 20 + mulFixedLong(divFixed(power - low, high - low), 8);
                                    } else
                                    {
                                        speed = 36;
                                    }
                                    spinSpeed = speed;
                                    // Steering strength uses the same bands: 3 to 5 above high, 1
                                    // to 3 between, and 1 in the low band, where the fraction is
                                    // multiplied by 0.
                                    int strengthLow = mulFixedLong(81920, 5406);
                                    int strengthHigh = mulFixedLong(81920, 6144);
                                    int strength;
                                    if (power > strengthHigh)
                                    {
                                        strength = 3 + mulFixedLong(divFixed(power - strengthHigh, 81920 - strengthHigh), 2);
                                    } else if (power > strengthLow)
                                    {
                                        strength = 1 + mulFixedLong(divFixed(power - strengthLow, strengthHigh - strengthLow), 2);
                                    } else
                                    {
                                        strength = 1 + mulFixedLong(divFixed(power, strengthLow - 16384), 0);
                                    }
                                    spinStrength = strength;
                                    changeState(10);
                                }
                            } else if (screenId == 10)
                            {
                                if (select)
                                {
                                    // Launch speed is (16384 + power) / 60: 273 at zero power and
                                    // 1638 at full power.
                                    ballSpeed = (16384 + power) / 60;
                                    setFlag(ballIndex, 4);
                                    int[] velocity = velocities[ballIndex];
                                    // Above the high band the aim gets a random nudge of -3 to 2
                                    // hundredths of 8192; a nudge of 2 adds 16384 / 100 = 163.
                                    if (power > mulFixedLong(81920, 6144))
                                    {
                                        int wobble = randomBelow(6) - 3;
                                        aimAngle += (wobble << 13) / 100;
                                    }
                                    // Negative y heads toward the pins, which sit at smaller y
                                    // than the ball's start at 147456.
                                    velocity[0] = mulFixedLong(sinFixed(aimAngle), ballSpeed);
                                    velocity[1] = mulFixedLong(-cosFixed(aimAngle), ballSpeed);
                                    // Meters and aim return to zero for the next ball.
                                    powerMeter = 0;
                                    spinMeter = 0;
                                    power = 0;
                                    aimAngle = 0;
                                    ballRolling = true;
                                    changeState(11);
                                }
                            } else if ((screenId == 11 || screenId == 12) && select && !ballRolling)
                            {
                                rollTime = 0;
                                waitTime = 0;
                                onBallLanded();
                            }
                        }
                    }
                    // Keys mapped to 4, 6, 2 and 8 set the held direction on press or repeat and
                    // clear it on release.
                    int moveX = key == KEY_NUM4 ? -1 : key == KEY_NUM6 ? 1 : 0;
                    int moveY = key == KEY_NUM2 ? -1 : key == KEY_NUM8 ? 1 : 0;
                    if (action == 0 || action == 2)
                    {
                        dirX = moveX;
                        dirY = moveY;
                        leftHeld = key == KEY_NUM4;
                        rightHeld = key == KEY_NUM6;
                        continue;
                    }
                    dirX = 0;
                    dirY = 0;
                    leftHeld = false;
                    rightHeld = false;
                }
            }
            eventCount = 0;
        }
        // Fixed 20 ms steps: a delta of 70 runs steps at budgets -70, -50, -30 and -10 and carries
        // +10 into the next call. After ten steps the remaining debt is dropped instead of being
        // worked off.
        timeBudget -= delta;
        int steps = 0;
        while (timeBudget < 0)
        {
            if (steps++ == 10)
            {
                timeBudget = 0;
                break;
            }
            // Steering is sampled once per step from the held direction.
            int steer = dirX;
            // screenTime advances by 20 each step, so spinBall's % 40 test passes on every second
            // step.
            screenTime += 20;
            step:
            {
                if (screenId == 1)
                {
                    if (loadTotal > 0)
                    {
                        // Loading screen: one batch per step until loadStep reaches loadTotal,
                        // then the title flow starts, or play resumes when enterGame asked for it.
                        if (loadStep == 0)
                        {
                            kindsDirty = false;
                        }
                        if (loadStep < loadTotal)
                        {
                            loadStep++;
                            loadNextBatch();
                        } else if (!resumeAfterLoad)
                        {
                            changeState(0);
                        } else
                        {
                            nextTurn();
                        }
                    } else
                    {
                        loadTotal = 0;
                    }
                } else
                {
                    // Menus animate in 20 ms steps; the tip overlay freezes everything beneath it.
                    if (screenId == 3)
                    {
                        hintMenu.update(20);
                    } else if (screenId == 2)
                    {
                        setupMenu.update(20);
                    } else if (screenId == 4)
                    {
                        challengeMenu.update(20);
                    } else if (screenId == 5)
                    {
                        challengeInfoMenu.update(20);
                    } else if (screenId == 6)
                    {
                        levelInfoMenu.update(20);
                    } else if (screenId == 15)
                    {
                        frameInfoMenu.update(20);
                    } else if (screenId == 14)
                    {
                        tipMenu.update(20);
                        break step;
                    }
                    int[] cameraPosition = positions[cameraIndex];
                    int[] ballPosition = positions[ballIndex];
                    // Screen 7 moves on to placement within one step, with the camera at preset 4
                    // and the ball shifted sideways at random.
                    if (screenId == 7)
                    {
                        loadCamera(4);
                        nudgeBall();
                        changeState(8);
                    } else if (screenId == 8)
                    {
                        // Once the camera reaches preset 4, the ball is pulled toward a point 7372
                        // from the lane's left edge and kept off the gutters: on lane 1 (offset
                        // 32768) x stays within 35225 to 45056.
                        if (isNear(cameraPosition[1], cameraPositions[4][1]))
                        {
                            // The first arrival at placement may queue its one-time hint.
                            checkAchievement();
                            showNextHint();
                            int laneX = laneIndex << 15;
                            int offset = ballPosition[0] - 7372 - laneX;
                            int[] velocity = velocities[ballIndex];
                            velocity[0] += divFixed(mulFixedLong(-offset, 73), 14745) >> 1;
                            velocity[0] = mulFixedLong(8192, velocity[0]);
                            ballPosition[0] += velocity[0];
                            if (ballPosition[0] < laneX + 2457)
                            {
                                ballPosition[0] = laneX + 2457;
                            }
                            if (ballPosition[0] > laneX + 14745 - 2457)
                            {
                                ballPosition[0] = laneX + 14745 - 2457;
                            }
                        }
                    } else if (screenId == 9)
                    {
                        // The power meter bounces between 0 and 81920 in steps of 3276, about 25
                        // steps or half a second per sweep.
                        int change = 3276;
                        if (powerFalling)
                        {
                            change = -3276;
                        }
                        if ((powerMeter += change) < 0)
                        {
                            powerMeter = 0;
                            powerFalling = !powerFalling;
                        }
                        if (powerMeter > 81920)
                        {
                            powerMeter = 81920;
                            powerFalling = !powerFalling;
                        }
                        power = powerMeter;
                    } else if (screenId == 10)
                    {
                        // The aim swings between -655 and 655 at spinSpeed per step, reversing at
                        // each end, and the aim angle follows it.
                        int change = spinSpeed;
                        if (spinReversing)
                        {
                            change = -change;
                        }
                        if ((spinMeter += change) < -655)
                        {
                            spinMeter = -655;
                            spinReversing = !spinReversing;
                        } else if (spinMeter > 655)
                        {
                            spinMeter = 655;
                            spinReversing = !spinReversing;
                        }
                        int meter;
                        if ((meter = spinMeter) < 2457 && meter > -2457)
                        {
                            aimAngle = meter;
                        }
                    } else if (screenId == 11)
                    {
                        // While the ball rolls in lane view the player steers; once the ball is
                        // inside the lane with y below 34816 the view switches to screen 12 and
                        // the pin camera, preset 7.
                        spinBall(steer);
                        int[] velocity = velocities[ballIndex];
                        int laneX = laneIndex << 15;
                        if (ballPosition[0] > laneX && ballPosition[0] < laneX + 14745 && ballPosition[1] < 34816 && !pinView)
                        {
                            changeState(12);
                            setCamera(18432, 34, 135);
                            pinView = true;
                            loadCamera(7);
                            applyCamera(cameraTarget);
                        }
                        // A ball stopped short is scored after 1.5 s of standing still, once the
                        // lane has settled.
                        if (waitTime >= 1500 && !isLaneMoving(laneIndex) && velocity[1] == 0)
                        {
                            waitTime = 0;
                            onBallLanded();
                        }
                    } else if (screenId == 12)
                    {
                        spinBall(steer);
                        // pinsReached lets pins take part in collisions once the ball's y drops
                        // below 18432.
                        if (ballRolling && !pinsReached && ballPosition[1] < 18432)
                        {
                            pinsReached = true;
                        }
                        int[] velocity = velocities[ballIndex];
                        // In pin view the ball is scored after 3.5 s, once the lane has settled
                        // and the ball stands still.
                        if (rollTime >= 3500 && !isLaneMoving(laneIndex) && velocity[1] == 0)
                        {
                            rollTime = 0;
                            onBallLanded();
                        }
                    } else if (screenId == 13)
                    {
                        // The result menu animates and its soft keys are placed again each step.
                        resultMenu.update(20);
                        restoreSoftKeys();
                    }
                    // Collisions run only in the two rolling screens.
                    boolean colliding = screenId == 11 || screenId == 12;
                    int state = screenId;
                    int laneLeft = laneIndex << 15;
                    for (int i = 0; i < entityCount; i++)
                    {
                        int type = entityField(i, 0);
                        // In screens 8 to 11 only the ball moves; other screens move every moving
                        // body on the lane.
                        if (state < 8 || state > 11 || i == ballIndex)
                        {
                            int kind = entityField(i, 1);
                            // Only balls and pins (kinds 1 and 2) on the current lane that are
                            // flagged moving are moved.
                            if (type == 1 && (kind == 1 || kind == 2) && laneIndex == entityField(i, 11) && hasFlag(i, 4))
                            {
                                int[] position = positions[i];
                                int[] velocity;
                                // A sideways speed below 24 is zeroed, for the ball only once it
                                // is past the deck at y below 0; otherwise a forward speed below
                                // 24 is zeroed.
                                if (absValue((velocity = velocities[i])[0]) < 24 && (kind != 1 || position[1] < 0))
                                {
                                    velocity[0] = 0;
                                } else if (absValue(velocity[1]) < 24)
                                {
                                    velocity[1] = 0;
                                }
                                position[0] += velocity[0];
                                position[1] += velocity[1];
                                int tilt;
                                int spin;
                                // A falling body with spin turns its fall direction by the spin
                                // angle, renormalises it and keeps 7864/8192, about 96%, of the
                                // spin each step.
                                if ((tilt = entityField(i, 6)) <= 12867 && (spin = entityField(i, 9)) != 0)
                                {
                                    rotated[0] = entityField(i, 7);
                                    rotated[1] = entityField(i, 8);
                                    int[] direction = rotated;
                                    int x = mulFixedLong(sinFixed(spin), direction[1]) + mulFixedLong(cosFixed(spin), direction[0]);
                                    int y = mulFixedLong(cosFixed(spin), direction[1]) - mulFixedLong(sinFixed(spin), direction[0]);
                                    direction[0] = x;
                                    direction[1] = y;
                                    int length = vecLength(rotated);
                                    rotated[0] = divFixed(rotated[0], length);
                                    rotated[1] = divFixed(rotated[1], length);
                                    setEntityField(i, 7, rotated[0]);
                                    setEntityField(i, 8, rotated[1]);
                                    setEntityField(i, 9, mulFixedLong(7864, spin));
                                }
                                // Knocked bodies tilt by 514 per step up to 12867, so a fall takes
                                // about 25 steps, half a second.
                                if (tilt >= 0 && tilt <= 12867 && hasFlag(i, 1))
                                {
                                    int next;
                                    if ((next = tilt + 514) > 12867)
                                    {
                                        next = 12867;
                                    }
                                    setEntityField(i, 6, next);
                                }
                                // Past the deck in location 0, bodies rise by 81 per step, lose
                                // their spin and keep about 92% (7536/8192) of their speed; beyond
                                // y -16384 or outside the lane they stop.
                                if (position[1] < 0 && location == 0)
                                {
                                    int lift = entityField(i, 10);
                                    lift += 81;
                                    setEntityField(i, 10, lift);
                                    setEntityField(i, 9, 0);
                                }
                                if (position[1] < 0)
                                {
                                    if (location == 0)
                                    {
                                        velocity[0] = mulFixedLong(7536, velocity[0]);
                                        velocity[1] = mulFixedLong(7536, velocity[1]);
                                    }
                                    if (position[1] < -16384 || position[0] < laneLeft || position[0] > laneLeft + 14745)
                                    {
                                        velocity[0] = 0;
                                        velocity[1] = 0;
                                    }
                                }
                                // Field 5 friction then applies: the ball's 8192 keeps all its
                                // speed and a pin's 7700 keeps about 94%; below 24 on both axes
                                // the body stops and loses its moving flag.
                                int friction = entityField(i, 5);
                                velocity[0] = mulFixedLong(friction, velocity[0]);
                                velocity[1] = mulFixedLong(friction, velocity[1]);
                                if (absValue(velocity[0]) < 24 && absValue(velocity[1]) < 24)
                                {
                                    clearFlag(i, 4);
                                    velocity[0] = 0;
                                    velocity[1] = 0;
                                }
                            }
                        }
                    }
                    // A body inside a gutter strip keeps 60% (4915) of its sideways and 95% (7782)
                    // of its forward speed each step.
                    if (location == 0)
                    {
                        for (int i = 0; i < entityCount; i++)
                        {
                            int entityLane = entityField(i, 11);
                            if (laneIndex == entityLane)
                            {
                                int[] position = positions[i];
                                int[] velocity = velocities[i];
                                int kind = entityField(i, 1);
                                if (entityField(i, 0) == 1 && (kind == 1 || kind == 2))
                                {
                                    for (int side = 0; side < 2; side++)
                                    {
                                        if (position[0] > laneLeft + gutters[side][0] && position[0] < laneLeft + gutters[side][0] + gutters[side][2])
                                        {
                                            velocity[0] -= 0 / gutters[side][2];
                                            if (location == 0)
                                            {
                                                velocity[0] = mulFixedLong(4915, velocity[0]);
                                                velocity[1] = mulFixedLong(7782, velocity[1]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Pairwise collisions among the lane's bodies still in play; pins take part
                    // only after pinsReached.
                    if (colliding)
                    {
                        boolean includePins = pinsReached;
                        for (int first = 0; first < entityCount; first++)
                        {
                            if (entityField(first, 0) == 1 && !hasFlag(first, 2) && laneIndex == entityField(first, 11))
                            {
                                int kindA = entityField(first, 1);
                                if (includePins || kindA != 2)
                                {
                                    int[] positionA = positions[first];
                                    int[] velocityA = velocities[first];
                                    for (int second = first + 1; second < entityCount; second++)
                                    {
                                        if (entityField(second, 0) == 1 && !hasFlag(second, 2) && laneIndex == entityField(second, 11))
                                        {
                                            int kindB = entityField(second, 1);
                                            if (includePins || kindB != 2)
                                            {
                                                int[] positionB = positions[second];
                                                int[] velocityB = velocities[second];
                                                int dirAX = entityField(first, 7);
                                                int dirAY = entityField(first, 8);
                                                int radiusA = entityField(first, 3);
                                                int dirBX = entityField(second, 7);
                                                int dirBY = entityField(second, 8);
                                                int radiusB = entityField(second, 3);
                                                // A tilting body's centre moves along its fall
                                                // direction by up to its diameter (reachOf), and the
                                                // contact range grows by the same reach.
                                                int reachA = reachOf(first);
                                                int reachB = reachOf(second);
                                                int distance = distanceSq(positionA[0] + mulFixedLong(reachA, dirAX), positionA[1] + mulFixedLong(reachA, dirAY),
                                                        positionB[0] + mulFixedLong(reachB, dirBX), positionB[1] + mulFixedLong(reachB, dirBY));
                                                int range = radiusA + reachA + radiusB + reachB;
                                                // Contact counts only when at least one of the two
                                                // is moving; both are then flagged moving, except
                                                // kind 5.
                                                if (distance < mulFixedLong(range, range) && (hasFlag(first, 4) || hasFlag(second, 4)))
                                                {
                                                    if (kindA != 5)
                                                    {
                                                        setFlag(first, 4);
                                                    }
                                                    if (kindB != 5)
                                                    {
                                                        setFlag(second, 4);
                                                    }
                                                    collisionNormal[0] = positionB[0] - positionA[0];
                                                    collisionNormal[1] = positionB[1] - positionA[1];
                                                    int approach;
                                                    // A non-negative dot product of the relative
                                                    // velocity with the line from A to B means the
                                                    // bodies are closing.
                                                    if ((approach = dotVec(subVec(velocityA, velocityB), collisionNormal)) >= 0)
                                                    {
                                                        int tiltA = entityField(first, 6);
                                                        int tiltB = entityField(second, 6);
                                                        if (approach != 0 || tiltA < 12867 || tiltB < 12867)
                                                        {
                                                            // normalA and normalB start as one shared zero
                                                            // vector and are replaced by projections for bodies
                                                            // that move.
                                                            normalA = normalB = new int[2];
                                                            if (velocityA[0] != 0 || velocityA[1] != 0)
                                                            {
                                                                normalA = projectVec(velocityA, collisionNormal);
                                                            }
                                                            if (velocityB[0] != 0 || velocityB[1] != 0)
                                                            {
                                                                normalB = projectVec(velocityB, collisionNormal);
                                                            }
                                                            int massA = entityField(first, 2);
                                                            int massB = entityField(second, 2);
                                                            // Each impulse is the difference of the normal
                                                            // velocity parts times 2m/(mA+mB), halved by 4096
                                                            // (0.5): equal masses trade half the difference, and
                                                            // a pin of mass 1.5 hit by the ball of 7.2 takes
                                                            // 7.2/8.7 of it.
                                                            int[] impulseA = scaleVec(scaleVec(subVec(normalB, normalA),
                                                                    divFixed(massB, massA + massB) << 1), 4096);
                                                            int[] impulseB = scaleVec(scaleVec(subVec(normalA, normalB),
                                                                    divFixed(massA, massA + massB) << 1), 4096);
                                                            // the tangent shares the normal's array and is turned in place
                                                            tangent = collisionNormal;
                                                            int swap = collisionNormal[1];
                                                            collisionNormal[1] = -collisionNormal[0];
                                                            collisionNormal[0] = swap;
                                                            // spin is the size of the tangential relative
                                                            // velocity, negative when its x part is negative; a
                                                            // body that falls here gets it as spin.
                                                            int spin = vecLength(relativeVelocity = subVec(projectVec(velocityA, tangent), projectVec(velocityB, tangent)));
                                                            if (relativeVelocity[0] < 0)
                                                            {
                                                                spin = -spin;
                                                            }
                                                            addVec(velocityA, impulseA);
                                                            addVec(velocityB, impulseB);
                                                            // Each velocity component is capped at 1365, one
                                                            // sixth of a unit per step.
                                                            if (velocityA[0] > 1365)
                                                            {
                                                                velocityA[0] = 1365;
                                                            } else if (velocityA[0] < -1365)
                                                            {
                                                                velocityA[0] = -1365;
                                                            }
                                                            if (velocityA[1] > 1365)
                                                            {
                                                                velocityA[1] = 1365;
                                                            } else if (velocityA[1] < -1365)
                                                            {
                                                                velocityA[1] = -1365;
                                                            }
                                                            if (velocityB[0] > 1365)
                                                            {
                                                                velocityB[0] = 1365;
                                                            } else if (velocityB[0] < -1365)
                                                            {
                                                                velocityB[0] = -1365;
                                                            }
                                                            if (velocityB[1] > 1365)
                                                            {
                                                                velocityB[1] = 1365;
                                                            } else if (velocityB[1] < -1365)
                                                            {
                                                                velocityB[1] = -1365;
                                                            }
                                                            // Entity 0 is the ball, placed first by startRound,
                                                            // so it never falls. Another body falls and adds one
                                                            // to pinsDown unless it is already knocked or moves
                                                            // slower than 98 against a fully tilted partner; a
                                                            // knocked body is skipped, so each fall counts once.
                                                            if (first != 0)
                                                            {
                                                                int speed;
                                                                if ((speed = vecLength(velocityA)) < 98 && tiltB >= 12867 || hasFlag(first, 1))
                                                                {
                                                                    if (speed < 98 && entityField(first, 4) == 0)
                                                                    {
                                                                        velocityA[0] = 0;
                                                                        velocityA[1] = 0;
                                                                    }
                                                                } else
                                                                {
                                                                    knockOver(first, velocityA, spin);
                                                                    pinsDown++;
                                                                }
                                                            }
                                                            if (second != 0)
                                                            {
                                                                int speed;
                                                                if ((speed = vecLength(velocityB)) < 98 && tiltA >= 12867 || hasFlag(second, 1))
                                                                {
                                                                    if (speed < 98 && entityField(second, 4) == 0)
                                                                    {
                                                                        velocityB[0] = 0;
                                                                        velocityB[1] = 0;
                                                                    }
                                                                } else
                                                                {
                                                                    knockOver(second, velocityB, spin);
                                                                    pinsDown++;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    int[] ballVelocity = velocities[ballIndex];
                    // The ball has stopped and the lane has settled: the result is recorded once,
                    // since ballRolling is cleared here.
                    if (ballRolling && !isLaneMoving(laneIndex) && ballVelocity[1] == 0)
                    {
                        clearSoftKeys();
                        // pinsDown is capped at 10 before it becomes the recorded ball.
                        if (pinsDown > 10)
                        {
                            pinsDown = 10;
                        }
                        ballRolling = false;
                        int knocked = pinsDown;
                        playerRolls[currentPlayer][(currentFrame << 1) + currentRoll] = knocked;
                        if (gameMode == 0)
                        {
                            int score = scoreFor(currentPlayer, currentFrame, false);
                            int best = quickHighScores[location];
                            // A quick-game high score is only taken on frame index 9.
                            if (currentFrame == 9 && score > best)
                            {
                                quickHighScores[location] = score;
                                newHighScore = true;
                            }
                        } else if (gameMode == 1)
                        {
                            int type = challengeType;
                            if (type == 0)
                            {
                                int score = scoreFor(currentPlayer, currentFrame, false);
                                int best = challengeHighScores[location][laneIndex];
                                if (currentFrame == 9 && score > best)
                                {
                                    challengeHighScores[location][laneIndex] = score;
                                    newHighScore = true;
                                }
                            } else if (!hasLevels(challengeType) && challengeType != 8 && knocked > challengeHighScores[location][laneIndex])
                            {
                                challengeHighScores[location][laneIndex] = knocked;
                                newHighScore = true;
                            }
                        }
                        // The opponent rolls when the player's frame ends: a first-ball strike, a
                        // second ball outside frame index 9 or one that leaves frame 9 open, or
                        // the third ball of frame 9. Its first ball is 4 to 10 and its second 0 to
                        // the pins left, so a first of 7 allows 0 to 3; a strike or spare in frame
                        // 9 adds a third ball of 0 to 9.
                        if (gameMode == 0 && (currentRoll == 0 && pinsDown == 10 || currentRoll == 1 && (currentFrame != 9 || playerRolls[currentPlayer][18] + knocked < 10) || currentRoll == 2 && currentFrame == 9))
                        {
                            int firstRoll = 4 + randomBelow(7);
                            int secondRoll = randomBelow(10 - firstRoll + 1);
                            opponentRolls[currentFrame << 1] = firstRoll;
                            opponentRolls[(currentFrame << 1) + 1] = secondRoll;
                            if (currentFrame == 9 && (firstRoll == 10 || firstRoll + secondRoll == 10))
                            {
                                int thirdRoll = randomBelow(10);
                                opponentRolls[(currentFrame << 1) + 2] = thirdRoll;
                            }
                        }
                        totalPins += pinsDown;
                        // A spare needs a second ball that knocked pins and makes ten together
                        // with the first.
                        boolean spare = currentRoll == 1 && playerRolls[currentPlayer][currentFrame << 1] + playerRolls[currentPlayer][(currentFrame << 1) + 1] == 10
                                && playerRolls[currentPlayer][(currentFrame << 1) + 1] > 0;
                        // Open balls pick a remark from 13 labels from 70 for 7 to 9 pins or 12
                        // from 83 below 7; strikes and spares use 17 from 53 and raise
                        // markMessage.
                        if (!spare && !isStrike())
                        {
                            if (pinsDown >= 7 && pinsDown < 10)
                            {
                                pickRemark(70, 13, 102, 1);
                            } else if (pinsDown < 7)
                            {
                                pickRemark(83, 12, 102, 1);
                            }
                        } else
                        {
                            markMessage = true;
                            pickRemark(53, 17, 102, 1);
                        }
                        pinsDown = 0;
                        blinkTime = 0;
                        blinking = true;
                        pinsReached = false;
                    }
                    // clockMs counts simulated time; the strike or spare message runs down from
                    // 5000 ms.
                    clockMs += 20;
                    if (markMessage && markMessageTime > 0 && (markMessageTime -= 20) <= 0)
                    {
                        markMessageTime = 0;
                        markMessage = false;
                    }
                    if (blinking)
                    {
                        // After a ball the result blinks for 1300 ms, switching every 200 ms:
                        // times up to 199 show it, 200 to 399 hide it.
                        if (blinkTime < 1300)
                        {
                            blinkVisible = ((blinkTime += 20) / 200 & 1) == 0;
                        } else
                        {
                            blinking = false;
                            blinkVisible = false;
                        }
                    }
                    // Timers for the opening best-score banner and the frame label, read by
                    // drawScene.
                    if (gameMode == 0 && screenId == 8 && currentFrame == 0)
                    {
                        introTime += 20;
                    }
                    if (screenId == 8 && currentRoll == 0)
                    {
                        frameHintTime += 20;
                    }
                    int[] restVelocity = velocities[ballIndex];
                    // waitTime counts only while the ball stands still in lane view; rollTime
                    // counts all time in pin view.
                    if (screenId == 11 && restVelocity[1] == 0)
                    {
                        waitTime += 20;
                    }
                    if (screenId == 12)
                    {
                        rollTime += 20;
                    }
                }
            }
            timeBudget += 20;
            elapsed += 20;
        }
        // endGame's request becomes result 2 only after the steps, replacing any other code.
        if (exitRequested)
        {
            exitRequested = false;
            result = 2;
        }
        int value = result;
        result = 0;
        return value;
    }

    /**
     * Draws the frame for the current screen; under the tip overlay (14) it draws the covered
     * screen. The loading screen only draws a progress bar, and the 3D part needs a camera entity
     * (type 3) and is skipped while sceneHidden is set; menus are drawn afterward either way.
     */
    public static void drawScene(Graphics graphics)
    {
        Renderer.bind(graphics);
        boolean hidden = sceneHidden;
        int state;
        if ((state = screenId) == 14)
        {
            state = previousScreen;
        }
        if (state != 1)
        {
            // Searches from the end for a camera entity; the scene block runs once if one exists.
            int index = entityCount;
            while (true)
            {
                boolean hasCamera;
                if (--index >= 0)
                {
                    if (entityField(index, 0) != 3)
                    {
                        continue;
                    }
                    hasCamera = true;
                } else
                {
                    hasCamera = false;
                }
                if (hasCamera && !hidden)
                {
                    // hintShown is cleared outside screens 8 to 11 and 16 and set on screen 8.
                    if (state >= 8 && state <= 11 || state == 16)
                    {
                        if (state == 8)
                        {
                            hintShown = true;
                        }
                    } else
                    {
                        hintShown = false;
                    }
                    // Painter's order: entities are sorted by y ascending, far to near, because
                    // distance from the camera is cameraDepth - y.
                    for (int i = 0; i < drawCount; i++)
                    {
                        int entity = drawOrder[i];
                        depthKeys[i] = positions[entity][1];
                    }
                    quickSort(depthKeys, drawOrder, 0, drawCount - 1);
                    // The horizon row moves up as tilt and focal length grow; 64 is the screen
                    // centre.
                    int horizon = 64 - toPixel(mulFixedLong(focalLength, cameraTilt));
                    if (!pinView)
                    {
                        int bottomColor = 12774135;
                        int topColor = 7657727;
                        int height = horizon;
                        // Sky gradient in 4-pixel strips from topColor at row 0 toward bottomColor
                        // at the horizon; the last strip is cut to end at the horizon.
                        for (int y = 0; y < height; y += 4)
                        {
                            Renderer.setColor(blendColor(topColor, bottomColor, (y << 8) / height));
                            if (y + 4 >= height)
                            {
                                Renderer.fillRect(0, y, 128, height - y);
                            } else
                            {
                                Renderer.fillRect(0, y, 128, 4);
                            }
                        }
                    }
                    // Projects the corners of lane number challengeType; its rail rows bound the
                    // floor fill below.
                    setRail(challengeType, true);
                    projectPoint(horizonPos, laneBounds[0], laneBounds[1] - 24576, 0);
                    int horizonY = horizonPos[1];
                    int railTop = railTopLeft[1];
                    int railBottom = railBottomLeft[1];
                    Renderer.setColor(16444301);
                    Renderer.fillRect(0, railTop, 128, 128 - railTop);
                    if (pinView)
                    {
                        Renderer.setColor(1685718);
                        Renderer.fillRect(0, 0, 128, 128);
                    } else
                    {
                        // Gradient entities (type 6): width 0 fills whole rows between the two
                        // projected depths, otherwise a trapezoid from its x and width at the near
                        // and far depth.
                        for (int i = 0; i < entityCount; i++)
                        {
                            if (entityField(i, 0) == 6)
                            {
                                int[] position;
                                int near = (position = positions[i])[0];
                                int far = position[1];
                                int width = entityField(i, 3);
                                int colorFrom = entityField(i, 4);
                                int colorTo = entityField(i, 5);
                                int top = projectAxisY(near, 0);
                                int bottom = projectAxisY(far, 0);
                                int rows = bottom - top + 1;
                                if (width == 0)
                                {
                                    for (int row = 0; row < rows; row++)
                                    {
                                        Renderer.setColor(blendColor(colorFrom, colorTo, (row << 8) / rows));
                                        Renderer.drawHLine(0, row + top, 128);
                                    }
                                } else
                                {
                                    int depth;
                                    int leftNear = projectAxisX(depth = entityField(i, 2), near);
                                    int leftFar = projectAxisX(depth, far);
                                    int widthNear = scaleAxis(width, near);
                                    int widthFar = scaleAxis(width, far);
                                    for (int row = 0; row < rows; row++)
                                    {
                                        // Each row interpolates linearly between the near and far
                                        // edges.
                                        int x = (leftFar * row + leftNear * (rows - row - 1)) / rows;
                                        int w = (widthFar * row + widthNear * (rows - row - 1)) / rows;
                                        Renderer.setColor(blendColor(colorFrom, colorTo, (row << 8) / rows));
                                        Renderer.drawHLine(x, row + top, w);
                                    }
                                }
                            }
                        }
                    }
                    // Lanes are drawn only when both rail rows lie below the horizon and differ,
                    // which keeps drawPlane's height above zero.
                    if (railTop - horizon > 0 && railBottom - horizon > 0 && railTop != railBottom)
                    {
                        // Pin view: the outer band, the inner band inset by the gutter width, then
                        // the area between horizon and rail top.
                        if (pinView)
                        {
                            setRail(laneIndex, true);
                            fillBand(6342345, true);
                            setRail(laneIndex, false);
                            fillBand(11688985, true);
                            int top = horizonY;
                            int bottom = railTopLeft[1];
                            setRail(laneIndex, true);
                            Renderer.setColor(1357527);
                            Renderer.fillRect(railTopLeft[0], top, railTopRight[0] - railTopLeft[0], bottom - top);
                        } else
                        {
                            // Lane view draws only the player's lane: its surface and then each
                            // gutter as its own plane.
                            for (int laneNo = 0; laneNo < laneCount; laneNo++)
                            {
                                if (laneNo == laneIndex)
                                {
                                    setRail(laneNo, true);
                                    fillBand(11688985, false);
                                    Renderer.setColor(6342345);
                                    projectPoint(railTopLeft, laneBounds[0] + (laneNo << 15), laneBounds[1], 0);
                                    projectPoint(railTopRight, laneBounds[0] + 2457 + (laneNo << 15), laneBounds[1], 0);
                                    projectPoint(railBottomLeft, laneBounds[0] + (laneNo << 15), laneBounds[1] + 147456, 0);
                                    projectPoint(railBottomRight, laneBounds[0] + 2457 + (laneNo << 15), laneBounds[1] + 147456, 0);
                                    drawPlane(railBottomLeft[0], railBottomRight[0], railTopLeft[0], railTopRight[0], railBottomLeft[1], railTopLeft[1]);
                                    projectPoint(railTopLeft, laneBounds[0] + laneBounds[2] - 2457 + (laneNo << 15), laneBounds[1], 0);
                                    projectPoint(railTopRight, laneBounds[0] + laneBounds[2] + (laneNo << 15), laneBounds[1], 0);
                                    projectPoint(railBottomLeft, laneBounds[0] + laneBounds[2] - 2457 + (laneNo << 15), laneBounds[1] + 147456, 0);
                                    projectPoint(railBottomRight, laneBounds[0] + laneBounds[2] + (laneNo << 15), laneBounds[1] + 147456, 0);
                                    drawPlane(railBottomLeft[0], railBottomRight[0], railTopLeft[0], railTopRight[0], railBottomLeft[1], railTopLeft[1]);
                                }
                            }
                        }
                    }
                    // Screen 9 draws the aim band at floor level, shortened as power grows;
                    // screens 8 and 10 draw the full band raised by 1638.
                    if (state != 8 && state != 10)
                    {
                        if (state == 9)
                        {
                            int[] ball = positions[0];
                            projectPoint(aimStart, ball[0], 147456, 0);
                            projectPoint(aimEnd, ball[0] + mulFixedLong(sinFixed(aimAngle), 98304), 147456 - mulFixedLong(cosFixed(aimAngle), 98304), 0);
                            int startX = aimStart[0];
                            int startY = aimStart[1];
                            int endX = aimEnd[0];
                            int endY = aimEnd[1];
                            // visible = length - power*length/81920, so at half power (40960) half
                            // the band shows.
                            int length = startY - endY;
                            drawCurvedBand(endX - 8, startX - 8, endY, 18, length, 0, length - power * length / 81920, aimColors);
                        }
                    } else
                    {
                        int[] ball = positions[0];
                        projectPoint(aimStart, ball[0], 147456, -1638);
                        projectPoint(aimEnd, ball[0] + mulFixedLong(sinFixed(aimAngle), 98304), 147456 - mulFixedLong(cosFixed(aimAngle), 98304), -1638);
                        int startX = aimStart[0];
                        int startY = aimStart[1];
                        int endX = aimEnd[0];
                        int endY = aimEnd[1];
                        int length = startY - endY;
                        drawCurvedBand(endX - 8, startX - 8, endY, 18, length, 0, length, powerColors);
                    }
                    int count = drawCount;
                    int laneLeft = laneIndex << 15;
                    // Sprites in painter's order.
                    for (int i = 0; i < count; i++)
                    {
                        int entity;
                        int type = entityField(entity = drawOrder[i], 0);
                        int kind = entityField(entity, 1);
                        int[] position = positions[entity];
                        if (type == 1)
                        {
                            int lift = entityField(entity, 10);
                            projectPoint(railTopLeft, 0, 0, 0);
                            projectPoint(screenPos, position[0], position[1], 0);
                            projectPoint(liftPos, position[0], position[1], lift);
                            projectPoint(markerScreenPos, position[0], position[1], -6144);
                            // Projected diameter in pixels at the body's depth.
                            int size = scaleAxis(entityField(entity, 3) << 1, position[1]);
                            if (entityField(entity, 1) == 1)
                            {
                                if (absValue(lift) <= 2867)
                                {
                                    int sprite;
                                    if (screenId == 11 || screenId == 12)
                                    {
                                        // While rolling, the ball sprite shrinks with distance: a
                                        // size of 12 fails 16 and 14, passes 11 and uses sprite 3;
                                        // at 8 or less it is sprite 6.
                                        int sizeStep = 0;
                                        while (true)
                                        {
                                            if (sizeStep >= 5)
                                            {
                                                sprite = 6;
                                                break;
                                            }
                                            if (size > ballSizeSteps[sizeStep])
                                            {
                                                sprite = sizeStep + 1;
                                                break;
                                            }
                                            sizeStep++;
                                        }
                                    } else
                                    {
                                        sprite = 1;
                                    }
                                    // Inside the lane while rolling, the ball is clipped to the
                                    // rows above its floor point.
                                    if (position[0] > laneLeft && position[0] < laneLeft + 14745 && (screenId == 11 || screenId == 12))
                                    {
                                        Renderer.setClip(0, 0, 128, screenPos[1]);
                                    }
                                    int x = screenPos[0] - (size >> 1);
                                    int y = liftPos[1] - size;
                                    if (screenId != 11 && screenId != 12)
                                    {
                                        Renderer.drawSprite(sprite, x, y);
                                    } else
                                    {
                                        // Only the rolling screens scale the ball sprite;
                                        // elsewhere it is drawn at its own size.
                                        Renderer.drawSpriteScaled(sprite, x, y, size, size);
                                    }
                                    Renderer.setClip(0, 0, 128, 128);
                                }
                            } else if (kind == 2 && !hasFlag(entity, 2))
                            {
                                int sprite = 231;
                                int offsetY = 3;
                                // In pin view a knocked pin vanishes during blink-off phases, and
                                // knocked pins are drawn with a sprite chosen by the direction
                                // they fall.
                                if (pinView)
                                {
                                    if (!blinkVisible && hasFlag(entity, 1) && !hasFlag(entity, 2))
                                    {
                                        continue;
                                    }
                                    if (hasFlag(entity, 1) || hasFlag(entity, 2))
                                    {
                                        int dx = entityField(entity, 7);
                                        int dy = entityField(entity, 8);
                                        int angle = -12867;
                                        // fixed-point atan2 of the fall direction
                                        computeAngle:
                                        {
                                            // Directions with |dx| under 819 (0.1) count as
                                            // pointing straight along the lane.
                                            if (absValue(dx) < 819)
                                            {
                                                if (dy > 0)
                                                {
                                                    angle = 12867;
                                                }
                                            } else
                                            {
                                                if (dy == 0)
                                                {
                                                    if (dx >= 0)
                                                    {
                                                        angle = 0;
                                                        break computeAngle;
                                                    }
                                                    if (dx < 0)
                                                    {
                                                        angle = 25735;
                                                        break computeAngle;
                                                    }
                                                } else if (dx == 0)
                                                {
                                                    angle = dy > 0 ? 12867 : -12867;
                                                    break computeAngle;
                                                }
                                                int ratio;
                                                int absRatio;
                                                // ratio dy/dx becomes the sine of the angle as
                                                // |r|/sqrt(1 + r*r), a polynomial arcsine turns it
                                                // into a first-quarter angle, and the signs of dx
                                                // and dy then pick the quarter.
                                                int sine = divFixed(absRatio = (ratio = divFixed(dy, dx)) < 0 ? -ratio : ratio,
                                                        fixedSqrt(8192 + mulFixedLong(absRatio, absRatio)));
                                                boolean negative = false;
                                                if (sine < 0)
                                                {
                                                    negative = true;
                                                    sine = -sine;
                                                }
                                                int arc = 12867 - mulFixedLong(fixedSqrt(8192 - sine),
                                                        mulFixedLong(mulFixedLong(mulFixedLong(-154, sine) + 608, sine) - 1737, sine) + 12867);
                                                if (negative)
                                                {
                                                    arc = -arc;
                                                }
                                                angle = dx > 0 ? dy > 0 ? arc : -arc
                                                        : dy > 0 ? 25735 - arc : arc - 25735;
                                            }
                                        }
                                        // Sectors 6434 wide around each direction map to four
                                        // falling sprites; anything outside the tested ranges uses
                                        // the upright sprite 212.
                                        if (angle >= 9650 && angle < 16084)
                                        {
                                            sprite = 219;
                                        } else if (angle >= 3216 && angle < 9650)
                                        {
                                            sprite = 219;
                                        } else if (angle >= -3216 && angle < 3216)
                                        {
                                            sprite = 221;
                                        } else if (angle >= -9650 && angle < -3216)
                                        {
                                            sprite = 221;
                                        } else if (angle >= -16084 && angle < -9650)
                                        {
                                            sprite = 223;
                                        } else if (angle >= 16084 && angle < 22518)
                                        {
                                            sprite = 225;
                                        } else if (angle >= 22518 && angle < 25735 || angle < -22518 && angle >= -25735)
                                        {
                                            sprite = 225;
                                        } else if (angle >= -22518 && angle < -16084)
                                        {
                                            sprite = 223;
                                        } else
                                        {
                                            sprite = 212;
                                        }
                                    } else
                                    {
                                        sprite = 212;
                                    }
                                    offsetY = 25;
                                }
                                int frame;
                                // Pins are anchored at their bottom centre, and location picks the
                                // sprite set.
                                int offsetX = -(Renderer.getImageWidth(frame = sprite + pinSpriteBase[location]) >> 1);
                                int offsetTop = -Renderer.getImageHeight(frame);
                                boolean lifted;
                                // Lifted pins are clipped to the rows above their floor point.
                                if (lifted = lift > 0)
                                {
                                    Renderer.setClip(0, 0, 128, screenPos[1]);
                                }
                                Renderer.drawSprite(frame, screenPos[0] + offsetX, liftPos[1] + offsetTop + offsetY);
                                if (lifted)
                                {
                                    Renderer.setClip(0, 0, 128, 128);
                                }
                                // Levelled challenges mark each pin in pin view: sprite 123 for
                                // pins with field 12 set, 122 otherwise.
                                if (pinView && hasLevels(challengeType))
                                {
                                    int markerX = markerScreenPos[0];
                                    int markerY = markerScreenPos[1];
                                    if (entityField(entity, 12) == 1)
                                    {
                                        Renderer.drawSprite(123, markerX - 4, markerY);
                                    } else
                                    {
                                        Renderer.drawSprite(122, markerX - 4, markerY);
                                    }
                                }
                            } else if (entityField(entity, 1) == 5 && hasFlag(entity, 4))
                            {
                            }
                        } else if (type == 2 && !pinView)
                        {
                            int depth = entityField(entity, 5);
                            projectPoint(spritePos, position[0], position[1], depth);
                            int x = spritePos[0];
                            int y = spritePos[1];
                            int sprite;
                            int height = Renderer.getImageHeight(sprite = entityField(entity, 2));
                            int width = Renderer.getImageWidth(sprite);
                            // Type 2 entities are drawn only for kind 1, bottom-centred at their
                            // projected point.
                            if (kind == 1)
                            {
                                Renderer.drawSprite(sprite, x - (width >> 1), y - height);
                            }
                        }
                    }
                    int[] cameraPosition = positions[cameraIndex];
                    // The scoreboard at x 88 shows during a running game at the start of a ball,
                    // while waiting after a ball, and on placement while the camera is still away
                    // from preset 4.
                    if (gameInProgress && !gameOver && (state == 7 || state == 11 && !ballRolling || state == 12 && !ballRolling
                            || state == 8 && absValue(cameraPosition[1] - cameraPositions[4][1]) > 409))
                    {
                        // The challenge types listed here count only pins on the board, without
                        // strike and spare bonuses.
                        boolean noBonus = gameMode == 1 && (hasLevels(challengeType) || challengeType == 6 || challengeType == 7 || challengeType == 8
                                || challengeType == 9 || challengeType == 10 || challengeType == 11 || challengeType == 12 || challengeType == 13
                                || challengeType == 14);
                        int frame = currentFrame;
                        String text = new StringBuffer().append("").append(frame + 1).append(".").toString();
                        Renderer.setColor(0);
                        Renderer.drawRect(88, 2, cellWidth + 1, headerHeight + 1);
                        Renderer.setColor(1118481);
                        int width = Renderer.measureText(1, text);
                        int fontHeight = Renderer.labelHeight();
                        Renderer.drawLabelAt(1, text, 88 + (cellWidth - width >> 1), 2 + (headerHeight - fontHeight >> 1));
                        int y = 2 + headerHeight;
                        // While waiting after a ball, an open first ball shows just that ball, a
                        // second ball in the last frame shows two, and a finished frame shows all
                        // balls and the total; otherwise the balls already recorded are shown.
                        if (!ballRolling && (state == 11 || state == 12))
                        {
                            if (!isStrike() && (currentRoll != 1 || currentFrame == frameCount - 1) && currentRoll != 2)
                            {
                                if (currentRoll == 0)
                                {
                                    drawFrameCell(currentPlayer, playerRolls[currentPlayer], currentFrame, currentRoll, 88, y, true, false, false, false, true, noBonus);
                                } else if (currentRoll == 1)
                                {
                                    drawFrameCell(currentPlayer, playerRolls[currentPlayer], currentFrame, currentRoll, 88, y, true, true, false, false, true, noBonus);
                                }
                            } else
                            {
                                drawFrameCell(currentPlayer, playerRolls[currentPlayer], currentFrame, currentRoll, 88, y, true, true, true, true, true, noBonus);
                            }
                        } else if (currentRoll == 1)
                        {
                            drawFrameCell(currentPlayer, playerRolls[currentPlayer], currentFrame, currentRoll, 88, y, true, false, false, false, true, noBonus);
                        } else if (currentRoll == 2)
                        {
                            drawFrameCell(currentPlayer, playerRolls[currentPlayer], currentFrame, currentRoll, 88, y, true, true, false, false, true, noBonus);
                        } else
                        {
                            drawFrameCell(currentPlayer, playerRolls[currentPlayer], currentFrame, currentRoll, 88, y, false, false, false, false, true, noBonus);
                        }
                    }
                    // In a quick game the best score shows for the first 5 s of the opening
                    // placement.
                    if (gameMode == 0 && state == 8 && currentFrame == 0 && currentRoll == 0 && introTime < 5000)
                    {
                        Renderer.setColor(16777215);
                        String text = new StringBuffer().append(getLabel(37)).append(" ").append(quickHighScores[location]).toString();
                        Renderer.drawLabelAt(2, text, (128 - Renderer.measureText(2, text)) / 2, 12);
                    }
                    // The player and frame label shows for the first 3 s of a frame's placement.
                    if (state == 8 && currentRoll == 0 && frameHintTime < 3000)
                    {
                        drawTurnLabel();
                    }
                    if (!hintShown)
                    {
                        if ((state == 8 || state == 16) && currentRoll == 0 && absValue(cameraPosition[1] - cameraPositions[4][1]) > 409)
                        {
                            drawTurnLabel();
                        }
                        if (state >= 8 && state <= 11)
                        {
                            hintShown = true;
                        }
                    }
                }
                break;
            }
        } else
        {
            // Loading bar: step s of t shows 100*(s+1)/(t+1) percent, so 4 of 9 gives 50.
            ProgressBar.drawProgress(Renderer.graphics, 100 * (loadStep + 1) / (loadTotal + 1));
        }
        // Menus are drawn over the scene; hint and setup menus wait until the camera stops.
        if (state == 3 && !isCameraMoving())
        {
            drawMenuBox(hintMenu);
            hintMenu.paint(Renderer.graphics);
        } else if (state == 2 && !isCameraMoving())
        {
            setupMenu.paint(Renderer.graphics);
        } else if (state == 4)
        {
            challengeMenu.paint(Renderer.graphics);
        } else if (state == 5)
        {
            drawMenuBox(challengeInfoMenu);
            challengeInfoMenu.paint(Renderer.graphics);
        } else if (state == 6)
        {
            drawMenuBox(levelInfoMenu);
            levelInfoMenu.paint(Renderer.graphics);
        } else if (screenId == 15)
        {
            drawMenuBox(frameInfoMenu);
            frameInfoMenu.paint(Renderer.graphics);
        } else if (screenId == 13)
        {
            drawMenuBox(resultMenu);
            resultMenu.paint(Renderer.graphics);
        }
        // The tip overlay comes last so it covers any menu.
        if (screenId == 14)
        {
            drawMenuBox(tipMenu);
            tipMenu.paint(Renderer.graphics);
        }
    }

    /**
     * Adds a key event unless four are already pending (16 ints), dropping it otherwise; commands
     * (action 3) keep their id as the key, other actions store the mapped number key next to the
     * raw code.
     */
    public static void queueKey(int keyCode, int action)
    {
        synchronized (eventQueue)
        {
            if (eventCount < 16)
            {
                int key;
                if (action == 3)
                {
                    key = keyCode;
                } else
                {
                    key = mapKey(keyCode);
                }
                eventQueue[eventCount++] = 0;
                eventQueue[eventCount++] = action;
                eventQueue[eventCount++] = keyCode;
                eventQueue[eventCount++] = key;
            }
        }
    }

    /**
     * Reads the group boundaries, sizes a request bit set per kind, loads the five kind tables
     * (kind 4 has none), prepares the renderer's 128 by 128 image store and then restores the
     * saved state.
     */
    public static void loadResources()
    {
        readInts(kindRanges = new int[48], 65556);
        for (int kind = 0; kind < 6; kind++)
        {
            int size;
            int[] bits;
            (bits = new int[((size = kindSizes[kind]) - 1 >> 5) + 1 + 1])[0] = size;
            kindBits[kind] = bits;
        }
        labels = new String[216];
        loadKind(0);
        loadKind(1);
        loadKind(2);
        loadKind(3);
        loadKind(5);
        Renderer.initImages(128, 128);
        loadGame(true);
    }

    /**
     * Turns saving off for the rest of the session: saveGame and resetAndSave do nothing and
     * canContinue returns false.
     */
    public static void markStarted()
    {
        saveDisabled = true;
    }

    /**
     * Chooses what the next game needs: reloads progress, and the game too except for state 5,
     * sets the mode and the resource groups to load, remembers the state for enterGame and frees
     * loaded items no longer requested. States 2, 3 and 4 become modes 0, 1 and 2; state 8
     * requests groups 1 and 3 only.
     */
    public static void selectGame(int state)
    {
        loadGame(state != 5);
        switch (state)
        {
            case 2:
            case 3:
            case 4:
                gameMode = state - 2;
                clearKindBits();
                setKindBits(1);
                setKindBits(2);
                setKindBits(3);
                break;
            case 8:
                resetGameState();
                break;
            default:
                break;
        }
        pendingState = state;
        // Any label or sprite whose bit is no longer requested is freed. This only happens after
        // clearKindBits has marked the kinds dirty.
        if (kindsDirty)
        {
            for (int kind = 0; kind < 6; kind++)
            {
                if (isKindTracked(kind))
                {
                    for (int i = 0; i < kindSizes[kind]; i++)
                    {
                        boolean loaded;
                        switch (kind)
                        {
                            case 1:
                                loaded = labels[i] != null;
                                break;
                            case 2:
                                loaded = Renderer.getImage(i) != null;
                                break;
                            default:
                                loaded = false;
                                break;
                        }
                        if (loaded)
                        {
                            int[] bits = kindBits[kind];
                            if ((bits[(i >> 5) + 1] >> (i & 0x1f) & 1) == 0)
                            {
                                switch (kind)
                                {
                                    case 1:
                                        labels[i] = null;
                                        break;
                                    case 2:
                                        Renderer.releaseImage(i);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
        kindsDirty = false;
    }

    /**
     * Applies the state chosen by selectGame and restarts timing: 2 to 4 start a new game through
     * the title flow, 7 restarts play in the same mode keeping the challenge choice and passes
     * through loading, and 8 resumes the saved game at once.
     */
    public static void enterGame()
    {
        // pendingState, set by selectGame, is applied once here and then cleared.
        if (pendingState != 0)
        {
            switch (pendingState)
            {
                case 2:
                case 3:
                case 4:
                    // resetAndSave runs first so a fresh game replaces any saved one.
                    resetAndSave();
                    prepareLayout();
                    resetFlags();
                    resetRoundState(true);
                    rebuildSetup = true;
                    initBoardView();
                    resetRoundState(true);
                    break;
                case 7:
                {
                    resumeState = 7;
                    int type = challengeType;
                    int laneNo = laneIndex;
                    resetRoundState(gameMode != 1);
                    if (gameMode == 1)
                    {
                        challengeType = type;
                        laneIndex = laneNo;
                    }
                    resetGameState();
                    changeState(1);
                    break;
                }
                case 8:
                    prepareLayout();
                    resumeState = 8;
                    resumeAfterLoad = true;
                    resetFlags();
                    setBoardRows(playerCount);
                    nextTurn();
                    break;
                default:
                    break;
            }
            pendingState = 0;
        }
        // Soft keys are placed again and the time budget zeroed so the first advance does not run
        // catch-up steps.
        restoreSoftKeys();
        timeBudget = 0;
        elapsed = 0;
        result = 0;
        GameController.instance.resetTiming();
    }

    /**
     * Scoreboard boxes are 32 pixels wide and one label height plus 3 tall; menus use the 96-pixel
     * board width.
     */
    private static void prepareLayout()
    {
        headerHeight = Renderer.labelHeight() + 3;
        cellWidth = 32;
        boardWidth = 96;
        boardSize[0] = 96;
        boardSize[1] = 96;
    }

    /**
     * A quick game adds a scoreboard row for the opponent.
     */
    private static void setBoardRows(int count)
    {
        rowCount = count;
        if (gameMode == 0)
        {
            rowCount++;
        }
        markerPos[2] = 0 + frameCount * cellWidth;
        markerPos[3] = headerHeight;
    }

    /**
     * Draws one frame of the scoreboard at x 88: a header row of ball boxes and a total box below.
     * Strikes show X, spares / and misses -, the show flags pick which parts appear, and totals up
     * to the current frame are running scores, for the opponent when player is -1.
     */
    private static void drawFrameCell(int player, int[] rolls, int frame, int roll, int x, int y, boolean showFirst,
            boolean showSecond, boolean showThird, boolean showTotal, boolean drawBackground, boolean noBonus)
    {
        String first = null;
        String total = null;
        String second = null;
        String third = null;
        int fontHeight = Renderer.labelHeight();
        if (roll == 0)
        {
            if (rolls[frame << 1] == 10)
            {
                first = "X";
            } else
            {
                first = new StringBuffer().append("").append(rolls[frame << 1]).toString();
            }
        } else if (roll >= 1)
        {
            if (rolls[frame << 1] == 10)
            {
                first = "X";
            }
            // Second and third symbols are built only when the first ball was not a strike, or in
            // the last frame.
            if (rolls[frame << 1] != 10 || frame == frameCount - 1)
            {
                if (first == null)
                {
                    first = new StringBuffer().append("").append(rolls[frame << 1]).toString();
                }
                if (rolls[(frame << 1) + 1] == 0)
                {
                    second = "-";
                } else if (rolls[frame << 1] + rolls[(frame << 1) + 1] == 10)
                {
                    second = "/";
                } else
                {
                    second = new StringBuffer().append("").append(rolls[(frame << 1) + 1]).toString();
                }
                if (rolls[(frame << 1) + 2] == 10)
                {
                    third = "X";
                } else if (rolls[(frame << 1) + 2] == 0)
                {
                    third = "-";
                } else if (rolls[(frame << 1) + 1] + rolls[(frame << 1) + 2] == 10)
                {
                    third = "/";
                } else
                {
                    third = new StringBuffer().append("").append(rolls[(frame << 1) + 2]).toString();
                }
            }
        }
        if (showTotal)
        {
            if (frame <= currentFrame)
            {
                if (player == -1)
                {
                    total = new StringBuffer().append("").append(opponentScore(frame)).toString();
                } else
                {
                    total = new StringBuffer().append("").append(scoreFor(player, frame, noBonus)).toString();
                }
            } else
            {
                total = new StringBuffer().append("").append(rolls[(frame << 1) + roll]).toString();
            }
        }
        Renderer.setColor(1118481);
        // Frame index 9 gets three ball boxes a third of the width each; other frames get two
        // halves.
        if (frame + 1 == 10)
        {
            Renderer.drawRect(88, y, cellWidth + 1, headerHeight + 1);
            Renderer.drawVLine(88 + cellWidth / 3, y, headerHeight);
            Renderer.drawVLine(88 + (cellWidth << 1) / 3, y, headerHeight);
        } else
        {
            Renderer.drawRect(88, y, (cellWidth >> 1) + 1, headerHeight + 1);
            Renderer.drawRect(88 + (cellWidth >> 1), y, (cellWidth >> 1) + 1, headerHeight + 1);
        }
        Renderer.drawRect(88, y + headerHeight, cellWidth + 1, headerHeight + 1);
        if (frame + 1 == 10)
        {
            if (showFirst && first != null)
            {
                int width = Renderer.measureText(1, first);
                Renderer.drawLabelAt(1, first, 88 + (cellWidth / 3 - width >> 1), y + (headerHeight - fontHeight >> 1));
            }
            if (showSecond && second != null)
            {
                int width = Renderer.measureText(1, second);
                Renderer.drawLabelAt(1, second, 88 + cellWidth / 3 + (cellWidth / 3 - width >> 1), y + (headerHeight - fontHeight >> 1));
            }
            if (showThird && third != null)
            {
                int width = Renderer.measureText(1, third);
                Renderer.drawLabelAt(1, third, 88 + (cellWidth << 1) / 3 + (cellWidth / 3 - width >> 1), y + (headerHeight - fontHeight >> 1));
            }
        } else
        {
            if (showFirst && first != null)
            {
                int width = Renderer.measureText(1, first);
                Renderer.drawLabelAt(1, first, 88 + ((cellWidth >> 1) - width >> 1), y + (headerHeight - fontHeight >> 1));
            }
            if (showSecond && second != null)
            {
                int width = Renderer.measureText(1, second);
                Renderer.drawLabelAt(1, second, 88 + (cellWidth >> 1) + ((cellWidth >> 1) - width >> 1), y + (headerHeight - fontHeight >> 1));
            }
        }
        if (showTotal)
        {
            int width = Renderer.measureText(1, total);
            Renderer.drawLabelAt(1, total, 88 + (cellWidth - width >> 1), y + headerHeight + (headerHeight - fontHeight >> 1));
        }
    }

    /**
     * Squared distance in fixed point: points 3 and 4 units apart on the two axes give 25 units
     * squared, 204800.
     */
    private static int distanceSq(int x1, int y1, int x2, int y2)
    {
        return mulFixedLong(x2 - x1, x2 - x1) + mulFixedLong(y2 - y1, y2 - y1);
    }

    /**
     * White box with a black border, drawn behind menus.
     */
    private static void fillOutline(int x, int y, int w, int h)
    {
        Renderer.setColor(16777215);
        Renderer.fillRect(x, y, w, h);
        Renderer.setColor(0);
        Renderer.drawRect(x, y, w, h);
    }

    /**
     * Derives focal length and camera depth from a viewing distance and near and far numbers, adds
     * fixed offsets, then rebuilds the eight presets around them. With (147456, 18, 93),
     * focalLength comes to about 2.73 million and cameraDepth to 147456 + 35389 + 5734 = 188579.
     */
    private static void setCamera(int distance, int near, int far)
    {
        focalLength = divFixed(distance, 14745) * near / (far - near) * far;
        cameraDepth = distance + near * distance / (far - near);
        focalLength += 901120;
        cameraDepth += 5734;
        // Presets keep tilt 573 except 6 (1392) and 7 (3276); their y values come from
        // cameraOffset so they follow the focal length.
        int offset = cameraOffset(151552, 573);
        cameraPositions[0][0] = -115508;
        cameraPositions[0][1] = offset * -5;
        cameraPositions[0][2] = 573;
        cameraPositions[1][0] = -90932;
        cameraPositions[1][1] = -offset;
        cameraPositions[1][2] = 573;
        cameraPositions[2][0] = -41780;
        cameraPositions[2][1] = -offset;
        cameraPositions[2][2] = 573;
        cameraPositions[3][0] = 7372;
        cameraPositions[3][1] = -offset - 8192;
        cameraPositions[3][2] = 573;
        cameraPositions[4][0] = 7372;
        cameraPositions[4][1] = -offset;
        cameraPositions[4][2] = 573;
        cameraPositions[5][0] = 7372;
        cameraPositions[5][1] = -offset;
        cameraPositions[5][2] = 573;
        cameraPositions[6][0] = 7372;
        cameraPositions[6][1] = -offset - 8192;
        cameraPositions[6][2] = 1392;
        cameraPositions[7][0] = 7372;
        cameraPositions[7][1] = -cameraOffset(16384, 3276);
        cameraPositions[7][2] = 3276;
    }

    /**
     * Jumps the camera straight to a preset on the current lane; preset x values are relative to
     * lane 0.
     */
    private static void loadCamera(int index)
    {
        int[] position = cameraPositions[index];
        int x = cameraX(laneIndex, index);
        cameraTarget[0] = x;
        cameraTarget[1] = position[1];
        cameraTarget[2] = position[2];
        applyCamera(cameraTarget);
    }

    /**
     * Lane n adds n << 15, 65536 for lane 2.
     */
    private static int cameraX(int laneNo, int index)
    {
        return cameraPositions[index][0] + (laneNo << 15);
    }

    private static void drawMenuBox(MenuList menu)
    {
        fillOutline(menu.originX, menu.originY, menu.viewWidth, menu.viewHeight);
    }

    /**
     * Projects a world point to screen pixels: camera-relative offsets are flipped, the vertical
     * gets tilt times distance added, and both are scaled by focalLength / distance around the
     * centre (64, 64); out[2] keeps the distance.
     */
    private static void projectPoint(int[] out, int x, int y, int z)
    {
        int[] camera = positions[cameraIndex];
        int camX = camera[0];
        int camY = camera[1];
        out[0] = -(x - camX);
        out[1] = -(z - camY);
        out[2] = -(y - cameraDepth);
        out[1] += mulFixedLong(cameraTilt, out[2]);
        int scale = divFixed(focalLength, out[2]);
        out[0] = 64 + toPixel(-mulFixedLong(out[0], scale));
        out[1] = 64 + toPixel(-mulFixedLong(out[1], scale));
    }

    /**
     * Screen row of the floor at the given y, with the same formula as projectPoint.
     */
    private static int projectAxisY(int depth, int unused)
    {
        int offset = -(0 - positions[cameraIndex][1]);
        int distance = -(depth - cameraDepth);
        int scale = divFixed(focalLength, distance);
        return 64 + toPixel(-mulFixedLong(offset + mulFixedLong(cameraTilt, distance), scale));
    }

    /**
     * Screen column of x at the given depth.
     */
    private static int projectAxisX(int x, int depth)
    {
        int offset = -(x - positions[cameraIndex][0]);
        int distance = -(depth - cameraDepth);
        return 64 + toPixel(-mulFixedLong(offset, divFixed(focalLength, distance)));
    }

    /**
     * Pixel length of a size at the given depth, such as a diameter for sprite scaling.
     */
    private static int scaleAxis(int size, int depth)
    {
        int distance = -(depth - cameraDepth);
        return toPixel(mulFixedLong(size, divFixed(focalLength, distance)));
    }

    /**
     * Fills a trapezoid row by row, interpolating both edges with t running from 0 at the top to
     * 8192 at the bottom; bottom must differ from top.
     */
    private static void drawPlane(int bottomLeft, int bottomRight, int topLeft, int topRight, int bottom, int top)
    {
        int height = bottom - top;
        for (int y = top; y <= bottom; y++)
        {
            int t = toFixed(y - top) / height;
            int left = topLeft - toPixel(t * (topLeft - bottomLeft));
            Renderer.drawHLine(left, y, absValue(topRight + toPixel(t * (bottomRight - topRight)) - left));
        }
    }

    /**
     * Draws a band that widens from a seventh of 18 pixels at the top to 18 at the bottom while
     * its offset moves from fromX toward toX, in 3-row strips down to visible rows. Each strip
     * takes the colour for its own row among the colours, 0 falling back to the last colour and -1
     * skipping the strip; with 13 colours over 130 rows, each colour covers 10 rows.
     */
    private static void drawCurvedBand(int fromX, int toX, int top, int bandWidth, int height, int unused, int visible, int[] colors)
    {
        int wide;
        int narrow = (wide = toFixed(18)) / 7;
        for (int row = 0; row < visible; row += 3)
        {
            int t;
            int centerX = (t = (row << 13) / height) * toX + (8192 - t) * fromX;
            Renderer.setClip(0, top + row, 128, 3);
            int clipTop = top + row;
            int bandBottom = top + height;
            int bandTop = top;
            int rows = bandBottom - bandTop + 1;
            int farX = centerX + (wide - narrow >> 1);
            int nearX = centerX;
            int colorCount = colors.length;
            int perColor = rows / colorCount;
            int offset = 0;
            int end = bandTop + rows;
            if (bandTop < clipTop)
            {
                offset = clipTop - bandTop;
            }
            int clipBottom = clipTop + 3;
            if (end > clipBottom)
            {
                end -= end - clipBottom;
            }
            int firstLeft = 0;
            int firstWidth = 0;
            int lastLeft = 0;
            int lastWidth = 0;
            int color = 0;
            for (int c = 0; c < colorCount; c++)
            {
                if (offset < (c + 1) * perColor && offset >= c * perColor)
                {
                    color = colors[c];
                    break;
                }
            }
            if (color == 0)
            {
                color = colors[colorCount - 1];
            }
            if (color != -1)
            {
                Renderer.setColor(color);
                for (; bandTop + offset < end; offset++)
                {
                    int left = toPixel((nearX * offset + farX * (rows - offset - 1)) / rows);
                    int width = toPixel((wide * offset + narrow * (rows - offset - 1)) / rows);
                    Renderer.drawHLine(left, bandTop + offset, width);
                    if (offset != 0 && offset != clipTop - bandTop)
                    {
                        lastLeft = left;
                        lastWidth = width;
                    } else
                    {
                        firstLeft = left;
                        firstWidth = width;
                    }
                }
                Renderer.setColor(color);
                Renderer.drawLine(lastLeft, end, firstLeft, bandTop);
                Renderer.drawLine(lastLeft + lastWidth, end, firstLeft + firstWidth, bandTop);
                Renderer.drawLine(lastLeft + lastWidth - 1, end, firstLeft + firstWidth - 1, bandTop);
                Renderer.drawLine(lastLeft + lastWidth - 2, end, firstLeft + firstWidth - 2, bandTop);
            }
        }
        Renderer.setClip(0, 0, 128, 128);
    }

    /**
     * The camera counts as still when both velocity parts are at most 81 and it is within 819 of
     * its target on both axes, or when no target has been set, (0, 0).
     */
    private static boolean isCameraMoving()
    {
        int[] velocity;
        if (absValue((velocity = velocities[cameraIndex])[0]) <= 81 && absValue(velocity[1]) <= 81)
        {
            if (cameraTarget[0] == 0 && cameraTarget[1] == 0)
            {
                return false;
            }
            int[] position;
            if (absValue((position = positions[cameraIndex])[0] - cameraTarget[0]) <= 819 && absValue(position[1] - cameraTarget[1]) <= 819)
            {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Projects the four corners of lane laneNo into the rail arrays; outer false insets both sides
     * by the gutter width, and pin view shortens the lane to its first 18432 units.
     */
    private static void setRail(int laneNo, boolean outer)
    {
        int laneX = laneNo << 15;
        int inset = 0;
        if (!outer)
        {
            inset = 2457;
        }
        projectPoint(railTopLeft, laneBounds[0] + inset + laneX, laneBounds[1], 0);
        projectPoint(railTopRight, laneBounds[0] + laneBounds[2] - inset + laneX, laneBounds[1], 0);
        if (pinView)
        {
            projectPoint(railBottomLeft, laneBounds[0] + inset + laneX, laneBounds[1] + 18432, 0);
            projectPoint(railBottomRight, laneBounds[0] + laneBounds[2] - inset + laneX, laneBounds[1] + 18432, 0);
            return;
        }
        projectPoint(railBottomLeft, laneBounds[0] + inset + laneX, laneBounds[1] + laneBounds[3], 0);
        projectPoint(railBottomRight, laneBounds[0] + laneBounds[2] - inset + laneX, laneBounds[1] + laneBounds[3], 0);
    }

    /**
     * Centred white labels: the 1-based player number, only with several players, at row 51 and
     * the 1-based frame number at row 66.
     */
    private static void drawTurnLabel()
    {
        Renderer.setColor(16777215);
        if (players > 1)
        {
            String text = replaceOne(getLabel(11), Integer.toString(currentPlayer + 1));
            Renderer.drawLabelAt(2, text, (128 - Renderer.measureText(2, text)) / 2, 51);
        }
        String text = replaceOne(getLabel(10), Integer.toString(currentFrame + 1));
        Renderer.drawLabelAt(2, text, (128 - Renderer.measureText(2, text)) / 2, 66);
    }

    /**
     * Fills the trapezoid last projected by setRail; extend pulls its bottom edge down to the
     * screen bottom when it ends above it.
     */
    private static void fillBand(int color, boolean extend)
    {
        Renderer.setColor(color);
        int bottom = railBottomLeft[1];
        if (extend && bottom < 128)
        {
            bottom = 128;
        }
        drawPlane(railBottomLeft[0], railBottomRight[0], railTopLeft[0], railTopRight[0], bottom, railTopLeft[1]);
    }

    /**
     * Combines 64 times the distance over focal length with height times the distance, where
     * distance is how far depth lies in front of the camera; setCamera uses it for preset heights.
     */
    private static int cameraOffset(int depth, int height)
    {
        int distance = cameraDepth - depth;
        return 64 * divFixed(distance, focalLength) + mulFixedLong(height, distance);
    }

    /**
     * No track while loading; otherwise resource 65553, entry 17 of file r1.
     */
    public static int getGameTrack()
    {
        if (screenId == 1)
        {
            return -1;
        }
        return 65553;
    }

    /**
     * Clears per-ball flags and the game, returns to one player and optionally goes to the title
     * flow through changeState(0).
     */
    private static void resetRoundState(boolean toTitle)
    {
        resetFlags();
        reset();
        screenTime = 0;
        players = 1;
        clearPins();
        if (toTitle)
        {
            changeState(0);
        }
    }

    /**
     * Rebuilds the scene for a ball: resets the standard camera view, wipes every entity and
     * vector, then respawns ball, pins, floor gradient and camera.
     */
    private static void startRound(boolean placePins)
    {
        setCamera(147456, 18, 93);
        int laneNo = laneIndex;
        // Zeroing the table frees every slot (type 0) without lowering entityCount, so newEntity
        // reuses slots from 0 upward and the ball lands in slot 0.
        zeroRange(entities, 0, entities.length, 0);
        int index = positions.length;
        while (--index >= 0)
        {
            if (positions[index] != null)
            {
                int field = positions[index].length;
                while (--field >= 0)
                {
                    positions[index][field] = 0;
                }
            }
        }
        index = velocities.length;
        while (--index >= 0)
        {
            if (velocities[index] != null)
            {
                int field = velocities[index].length;
                while (--field >= 0)
                {
                    velocities[index][field] = 0;
                }
            }
        }
        ballRolling = false;
        if (placePins)
        {
            // Ball: x 89 hundredths plus 400 per lane, y 1800 hundredths (147456), mass 7.2,
            // radius 0.13 and friction 1.0.
            ballIndex = spawnBody(1, 1, 89 + laneIndex * toPixel(32768) * 100, 1800, 7200, 13, 1000, laneIndex);
            for (int i = 0; i < entityCount; i++)
            {
                if (entityField(i, 0) == 1 && entityField(i, 1) == 2)
                {
                    zeroRange(entities, i * 13, 13, 0);
                    positions[i][0] = 0;
                    positions[i][1] = 0;
                    velocities[i][0] = 0;
                    velocities[i][1] = 0;
                }
            }
            // Only the current lane gets pins.
            for (int i = 0; i < laneCount; i++)
            {
                if (i == laneNo)
                {
                    int level = challengeLevel;
                    int type;
                    int choice = type = challengeTypeAt(i);
                    // Levelled challenges use partial racks: level 0 places and marks 549 (pins 0,
                    // 2, 5 and 9), level 1 places and marks 33 (pins 0 and 5), and level 2 places
                    // 749 but marks 549, leaving pins 3, 6 and 7 standing unmarked. Rows whose
                    // type has no levels get the full rack 1023.
                    if (choice != 0 && hasLevels(type))
                    {
                        if (level == 0)
                        {
                            placePinRow(i, 549);
                            markPinsDown(549);
                        } else if (level == 1)
                        {
                            placePinRow(i, 33);
                            markPinsDown(33);
                        } else if (level == 2)
                        {
                            placePinRow(i, 749);
                            markPinsDown(549);
                        }
                    } else
                    {
                        placePinRow(i, 1023);
                    }
                }
            }
        }
        // Floor gradient entity (type 6) with width 0, so drawScene fills whole rows between its
        // two projected depths.
        int colorTo = 1488855;
        int colorFrom = 10480369;
        int far = Integer.MIN_VALUE;
        int near = -70000000;
        int floor;
        setEntityField(floor = newEntity(6, 1), 2, toFixed(0) / 100);
        setEntityField(floor, 3, toFixed(0) / 100);
        setEntityField(floor, 4, colorFrom);
        setEntityField(floor, 5, colorTo);
        int[] position;
        (position = positions[floor])[0] = toFixed(near) / 100;
        position[1] = toFixed(far) / 100;
        // The camera starts at preset 0 for hint pages, 3 for setup and challenge screens, and 4
        // otherwise.
        if (screenId == 3)
        {
            cameraIndex = spawnCamera(3, 0, toPixel(cameraX(laneIndex, 0) * 100), toPixel(cameraPositions[0][1] * 100));
        } else if (screenId == 2)
        {
            cameraIndex = spawnCamera(3, 0, toPixel(cameraX(laneIndex, 3) * 100), toPixel(cameraPositions[3][1] * 100));
        } else if (screenId != 4 && screenId != 5 && screenId != 6)
        {
            cameraIndex = spawnCamera(3, 0, toPixel(cameraX(laneIndex, 4) * 100), toPixel(cameraPositions[4][1] * 100));
        } else
        {
            cameraIndex = spawnCamera(3, 0, toPixel(cameraX(laneIndex, 3) * 100), toPixel(cameraPositions[3][1] * 100));
        }
        // Only balls, pins and type 2 sprites enter the draw list.
        drawCount = 0;
        for (int i = 0; i < entityCount; i++)
        {
            int type;
            if ((type = entityField(i, 0)) == 1 || type == 2)
            {
                drawOrder[drawCount] = i;
                drawCount++;
            }
        }
        // Outside menus the camera also snaps to preset 3 and play goes to screen 7.
        if (screenId == 3)
        {
            loadCamera(1);
        } else if (screenId != 4 && screenId != 5 && screenId != 6 && screenId != 2)
        {
            positions[cameraIndex][1] = cameraPositions[3][1];
            loadCamera(3);
            changeState(7);
        }
        applyCamera(cameraTarget);
        pinsReached = false;
        blinkVisible = true;
        introTime = 0;
        frameHintTime = 0;
    }

    /**
     * Starts the next phase by mode and by how play was entered (resumeState 7 restart, 8 resume,
     * 0 fresh), then clears resumeState.
     */
    private static void nextTurn()
    {
        if (gameMode == 0)
        {
            // Quick game: a fresh 10-frame board unless resuming; a restart also clears the
            // in-progress flag in the save before setting it again.
            if (resumeState != 8)
            {
                startBoard(1, 10, 3);
                screenTime = 0;
                totalPins = 0;
                saveGame();
            }
            if (resumeState == 7)
            {
                resetAndSave();
                gameInProgress = true;
                saveGame();
            }
            changeState(7);
            startRound(true);
        } else if (gameMode == 1)
        {
            // Challenge resume continues at placement; a restart returns to the challenge menu at
            // type and stage 0; a fresh start shows the hint pages from label 106 split at ###.
            if (resumeState == 8)
            {
                changeState(7);
                startRound(true);
            } else if (resumeState == 7)
            {
                challengeType = 0;
                challengeStage = 0;
                resetAndSave();
                setCamera(147456, 18, 93);
                changeState(4);
                startRound(false);
            } else
            {
                hintPages = splitText(getLabel(106), "###");
                hintPage = 0;
                changeState(3);
                startRound(false);
            }
        } else
        {
            changeState(2);
            startRound(true);
            loadCamera(3);
        }
        resumeState = 0;
    }

    /**
     * Switches screens, except that state 0 resets the location and runs nextTurn instead. The
     * previous screen is remembered unless the tip overlay is up, soft keys are rebuilt, the new
     * screen's menu is built, and a first-visit hint may switch to the tip overlay at once.
     */
    private static void changeState(int state)
    {
        if (state == 0)
        {
            location = 0;
            nextTurn();
            return;
        }
        if (state == 0 && titleMenu == null)
        {
            initBoardView();
        }
        // Leaving the loading screen resets the controller's timing.
        if (screenId == 1)
        {
            GameController.instance.resetTiming();
        }
        if (screenId != 14)
        {
            previousScreen = screenId;
        }
        screenId = state;
        clearSoftKeys();
        softKeyCount = 0;
        // Command 1 goes on the passive screens, and command 9 (13 on screen 0) on all screens but
        // the tip overlay, loading and screen 16.
        if (screenId != 1 && screenId != 11 && screenId != 12 && screenId != 4 && screenId != 2 && screenId != 8 && screenId != 9 && screenId != 10)
        {
            pushSoftKey(1);
        }
        if (screenId != 14 && screenId != 1 && screenId != 16)
        {
            if (screenId == 0)
            {
                pushSoftKey(13);
            } else
            {
                pushSoftKey(9);
            }
        }
        switch (screenId)
        {
            case 0:
            case 1:
                loadTotal = countLoadSteps();
                loadStep = 0;
                break;
            case 2:
            {
                // The setup menu is built once per new game and reset on later visits; its player
                // and frame rows start at the current counts, or the first option when none
                // matches.
                if (rebuildSetup || setupMenu == null)
                {
                    rebuildSetup = false;
                    (setupMenu = new MenuList()).setup(0, 3, 0);
                    setupMenu.setFonts(getFontData(2), getFontData(2), getFontData(2));
                    String title = loadString(801);
                    setupMenu.setTitle(title, null, 1);
                    setupMenu.setItem(0, 0, getLabel(24), 0);
                    setupMenu.setOptionItem(1, getLabel(25), playerChoices, 1);
                    setupMenu.setOptionItem(2, getLabel(26), frameChoices, 2);
                    int playerChoice = 0;
                    int frameChoice = 0;
                    for (int i = 0; i < playerChoices.length; i++)
                    {
                        if (Integer.parseInt(playerChoices[i]) == playerCount)
                        {
                            playerChoice = i;
                            break;
                        }
                    }
                    for (int i = 0; i < frameChoices.length; i++)
                    {
                        if (Integer.parseInt(frameChoices[i]) == frameCount)
                        {
                            frameChoice = i;
                            break;
                        }
                    }
                    setupMenu.selectedOption[1] = playerChoice;
                    setupMenu.selectedOption[2] = frameChoice;
                    int menuWidth = maxValue(setupMenu.measureWidth(128), boardWidth);
                    int maxHeight = 128 - lineHeight;
                    int menuHeight = setupMenu.measureHeight(menuWidth, maxHeight);
                    setupMenu.setOrigin(128 - menuWidth >> 1, maxHeight - menuHeight >> 1, menuWidth, menuHeight);
                }
                setupMenu.reset();
                setupMenu.softKeyIds[0] = 0;
                clearSoftKeys();
                softKeyCount = 0;
                pushSoftKey(0);
                pushSoftKey(5);
                setupMenu.softKeyIds[1] = 5;
                break;
            }
            case 3:
                showHintPage();
                break;
            case 4:
            {
                (challengeMenu = new MenuList()).setup(0, laneCount, 1);
                challengeMenu.setFonts(getFontData(2), getFontData(0), getFontData(0));
                challengeMenu.setTitle(getLabel(5), null, 1);
                laneIndex = 0;
                for (int i = 0; i < laneCount; i++)
                {
                    String text = getLabel(challengeNameId(challengeTypeAt(i)));
                    int type;
                    if ((type = challengeTypeAt(i)) == 0)
                    {
                        text = new StringBuffer().append(text).append(" (").append(getLabel(37)).append(" ")
                                .append(challengeHighScores[location][i]).append(")").toString();
                    } else if (!hasLevels(type) && type != 8)
                    {
                        text = new StringBuffer().append(text).append(" (").append(getLabel(36)).append(" ")
                                .append(challengeHighScores[location][i]).append(")").toString();
                    }
                    challengeMenu.setItem(i, 0, text, i);
                }
                int menuWidth = maxValue(challengeMenu.measureWidth(128), boardWidth);
                int maxHeight = 128 - lineHeight;
                int menuHeight = challengeMenu.measureHeight(menuWidth, maxHeight);
                challengeMenu.setOrigin(128 - menuWidth >> 1, maxHeight - menuHeight >> 1, menuWidth, menuHeight);
                challengeMenu.reset();
                challengeMenu.softKeyIds[0] = 0;
                clearSoftKeys();
                softKeyCount = 0;
                pushSoftKey(0);
                pushSoftKey(13);
                challengeMenu.softKeyIds[1] = 13;
                loadCamera(2);
                applyCamera(cameraTarget);
                break;
            }
            case 5:
            {
                String title = getLabel(challengeNameId(challengeType = challengeTypeAt(laneIndex)));
                int type;
                // Info text: label 115 for type 0, 119 for type 3, 118 for type 8, label 0
                // otherwise.
                String text = getLabel((type = challengeType) == 0 ? 115 : type == 3 ? 119 : type == 8 ? 118 : 0);
                (challengeInfoMenu = new MenuList()).setup(1, 1, 1);
                challengeInfoMenu.setTitle(title, null, 1);
                challengeInfoMenu.setItem(0, 1, text, 0);
                int maxHeight = 128 - lineHeight;
                int menuHeight = challengeInfoMenu.measureHeight(boardWidth, maxHeight);
                challengeInfoMenu.setOrigin(128 - boardWidth >> 1, maxHeight - menuHeight >> 1, boardWidth, menuHeight);
                challengeInfoMenu.reset();
                clearSoftKeys();
                softKeyCount = 0;
                pushSoftKey(1);
                break;
            }
            case 6:
            {
                int type = challengeType;
                int level = challengeLevel;
                // Level titles 112 to 114 and texts 120 to 122 for levels 0 to 2.
                String title = getLabel(level == 0 ? 112 : level == 1 ? 113 : level == 2 ? 114 : challengeNameId(type));
                int textId;
                int currentLevel;
                if ((currentLevel = challengeLevel) != 0)
                {
                    if (currentLevel == 1)
                    {
                        textId = 121;
                    } else if (currentLevel == 2)
                    {
                        textId = 122;
                    } else
                    {
                        textId = 120;
                    }
                } else
                {
                    textId = 120;
                }
                String text = getLabel(textId);
                (levelInfoMenu = new MenuList()).setup(1, 1, 1);
                levelInfoMenu.setTitle(title, null, 1);
                levelInfoMenu.setItem(0, 1, text, 0);
                int maxHeight = 128 - lineHeight;
                int menuHeight = levelInfoMenu.measureHeight(boardWidth, maxHeight);
                levelInfoMenu.setOrigin(128 - boardWidth >> 1, maxHeight - menuHeight >> 1, boardWidth, menuHeight);
                levelInfoMenu.reset();
                clearSoftKeys();
                softKeyCount = 0;
                pushSoftKey(1);
                break;
            }
            case 13:
            case 17:
                showResult();
                break;
            case 15:
            {
                String title;
                String text;
                if (gameMode != 0)
                {
                    int frame = currentFrame;
                    int loc = location;
                    int score = scoreFor(currentPlayer, currentFrame, false);
                    // Challenge summary after frames 3, 6 and 9: title 133 above the target, 99 on
                    // it, 134 below; the text template depends on frame and on reaching the target
                    // and gets the target filled in. Location 0 frame 3 with 30 points: target 28,
                    // title 133.
                    title = getLabel(frame == 3 ? score > targetScores[loc][0] ? 133 : score == targetScores[loc][0] ? 99 : 134
                            : frame == 6 ? score > targetScores[loc][1] ? 133 : score == targetScores[loc][1] ? 99 : 134
                            : frame == 9 ? score > targetScores[loc][2] ? 133 : score == targetScores[loc][2] ? 99 : 134 : 0);
                    String template = getLabel(frame == 3 ? score >= targetFor(loc, frame) ? 135 : 136
                            : frame == 6 ? score >= targetFor(loc, frame) ? 168 : 169
                            : frame == 9 ? score >= targetFor(loc, frame) ? 201 : 202 : 0);
                    int target = targetFor(location, currentFrame);
                    text = replaceOne(template, new StringBuffer().append("").append(target).toString());
                } else
                {
                    // Quick game summary reports the opponent's previous frame: label 96 for a
                    // strike, 97 for a spare, else 98 with both balls and the running score.
                    title = getLabel(137);
                    int first;
                    if ((first = opponentBall(currentFrame - 1, 0)) == 10)
                    {
                        text = replaceOne(getLabel(96), new StringBuffer().append("").append(opponentScore(currentFrame - 1)).toString());
                    } else
                    {
                        int second = opponentBall(currentFrame - 1, 1);
                        if (first + second == 10)
                        {
                            text = replaceOne(getLabel(97), new StringBuffer().append("").append(opponentScore(currentFrame - 1)).toString());
                        } else
                        {
                            String[] values = {new StringBuffer().append("").append(first).toString(),
                                    new StringBuffer().append("").append(second).toString(),
                                    new StringBuffer().append("").append(opponentScore(currentFrame - 1)).toString()};
                            String template = getLabel(98);
                            text = fillPlaceholders(template, values);
                        }
                    }
                }
                (frameInfoMenu = new MenuList()).setup(1, 1, 1);
                frameInfoMenu.setTitle(title, null, 1);
                frameInfoMenu.setItem(0, 1, text, 0);
                int maxHeight = 128 - lineHeight;
                int menuHeight = frameInfoMenu.measureHeight(boardWidth, maxHeight);
                frameInfoMenu.setOrigin(128 - boardWidth >> 1, maxHeight - menuHeight >> 1, boardWidth, menuHeight);
                frameInfoMenu.reset();
                pushSoftKey(1);
                break;
            }
            default:
                break;
        }
        if (screenId != 14 && screenId != 1)
        {
            checkAchievement();
            showNextHint();
        }
        Renderer.instance.playTrackFor(4);
    }

    private static boolean unlockAchievement(int flag)
    {
        if ((trophies & flag) == 0)
        {
            trophies |= flag;
            saveGame();
            return true;
        }
        return false;
    }

    private static void showNextHint()
    {
        if (tipLines != null && tipLines.length > 0 && tipIndex < tipLines.length)
        {
            (tipMenu = new MenuList()).setup(1, 1, 1);
            tipMenu.setItem(0, 1, tipLines[tipIndex], 0);
            int maxHeight = 128 - lineHeight;
            int menuHeight = tipMenu.measureHeight(boardWidth, maxHeight);
            tipMenu.setOrigin(128 - boardWidth >> 1, maxHeight - menuHeight >> 1, boardWidth, menuHeight);
            tipMenu.reset();
            clearSoftKeys();
            softKeyCount = 0;
            pushSoftKey(1);
            if (screenId != 14)
            {
                changeState(14);
            }
        }
    }

    private static void showHintPage()
    {
        (hintMenu = new MenuList()).setup(1, 1, 1);
        hintMenu.setItem(0, 1, hintPages[hintPage], 0);
        int menuWidth = boardWidth;
        int maxHeight = 128 - lineHeight;
        int menuHeight = hintMenu.measureHeight(menuWidth, maxHeight);
        hintMenu.setOrigin(128 - menuWidth >> 1, maxHeight - menuHeight >> 1, menuWidth, menuHeight);
        hintMenu.reset();
        clearSoftKeys();
        softKeyCount = 0;
        pushSoftKey(1);
    }

    private static void showResult()
    {
        String title = null;
        String text = null;
        if (gameMode == 0)
        {
            int score = scoreFor(currentPlayer, currentFrame, false);
            int opponent = opponentScore(currentFrame);
            if (score > opponent)
            {
                title = getLabel(29);
            } else if (score == opponent)
            {
                title = getLabel(99);
            } else
            {
                title = getLabel(31);
            }
            text = getLabel(32) + " " + score + "\\n" + getLabel(33) + " " + opponent;
            if (newHighScore)
            {
                text = text + "\\n" + getLabel(38);
            }
        } else if (gameMode == 2)
        {
            String template = getLabel(28);
            int[] scores = new int[players];
            int[] order = new int[players];
            int winner = 0;
            int best = 0;
            for (int i = 0; i < players; i++)
            {
                scores[i] = scoreFor(i, currentFrame, false);
                if (scores[i] > best)
                {
                    winner = i;
                    best = scores[i];
                }
                order[i] = i;
            }
            int ties = 0;
            for (int i = 0; i < scores.length; i++)
            {
                if (scores[i] == best)
                {
                    ties++;
                }
            }
            quickSort(scores, order, 0, players - 1);
            if (ties == 1)
            {
                title = replaceOne(template, "" + (winner + 1));
            } else
            {
                title = getLabel(99);
            }
            text = "";
            for (int i = players - 1; i >= 0; i--)
            {
                text = text + replaceOne(getLabel(27), "" + (order[i] + 1)) + "     " + scores[i] + "\\n";
            }
        } else if (gameMode == 1)
        {
            if (challengeWon)
            {
                title = getLabel(129);
                text = getLabel(laneIndex == 0 ? 123 : laneIndex == 1 ? 126 : laneIndex == 2 ? 125 : laneIndex == 3 ? 126 : 127);
            } else
            {
                title = getLabel(130);
                text = getLabel(131);
            }
            if (newHighScore)
            {
                text = text + "\\n" + getLabel(38);
            }
        }
        (resultMenu = new MenuList()).setup(1, 1, 1);
        resultMenu.setTitle(title, null, 1);
        resultMenu.setItem(0, 1, text, 0);
        int maxHeight = 128 - lineHeight;
        int menuHeight = resultMenu.measureHeight(boardWidth, maxHeight);
        resultMenu.setOrigin(128 - boardWidth >> 1, maxHeight - menuHeight >> 1, boardWidth, menuHeight);
        resultMenu.reset();
        clearSoftKeys();
        softKeyCount = 0;
        pushSoftKey(1);
    }

    private static void onBallLanded()
    {
        if (gameMode == 1)
        {
            boolean won;
            check:
            {
                if (challengeType == 0)
                {
                    won = scoreFor(0, 9, false) > 106;
                } else if (challengeType == 3)
                {
                    if (challengeLevel == 0)
                    {
                        won = allPinsDown(laneIndex);
                    } else if (challengeLevel == 1)
                    {
                        won = allPinsDown(laneIndex);
                    } else if (challengeLevel == 2)
                    {
                        int i = 0;
                        while (true)
                        {
                            if (i >= entityCount)
                            {
                                won = true;
                                break check;
                            }
                            if (entityField(i, 0) == 1 && entityField(i, 1) == 2 && (hasFlag(i, 1) ? entityField(i, 12) == 0 : entityField(i, 12) == 1))
                            {
                                break;
                            }
                            i++;
                        }
                        won = false;
                    } else
                    {
                        won = false;
                    }
                } else if (challengeType == 8)
                {
                    if (currentFrame == 1 && firstBallOf(currentPlayer, currentFrame - 1) == firstBallOf(currentPlayer, currentFrame)
                            && firstBallOf(currentPlayer, currentFrame - 1) != 0)
                    {
                        won = true;
                    } else if (currentFrame == 2 && firstBallOf(currentPlayer, currentFrame) != 0
                            && (firstBallOf(currentPlayer, currentFrame) == firstBallOf(currentPlayer, currentFrame - 1)
                            || firstBallOf(currentPlayer, currentFrame) == firstBallOf(currentPlayer, currentFrame - 2)))
                    {
                        won = true;
                    } else
                    {
                        won = false;
                    }
                } else
                {
                    won = false;
                }
            }
            challengeWon = won;
        }
        boolean resetRack = true;
        if (currentRoll == 0)
        {
            if (playerRolls[currentPlayer][(currentFrame << 1) + currentRoll] == 10)
            {
                if (currentFrame + 1 != frameCount || rollsPerFrame < 2)
                {
                    if (isLastPlayer())
                    {
                        nextFrame();
                    }
                    nextPlayer();
                } else if (rollsPerFrame >= 2)
                {
                    currentRoll = 1;
                }
            } else if (rollsPerFrame >= 2)
            {
                currentRoll = 1;
                resetRack = false;
            } else
            {
                if (isLastPlayer())
                {
                    nextFrame();
                }
                nextPlayer();
            }
        } else if (currentRoll == 1)
        {
            if (currentFrame + 1 == frameCount && (playerRolls[currentPlayer][currentFrame << 1] == 10
                    || playerRolls[currentPlayer][currentFrame << 1] + playerRolls[currentPlayer][(currentFrame << 1) + 1] == 10))
            {
                currentRoll = 2;
            } else
            {
                if (isLastPlayer())
                {
                    nextFrame();
                }
                nextPlayer();
            }
        } else if (currentRoll == 2)
        {
            if (isLastPlayer())
            {
                nextFrame();
                resetRack = false;
            }
            nextPlayer();
        }
        if (resetRack)
        {
            startRound(true);
        } else
        {
            for (int i = 0; i < entityCount; i++)
            {
                if (entityField(i, 0) == 1 && entityField(i, 1) == 2 && hasFlag(i, 1))
                {
                    setFlag(i, 2);
                }
            }
        }
        setCamera(147456, 18, 93);
        pinView = false;
        blinkVisible = true;
        blinking = false;
        ballRolling = false;
        placeSoftKey(3, 0);
        int ballX = 89 + laneIndex * toPixel(32768) * 100;
        int[] start;
        (start = new int[2])[0] = toFixed(ballX) / 100;
        start[1] = toFixed(1800) / 100;
        positions[0] = start;
        setEntityField(0, 10, 0);
        int[] velocity;
        (velocity = velocities[ballIndex])[0] = 0;
        velocity[1] = 0;
        positions[cameraIndex][0] = cameraX(laneIndex, 4);
        int[] cameraPosition = positions[cameraIndex];
        if (gameMode == 1 && challengeWon && challengeStage < 2 && hasLevels(challengeType))
        {
            challengeStage++;
            challengeLevel = levelFor(challengeType, challengeStage);
            clearPins();
            changeState(6);
            startBoard(players, 3, 1);
            challengeWon = false;
        } else if (currentRoll == 0)
        {
            int frame = currentFrame;
            loadCamera(3);
            applyCamera(cameraTarget);
            if (gameMode == 1 && challengeType == 0 && (frame == 3 || frame == 6 || frame == 9) || gameMode == 0)
            {
                changeState(15);
            } else
            {
                changeState(7);
            }
        } else
        {
            cameraPosition[1] = cameraPositions[4][1];
            loadCamera(4);
            applyCamera(cameraTarget);
            nudgeBall();
            changeState(8);
        }
        if (gameMode != 2 && currentRoll == 0)
        {
            saveGame();
        }
        if (gameOver || challengeWon && gameMode == 1 && challengeType != 0)
        {
            challengeLevel = 0;
            challengeStage = 0;
            clearPins();
            if (gameMode == 1 && challengeWon)
            {
                int loc = location;
                int type = challengeType;
                for (int i = 0; i < laneCount; i++)
                {
                    if (challengeTypeAt(i) == type)
                    {
                        challengesCompleted[loc][i] = 1;
                        break;
                    }
                }
                for (int i = 0; i < 1; i++)
                {
                    if (!locationsUnlocked[0])
                    {
                        int completed = 0;
                        int laneNo = laneCount;
                        while (--laneNo >= 0)
                        {
                            if (challengesCompleted[-1][laneNo] == 1)
                            {
                                completed++;
                            }
                        }
                        if (completed >= 3)
                        {
                            locationsUnlocked[0] = true;
                            break;
                        }
                    }
                }
                if (!gameOver)
                {
                    gameOver = true;
                }
                saveGame();
            }
            changeState(13);
        }
        if (markMessage)
        {
            markMessageTime = 5000;
        }
    }

    private static void spinBall(int direction)
    {
        if (screenTime % 40 == 0)
        {
            int strength = spinStrength;
            velocities[ballIndex][0] += direction * strength;
        }
    }

    private static void beginGame()
    {
        challengeWon = false;
        startRound(true);
        loadCamera(3);
        if (gameInProgress && !gameOver)
        {
            applyCamera(cameraTarget);
        } else
        {
            if (challengeType == 0)
            {
                startBoard(players, 10, 3);
            } else
            {
                startBoard(players, 3, 1);
            }
            screenTime = 0;
            totalPins = 0;
            saveGame();
        }
        rowCount = players;
        markerPos[3] = headerHeight + players * headerHeight;
        changeState(7);
    }

    private static void nudgeBall()
    {
        int[] position = positions[ballIndex];
        if (randomBelow(2) == 0)
        {
            position[0] -= 4915;
            return;
        }
        position[0] += 4915;
    }

    private static int challengeNameId(int type)
    {
        if (type == 0)
        {
            return 107;
        }
        if (type == 3)
        {
            return 111;
        }
        if (type == 8)
        {
            return 110;
        }
        return 0;
    }

    private static String pickRemark(int baseKey, int count, int maxWidth, int mode)
    {
        int offset = randomBelow(count);
        String text;
        int width;
        do
        {
            text = getLabel(baseKey + offset);
            width = Renderer.measureText(1, text);
            offset++;
        } while (width > 102 && offset < count);
        if (width > 102)
        {
            text = "";
        }
        return text;
    }

    private static void setHintText(String text)
    {
        tipLines = splitText(text, "###");
        tipIndex = 0;
    }

    private static void checkAchievement()
    {
        if (screenId == 7 && unlockAchievement(16))
        {
            setHintText(getLabel(207));
            return;
        }
        if (screenId == 8)
        {
            if (isNear(positions[cameraIndex][1], cameraPositions[4][1]) && unlockAchievement(32))
            {
                setHintText(getLabel(208));
                return;
            }
        }
        if (screenId == 10 && unlockAchievement(128))
        {
            setHintText(getLabel(210));
            return;
        }
        if (screenId == 9 && unlockAchievement(64))
        {
            setHintText(getLabel(209));
            return;
        }
        if (screenId == 11 && unlockAchievement(256))
        {
            setHintText(getLabel(211));
        }
    }

    private static void resetFlags()
    {
        pinView = false;
        ballRolling = false;
        cameraTilt = 573;
        aimAngle = 0;
        ballSpeed = 1638;
        power = 0;
        powerMeter = 0;
        powerFalling = false;
        spinMeter = 0;
        spinReversing = false;
        pinsReached = false;
        pinsDown = 0;
    }

    private static int spawnBody(int type, int kind, int x, int y, int mass, int radius, int friction, int laneNo)
    {
        int index;
        setEntityField(index = newEntity(1, kind), 2, toFixed(mass) / 1000);
        setEntityField(index, 3, toFixed(radius) / 100);
        setEntityField(index, 5, toFixed(friction) / 1000);
        int[] position;
        (position = positions[index])[0] = toFixed(x) / 100;
        position[1] = toFixed(y) / 100;
        setEntityField(index, 10, 0);
        setEntityField(index, 11, laneNo);
        if (kind == 2)
        {
            clearFlag(index, 1);
            clearFlag(index, 2);
        }
        setFlag(index, 4);
        return index;
    }

    private static int spawnCamera(int type, int kind, int x, int y)
    {
        int index;
        setEntityField(index = newEntity(3, 0), 2, toFixed(750) / 1000);
        int[] position;
        (position = positions[index])[0] = toFixed(x) / 100;
        position[1] = toFixed(y) / 100;
        return index;
    }

    private static void applyCamera(int[] target)
    {
        copyArray(target, 0, positions[cameraIndex], 0, 2);
        zeroRange(velocities[cameraIndex], 0, 2, 0);
        cameraTilt = target[2];
    }

    private static boolean allPinsDown(int laneNo)
    {
        for (int i = 0; i < entityCount; i++)
        {
            if (entityField(i, 0) == 1 && entityField(i, 1) == 2 && laneNo == entityField(i, 11) && !hasFlag(i, 1) && !hasFlag(i, 2))
            {
                return false;
            }
        }
        return true;
    }

    private static int reachOf(int index)
    {
        int radius = entityField(index, 3);
        return mulFixedLong(divFixed(entityField(index, 6), 12867), radius << 1);
    }

    private static boolean isNear(int value, int target)
    {
        int difference;
        if ((difference = value - target) >= 0)
        {
            if (difference < 409)
            {
                return true;
            }
            return false;
        }
        if (-difference < 409)
        {
            return true;
        }
        return false;
    }

    private static int countBits(int[] bits)
    {
        int size = bits[0];
        int words = (size - 1 >> 5) + 1;
        int total = 0;
        for (int i = 1; i <= words; i++)
        {
            int value = bits[i];
            int count = 0;
            for (; value != 0; value >>>= 1)
            {
                if ((value & 1) != 0)
                {
                    count++;
                }
            }
            total += count;
        }
        return total;
    }

    public static void drawSpriteScaled(int sprite, int x, int y, int width, int height)
    {
        int cellW = (width << 13) / 4;
        int cellH = (height << 13) / 4;
        int stepX = (width - Renderer.getImageWidth(sprite) << 13) / 3;
        int stepY = (height - Renderer.getImageHeight(sprite) << 13) / 3;
        Renderer.getClip(savedClip);
        int clipY;
        int spriteY = clipY = y << 13;
        for (int row = 0; row < 4; row++)
        {
            int clipX;
            int spriteX = clipX = x << 13;
            for (int col = 0; col < 4; col++)
            {
                int left = clipX + 4096 >> 13;
                int top = clipY + 4096 >> 13;
                Renderer.intersectClip(left, top, (clipX + cellW + 4096 >> 13) - left, (clipY + cellH + 4096 >> 13) - top);
                Renderer.drawSprite(sprite, spriteX + 4096 >> 13, spriteY + 4096 >> 13);
                Renderer.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
                clipX += cellW;
                spriteX += stepX;
            }
            clipY += cellH;
            spriteY += stepY;
        }
    }

    private static int blendColor(int from, int to, int amount)
    {
        int inverse = 256 - amount;
        return ((from & 0xff00ff) * inverse + (to & 0xff00ff) * amount & ~0xff00ff
                | (from & 0xff00) * inverse + (to & 0xff00) * amount & 0xff0000) >> 8;
    }

    private static int absValue(int value)
    {
        if (value < 0)
        {
            return -value;
        }
        return value;
    }

    private static int maxValue(int a, int b)
    {
        if (a > b)
        {
            return a;
        }
        return b;
    }

    private static void quickSort(int[] keys, int[] values, int left, int right)
    {
        if (left >= right)
        {
            return;
        }
        int i = left + 1;
        int j = right;
        int pivot = keys[left];
        while (true)
        {
            if (i <= right && keys[i] <= pivot)
            {
                i++;
                continue;
            }
            for (; j > left && keys[j] > pivot; j--)
            {
            }
            if (i >= j)
            {
                break;
            }
            int swap = keys[i];
            keys[i] = keys[j];
            keys[j] = swap;
            if (values != null)
            {
                int swapValue = values[i];
                values[i] = values[j];
                values[j] = swapValue;
            }
        }
        keys[left] = keys[j];
        keys[j] = pivot;
        if (values != null)
        {
            int swap = values[left];
            values[left] = values[j];
            values[j] = swap;
        }
        quickSort(keys, values, left, j - 1);
        quickSort(keys, values, j + 1, right);
    }

    private static int dotVec(int[] a, int[] b)
    {
        return mulFixedLong(a[0], b[0]) + mulFixedLong(a[1], b[1]);
    }

    private static int[] subVec(int[] a, int[] b)
    {
        return new int[]{a[0] - b[0], a[1] - b[1]};
    }

    private static int[] scaleVec(int[] vector, int scale)
    {
        return new int[]{mulFixedLong(vector[0], scale), mulFixedLong(vector[1], scale)};
    }

    private static int[] projectVec(int[] vector, int[] axis)
    {
        int dot = dotVec(vector, axis);
        return scaleVec(axis, divFixed(dot, mulFixedLong(axis[0], axis[0]) + mulFixedLong(axis[1], axis[1])));
    }

    private static int vecLength(int[] vector)
    {
        return fixedSqrt(mulFixedLong(vector[0], vector[0]) + mulFixedLong(vector[1], vector[1]));
    }

    private static void addVec(int[] a, int[] b)
    {
        a[0] += b[0];
        a[1] += b[1];
    }

    private static int toPixel(int value)
    {
        if (value < 0)
        {
            return -(-value >> 13);
        }
        return value >> 13;
    }

    // fixed-point division with 13 fractional bits
    private static int divFixed(int dividend, int divisor)
    {
        if (dividend == 0)
        {
            return 0;
        }
        if (divisor == 0)
        {
            if (dividend < 0)
            {
                return -Integer.MAX_VALUE;
            }
            return Integer.MAX_VALUE;
        }
        int negativeDividend = 0;
        int negativeDivisor = 0;
        if (dividend < 0)
        {
            negativeDividend = 1;
            dividend = -dividend;
        }
        if (divisor < 0)
        {
            negativeDivisor = 1;
            divisor = -divisor;
        }
        int leadingZeros = 0;
        int trailingZeros = 0;
        for (; (dividend & 1 << 30 - leadingZeros) == 0; leadingZeros++)
        {
        }
        for (; (divisor & 1 << trailingZeros) == 0; trailingZeros++)
        {
        }
        int shift = 13 - (leadingZeros + trailingZeros);
        int quotient = (dividend << leadingZeros) / (divisor >> trailingZeros);
        int value;
        if (shift > 0)
        {
            value = quotient << shift;
        } else
        {
            value = quotient >> -shift;
        }
        if ((negativeDividend ^ negativeDivisor) == 1)
        {
            value = -value;
        }
        return value;
    }

    private static int mulFixedLong(int a, int b)
    {
        return (int) ((long) a * b >> 13);
    }

    private static int toFixed(int value)
    {
        if (value < 0)
        {
            return -(-value << 13);
        }
        return value << 13;
    }

    private static int fixedSqrt(int value)
    {
        int root = value + 8192 >> 1;
        for (int i = 0; i < 8; i++)
        {
            root = root + divFixed(value, root) >> 1;
        }
        return root;
    }

    private static int sinFixed(int angle)
    {
        int sign = 1;
        int x;
        if ((x = angle % 51470) < 0)
        {
            x += 51470;
        }
        if (x > 12867 && x <= 25735)
        {
            x = 25735 - x;
        } else if (x > 25735 && x <= 25735 + 12867)
        {
            x -= 25735;
            sign = -1;
        } else if (x > 25735 + 12867)
        {
            x = 51470 - x;
            sign = -1;
        }
        int square = mulFixedLong(x, x);
        return sign * mulFixedLong(mulFixedLong(mulFixedLong(62, square) - 1360, square) + 8192, x);
    }

    private static int cosFixed(int angle)
    {
        return sinFixed(12867 - angle);
    }

    private static String[] splitText(String text, String separator)
    {
        int count = 1;
        int from = 0;
        int index;
        do
        {
            if ((index = text.indexOf(separator, from)) != -1)
            {
                count++;
                from = index + separator.length();
            }
        } while (index != -1);
        String[] parts = new String[count];
        int part = 0;
        int start = 0;
        int next;
        do
        {
            if ((next = text.indexOf(separator, start)) != -1)
            {
                parts[part] = text.substring(start, next);
                start = next + separator.length();
                part++;
            }
        } while (next != -1);
        parts[part] = text.substring(start, text.length());
        return parts;
    }
}
