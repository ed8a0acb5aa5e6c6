import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules that the jobs rest on: scoring, the record, the flow, challenges, ranking, packs. */
public class RulesTest {
   @Before
   public void start() throws Exception {
      // Each test starts from an empty record, with the flow at screen 0.
      Phone.fresh();
   }

   private static int[] rolls(int... balls) {
      // Two slots a frame, with the tenth frame's extra ball at index 20; unthrown slots stay 0.
      int[] rolls = new int[25];
      System.arraycopy(balls, 0, rolls, 0, balls.length);
      return rolls;
   }

   private static int score(int frame, boolean noBonus) throws Exception {
      return Phone.score(0, frame, noBonus);
   }

   private static void board(int[] player, int[] computer) throws Exception {
      // One player only: playerRolls holds a single row.
      Phone.set(GameCanvas.class, null, "frameCount", 10);
      Phone.set(GameCanvas.class, null, "playerRolls", new int[][]{player});
      Phone.set(GameCanvas.class, null, "opponentRolls", computer);
   }

   @Test
   public void scoringAddsTheBonusesOfStrikesAndSparesAndTheLastFramesExtraBall() throws Exception {
      // open, spare, strike, strike, strike, open, ... tenth: spare and its extra ball
      board(rolls(3, 4, 7, 3, 10, 0, 10, 0, 10, 0, 4, 2, 0, 0, 0, 0, 0, 0, 6, 4, 5), rolls(10, 0, 9, 1, 5, 2));
      assertEquals(7, score(0, false));
      assertEquals(7 + 10 + 10, score(1, false));
      // Frame 3 is a strike after a strike, so it counts the next two balls from two frames: 10 +
      // 10 + 10 = 30.
      assertEquals(27 + 30, score(2, false));
      // 10 + 10 + 4 = 24, then frame 5 counts 10 + 4 + 2 = 16.
      assertEquals(57 + 24, score(3, false));
      assertEquals(81 + 16, score(4, false));
      assertEquals(97 + 6, score(5, false));
      // Frames 7 to 9 score 0; the tenth counts 6 + 4 + 5 = 15.
      assertEquals(103 + 15, score(9, false));
      // Challenges without bonuses count the pins alone.
      assertEquals(7 + 10 + 10, score(2, true));
      // The computer's frames: a strike, a spare, an open frame.
      assertEquals(20, Phone.call(GameCanvas.class, "opponentScore", new Class[]{int.class}, 0));
      assertEquals(35, Phone.call(GameCanvas.class, "opponentScore", new Class[]{int.class}, 1));
      assertEquals(42, Phone.call(GameCanvas.class, "opponentScore", new Class[]{int.class}, 2));
      board(rolls(10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 10, 10), rolls());
      // Twelve strikes: each of the ten frames counts 30.
      assertEquals(300, score(9, false));
      // A ninth-frame strike counts the tenth frame's first two balls.
      board(rolls(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 10, 3, 4), rolls());
      assertEquals(23, score(8, false));
      // Twenty frames: the tenth is scored as any other, the twentieth takes the extra ball.
      int[] twenty = new int[45];
      twenty[18] = 10;
      twenty[20] = 3;
      twenty[21] = 4;
      twenty[38] = twenty[39] = twenty[40] = 10;
      board(twenty, rolls());
      Phone.set(GameCanvas.class, null, "frameCount", 20);
      // Frame 10 strike: 10 + 3 + 4 = 17. Frame 11 adds 7 (24), frames 12 to 19 add 0, and the
      // twentieth adds 10 + 10 + 10: 54.
      assertEquals(17, score(9, false));
      assertEquals(54, score(19, false));
   }

