/*
 * Serves as the game's screen and menu callback handler, and also as a static helper for images
 * and drawing. Instance methods take a numeric screen state from the caller. Screen 4 passes its
 * updates, painting, keys and loading to GameCanvas, screen 5 alternates between returning
 * pendingCode and switching the game to state 1, and menu screens get their items, titles, help
 * pages and layout here. Sound follows the screen through playTrackFor, and lastTrack keeps a
 * matching track from restarting. The static half turns raw resources into Images by writing
 * uncompressed PNG bytes from palette, RGB or RGBA pixels, and keeps a sprite rectangle table and
 * a clip rectangle. Drawing goes through the Graphics set by bind, so bind and initImages must run
 * before the drawing helpers.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer implements MoveListener {

    /**
     * Receives changeState(1) when screen 5 is left in updateScreen.
     */
    private DCStrikeStandalone game;

    /**
     * Shared with GameCanvas by setPanel. updateScreen resets it on screen 5, and loadAssets reads
     * its font table through GameCanvas.panel.
     */
    private ProgressBar panel;
    /**
     * Menu passed to the last enterState call. onCommand reads its option 1 for button 4, so
     * enterState has to run before that button arrives.
     */
    private MenuList enteredMenu;
    /**
     * Set by reset and consumed by the next updateScreen call, so the first-frame checks run once
     * per reset.
     */
    private boolean pendingReset;

    // last track started by playTrackFor
    private int lastTrack = -1;

    // key state
    private boolean backPressed;

    // menu transition state
    private int pendingCode;

    /**
     * Last value mapped by setCommand (2, 3, 4 or 8). takesFirstBranch reads it once for screen 8
     * and replaces it with -1.
     */
    private int commandCode;

    /**
     * Indexed in step with helpTextIds by prepareMenu, and on its own by addPanelItem for screen
     * 8.
     */
    private static final int[] helpTitleIds = {802, 803, 804, 805};

    private static final int[] helpTextIds = {806, 807, 808, 810};

    /**
     * Set by loadStepCount for screen 0 and cleared by the next finishStepCount for screen 4, so
     * that one call reports no steps.
     */
    private static boolean introShown;

    /**
     * Points to the most recently constructed renderer.
     */
    public static Renderer instance;
    /**
     * Guards the one-time font and label setup in loadAssets.
     */
    private static boolean initialized;

    static {
        short[] defaults = {0, 0, 0, 0, 1, 7, 32767, 0, 0};
        new Hashtable();
    }

    /**
     * GameCanvas resources are loaded before this object is published as instance. With lastTrack
     * at -1, the first playTrackFor call that has a real track starts it.
     */
    public Renderer(DCStrikeStandalone game) {
        this.game = game;
        lastTrack = -1;
        GameCanvas.loadResources();
        instance = this;
    }

    /**
     * Must run before loadAssets for screen 0, which reads the font table through
     * GameCanvas.panel.
     */
    public final void setPanel(ProgressBar panel) {
        this.panel = panel;
        GameCanvas.panel = panel;
    }

    /**
     * Does no work itself; the next updateScreen call sees the flag and runs the first-frame
     * branch.
     */
    public final void reset() {
        pendingReset = true;
        lastTrack = -1;
    }

    /**
     * Returns -1 when nothing changes. On screen 4, an advance result of 1 becomes 2, a result of
     * 2 becomes -2, and any other result falls through to -1. Screen 5 alternates on each call:
     * one call resets the panel and returns pendingCode, and the next calls changeState(1) and
     * returns -1.
     */
    public final int updateScreen(int state, int elapsed) {
        // The first frame after reset either checks the two soft keys for 9 on screen 4, or starts
        // that screen's track.
        if (pendingReset) {
            pendingReset = false;
            if (state == 4) {
                // On screen 4 the reset path never calls playTrackFor. If soft key 1 or 3 reads 9,
                // the frame returns 2 without calling advance.
                if ((GameCanvas.getSoftKey(1) == 9) || (GameCanvas.getSoftKey(3) == 9)) {
                    return 2;
                }
            } else {
                playTrackFor(state);
            }
        }
        switch (state) {
            case 4:
                int status;
                if ((status = GameCanvas.advance(elapsed)) == 1) {
                    return 2;
                } else if (status == 2) {
                    return -2;
                }
                break;
            case 5:
                // backPressed flips on each call, so screen 5 yields pendingCode on one frame and
                // leaves for state 1 on the following one.
                if (backPressed) {
                    backPressed = false;
                    game.changeState(1);
                } else {
                    backPressed = true;
                    panel.reset();
                    return pendingCode;
                }
                break;
        }
        return -1;
    }

    /**
     * Only screen 4 draws in this method; other states draw nothing here.
     */
    public final void paintScreen(int state, Graphics g) {
        switch (state) {
            case 4:
                GameCanvas.drawScene(g);
                break;
        }
    }

    /**
     * Screen 4 enters the game before playTrackFor asks GameCanvas.getGameTrack for its track. The
     * menu is stored for onCommand.
     */
    public final void enterState(int from, int state, MenuList menu) {
        switch (state) {
            case 4:
                GameCanvas.enterGame();
                break;
        }
        playTrackFor(state);
        this.enteredMenu = menu;
    }

    /**
     * Key events reach GameCanvas only on screen 4; other states drop them.
     */
    public final void onKeyEvent(int state, int key, int action) {
        switch (state) {
            case 4:
                GameCanvas.queueKey(key, action);
                break;
        }
    }

    /**
     * Screen 8 consumes commandCode. It returns true only when GameCanvas.canContinue holds and
     * the last mapping was not 8, that is, not from code -257 or 5. A second call with no new
     * setCommand sees -1, which passes the cmd test.
     */
    public final boolean takesFirstBranch(int state) {
        switch (state) {
            case 7:
                return false;
            case 8:
                int cmd = commandCode;
                commandCode = -1;
                if (GameCanvas.canContinue() && cmd != 8) {
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Menus with style 4 or 5 get a filled 128 by 128 background, and other menus get the IconSet
     * backdrop, before the menu paints itself on top.
     */
    public final void paintMenu(int state, Graphics g, MenuList menu) {
        if (isFramed(menu)) {
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 128);
        } else {
            IconSet.getInstance(0);
            IconSet.drawBackdrop(g);
        }
        menu.paint(g);
    }

    /**
     * Button 4 turns option 1 of the entered menu into a sound setting: 3 when the option is
     * nonzero, 0 otherwise. The same value goes to both sound calls before a sound plays. Button 5
     * and any unlisted button do nothing.
     */
    public final void onCommand(int state, int button) {
        switch (button) {
            case 3:
            case 6:
                GameCanvas.selectGame(5);
                return;
            case 4:
                GameCanvas.stopSoundIfZero((enteredMenu.selectedOption[1] != 0 ? 3 : 0));
                GameCanvas.setSoundEnabled((enteredMenu.selectedOption[1] != 0 ? 3 : 0));
                GameCanvas.playSound(65554, 1);
                return;
            case 5:
                return;
            case 7:
                GameCanvas.selectGame(7);
                break;
        }
    }

    public final String labelFor(int state, int textId, int index) {
        return GameCanvas.loadString(textId);
    }

    /**
     * In phase 2, screen 0's option 1 becomes 1 when the sound volume is nonzero and 0 when it is
     * zero. This is the reverse of the mapping onCommand applies for button 4.
     */
    public final void applyState(int state, MenuList menu, int phase) {
        if (phase == 2) {
            int soundOn = (GameCanvas.getSoundVolume() == 0 ? 0 : 1);
            switch (state) {
                case 0:
                    menu.selectedOption[1] = soundOn;
                    break;
            }
        }
    }

    public final boolean canGoBack(int state) {
        return true;
    }

    public final boolean takesSwitchTarget(int state, int i) {
        return false;
    }

    /**
     * Screen 0 reports GameCanvas.countLoadSteps and marks introShown; other states report no
     * steps.
     */
    public final int loadStepCount(int state) {
        switch (state) {
            case 0:
                int steps = GameCanvas.countLoadSteps();
                introShown = true;
                // Before the fonts are set up, at least one step is reported, even with nothing to
                // load.
                if (steps <= 0) {
                    if (!initialized) {
                        return 1;
                    }
                }
                return steps;
        }
        return 0;
    }

    /**
     * The one-time setup runs only on step 0 while initialized is false, so later loads of screen
     * 0 skip it. Each call for screen 0 then asks GameCanvas for its next batch.
     */
    public final void loadAssets(int state, int step) {
        switch (state) {
            case 0:
                if (step == 0 && !initialized) {
                    GameCanvas.loadImage(-1);
                    GameCanvas.readResource(-1);
                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    Object[][] table = GameCanvas.panel.getFontTable();
                    // For i from 1 to 3, slot i holds font table entry i-1, so the indices used by
                    // measureText and drawLabelAt are shifted by one against that table.
                    Object[][] entry = new Object[5][];
                    entry[1] = table[0];
                    entry[2] = table[1];
                    entry[3] = table[2];
                    try {
                        Object[] scoreEntry = new Object[3];
                        MenuList.initFontData(scoreEntry, font, 12290218, 6715255);
                        entry[4] = scoreEntry;
                    } catch (IOException e) {
                        // leave the last slot empty
                    }
                    // labels[0] stays null. Entry 4 stays null if loading the font data fails, and
                    // labelHeight reads labels[1].
                    labels = entry;
                    initialized = true;
                }
                GameCanvas.loadNextBatch();
                break;
        }
    }

    public final void releaseAssets(int state) {
    }

    public final int finishStepCount(int state) {
        switch (state) {
            case 4:
                // The first call after loadStepCount returns 0 and clears the flag. Later calls
                // return countLoadSteps.
                if (introShown) {
                    introShown = false;
                    return 0;
                }
                return GameCanvas.countLoadSteps();
        }
        return 0;
    }

    public final int finishPercent(int state) {
        return 0;
    }

    /**
     * Pausing stops and clears sound, silences GameCanvas and forgets lastTrack. Resuming only
     * resets GameController timing; no track is started here.
     */
    public final void setPaused(boolean paused) {
        if (paused) {
            GameCanvas.stopAndClearSound();
            GameCanvas.silence();
            lastTrack = -1;
        } else
            GameController.instance.resetTiming();
    }

    public static void setStyle(MenuList menu, int style) {
        menu.setStyle(style);
    }

    public final void finishLoading(int state) {
        switch (state) {
            case 4:
                GameCanvas.loadNextBatch();
                break;
        }
    }

    /**
     * Only screen 4 has a track; every other state selects -1.
     */
    public final void playTrackFor(int state) {
        int track = -1;
        switch (state) {
            case 4:
                track = GameCanvas.getGameTrack();
                break;
        }
        // Track -1 stops the sound. A track equal to lastTrack is not restarted, which is why
        // reset and setPaused reset lastTrack to -1.
        if (track == -1)
            GameCanvas.stopAndClearSound();
        else if (track != lastTrack)
            GameCanvas.playSound(track, 0);
        lastTrack = track;
    }

    /**
     * Styles 4 and 5 are the framed menus that paintMenu gives a plain background and layoutMenu
     * centres.
     */
    private static boolean isFramed(MenuList list) {
        return (list.style == 4 || list.style == 5);
    }

    // items 2 and 3 of menu 0 are hidden
    private static boolean isShown(int state, int index) {
        switch (state) {
            case 0:
                if (index == 1)
                    return true;
                else if (index == 2)
                    return false;
                else if (index == 3)
                    return false;
                break;
            default:
                break;
        }
        return true;
    }

    public final void setupPanelMenu(int state, MenuList menu, int mode, int size, int align) {
        menu.setup(mode, size, align);
    }

    /**
     * An image replaces the text: the title text is passed as null whenever an image is given.
     */
    public final void applyTitle(int state, MenuList menu, String text, Image image, int align) {
        menu.setTitle((image == null ? text : null), image, align);
    }

    /**
     * Writes the command straight into the menu's soft key slot.
     */
    public final void setSlot(MenuList menu, int command, int slot) {
        menu.softKeyIds[slot] = command;
    }

    /**
     * Items that isShown hides are never passed to the menu.
     */
    public final void addItem(int state, MenuList menu, int index, int type, String text, int button) {
        if (isShown(state, index))
            menu.setItem(index, type, text, button);
    }

    public final void addOptionItem(int state, MenuList menu, int index, String text, String[] options, int button) {
        if (isShown(state, index)) {
            menu.setOptionItem(index, text, options, button);
        }
    }

    public final void setMenuStyle(MenuList menu, int style) {
        menu.setStyle(style);
    }

    /**
     * Non-framed menus cover the whole 128 by 128 screen. Framed menus take their own measured
     * size and are centred in the area above one text line. Example: with a line height of 16,
     * available is 112, and a 100 by 60 menu lands at x 14, y 26.
     */
    public final void layoutMenu(int state, MenuList list) {
        int width = 128;
        int height = 128;
        int x = 0;
        int y = 0;

        if (isFramed(list)) {
            int available = 128 - GameCanvas.getLineHeight();
            width = list.measureWidth(128);
            height = list.measureHeight(width, available);
            x = (128 - width) >> 1;
            y = (available - height) >> 1;
        }
        list.setOrigin(x, y, width, height);
    }

    public final boolean isKeptInHistory(int state) {
        return true;
    }

    public final void paintLoading(Graphics g, int percent, int from, int to) {
        ProgressBar.drawProgress(g, percent);
    }

    /**
     * Maps an incoming code to a command: -259 or 7 gives 3, -260 or 8 gives 4, -257 or 5 gives 8,
     * and anything else gives 2. The result is kept for takesFirstBranch and passed to
     * GameCanvas.selectGame.
     */
    public final void setCommand(int code) {
        commandCode = 2;
        if (code == -259 || code == 7) {
            commandCode = 3;
        } else if (code == -260 || code == 8) {
            commandCode = 4;
        } else if (code == -257 || code == 5) {
            commandCode = 8;
        }
        GameCanvas.selectGame(commandCode);
    }

    /**
     * Sets the value that screen 5 returns from updateScreen on its next returning frame.
     */
    public final void resetPendingButton() {
        pendingCode = -2;
    }

    /**
     * Screens 6, 9 and 10 become single-item help pages at index 0, 1 or 2. The size is forced to
     * 1, the title comes from helpTitleIds and the one text item from helpTextIds. Other screens
     * pass their setup through unchanged.
     */
    public final void prepareMenu(int state, MenuList list, int mode, int size, int align) {
        int labelIndex = -1;
        switch (state) {
            case 6:
                labelIndex = 0;
                break;
            case 9:
                labelIndex = 1;
                break;
            case 10:
                labelIndex = 2;
                break;
        }
        if (labelIndex != -1) {
            list.setup(mode, 1, align);
            list.setTitle(GameCanvas.loadString(helpTitleIds[labelIndex]), null, 1);
            list.setItem(0, 1, GameCanvas.loadString(helpTextIds[labelIndex]), -1);
        } else {
            list.setup(mode, size, align);
        }
    }

    /**
     * Screen 7 replaces item texts. Item 1 loads the saved game and appears only when
     * GameCanvas.canContinue holds, items 2 to 4 get fixed strings, and item 5 is dropped. Indices
     * not listed keep the caller's text.
     */
    public final void addPanelItem(int state, MenuList list, int index, int type, String text, int button) {
        int baseLabel;
        // For screen 8, items 0 to 2 take their text from helpTitleIds and items 3 to 7 add no item.
        if (state == 8) {
            baseLabel = -1;

            switch (index) {
                case 0:
                    baseLabel = 0;
                    break;
                case 1:
                    baseLabel = 1;
                    break;
                case 2:
                    baseLabel = 2;
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    return;
            }

            if (baseLabel != -1) {
                text = GameCanvas.loadString(helpTitleIds[baseLabel]);
            }
        }
        if (state == 7) {
            switch (index) {
                case 1:
                    GameCanvas.loadGame(true);
                    if (GameCanvas.canContinue()) {
                        baseLabel = 798;
                    } else {
                        return;
                    }
                    text = GameCanvas.loadString(baseLabel);
                    break;
                case 2:
                    text = GameCanvas.loadString(799);
                    break;
                case 3:
                    text = GameCanvas.loadString(800);
                    break;
                case 4:
                    text = GameCanvas.loadString(801);
                    break;
                case 5:
                    return;
            }
        }
        list.setItem(index, type, text, button);
    }

    /**
     * Static form of the rule in applyTitle: an image wins over text.
     */
    public static void setTitle(MenuList menu, String text, Image image, int align) {
        menu.setTitle(image == null ? text : null, image, align);
    }

    /**
     * Font entries built by loadAssets. measureText and drawLabelAt index it directly, so
     * loadAssets must have run before any text is measured or drawn.
     */
    private static Object[][] labels;

    public static final void loadResources() {
        GameCanvas.loadResources();
    }

    public static final void deleteSave() {
        GameCanvas.deleteSave();
    }

    /**
     * Holds one colour array per palette. Each entry packs red, green and blue into the top three
     * bytes with 255 in the low byte, and encodePng reads the top three bytes back.
     */
    private static int[][] palettes;

    /**
     * The index resource lists 4-byte big-endian resource ids, one per palette. length >> 2 gives
     * their count, and trailing bytes beyond a multiple of 4 are ignored. Each palette resource
     * holds 3 bytes per colour, so 12 bytes give 4 colours.
     */
    public static void loadPalettes() {
        byte[] data;
        int count = (data = GameCanvas.readResource(196610)).length >> 2;
        palettes = new int[count][];
        int pos = 0;
        for (int p = 0; p < count; p++) {
            // Only the first byte is used unmasked; its sign extension is pushed out by the shift
            // into the top byte.
            int id = (data[pos++] << 24) | ((data[pos++] & 255) << 16) | ((data[pos++] & 255) << 8) | (data[pos++] & 255);
            byte[] paletteRaw = GameCanvas.readResource(id);
            int i = paletteRaw.length / 3;
            palettes[p] = new int[i];
            while (--i >= 0)
                palettes[p][i] = (paletteRaw[i * 3] << 24) | ((paletteRaw[i * 3 + 1] & 255) << 16) | ((paletteRaw[i * 3 + 2] & 255) << 8) | 255;
        }
    }

    /**
     * Returns null for resId -1. Otherwise the high nibble of byte 0 plus one gives a frame count,
     * bytes 1 to 4 give a big-endian resource id, and byte 5 gives the type. The scale is
     * multiplied by the frame count: a byte 0 of 0x20 with scale 65536 (1.0) gives 3 frames and a
     * factor of 196608, that is 3.0.
     */
    public static Image loadImage(int resId, int variant, int scale) {
        Image img = null;
        if (resId != -1) {
            byte[] data = GameCanvas.readResource(resId);
            int frameCount = (data[0] >> 4) + 1;
            img = Renderer.decodeImage(((data[1] << 24) | ((data[2] & 255) << 16) | ((data[3] & 255) << 8) | (data[4] & 255)), (data[5] & 255), 0, ((scale * frameCount)));
        }
        return img;
    }

    private static int opCount;

    private static Vector cache = new Vector(16, 16);

    public static void pushOp() {
        int idx = opCount * 5;
        int slot = ((int[]) null)[idx++];
        int resId = ((int[]) null)[idx++];
        int type = ((int[]) null)[idx++];
        int flags = ((int[]) null)[idx++];
        int scale = ((int[]) null)[idx];

        if (cache.elementAt(slot) == null) {
            cache.setElementAt(Renderer.decodeImage(resId, type, flags, (scale << 16)), slot);
        }
        ++opCount;
        if (opCount == 0) {
            opCount = 0;
        }
    }

    /**
     * Type 253 goes to GameCanvas.loadImage unchanged. Other types begin with a 2-byte big-endian
     * row size. Types below 254 are palette indices using palettes[type], with pixels after a
     * 10-byte header. Type 254 is RGB and 255 is RGBA, each with pixels right after the row size.
     * Example: an RGB resource of 2 + 480 bytes with row size 16 holds 480 / 16 / 3 = 10 rows.
     */
    private static final Image decodeImage(int resId, int type, int flags, int scale) {
        Image img = null;
        if (type == 253) {
            img = GameCanvas.loadImage(resId);
        } else {
            byte[] data = GameCanvas.readResource(resId);
            int rowSize = (data[0] << 8) | (data[1] & 255);
            byte[] png;
            if (type < 254) {
                png = Renderer.encodePng(palettes[type], data, rowSize, (data.length - 10) / rowSize, -1, 10, flags, scale);
            } else {

                int rows = (data.length - 2) / rowSize;
                if (type == 254) {
                    rows = rows / 3;
                } else {
                    rows = rows >> 2;
                }
                png = Renderer.encodePng(null, data, rowSize, rows, type, 2, flags, scale);
            }
            img = Image.createImage(png, 0, png.length);
        }

        return img;
    }

    /*
     * Builds an uncompressed PNG (stored deflate blocks) from palette indices
     * (mode -1), RGB (mode 254) or RGBA (mode 255) source data, scaled by a
     * 16.16 fixed point factor and optionally flipped.
     */
    private static byte[] encodePng(int[] argbPalette, byte[] data, int rowSize, int numRows, int mode, int offset,
            int flags, int scale) {
        // Bit 0 of flags mirrors horizontally and bit 1 vertically. Both apply to the output
        // coordinate before scaling.
        boolean flipX = (flags & 1) > 0;
        boolean flipY = (flags & 2) > 0;
        // True for palette data with a header in front of the pixels, as decodeImage passes with
        // offset 10. It enables the fast path below.
        boolean nonrgb = (mode == -1 && offset != 0);
        // bpp counts output bytes per pixel and planes counts input bytes per pixel. Palette mode
        // uses 1 and 1, RGB reads 3 and writes 4, and RGBA reads and writes 4.
        int bpp = 4;
        int planes = 4;
        int palLength = 0;
        if (mode == -1) {
            bpp = planes = 1;
            // PLTE takes 3 bytes per colour plus 12 for length, type and CRC. tRNS takes 13: 4
            // length, 4 type, 1 value and 4 CRC.
            palLength = ((argbPalette.length * 3) + 4 + 4 + 4 + 1 + 4 + 4 + 4);
        } else if (mode == 254) {
            planes = 3;
        }
        int inPitch = rowSize;
        // Scale is 16.16 fixed point, with 65536 meaning 1.0. A row size of 10 at 98304 (1.5)
        // gives 15 pixels, and any result below 1 is raised to 1.
        int outWidth = ((rowSize * scale) >> 16);
        if (outWidth <= 0) {
            outWidth = 1;
        }
        int outHeight = ((numRows * scale) >> 16);
        if (outHeight <= 0) {
            outHeight = 1;
        }
        // each stored deflate block holds whole rows
        int max = (65531 - (65531 % ((outWidth * bpp) + 1)));
        // Each output row is width times bpp bytes plus one filter byte. Example: 16 palette
        // pixels make 17-byte rows, 65531 % 17 = 13, so max is 65518. Sixteen rows then give a
        // totalLen of 272, which fits in one block.
        int totalLen = ((outWidth * outHeight * bpp) + outHeight);
        int idatBlocks = (totalLen - 1) / max + 1;
        // idatLen adds the 2-byte zlib header, the 4-byte Adler-32 and a 5-byte header per stored
        // block, so the example above gives 272 + 6 + 5 = 283.
        int idatLen = totalLen + 6 + (5 * idatBlocks);
        // 57 covers the 8-byte signature, the 25-byte IHDR, the 12 bytes of IDAT length, type and
        // CRC, and the 12-byte IEND.
        byte[] png = new byte[idatLen + 57 + palLength];
        int pnglen = 0;
        // ---------------------------------
        // PNG SIGNATURE
        // ---------------------------------
        png[pnglen++] = (byte) 0x89;
        png[pnglen++] = (byte) 'P';
        png[pnglen++] = (byte) 'N';
        png[pnglen++] = (byte) 'G';
        png[pnglen++] = (byte) 0x0D;
        png[pnglen++] = (byte) 0x0A;
        png[pnglen++] = (byte) 0x1A;
        png[pnglen++] = (byte) 0x0A;
        // ---------------------------------
        // IHDR CHUNK
        // ---------------------------------
        final int IHDR_SIZE = 13;
        // size
        png[pnglen++] = (byte) 0x00;
        png[pnglen++] = (byte) 0x00;
        png[pnglen++] = (byte) 0x00;
        png[pnglen++] = (byte) IHDR_SIZE;
        // chunk type
        final int hstart = pnglen;
        png[pnglen++] = (byte) 'I';
        png[pnglen++] = (byte) 'H';
        png[pnglen++] = (byte) 'D';
        png[pnglen++] = (byte) 'R';
        // width
        png[pnglen++] = (byte) 0;
        png[pnglen++] = (byte) 0;
        png[pnglen++] = (byte) (outWidth >> 0x08);
        png[pnglen++] = (byte) (outWidth);
        // height
        png[pnglen++] = (byte) 0;
        png[pnglen++] = (byte) 0;
        png[pnglen++] = (byte) (outHeight >> 0x08);
        png[pnglen++] = (byte) (outHeight);
        // bit depth
        png[pnglen++] = (byte) (0x08);
        // colour type
        png[pnglen++] = (byte) ((mode == -1) ? 3 : 6);
        // compression method (always deflate)
        png[pnglen++] = (byte) 0;
        // filter method
        png[pnglen++] = (byte) 0;
        // interlace method
        png[pnglen++] = (byte) 0;
        // CRC 4 bytes
        int crc = crc32(png, hstart, pnglen - hstart);
        png[pnglen++] = (byte) (crc >> 24);
        png[pnglen++] = (byte) (crc >> 16);
        png[pnglen++] = (byte) (crc >> 8);
        png[pnglen++] = (byte) (crc);
        if (mode == -1) {
            // ---------------------------------
            // PLTE - Palette CHUNK
            // ---------------------------------
            int plteSize = argbPalette.length * 3;
            // size
            png[pnglen++] = (byte) 0;
            png[pnglen++] = (byte) 0;
            png[pnglen++] = (byte) (plteSize >> 8);
            png[pnglen++] = (byte) (plteSize);
            // chunk type
            png[pnglen++] = (byte) 'P';
            png[pnglen++] = (byte) 'L';
            png[pnglen++] = (byte) 'T';
            png[pnglen++] = (byte) 'E';
            // palette entries
            for (int i = 0; i < argbPalette.length; ++i) {
                // Each palette entry drops its low byte and writes red, green and blue.
                png[pnglen++] = (byte) (argbPalette[i] >> 24);
                png[pnglen++] = (byte) (argbPalette[i] >> 16);
                png[pnglen++] = (byte) (argbPalette[i] >> 8);
            }
            // CRC 4 bytes
            crc = crc32(png, pnglen - plteSize - 4, plteSize + 4);
            png[pnglen++] = (byte) (crc >> 24);
            png[pnglen++] = (byte) (crc >>> 16);
            png[pnglen++] = (byte) (crc >>> 8);
            png[pnglen++] = (byte) (crc);
            /*
             * tRNS Chunk (contains 1 byte transparency value)
             */
            // size
            png[pnglen++] = (byte) 0;
            png[pnglen++] = (byte) 0;
            png[pnglen++] = (byte) 0;
            png[pnglen++] = (byte) 1;
            // chunk type
            png[pnglen++] = (byte) 't';
            png[pnglen++] = (byte) 'R';
            png[pnglen++] = (byte) 'N';
            png[pnglen++] = (byte) 'S';
            // value
            png[pnglen++] = (byte) 0;
            // CRC 4 bytes
            crc = crc32(png, pnglen - 5, 5);
            // The single tRNS byte gives palette index 0 an alpha of 0, so that colour is
            // transparent. The CRC spans the type and that one byte.
            png[pnglen++] = (byte) (crc >> 24);
            png[pnglen++] = (byte) (crc >>> 16);
            png[pnglen++] = (byte) (crc >>> 8);
            png[pnglen++] = (byte) (crc);
        }
        // ---------------------------------
        // IDAT CHUNK
        // ---------------------------------
        png[pnglen++] = (byte) (idatLen >> 24);
        png[pnglen++] = (byte) (idatLen >> 16);
        png[pnglen++] = (byte) (idatLen >> 8);
        png[pnglen++] = (byte) (idatLen);
        // dstart marks the IDAT type for the chunk CRC. The bytes 0x78 0x01 form a zlib header for
        // deflate with a 32K window and no preset dictionary.
        final int dstart = pnglen;
        png[pnglen++] = (byte) 'I';
        png[pnglen++] = (byte) 'D';
        png[pnglen++] = (byte) 'A';
        png[pnglen++] = (byte) 'T';
        // zlib header (2 bytes)
        png[pnglen++] = (byte) 0x78;
        png[pnglen++] = (byte) 0x01;
        // Adler-32 starts at 1 and is updated block by block over the uncompressed bytes, filter
        // bytes included.
        int adler = 1;
        int currentLen = max;
        int nn = 0;
        // The fast path covers unscaled, unflipped palette data that has a header. In that case
        // the Adler-32 and CRC are taken from the resource rather than computed.
        boolean fastCopy = (scale == 65536 && flags == 0 && nonrgb);
        // copyLen plus the filter byte is one output row; the row loop advances j by both to count
        // the bytes placed in the current block.
        int copyLen = bpp * outWidth;
        for (int nblock = 0; nblock < idatBlocks; ++nblock) {
            if (nblock == idatBlocks - 1) {
                // final block
                png[pnglen] = (byte) 0x01;
                // Non-final blocks keep a header byte of 0 because a new byte array starts zeroed.
                // Only the last block sets the final-block bit and takes the leftover length, a
                // whole max when totalLen is a multiple of it.
                currentLen = (totalLen - 1) % max + 1;
            }
            pnglen++;
            // stored block length and its complement
            png[pnglen++] = (byte) currentLen;
            png[pnglen++] = (byte) (currentLen >> 8);
            // The length was just written little-endian, and its ones' complement follows. For 272
            // that is 0x10 0x01, then 0xEF 0xFE.
            int inverted = currentLen ^ 0xFFFF;
            png[pnglen++] = (byte) inverted;
            png[pnglen++] = (byte) (inverted >> 8);
            // Rows carry across blocks through nn. A block ends once its rows fill currentLen,
            // which holds a whole number of rows because max does.
            for (int j = 0; nn < outHeight && j < currentLen; j += copyLen, ++nn) {
                ++j;
                pnglen++; // filtering type 0
                // Sampling is nearest neighbour: the output coordinate, flipped if asked, is
                // divided by the scale. At 1.5, output row 14 reads source row 14 * 65536 / 98304
                // = 9.
                int srcY = flipY ? outHeight - nn - 1 : nn;
                if (scale != 65536) {
                    srcY = (srcY << 16) / scale;
                }
                int iyoff = srcY * inPitch;
                for (int dx = 0; dx < outWidth; dx++) {
                    int srcX = flipX ? outWidth - dx - 1 : dx;
                    if (scale != 65536) {
                        srcX = (srcX << 16) / scale;
                    }
                    // offset skips the resource header, and planes converts the pixel position to
                    // input bytes.
                    int src = offset + (iyoff + srcX) * planes;
                    png[pnglen++] = data[src];
                    if (mode != -1) {
                        png[pnglen++] = data[++src];
                        png[pnglen++] = data[++src];
                        // RGB sources get an opaque alpha of 0xFF.
                        png[pnglen++] = (mode == 255) ? data[++src] : (byte) 0xFF;
                    }
                }
            }
            if (!fastCopy) {
                // ---------------------------------
                // update the adler sum over this block
                // ---------------------------------
                int adlerB = adler >>> 16;
                int adlerA = adler & 0xFFFF;
                int end = pnglen;
                // The block's data is its last currentLen bytes, ending at pnglen. The filter
                // bytes, left zero by skipping them, count toward the sum.
                for (int n = pnglen - currentLen; n < end; n++) {
                    adlerA = (adlerA + (png[n] & 0xFF)) % 65521;
                    adlerB = (adlerB + adlerA) % 65521;
                }
                adler = (adlerB << 16) + adlerA;
            }
        }
        // On the fast path, bytes 2 to 9 of the resource must hold the Adler-32 and the IDAT CRC
        // of exactly this output.
        if (fastCopy) {
            // copy the adler sum and crc stored with the source data
            png[pnglen++] = data[2];
            png[pnglen++] = data[3];
            png[pnglen++] = data[4];
            png[pnglen++] = data[5];
            png[pnglen++] = data[6];
            png[pnglen++] = data[7];
            png[pnglen++] = data[8];
            // The last byte is written without advancing pnglen; the IEND step below adds one for
            // it.
            png[pnglen] = data[9];
        } else {
            // ---------------------------------
            // write the adler sum 4 bytes
            png[pnglen++] = (byte) (adler >> 24);
            png[pnglen++] = (byte) (adler >>> 16);
            png[pnglen++] = (byte) (adler >>> 8);
            png[pnglen++] = (byte) (adler);
            // The IDAT CRC runs from the type through the Adler-32.
            crc = crc32(png, dstart, pnglen - dstart);
            png[pnglen++] = (byte) (crc >> 24);
            png[pnglen++] = (byte) (crc >>> 16);
            png[pnglen++] = (byte) (crc >>> 8);
            png[pnglen] = (byte) (crc);
        }
        // ---------------------------------
        // IEND TERMINATION CHUNK
        // ---------------------------------
        pnglen += 5; // skip the zero length of the end chunk
        // chunk type
        png[pnglen++] = (byte) 'I';
        png[pnglen++] = (byte) 'E';
        png[pnglen++] = (byte) 'N';
        png[pnglen++] = (byte) 'D';
        // fixed CRC of the IEND chunk
        png[pnglen++] = (byte) 0xAE;
        png[pnglen++] = (byte) 0x42;
        png[pnglen++] = (byte) 0x60;
        png[pnglen] = (byte) 0x82;
        return png;
    }

    private static int[] crcTable;

    /**
     * Builds the reflected CRC-32 table with polynomial 0xEDB88320 on first use and keeps it. The
     * register starts at all ones and is inverted at the end, as PNG chunk CRCs require.
     */
    private static int crc32(byte[] data, int start, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0, m = 0; i < 256; ++i, m = i) {
                for (int j = 0; j < 8; ++j) {
                    if ((m & 1) != 0) {
                        m = 0xedb88320 ^ (m >>> 1);
                    } else {
                        m = (m >>> 1);
                    }
                    // Assigned on every inner pass; the value after the eighth shift is the one
                    // kept.
                    crcTable[i] = m;
                }
            }
        }
        int a = -1;
        length += start;
        for (int i = start; i < length; ++i) {
            // Masking after the XOR keeps only the low 8 bits, so sign extension of negative bytes
            // has no effect.
            a = ((a >>> 8) ^ (crcTable[(a ^ data[i]) & 255]));
        }
        return ~a; // crc32
    }

    /**
     * These helpers draw through graphics, so bind must have run first.
     */
    public static final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public static final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    /**
     * MIDP drawRect covers width + 1 by height + 1 pixels, so 1 is taken off to outline exactly w
     * by h.
     */
    public static final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    public static final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * One-pixel lines are drawn with fillRect, which covers exactly w pixels.
     */
    public static final void drawHLine(int x, int y, int w) {
        graphics.fillRect(x, y, w, 1);
    }

    public static final void drawVLine(int x, int y, int h) {
        graphics.fillRect(x, y, 1, h);
    }

    /**
     * Ids below 344 that have a rectangle entry report the stored width. All others, including
     * every id from 344 up, ask the Image itself.
     */
    public static final int getImageWidth(int id) {
        return (id < 344 && imageIndex[id] > 0 ? imageRects[imageIndex[id] + 2] : getImage(id).getWidth());
    }

    public static final int getImageHeight(int id) {
        return (id < 344 && imageIndex[id] > 0 ? imageRects[imageIndex[id] + 3] : getImage(id).getHeight());
    }

    /**
     * Stored x and y offsets shift the sprite before it is drawn with anchor 0, which MIDP treats
     * as top-left.
     */
    public static final void drawSprite(int id, int x, int y) {
        if (id < 344 && imageIndex[id] > 0) {
            x += imageRects[imageIndex[id]];
            y += imageRects[imageIndex[id] + 1];
        }
        graphics.drawImage(getImage(id), x, y, 0);
    }

    public static final void drawSpriteScaled(int sprite, int x, int y, int width, int height) {
        GameCanvas.drawSpriteScaled(sprite, x, y, width, height);
    }

    /**
     * Ids from 344 map to dynamicImages, as in getImage.
     */
    public static final void releaseImage(int id) {
        if (id >= 344) {
            dynamicImages[(id - 344)] = null;
        } else {
            images[id] = null;
        }
    }

    public static final int labelHeight() {
        return MenuList.measureFontHeight(labels[1]);
    }

    public static final int measureText(int index, String text) {
        return MenuList.measureTextWidth(labels[index], text);
    }

    public static final void drawLabelAt(int index, String text, int x, int y) {
        MenuList.drawText(labels[index], graphics, text, x, y, (Graphics.LEFT | Graphics.TOP));
    }

    /**
     * Keeps its own copy of the clip as x, y, width and height, and getClip reads this copy rather
     * than asking Graphics. Clip changes therefore go through setClip, intersectClip or bind.
     */
    private static int[] clipRect = new int[4];

    public static final void getClip(int[] clip) {
        System.arraycopy(clipRect, 0, clip, 0, 4);
    }

    public static final void setClip(int x, int y, int w, int h) {
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = w;
        clipRect[3] = h;
        applyClip();
    }

    private static final void applyClip() {
        graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

    /**
     * For each axis, trims the far edge to the new rectangle's end, then moves the near edge up to
     * its start. Example: a clip of x 0 width 128 with x 10 width 50 gives width 60, then x 10
     * width 50. The clip never grows.
     */
    public static final void intersectClip(int x, int y, int w, int h) {
        int startA;
        int diff;
        for (int i = 0; i < 2; ++i) {
            startA = (i == 0 ? x : y);
            diff = (clipRect[i] + clipRect[i + 2]) - (startA + (i == 0 ? w : h));
            if (diff > 0) {
                clipRect[i + 2] -= diff;
            }
            diff = startA - clipRect[i];
            if (diff > 0) {
                clipRect[i] += diff;
                clipRect[i + 2] -= diff;
            }
        }
        applyClip();
    }


    // ---------------------------------
    // IMAGE MANIPULATION
    // ---------------------------------
    private static Image[] images;

    private static int screenWidth;
    private static int screenHeight;

    private static Image[] dynamicImages;

    /**
     * Ids 0 to 343 address images. Ids from 344 address dynamicImages, which initImages creates
     * with a single slot, so only 344 is in range there.
     */
    public static final Image getImage(int id) {
        return (id >= 344 ? dynamicImages[(id - 344)] : images[id]);
    }

    /**
     * For each id, imageIndex holds the position in imageRects of its x offset, y offset, width
     * and height. 0 means no entry, which is why positions start at 1.
     */
    private static int[] imageIndex;
    private static short[] imageRects;

    public static Graphics canvasGraphics;

    /* Draw state. */
    static Graphics graphics;

    private static int viewWidth;
    private static int viewHeight;

    /**
     * init is read as groups of five ints: an id followed by its four rectangle values. imageRects
     * has 1377 = 1 + 344 * 4 slots, room for one entry per id after the unused slot 0. Ids not
     * listed keep index 0 and use their Image's own size.
     */
    public static final void initImages(int width, int height) {
        images = new Image[344 + 1];
        viewWidth = 128;
        viewHeight = 128;
        dynamicImages = new Image[1];
        int offset = 1;
        int[] init = GameCanvas.readIntArray(0);
        imageIndex = new int[344];
        imageRects = new short[1377];
        for (int i = 0; i < init.length; ) {
            imageIndex[init[i++]] = offset;
            // each entry holds x offset, y offset, width and height
            for (int x = 0; x < 4; ++x) {
                imageRects[offset++] = (short) init[i++];
            }
        }
    }

    public static void setImage(int i, Image img) {
        images[i] = img;
    }

    /**
     * Binds the drawing helpers to g and resets the view and the clip to the full 128 by 128
     * screen.
     */
    public static void bind(Graphics g) {
        canvasGraphics = g;
        screenWidth = 128;
        screenHeight = 128;
        graphics = canvasGraphics;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = viewWidth;
        clipRect[3] = viewHeight;
        applyClip();
    }
}
