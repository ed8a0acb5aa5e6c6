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
      Phone.frames(1);
      assertEquals(Phone.START, Phone.current());
      assertTrue(Phone.loading());
      // The splash: the progress bar's frame colour at its left edge.
      assertEquals(7540514, Phone.pixel(8, 61));
      Phone.waitFor(Phone.START);
      assertEquals("Sound on", Phone.item(Phone.menu(), 0));
      assertEquals("Sound off", Phone.item(Phone.menu(), 1));
      assertEquals("Select", Phone.softKey(true));
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor(Phone.MAIN);
      assertEquals(3, GameCanvas.getSoundVolume());
      assertEquals("Quick game", Phone.item(Phone.menu(), 2));
      assertEquals("Exit", Phone.item(Phone.menu(), 13));
   }

   @Test
   public void quickGameRunsTenFramesWithSummariesToTheResultAndKeepsTheHighScore() throws Exception {
      Phone.toMainMenu();
      Phone.startGame("Quick game");
      assertTrue(Phone.playToResult().contains(15));
      assertEquals(9, Phone.gameInt("currentFrame"));
      int score = (Integer) Phone.call(GameCanvas.class, "scoreFor", new Class[]{int.class, int.class, boolean.class}, 0, 9, false);
      int computer = (Integer) Phone.call(GameCanvas.class, "frameTotal", new Class[]{int.class}, 9);
      MenuList result = (MenuList) Phone.get(GameCanvas.class, null, "resultMenu");
      assertEquals(score > computer ? "You won!" : score == computer ? "Draw" : "You lost!", Phone.title(result));
      assertTrue(Phone.item(result, 0).startsWith("You: " + score + " Computer: " + computer));
      Phone.press(Phone.FIRE);
      Phone.waitFor(Phone.MAIN);
      // The high score is kept in the record: after the progress flags, an int.
      RecordStore store = RecordStore.openRecordStore("gamedata0", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      assertEquals(score, new java.io.DataInputStream(new java.io.ByteArrayInputStream(record, 41, 4)).readInt());
   }

   @Test
   public void eachChallengeIsDescribedPlayedAndWonOrFailedWithItsProgressKept() throws Exception {
      Phone.toMainMenu();
      Phone.startGame("Challenges");
      while (Phone.gameScreen() == 3) {
         Phone.press(Phone.FIRE);
      }
      MenuList list = (MenuList) Phone.get(GameCanvas.class, null, "challengeMenu");
      assertEquals("Ten frames (High score 0)", Phone.item(list, 0));
      assertEquals("Double up", Phone.item(list, 1));
      assertEquals("Pin patterns", Phone.item(list, 2));
      String[] descriptions = {"Bowl ten frames", "You have three balls", "Knock down the marked pins"};
      for (int lane = 0; lane < 3; lane++) {
         assertEquals(4, Phone.gameScreen());
         for (int i = 0; i < lane; i++) {
            Phone.press(Phone.DOWN);
         }
         Phone.press(Phone.FIRE);
         assertEquals(5, Phone.gameScreen());
         MenuList description = (MenuList) Phone.get(GameCanvas.class, null, "challengeInfoMenu");
         assertTrue(Phone.item(description, 0).startsWith(descriptions[lane]));
         Phone.playToResult();
         assertEquals(13, Phone.gameScreen());
         boolean won = (Boolean) Phone.get(GameCanvas.class, null, "challengeWon");
         MenuList result = (MenuList) Phone.get(GameCanvas.class, null, "resultMenu");
         assertEquals(won ? "Challenge won!" : "Challenge failed", Phone.title(result));
         int[] completed = ((int[][]) Phone.get(GameCanvas.class, null, "challengesCompleted"))[0];
         assertEquals(won ? 1 : 0, completed[lane]);
         int best = ((int[][]) Phone.get(GameCanvas.class, null, "challengeHighScores"))[0][0];
         Phone.press(Phone.FIRE);
         // Kept: the record holds the same progress.
         GameCanvas.loadGame(false);
         assertEquals(won ? 1 : 0, ((int[][]) Phone.get(GameCanvas.class, null, "challengesCompleted"))[0][lane]);
         assertEquals(best, ((int[][]) Phone.get(GameCanvas.class, null, "challengeHighScores"))[0][0]);
         if (lane == 0) {
            assertEquals(Phone.call(GameCanvas.class, "scoreFor", new Class[]{int.class, int.class, boolean.class}, 0, 9, false), best);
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
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.UP);
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      assertEquals(3, Phone.gameInt("playerCount"));
      assertEquals(10, Phone.gameInt("frameCount"));
      // Turns: each player bowls a frame before the next frame starts.
      Phone.playToResult();
      int[][] rolls = (int[][]) Phone.get(GameCanvas.class, null, "playerRolls");
      int[] scores = new int[3];
      int best = -1;
      String winner = null;
      for (int p = 0; p < 3; p++) {
         scores[p] = (Integer) Phone.call(GameCanvas.class, "scoreFor", new Class[]{int.class, int.class, boolean.class}, p, 9, false);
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
         assertTrue(ranking, ranking.contains("Player " + (p + 1) + " " + scores[p]));
      }
      Phone.press(Phone.FIRE);
      assertEquals(2, Phone.gameScreen());
   }
}