   @Test
   public void theRecordKeepsProgressAndAResumableGameButNeverAMultiplayerOne() throws Exception {
      // A single-player game in progress, at frame 4, is what canContinue accepts.
      Phone.set(GameCanvas.class, null, "gameMode", 0);
      Phone.set(GameCanvas.class, null, "playerCount", 1);
      Phone.set(GameCanvas.class, null, "currentFrame", 4);
      Phone.set(GameCanvas.class, null, "gameInProgress", true);
      Phone.set(GameCanvas.class, null, "gameOver", false);
      board(rolls(10, 0, 7, 3, 4, 4, 0, 9), rolls(6, 1, 2, 2, 3, 3, 4, 4));
      ((int[]) Phone.get(GameCanvas.class, null, "quickHighScores"))[0] = 123;
      ((int[][]) Phone.get(GameCanvas.class, null, "challengesCompleted"))[0][2] = 1;
      Phone.call(GameCanvas.class, "saveGame", new Class[0]);
      // Another game in memory, then the record is read back.
      Phone.set(GameCanvas.class, null, "currentFrame", 0);
      Phone.set(GameCanvas.class, null, "playerRolls", null);
      Phone.set(GameCanvas.class, null, "gameInProgress", false);
      GameCanvas.loadGame(true);
      assertEquals(4, Phone.gameInt("currentFrame"));
      assertArrayEquals(rolls(10, 0, 7, 3, 4, 4, 0, 9), Phone.rolls(0));
      assertArrayEquals(rolls(6, 1, 2, 2, 3, 3, 4, 4), (int[]) Phone.get(GameCanvas.class, null, "opponentRolls"));
      assertEquals(123, ((int[]) Phone.get(GameCanvas.class, null, "quickHighScores"))[0]);
      assertEquals(1, ((int[][]) Phone.get(GameCanvas.class, null, "challengesCompleted"))[0][2]);
      assertTrue(GameCanvas.canContinue());
      // Progress alone leaves the game in memory as it is.
      Phone.set(GameCanvas.class, null, "currentFrame", 7);
      // false reads progress only: currentFrame keeps the 7 set above.
      GameCanvas.loadGame(false);
      assertEquals(7, Phone.gameInt("currentFrame"));
      // A multiplayer game is saved, but not as one to continue.
      Phone.set(GameCanvas.class, null, "gameMode", 2);
      Phone.call(GameCanvas.class, "saveGame", new Class[0]);
      GameCanvas.loadGame(true);
      assertFalse(GameCanvas.canContinue());
      // Without a record, everything is back to the start.
      GameCanvas.deleteSave();
      GameCanvas.loadGame(true);
      assertEquals(0, ((int[]) Phone.get(GameCanvas.class, null, "quickHighScores"))[0]);
      assertNull(Phone.get(GameCanvas.class, null, "playerRolls"));
   }

   @Test
   public void theFlowLoadsInStepsBranchesOnTheSaveAndUnwindsItsHistory() throws Exception {
      // The start switch leads to the sound question, which loads in 4 steps without a phase 2.
      Phone.frames(1);
      assertEquals(Phone.START, Phone.current());
      assertEquals(4, Phone.state()[7]);
      // Four steps with no phase 2: each step is a quarter of the bar, so 25 after the first.
      assertEquals(0, GameCanvas.computeProgress(Phone.game.data));
      Phone.frames(1);
      assertEquals(25, GameCanvas.computeProgress(Phone.game.data));
      Phone.waitFor(Phone.START);
      Phone.press(Phone.LEFT_SOFT);
      // The main menu: 20 steps fill the first quarter; the rest is phase 2's, which it skips.
      int[] progress = new int[20];
      for (int step = 0; step < 20; step++) {
         assertTrue(Phone.loading());
         progress[step] = GameCanvas.computeProgress(Phone.game.data);
         Phone.frames(1);
      }
      assertFalse(Phone.loading());
      assertEquals(0, progress[0]);
      // 25 × 19 / 20 = 23.75, cut to 23.
      assertEquals(23, progress[19]);
      assertEquals(Phone.MAIN, Phone.current());
      // The game and back to the main menu: the pendingResults is cut and what stood in it released.
      Phone.startGame("Quick game");
      // pendingResults depth: main menu, game menu, game.
      assertEquals(2, Phone.state()[6]);
      assertNotNull(((MenuList[]) Phone.game.data[15])[Phone.GAME_MENU]);
      Phone.playTo(1, 8);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor(Phone.GAME_MENU);
      assertEquals(1, Phone.state()[6]);
      // Leaving the game released the menu of the GAME screen.
      assertNull(((MenuList[]) Phone.game.data[15])[Phone.GAME]);
      Phone.choose("Main menu");
      Phone.waitFor(Phone.MAIN);
      assertEquals(0, Phone.state()[6]);
      assertNull(((MenuList[]) Phone.game.data[15])[Phone.GAME_MENU]);
      assertNull(((MenuList[]) Phone.game.data[15])[Phone.LEAVING]);
      // Back does nothing at the bottom of the pendingResults.
      Phone.press(Phone.RIGHT_SOFT);
      // Frames after the key, so any change of screen would have shown.
      Phone.frames(3);
      assertEquals(Phone.MAIN, Phone.current());
      // With the game saved, the branch leads a new game to the warning, Continue past it.
      Phone.choose("Challenges");
      Phone.waitFor(Phone.WARNING);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor(Phone.MAIN);
      Phone.choose("Continue");
      Phone.waitFor(Phone.GAME_MENU);
   }

