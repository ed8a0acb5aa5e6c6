import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game headless in MicroEmulator, in this JVM, with the frame loop stopped: the tests
 * drive frames, keys and painting themselves. The JAD property DCHOC-16 is set (job 13).
 */
final class Phone {
   // Flow screens, as src/main/packs/flow.txt numbers them.
   static final int START = 0, MAIN = 1, OPTIONS = 2, HELP = 3, HELP_PAGE = 4, ABOUT_PICTURE = 7,
         ABOUT_TEXT = 8, WARNING = 9, GAME_MENU = 10, GAME = 11, LEAVING = 12;
   // Soft keys and keys as GameCanvas gets them.
   static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

   /**
    * The MIDlet built by fresh(), shared by all tests in this JVM so it starts only once.
    */
   static DCStrikeStandalone game;
   static GameCanvas canvas;
   private static Image screen;

   /** Starts the MIDlet once, stops its loop and starts each test from an empty record store. */
   static void fresh() throws Exception {
      // Only the first call starts the MIDlet; later calls only reset the record store, the sound,
      // the random and the flow.
      if (game == null) {
         File jad = File.createTempFile("bowling", ".jad");
         jad.deleteOnExit();
         try (FileWriter out = new FileWriter(jad)) {
            out.write("DCHOC-16: 1\n");
         }
         // With the system class loader, GameController.instance and the casts here use the
         // classes the MIDlet loaded; otherwise the casts would fail. The 128x128 device matches
         // the screen image.
         org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "128", "128",
               "--propertiesjad", jad.getPath(), "DCStrikeStandalone"});
         // Waits at most 200 × 20 ms = 4 s for the MIDlet and its flow state (data[10]); on a
         // timeout it goes on and the lines after it fail.
         for (int i = 0; i < 200 && (GameController.instance == null || ((DCStrikeStandalone) GameController.instance).data[10] == null); i++) {
            Thread.sleep(20);
         }
         game = (DCStrikeStandalone) GameController.instance;
         // The frame loop is stopped here, and the sleep lets a frame under way end before the
         // tests drive frames.
         game.pauseApp();
         Thread.sleep(100);
         canvas = (GameCanvas) Display.getDisplay(game).getCurrent();
         screen = Image.createImage(128, 128);
      }
      // Deleting a store that does not exist throws; that is ignored, since the store is gone
      // either way.
      try {
         RecordStore.deleteRecordStore("gamedata0");
      } catch (Exception e) {
      }
      // Read back from the emptied store, so each test starts with no progress and no game to
      // continue.
      GameCanvas.loadGame(true);
      GameCanvas.setSoundEnabled(0);
      // The same throws each run: the computer's balls, the ball's start and the aim's wobble.
      set(GameCanvas.class, null, "random", new java.util.Random(7));
      // The flow restarts at screen 0 (START) each test.
      GameCanvas.initFlow(game.data, 0, game);
   }

   /** The flow's start: the sound question answered, at the main menu. */
   static void toMainMenu() throws Exception {
      fresh();
      waitFor(START);
      press(DOWN);
      press(LEFT_SOFT);
      waitFor(MAIN);
   }

   static void frames(int count) {
      for (int i = 0; i < count; i++) {
         // Each frame is 20 ms of game time and is painted into screen, so pixel() and shows()
         // read the last frame.
         game.update(20);
         game.render(screen.getGraphics());
      }
   }

   static Graphics graphics() {
      return screen.getGraphics();
   }

   static int pixel(int x, int y) {
      int[] rgb = new int[1];
      screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      // Alpha is dropped, so colours compare as 0xRRGGBB.
      return rgb[0] & 0xffffff;
   }

   /** Whether any pixel of the last frame has that colour. */
   static boolean shows(int rgb) {
      for (int p : pixels(screen)) {
         if ((p & 0xffffff) == rgb) {
            return true;
         }
      }
      return false;
   }

   /** Whether the last frame, painted over the frames before it, is what the current screen paints alone. */
   static boolean paintsWholeFrame() {
      Image alone = Image.createImage(128, 128);
      Graphics g = alone.getGraphics();
      // Magenta under the lone paint, so a pixel the screen leaves unpainted differs from the same
      // pixel of the frames before.
      g.setColor(0xff00ff);
      g.fillRect(0, 0, 128, 128);
      game.render(g);
      return java.util.Arrays.equals(pixels(screen), pixels(alone));
   }

   private static int[] pixels(Image image) {
      int[] pixels = new int[128 * 128];
      image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
      return pixels;
   }

   /**
    * Two frames after each press: a second key before a frame takes the first key is dropped.
    */
   static void press(int key) {
      canvas.keyPressed(key);
      canvas.keyReleased(key);
      frames(2);
   }

   /** Presses digit keys, for example "77273". */
   static void type(String digits) {
      for (char c : digits.toCharArray()) {
         // The char is the key code: '5' is 53 (FIRE), '2' is 50 (UP), '7' is 55.
         press(c);
      }
   }

   static int[] state() {
      return (int[]) game.data[10];
   }

   static boolean loading() {
      return ((boolean[]) game.data[0])[2];
   }

   static int current() {
      return state()[0];
   }

   /** Runs frames until the flow screen is current and built. */
   static void waitFor(int screen) {
      // Built means loading is over and state()[1] is -1. After 400 frames it stops waiting and
      // fails only if another screen is current.
      for (int i = 0; i < 400 && (current() != screen || loading() || state()[1] != -1); i++) {
         frames(1);
      }
      if (current() != screen) {
         throw new AssertionError("screen " + current() + " is current, not " + screen);
      }
   }

   static MenuList menu() {
      return (MenuList) game.data[11];
   }

   /** The text of a menu item, its lines joined with spaces, or null when it has none. */
   static String item(MenuList menu, int index) throws Exception {
      String[] lines = ((String[][]) get(MenuList.class, menu, "itemWrappedLines"))[index];
      // Runs of whitespace become one space, so the text matches however the item is wrapped.
      return lines == null ? null : String.join(" ", lines).replaceAll("\\s+", " ");
   }

   static String title(MenuList menu) throws Exception {
      return String.join(" ", (String[]) get(MenuList.class, menu, "titleLines"));
   }

   /** Moves the menu's focus onto the item with that text and selects it with the left soft key. */
   static void choose(String text) throws Exception {
      // Menus wrap, so up to 20 DOWN presses go round any menu of fewer items; it throws if the
      // text never gets the focus.
      for (int i = 0; i < 20 && !text.equals(item(menu(), menu().focusedIndex)); i++) {
         press(DOWN);
      }
      if (!text.equals(item(menu(), menu().focusedIndex))) {
         throw new AssertionError("no item " + text);
      }
      press(LEFT_SOFT);
   }

   static String softKey(boolean left) throws Exception {
      return (String) get(GameCanvas.class, null, left ? "leftSoftLabel" : "rightSoftLabel");
   }

   /**
    * A null of reads a static field.
    */
   static Object get(Class type, Object of, String name) throws Exception {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(of);
   }

   static void set(Class type, Object of, String name, Object value) throws Exception {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      field.set(of, value);
   }

   static Object call(Class type, String name, Class[] types, Object... args) throws Exception {
      Method method = type.getDeclaredMethod(name, types);
      method.setAccessible(true);
      // The receiver is null, so only static methods can be called.
      return method.invoke(null, args);
   }

   /** The game's own screen (GameCanvas.screenId): 13 result, 14 tip, 15 frame summary... */
   static int gameScreen() throws Exception {
      return (Integer) get(GameCanvas.class, null, "screenId");
   }

   /** A player's balls, two slots a frame (GameCanvas.playerRolls). */
   static int[] rolls(int player) throws Exception {
      return ((int[][]) get(GameCanvas.class, null, "playerRolls"))[player];
   }

   /** A player's running score through that frame (GameCanvas.scoreFor). */
   static int score(int player, int frame, boolean noBonus) throws Exception {
      return (Integer) call(GameCanvas.class, "scoreFor", new Class[]{int.class, int.class, boolean.class}, player, frame, noBonus);
   }

   static int gameInt(String name) throws Exception {
      return (Integer) get(GameCanvas.class, null, name);
   }

   /**
    * Plays on as a player would until the result (or another flow screen): tips, summaries and
    * descriptions are confirmed, the ball is placed, the power and the aim are set with 5. Returns
    * the game's screens seen.
    */
   static java.util.Set<Integer> playToResult() throws Exception {
      return playTo(-1, -1);
   }

   /** Plays as playToResult does until that frame, at the game's screen given (8 places the ball). */
   static java.util.Set<Integer> playTo(int frame, int screen) throws Exception {
      java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
      // Stops after 4000 steps, when the flow leaves GAME, at the result (13), or at the frame and
      // screen given; -1 never matches, so playToResult plays to the result.
      for (int i = 0; i < 4000 && current() == GAME && gameScreen() != 13 && (gameInt("currentFrame") != frame || gameScreen() != screen); i++) {
         seen.add(step());
      }
      return seen;
   }

   private static int step() throws Exception {
      int s = gameScreen();
      // Tips, summaries and descriptions take a single FIRE.
      if (s == 3 || s == 5 || s == 6 || s == 14 || s == 15) {
         press(FIRE);
      } else if (s == 8 || s == 10) {
         // The fixed number of frames before FIRE, with the seeded random, makes the same throw
         // each run.
         frames(60);
         press(FIRE);
      } else if (s == 9) {
         frames(22);
         press(FIRE);
      } else {
         // Any other screen is left to run on its own.
         frames(25);
      }
      return s;
   }

   /** From the main menu into a game of that menu item (null: already chosen), through the game menu's Play. */
   static void startGame(String item) throws Exception {
      if (item != null) {
         choose(item);
      }
      waitFor(GAME_MENU);
      choose("Play");
      waitFor(GAME);
   }

   /** From the game through the game menu to the main menu. */
   static void leaveGame() throws Exception {
      press(RIGHT_SOFT);
      waitFor(GAME_MENU);
      choose("Main menu");
      waitFor(MAIN);
   }

   /** Plays the first frame of a quick game and leaves it, saved, for the main menu. */
   static void saveAGame() throws Exception {
      startGame("Quick game");
      // Stops in frame 1 with the ball to place, so the first frame has been played.
      playTo(1, 8);
      leaveGame();
   }

   private Phone() {
   }
}
