/*
 * Plays the game end to end through the Phone helper. Each test starts from a fresh program or the
 * main menu, presses keys and steps frames. It then checks the current screen, menu texts, soft
 * keys, painted pixels, game fields read by name and the record store. The tests cover start-up,
 * the quick game, challenges, multiplayer, saving and continuing, the game menu, the warning,
 * options, help and about, back and exit, pausing, tips and the reset code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test for each job of the design, run as a player runs it. */
public class JobsTest {

   @Test
   public void startShowsTheSplashThenTheSoundQuestionThenTheMainMenu() throws Exception {
      Phone.fresh();
      // One frame after a fresh start, the start screen is current and still loading.
      Phone.frames(1);
      assertEquals(Phone.START, Phone.current());
      assertTrue(Phone.loading());
      // The splash: the progress bar's frame colour at its left edge.
      assertEquals(7540514, Phone.pixel(8, 61));
      Phone.waitFor(Phone.START);
      // Once loading ends, the sound question is the start screen's menu.
      assertEquals("Sound on", Phone.item(Phone.menu(), 0));
      assertEquals("Sound off", Phone.item(Phone.menu(), 1));
      assertEquals("Select", Phone.softKey(true));
      // The left soft key selects Sound on, the first item, which sets volume 3.
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor(Phone.MAIN);
      assertEquals(3, GameCanvas.getSoundVolume());
      // On the main menu, index 2 is Quick game and 13 is Exit; index 1 holds Continue only when a
      // game is saved.
      assertEquals("Quick game", Phone.item(Phone.menu(), 2));
      assertEquals("Exit", Phone.item(Phone.menu(), 13));
   }