   @Test
   public void menusSkipHiddenItemsWrapOptionsAndTakeOneKeyAFrame() throws Exception {
      Phone.toMainMenu();
      assertEquals("Quick game", Phone.item(Phone.menu(), Phone.menu().focusedIndex));
      Phone.press(Phone.UP);
      assertEquals("Exit", Phone.item(Phone.menu(), Phone.menu().focusedIndex));
      Phone.press(Phone.DOWN);
      assertEquals("Quick game", Phone.item(Phone.menu(), Phone.menu().focusedIndex));
      Phone.choose("Options");
      Phone.waitFor(Phone.OPTIONS);
      Phone.press(Phone.LEFT);
      // LEFT moved the first option from 0 to 1, which sets the volume to 3.
      assertEquals(1, Phone.menu().selectedOption[0]);
      assertEquals(3, GameCanvas.getSoundVolume());
      // A second key before the frame has taken the first one's event is dropped.
      Phone.canvas.keyPressed(Phone.RIGHT);
      Phone.canvas.keyPressed(Phone.RIGHT);
      Phone.frames(2);
      // Only the first RIGHT was taken: one step back to 0, not two.
      assertEquals(0, Phone.menu().selectedOption[0]);
      assertEquals(0, GameCanvas.getSoundVolume());
      // A line-mode list whose action item is taller than its view is laid out with the focus on it.
      MenuList lines = new MenuList();
      lines.setup(1, 1, 0);
      lines.setItem(0, 0, "One two three four five six seven eight nine ten eleven twelve", 0);
      // A 40×30 view is shorter than the item's wrapped lines.
      lines.setOrigin(0, 0, 40, 30);
      assertEquals(0, lines.focusedIndex);
   }

   @Test
   public void phaseTwoFillsTheRestOfTheProgressBar() throws Exception {
      // computeProgress reads only data[0] (flags 2: loading, 3: phase 2) and data[10].
      Object[] data = new Object[17];
      data[0] = new boolean[]{false, false, true, false};
      int[] state = new int[12];
      data[10] = state;
      state[7] = 4;
      state[8] = 2;
      state[11] = 75;
      // Phase 1 fills 100 - 75 = 25: 25 × 2 / 4 = 12.5, cut to 12.
      assertEquals(12, GameCanvas.computeProgress(data));
      state[8] = 4;
      assertEquals(100, GameCanvas.computeProgress(data));
      ((boolean[]) data[0])[3] = true;
      // In phase 2: 25 + 75 × 1 / 3 = 50.
      state[7] = 3;
      state[8] = 1;
      assertEquals(25 + 25, GameCanvas.computeProgress(data));
      ((boolean[]) data[0])[2] = false;
      assertEquals(-1, GameCanvas.computeProgress(data));
   }

