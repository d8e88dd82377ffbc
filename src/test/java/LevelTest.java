import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest
{
   // Main menu item 1: the briefing at once, the control scheme, the run, the results; done,
   // the tutorial opens the levels and bonus levels.
   @Test
   public void tutorialOpensTheLevels() throws Exception
   {
      Game game = new Game().menu();
      StuntmanMIDlet midlet = game.midlet;
      assertEquals(2, midlet.menuData[8]);
      assertEquals(9, game.choose(1));
      game.tap(Game.STAR);
      assertEquals(7, midlet.screenState);
      assertEquals(27, game.choose(2));
      assertEquals(10, game.choose(2));
      game.until(11, 40);
      // Held without release, the default accelerate key drives the car straight up to the finish.
      game.canvas.keyPressed(Game.UP);
      game.until(12, 120);
      game.until(20, 300);
      assertEquals(5, game.choose(midlet.menuData.length / 3 - 1));
      assertEquals(2, midlet.saveFlags & 2);
      assertEquals(1, midlet.menuData[8]);
      assertEquals(1, midlet.menuData[11]);
   }

   // Each level opens once the one before is completed; the first entry briefs at once, later
   // ones show the level menu, which leads to the statistics.
   @Test
   public void levelsOpenInTurn() throws Exception
   {
      Game game = new Game();
      StuntmanMIDlet midlet = game.midlet;
      midlet.saveFlags = 2 | 4;
      midlet.unlockedMask = 2;
      midlet.completions[0] = 2;
      midlet.attempts[0] = 3;
      // 250 frames show as 0:20.8, since 250 * 10 / 12 = 208 tenths.
      midlet.bestTimes[0] = 250;
      midlet.percentages[0] = 50;
      assertEquals(6, game.menu().choose(2));
      assertEquals(1, midlet.menuData[5]);
      assertEquals(1, midlet.menuData[8]);
      assertEquals(2, midlet.menuData[11]);
      assertEquals(9, game.choose(2));
      assertEquals(2, game.canvas.level);
      // * leaves the briefing for the level menu, screen 7.
      game.tap(Game.STAR);
      assertEquals(7, midlet.screenState);
      assertEquals(6, game.choose(4));
      assertEquals(7, game.choose(1));
      assertEquals(8, game.choose(3));
      assertEquals("3", game.shown(4));
      assertEquals("0:20.8", game.shown(6));
      assertEquals("50%", game.shown(8));
      assertEquals("2", game.shown(10));
      assertEquals(7, game.choose(9));
   }

   // The briefing pans to each of its places with its text, then returns to the level menu.
   @Test
   public void briefingShowsEachPlace() throws Exception
   {
      Game game = new Game().menu();
      assertEquals(9, game.choose(1));
      StuntmanMIDlet midlet = game.midlet;
      GameCanvas canvas = game.canvas;
      String[] texts = {"This is your car", "Drive through the targets", "Drive over a ramp",
                        "Reach the finish"};
      int place = -1;
      // Fire hides each text once it has been shown a moment.
      canvas.keyPressed(Game.FIRE);
      for (int i = 0; i < 400 && midlet.screenState == 9; i++)
      {
         game.frames(1);
         // At each new place, its text must match.
         if (midlet.menuState[0] >= 0 && midlet.menuState[0] != place)
         {
            place = midlet.menuState[0];
            assertTrue(game.shown(0).startsWith(texts[midlet.menuState[4] - 101]));
         }
         if (midlet.menuState[0] == place && midlet.menuState[2] > midlet.menuState[3])
         {
            // Once panned there, the camera holds the packed place, unpacked and turned into 1/16
            // pixels.
            int at = canvas.getPackedPosition(place);
            assertEquals((at >> 16) - 2048 << 4, canvas.cameraX);
            assertEquals((at & 0xffff) - 2048 << 4, canvas.cameraY);
         }
      }
      assertEquals(104, midlet.menuState[4]);
      assertEquals(7, midlet.screenState);
   }

   // The intro counts an attempt and starts the run after 3 seconds.
   @Test
   public void introCountsAnAttemptThenRuns() throws Exception
   {
      Game game = new Game();
      game.canvas.level = 1;
      game.midlet.setScreen(10);
      // Entering the intro counts the attempt and sets the run's values.
      assertEquals(1, game.midlet.attempts[0]);
      assertEquals(100, game.canvas.health);
      // 3 seconds are 36 frames, so the intro is still on after 35 and the 36th starts the run.
      game.frames(35);
      assertEquals(10, game.midlet.screenState);
      game.frames(1);
      assertEquals(11, game.midlet.screenState);
   }

   // Level 1 driven straight up: success is recorded, the results list the time, the jump and
   // the percentages, and the progress is there after the game starts again.
   @Test
   public void successIsRecordedAndKept() throws Exception
   {
      Game game = new Game();
      StuntmanMIDlet midlet = game.midlet;
      game.run(1);
      game.canvas.keyPressed(Game.UP);
      game.until(12, 200);
      assertEquals("You reached the finish!", game.shown(0));
      int time = game.canvas.levelTime;
      game.until(20, 300);
      assertEquals(1, midlet.completions[0]);
      // The best time is the frame count at the finish.
      assertEquals(time, midlet.bestTimes[0]);
      assertEquals(100, midlet.percentages[0]);
      game.canvas.formatTime(time, true);
      assertEquals(new String(game.canvas.timeChars, 0, game.canvas.timeLength), game.shown(4));
      // Time, the jump's row, then required and achieved.
      assertEquals(3, midlet.menuData[3 * 3 + 2]);
      assertEquals("50%", game.shown(7));
      assertEquals("100%", game.shown(9));
      assertEquals(6, game.choose(midlet.menuData.length / 3 - 1));
      StuntmanMIDlet again = Game.restarted();
      assertEquals(1, again.completions[0]);
      assertEquals(time, again.bestTimes[0]);
   }

   // Failure tells a time-out from a wreck, and the results lead back to the level menu.
   @Test
   public void failureSaysWhy() throws Exception
   {
      Game game = new Game();
      game.run(1);
      // 720 frames, 60 seconds, end the run for time within 10 frames.
      game.canvas.levelTime = 60 * 12;
      game.until(13, 10);
      assertEquals("Out of time!", game.shown(0));
      game.run(1);
      // Negative health, as water gives, is a wreck within 2 frames.
      game.canvas.health = -1;
      game.until(13, 2);
      assertEquals("Wrecked!", game.shown(0));
      game.until(20, 300);
      assertEquals(0, game.midlet.completions[0]);
      assertEquals(7, game.choose(game.midlet.menuData.length / 3 - 1));
   }

   // The first completion of level 3 (and 5) tells of the bonus level it opens.
   @Test
   public void level3OpensABonusLevel() throws Exception
   {
      Game game = new Game();
      game.run(3);
      // Hitting every target meets the required percent, and finished is set without driving.
      game.canvas.targetsHit = game.canvas.targetCount;
      game.canvas.finished = true;
      game.until(20, 300);
      assertEquals(28, game.choose(game.midlet.menuData.length / 3 - 1));
      assertEquals(6, game.choose(2));
   }
}