   @Test
   public void quickGameRunsTenFramesWithSummariesToTheResultAndKeepsTheHighScore() throws Exception {
      Phone.toMainMenu();
      Phone.startGame("Quick game");
      assertTrue(Phone.playToResult().contains(15));
      // currentFrame counts from 0, so 9 is the tenth frame.
      assertEquals(9, Phone.gameInt("currentFrame"));
      // The computer bowled its tenth frame too: its first ball knocks down at least 4.
      assertTrue(((int[]) Phone.get(GameCanvas.class, null, "opponentRolls"))[18] >= 4);
      int score = Phone.score(0, 9, false);
      int computer = (Integer) Phone.call(GameCanvas.class, "opponentScore", new Class[]{int.class}, 9);
      MenuList result = (MenuList) Phone.get(GameCanvas.class, null, "resultMenu");
      // The title follows from comparing the player's score with the computer's: higher wins, and
      // equal is a draw.
      assertEquals(score > computer ? "You won!" : score == computer ? "Draw" : "You lost!", Phone.title(result));
      assertTrue(Phone.item(result, 0).startsWith("You: " + score + " Computer: " + computer));
      Phone.press(Phone.FIRE);
      Phone.waitFor(Phone.MAIN);
      // The high score is kept in the record: after the progress flags, an int.
      RecordStore store = RecordStore.openRecordStore("gamedata0", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      // Record 1 holds the high score as a big-endian int in bytes 41 to 44.
      assertEquals(score, new java.io.DataInputStream(new java.io.ByteArrayInputStream(record, 41, 4)).readInt());
   }

   @Test
   public void eachChallengeIsDescribedPlayedAndWonOrFailedWithItsProgressKept() throws Exception {
      Phone.toMainMenu();
      Phone.startGame("Challenges");
      // FIRE is pressed until screen 3 is left, which leads to the challenge list, screen 4.
      while (Phone.gameScreen() == 3) {
         Phone.press(Phone.FIRE);
      }
      MenuList list = (MenuList) Phone.get(GameCanvas.class, null, "challengeMenu");
      // Only the first challenge shows its high score, still 0 on a fresh start.
      assertEquals("Ten frames (High score 0)", Phone.item(list, 0));
      assertEquals("Double up", Phone.item(list, 1));
      assertEquals("Pin patterns", Phone.item(list, 2));
      String[] descriptions = {"Bowl ten frames", "You have three balls", "Knock down the marked pins"};
      for (int lane = 0; lane < 3; lane++) {
         assertEquals(4, Phone.gameScreen());
         // Lane n is reached with n presses of DOWN, so the list must return with the focus on its
         // first item each time.
         for (int i = 0; i < lane; i++) {
            Phone.press(Phone.DOWN);
         }
         Phone.press(Phone.FIRE);
         // FIRE opens the description, screen 5; the result screen is 13.
         assertEquals(5, Phone.gameScreen());
         MenuList description = (MenuList) Phone.get(GameCanvas.class, null, "challengeInfoMenu");
         assertTrue(Phone.item(description, 0).startsWith(descriptions[lane]));
         Phone.playToResult();
         assertEquals(13, Phone.gameScreen());
         boolean won = (Boolean) Phone.get(GameCanvas.class, null, "challengeWon");
         MenuList result = (MenuList) Phone.get(GameCanvas.class, null, "resultMenu");
         assertEquals(won ? "Challenge won!" : "Challenge failed", Phone.title(result));
         // Challenge progress is in the first row of challengesCompleted, one flag per lane.
         int[] completed = ((int[][]) Phone.get(GameCanvas.class, null, "challengesCompleted"))[0];
         assertEquals(won ? 1 : 0, completed[lane]);
         int best = ((int[][]) Phone.get(GameCanvas.class, null, "challengeHighScores"))[0][0];
         Phone.press(Phone.FIRE);
         // Kept: the record holds the same progress.
         GameCanvas.loadGame(false);
         assertEquals(won ? 1 : 0, ((int[][]) Phone.get(GameCanvas.class, null, "challengesCompleted"))[0][lane]);
         assertEquals(best, ((int[][]) Phone.get(GameCanvas.class, null, "challengeHighScores"))[0][0]);
         if (lane == 0) {
            // In the first challenge, the best score is player 0's ten-frame score.
            assertEquals(Phone.score(0, 9, false), best);
         }
      }
   }

   @Test
   public void multiplayerIsSetUpPlayedInTurnsAndRanked() throws Exception {
      Phone.toMainMenu();
      Phone.startGame("Multiplayer");
      assertEquals(2, Phone.gameScreen());
      MenuList setup = (MenuList) Phone.get(GameCanvas.class, null, "setupMenu");
      assertEquals("Multiplayer", Phone.title(setup));
      // These presses move through the setup items and change two of them; FIRE then starts with
      // three players and ten frames.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.UP);
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      assertEquals(3, Phone.gameInt("playerCount"));
      assertEquals(10, Phone.gameInt("frameCount"));
      Phone.playToResult();
      int[] scores = new int[3];
      int best = -1;
      String winner = null;
      // A strictly higher score takes the lead, an equal one makes a draw, and a later higher
      // score replaces the draw. Example: 90, 120, 120 gives Draw.
      for (int p = 0; p < 3; p++) {
         scores[p] = Phone.score(p, 9, false);
         if (scores[p] > best) {
            best = scores[p];
            winner = "Player " + (p + 1) + " wins!";
         } else if (scores[p] == best) {
            winner = "Draw";
         }
      }
      MenuList result = (MenuList) Phone.get(GameCanvas.class, null, "resultMenu");
      assertEquals(winner, Phone.title(result));
      String ranking = Phone.item(result, 0);
      for (int p = 0; p < 3; p++) {
         // The ranking text contains Player n followed by that player's score.
         assertTrue(ranking, ranking.contains("Player " + (p + 1) + " " + scores[p]));
      }
      Phone.press(Phone.FIRE);
      // After the result, FIRE returns to the setup screen, not to the main menu.
      assertEquals(2, Phone.gameScreen());
      // Twenty frames: a strike in the tenth ends that player's frame; the last frame has the extra balls.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.UP);
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      assertEquals(20, Phone.gameInt("frameCount"));
      // Rolls use two slots a frame, so frame 9 starts at index 18 and frame 19 at 38.
      Phone.set(GameCanvas.class, null, "currentFrame", 9);
      Phone.rolls(0)[18] = 10;
      Phone.call(GameCanvas.class, "onBallLanded", new Class[0]);
      // A strike in frame 10 of 20 is an ordinary frame, so the turn passes to player 1 at roll 0.
      assertEquals(1, Phone.gameInt("currentPlayer"));
      assertEquals(0, Phone.gameInt("currentRoll"));
      Phone.set(GameCanvas.class, null, "currentFrame", 19);
      Phone.rolls(1)[38] = 10;
      Phone.call(GameCanvas.class, "onBallLanded", new Class[0]);
      // In the last frame a strike keeps player 1 on for the next ball, roll 1.
      assertEquals(1, Phone.gameInt("currentPlayer"));
      assertEquals(1, Phone.gameInt("currentRoll"));
   }

   @Test
   public void aSavedGameContinuesAfterARestartAndOnlyThenIsContinueOffered() throws Exception {
      Phone.toMainMenu();
      // Without a saved game Continue is absent, so item 1 is null.
      assertNull(Phone.item(Phone.menu(), 1));
      Phone.startGame("Quick game");
      Phone.playTo(1, 8);
      // During play the right soft key reads Menu.
      assertEquals("Menu", Phone.softKey(false));
      // Cloned, so the checks after the restart compare against the rolls as they were on leaving.
      int[] firstFrame = Phone.rolls(0).clone();
      Phone.leaveGame();
      assertEquals("Continue", Phone.item(Phone.menu(), 1));
      // A restart: the game in memory is gone, the program starts again from its record store.
      Phone.set(GameCanvas.class, null, "playerRolls", null);
      Phone.set(GameCanvas.class, null, "currentFrame", 0);
      // onStateChange(2) reruns the whole flow setup, as at program start.
      Phone.game.onStateChange(2);
      Phone.waitFor(Phone.START);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor(Phone.MAIN);
      Phone.startGame("Continue");
      assertEquals(1, Phone.gameInt("currentFrame"));
      int[] rolls = Phone.rolls(0);
      // Continue restores frame 1 and both rolls of the first frame.
      assertEquals(firstFrame[0], rolls[0]);
      assertEquals(firstFrame[1], rolls[1]);
      Phone.playToResult();
      assertEquals(13, Phone.gameScreen());
   }

   @Test
   public void theGameMenuPlaysOnSwitchesSoundAndLeavesForTheMainMenu() throws Exception {
      Phone.toMainMenu();
      Phone.startGame("Quick game");
      Phone.playTo(1, 8);
      int[] rolls = Phone.rolls(0).clone();
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor(Phone.GAME_MENU);
      assertEquals("Play", Phone.item(Phone.menu(), 0));
      assertEquals("Sound", Phone.item(Phone.menu(), 1));
      // The Sound option is at 0 when the menu opens.
      assertEquals(0, Phone.menu().selectedOption[1]);
      Phone.press(Phone.DOWN);
      // RIGHT sets volume 3 and LEFT sets 0 again, taking effect at once.
      Phone.press(Phone.RIGHT);
      assertEquals(3, GameCanvas.getSoundVolume());
      Phone.press(Phone.LEFT);
      assertEquals(0, GameCanvas.getSoundVolume());
      Phone.choose("Play");
      Phone.waitFor(Phone.GAME);
      // A few frames of play after Play must leave the game where it was: still frame 1, with the
      // first roll unchanged.
      Phone.frames(5);
      assertEquals(1, Phone.gameInt("currentFrame"));
      assertEquals(rolls[0], Phone.rolls(0)[0]);
      Phone.leaveGame();
      // Leaving the game empties the back history.
      assertEquals(0, Phone.state()[6]);
   }

   @Test
   public void aNewGameWarnsBeforeItReplacesTheSavedOne() throws Exception {
      Phone.toMainMenu();
      Phone.saveAGame();
      // With a game saved, starting another one goes to the warning first.
      Phone.choose("Multiplayer");
      Phone.waitFor(Phone.WARNING);
      assertTrue(Phone.title(Phone.menu()).startsWith("A saved game will be lost."));
      // No returns to the main menu and keeps the save, so Continue stays.
      Phone.choose("No");
      Phone.waitFor(Phone.MAIN);
      assertEquals("Continue", Phone.item(Phone.menu(), 1));
      Phone.choose("Quick game");
      Phone.waitFor(Phone.WARNING);
      Phone.choose("Yes");
      // Yes replaces the save, and the new game starts at frame 0 with no rolls.
      Phone.startGame(null);
      assertEquals(0, Phone.gameInt("currentFrame"));
      assertEquals(0, Phone.rolls(0)[0]);
   }

   @Test
   public void optionsSwitchTheSoundAndKeepIt() throws Exception {
      Phone.toMainMenu();
      Phone.choose("Options");
      Phone.waitFor(Phone.OPTIONS);
      assertEquals("Sound", Phone.item(Phone.menu(), 0));
      // Sound is at 0 here; the left soft key switches it and the volume becomes 3.
      assertEquals(0, Phone.menu().selectedOption[0]);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(3, GameCanvas.getSoundVolume());
      assertEquals("Back", Phone.softKey(false));
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor(Phone.MAIN);
      Phone.choose("Options");
      Phone.waitFor(Phone.OPTIONS);
      // On return the option shows 1, so the setting was kept.
      assertEquals(1, Phone.menu().selectedOption[0]);
      // RIGHT from 1 turns the volume back to 0.
      Phone.press(Phone.RIGHT);
      assertEquals(0, GameCanvas.getSoundVolume());
   }

   @Test
   public void helpShowsItsThreePagesAndAboutItsPictureAndText() throws Exception {
      Phone.toMainMenu();
      Phone.choose("Help");
      Phone.waitFor(Phone.HELP);
      assertEquals("Help", Phone.title(Phone.menu()));
      String[] topics = {"How to play", "Scoring", "Challenges"};
      String[] texts = {"Move the ball", "A strike (X)", "Ten frames:"};
      // Each topic opens its page, HELP_PAGE + page, titled with the topic, and the right soft key
      // goes back to the list.
      for (int page = 0; page < 3; page++) {
         Phone.choose(topics[page]);
         Phone.waitFor(Phone.HELP_PAGE + page);
         assertEquals(topics[page], Phone.title(Phone.menu()));
         assertTrue(Phone.item(Phone.menu(), 0).startsWith(texts[page]));
         Phone.press(Phone.RIGHT_SOFT);
         Phone.waitFor(Phone.HELP);
      }
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor(Phone.MAIN);
      // Two visits check that About starts over each time.
      for (int visit = 0; visit < 2; visit++) {
         Phone.choose("About");
         Phone.waitFor(Phone.ABOUT_PICTURE);
         // The picture stays for at least 140 frames and ends within 20 more; its centre pixel
         // shows the picture's colour.
         Phone.frames(140);
         assertEquals(Phone.ABOUT_PICTURE, Phone.current());
         assertEquals(0xe9ad00, Phone.pixel(64, 64));
         // The picture's timer ends it, a key skips the text.
         Phone.frames(20);
         Phone.waitFor(Phone.ABOUT_TEXT);
         assertEquals("OK", Phone.softKey(true));
         assertEquals(0xffffff, Phone.pixel(0, 0));
         assertTrue(Phone.shows(0));
         Phone.press(Phone.FIRE);
         Phone.waitFor(Phone.MAIN);
      }
      Phone.choose("About");
      Phone.waitFor(Phone.ABOUT_PICTURE);
      // The left soft key skips the picture; the text then lasts at least 240 frames and ends
      // within 20 more.
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor(Phone.ABOUT_TEXT);
      Phone.frames(240);
      assertEquals(Phone.ABOUT_TEXT, Phone.current());
      Phone.frames(20);
      Phone.waitFor(Phone.MAIN);
   }

   @Test
   public void backReturnsThroughTheMenusAndExitEndsTheProgram() throws Exception {
      Phone.toMainMenu();
      Phone.choose("Help");
      Phone.waitFor(Phone.HELP);
      Phone.choose("Scoring");
      Phone.waitFor(Phone.HELP_PAGE + 1);
      // state[6] counts the screens under the current one: 2 on a help page, 1 on the help list, 0
      // on the main menu.
      assertEquals(2, Phone.state()[6]);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor(Phone.HELP);
      assertEquals(1, Phone.state()[6]);
      // The focus is where it was, and nothing of the page is left.
      assertEquals("Scoring", Phone.item(Phone.menu(), Phone.menu().focusedIndex));
      assertTrue(Phone.paintsWholeFrame());
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor(Phone.MAIN);
      assertEquals(0, Phone.state()[6]);
      assertTrue(Phone.paintsWholeFrame());
      Phone.choose("Exit");
      // Exit stops the program, and stopped is cleared so that the same game object can be used
      // again by the other tests.
      assertTrue(Phone.game.stopped);
      Phone.game.stopped = false;
   }

   @Test
   public void pausingAGameBringsUpTheGameMenuOnResume() throws Exception {
      Phone.toMainMenu();
      Phone.choose("Options");
      Phone.waitFor(Phone.OPTIONS);
      // 0 then 1 is a pause and a resume; on a menu screen, the same screen stays current.
      Phone.game.onStateChange(0);
      Phone.game.onStateChange(1);
      Phone.frames(5);
      assertEquals(Phone.OPTIONS, Phone.current());
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor(Phone.MAIN);
      Phone.startGame("Quick game");
      Phone.playTo(1, 8);
      // Paused during play, the game shows the game menu on resume, and Play continues in frame 1.
      Phone.game.onStateChange(0);
      Phone.game.onStateChange(1);
      Phone.waitFor(Phone.GAME_MENU);
      Phone.choose("Play");
      Phone.waitFor(Phone.GAME);
      assertEquals(1, Phone.gameInt("currentFrame"));
   }

   @Test
   public void eachTipIsShownOnceAndRememberedInTheSave() throws Exception {
      Phone.toMainMenu();
      Phone.startGame("Quick game");
      // A quick game opens with the tip screen, 14.
      assertEquals(14, Phone.gameScreen());
      assertEquals("Your turn! Each frame starts here.", Phone.item((MenuList) Phone.get(GameCanvas.class, null, "tipMenu"), 0));
      assertTrue(Phone.playTo(1, 8).contains(14));
      // Tips already shown are kept as bits in trophies; after clearing it, loading the record
      // brings the bits back.
      assertEquals(16 | 32 | 64 | 128 | 256, Phone.gameInt("trophies"));
      Phone.set(GameCanvas.class, null, "trophies", 0);
      GameCanvas.loadGame(false);
      assertEquals(16 | 32 | 64 | 128 | 256, Phone.gameInt("trophies"));
      Phone.leaveGame();
      Phone.choose("Quick game");
      Phone.waitFor(Phone.WARNING);
      Phone.choose("Yes");
      Phone.startGame(null);
      // In a new game after the tips were seen, screen 14 no longer appears.
      assertFalse(Phone.playTo(1, 8).contains(14));
   }

   @Test
   public void theResetCodeOnTheMainMenuDeletesTheProgressWithAFiveSecondPopup() throws Exception {
      Phone.toMainMenu();
      Phone.saveAGame();
      // Opening with false would fail if the store did not exist, so this shows it exists before
      // the code is typed.
      RecordStore.openRecordStore("gamedata0", false).closeRecordStore();
      Phone.type("77273");
      // 0 means the store is gone: either no stores are listed at all, or gamedata0 is not in the
      // list, whose indexOf of -1 plus 1 gives 0.
      assertEquals(0, RecordStore.listRecordStores() == null ? 0 : java.util.Arrays.asList(RecordStore.listRecordStores()).indexOf("gamedata0") + 1);
      MenuList popup = (MenuList) Phone.get(ProgressBar.class, Phone.get(GameCanvas.class, null, "panel"), "resetPopup");
      assertEquals("Reset", Phone.title(popup));
      assertEquals("Saved progress", Phone.item(popup, 0));
      assertEquals("deleted.", Phone.item(popup, 1));
      // The popup lasts at least 240 frames and is gone after 20 more.
      Phone.frames(240);
      assertNotNull(Phone.get(ProgressBar.class, Phone.get(GameCanvas.class, null, "panel"), "resetPopup"));
      Phone.frames(20);
      assertNull(Phone.get(ProgressBar.class, Phone.get(GameCanvas.class, null, "panel"), "resetPopup"));
      Phone.choose("Options");
      Phone.waitFor(Phone.OPTIONS);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor(Phone.MAIN);
      // With the progress deleted, the rebuilt main menu no longer offers Continue.
      assertNull(Phone.item(Phone.menu(), 1));
   }
}