   /** Starts the challenge of that place in the list and plays its first ball. */
   private static void challenge(int lane) throws Exception {
      Phone.toMainMenu();
      Phone.startGame("Challenges");
      // Up to 10 FIRE presses to reach the challenge list (screen 4).
      for (int i = 0; i < 10 && Phone.gameScreen() != 4; i++) {
         Phone.press(Phone.FIRE);
      }
      for (int i = 0; i < lane; i++) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
   }

   /** The ball of that frame and roll lands on a board of those balls: won or failed? */
   private static String land(int frame, int roll, int... balls) throws Exception {
      Phone.set(GameCanvas.class, null, "playerRolls", new int[][]{rolls(balls)});
      Phone.set(GameCanvas.class, null, "currentFrame", frame);
      Phone.set(GameCanvas.class, null, "currentRoll", roll);
      Phone.call(GameCanvas.class, "onBallLanded", new Class[0]);
      Phone.frames(2);
      // Tips (14) are confirmed; null unless the result (13) follows.
      for (int i = 0; i < 10 && Phone.gameScreen() == 14; i++) {
         Phone.press(Phone.FIRE);
      }
      return Phone.gameScreen() == 13 ? Phone.title((MenuList) Phone.get(GameCanvas.class, null, "resultMenu")) : null;
   }

   @Test
   public void tenFramesIsWonAbove106() throws Exception {
      challenge(0);
      // 30 + 30 + 24 + 16 + 6 = 106, not above 106.
      assertEquals("Challenge failed", land(9, 1, 10, 0, 10, 0, 10, 0, 10, 0, 4, 2));
      challenge(0);
      // 30 + 30 + 25 + 16 + 6 = 107.
      assertEquals("Challenge won!", land(9, 1, 10, 0, 10, 0, 10, 0, 10, 0, 5, 1));
      assertEquals(1, ((int[][]) Phone.get(GameCanvas.class, null, "challengesCompleted"))[0][0]);
   }

   @Test
   public void doubleUpIsWonByTheSameFirstBallTwice() throws Exception {
      challenge(1);
      // First balls 4 and 5 differ, and play goes on.
      assertNull(land(1, 0, 4, 0, 5));
      // A third first ball of 6 repeats neither and fails.
      assertEquals("Challenge failed", land(2, 0, 4, 0, 5, 0, 6));
      challenge(1);
      assertEquals("Challenge won!", land(1, 0, 4, 0, 4));
      challenge(1);
      // The third first ball repeats the first one: a match need not be in the frame before.
      assertEquals("Challenge won!", land(2, 0, 4, 0, 5, 0, 4));
   }

   /** Knocks down every pin still standing: flag 1 on each pin entity (13 ints: type, kind, .., flags). */
   private static void knockDownThePins() throws Exception {
      int[] entities = (int[]) Phone.get(GameCanvas.class, null, "entities");
      for (int i = 0; i < Phone.gameInt("entityCount"); i++) {
         // Pins are entities of type 1 and kind 2; offset 4 holds their flags.
         if (entities[i * 13] == 1 && entities[i * 13 + 1] == 2) {
            entities[i * 13 + 4] |= 1;
         }
      }
   }

   @Test
   public void pinPatternsAdvanceALevelWhenThePatternIsDownAndFailWhenItStands() throws Exception {
      challenge(2);
      assertEquals(6, Phone.gameScreen());
      Phone.press(Phone.FIRE);
      knockDownThePins();
      // The pins lie down whatever the ball count says, and the level goes up.
      assertNull(land(0, 0, 4));
      assertEquals(1, Phone.gameInt("challengeStage"));
      assertEquals(6, Phone.gameScreen());
      assertEquals("Level 2", Phone.title((MenuList) Phone.get(GameCanvas.class, null, "levelInfoMenu")));
      Phone.press(Phone.FIRE);
      // With the pattern standing, two balls leave the challenge running; the third fails it.
      assertNull(land(0, 0, 0));
      assertNull(land(1, 0, 0, 0, 0));
      assertEquals("Challenge failed", land(2, 0, 0, 0, 0, 0, 0));
   }

   /** The balls of a quick game's first three frames, with what an earlier collision left in the pair's normals. */
   private static String threeFrames(int[] earlierNormal) throws Exception {
      Phone.toMainMenu();
      Phone.startGame("Quick game");
      Phone.set(GameCanvas.class, null, "normalA", earlierNormal);
      Phone.set(GameCanvas.class, null, "normalB", earlierNormal);
      Phone.playTo(3, 8);
      return java.util.Arrays.toString(Phone.rolls(0));
   }

   @Test
   public void aPinAtRestIsStruckAsAtRestWhateverAnEarlierCollisionLeft() throws Exception {
      // Normals left at (2048, -2048) must give the same balls as zeros.
      assertEquals(threeFrames(new int[2]), threeFrames(new int[]{2048, -2048}));
   }

   @Test
   public void theRankingNamesTheWinnerOrADraw() throws Exception {
      Phone.set(GameCanvas.class, null, "gameMode", 2);
      Phone.set(GameCanvas.class, null, "players", 3);
      Phone.set(GameCanvas.class, null, "frameCount", 10);
      Phone.set(GameCanvas.class, null, "currentFrame", 9);
      Phone.set(GameCanvas.class, null, "playerRolls", new int[][]{rolls(3, 4), rolls(10, 0, 5, 0), rolls(9, 1)});
      Phone.call(GameCanvas.class, "showResult", new Class[0]);
      MenuList result = (MenuList) Phone.get(GameCanvas.class, null, "resultMenu");
      // Player 2: 10 + 5 + 0 = 15, then 5: 20. Player 3: spare 10 + 0 = 10. Player 1: 7.
      assertEquals("Player 2 wins!", Phone.title(result));
      assertEquals("Player 2 20 Player 3 10 Player 1 7", Phone.item(result, 0).trim());
      Phone.set(GameCanvas.class, null, "playerRolls", new int[][]{rolls(3, 4), rolls(10, 0, 5, 0), rolls(10, 0, 5, 0)});
      Phone.call(GameCanvas.class, "showResult", new Class[0]);
      // Players 2 and 3 both score 20.
      assertEquals("Draw", Phone.title((MenuList) Phone.get(GameCanvas.class, null, "resultMenu")));
   }

   @Test
   public void packsGiveEachEntryTheLastOneToTheEndAndStringsThroughTheCharacterTable() throws Exception {
      assertEquals(192, GameCanvas.readResource(65556).length);
      // The last entry of a pack runs to its end: the palette, two colours.
      assertArrayEquals(new byte[]{0, 0, 0, (byte) 233, (byte) 173, 0}, GameCanvas.readResource(131077));
      // An empty entry reads as a zero-length array, not null.
      assertEquals(0, GameCanvas.readResource(262147).length);
      // Switching between packs reads each again.
      assertEquals(216 * 4, GameCanvas.readResource(196613).length);
      assertEquals(192, GameCanvas.readResource(65556).length);
      assertEquals("Ten-Pin Bowling", GameCanvas.loadString(2));
      assertEquals("Frame %U", Phone.call(GameCanvas.class, "getLabel", new Class[]{int.class}, 10));
      assertEquals("", GameCanvas.loadString(-2));
      // -2 gives an empty string and -1 gives null.
      assertNull(GameCanvas.loadString(-1));
      assertNull(GameCanvas.readResource(-1));
      // An RGBA image whose rows fill the PNG's stored block exactly keeps its last row.
      byte[] rgba = new byte[2 + 128 * 127 * 4];
      java.util.Arrays.fill(rgba, (byte) 0x80);
      byte[] png = (byte[]) Phone.call(Renderer.class, "encodePng", new Class[]{int[].class, byte[].class, int.class, int.class, int.class,
            int.class, int.class, int.class}, null, rgba, 128, 127, 255, 2, 0, 65536);
      int[] last = new int[1];
      javax.microedition.lcdui.Image.createImage(png, 0, png.length).getRGB(last, 0, 1, 127, 126, 1, 1);
      // Every byte is 0x80, so the last pixel reads back as 0x80 in each channel, alpha included.
      assertEquals(0x80808080, last[0]);
   }
}
