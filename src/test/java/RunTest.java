import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunTest
{
   // Puts the car at x, y (pixels) facing dir (0 up, 8 right, 16 down, 24 left) at speed.
   static void place(GameCanvas canvas, int x, int y, int dir, int speed)
   {
      // Positions are kept in sixteenths of a pixel: x 33 becomes 528.
      canvas.carX = x << 4;
      canvas.carY = y << 4;
      canvas.direction = dir;
      canvas.speed = speed;
   }

   // The bound keys drive and steer; * restarts with a new attempt, the right soft key leaves.
   @Test
   public void theCarIsDrivenWithTheBoundKeys() throws Exception
   {
      Game game = new Game();
      GameCanvas canvas = game.canvas;
      game.run(1);
      int y = canvas.carY;
      game.hold(Game.UP, 12);
      assertTrue(canvas.carY < y);
      assertEquals(3, canvas.gear);
      game.hold(Game.RIGHT, 4);
      // Steering turns one step per frame held: 4 frames give 4 of the 32 steps in a turn.
      assertEquals(4, canvas.direction);
      game.hold(Game.DOWN, 30);
      assertTrue(canvas.speed < 0);
      game.tap(Game.STAR);
      assertEquals(10, game.midlet.screenState);
      assertEquals(2, game.midlet.attempts[0]);
      game.until(11, 40);
      // The restart puts the car back at the x kept in field 1 of event record 0.
      assertEquals(canvas.events[1] << 4, canvas.carX);
      game.tap(Game.BACK);
      assertEquals(7, game.midlet.screenState);
   }

   // Pause (control 9, key 0) and hiding the game freeze the run until a key is pressed.
   @Test
   public void pauseFreezesTheRunUntilAKey() throws Exception
   {
      Game game = new Game();
      GameCanvas canvas = game.canvas;
      game.run(1);
      game.frames(2);
      game.tap('0');
      int time = canvas.levelTime;
      game.frames(10);
      assertTrue(canvas.pausePending);
      assertEquals(time, canvas.levelTime);
      game.tap(Game.LEFT);
      game.frames(1);
      // The key ends the pause, and the next frame counts one.
      assertEquals(time + 1, canvas.levelTime);
      game.midlet.pauseApp();
      assertTrue(canvas.pausePending);
      // After pauseApp the clock stays frozen while the screen state stays 11.
      game.frames(5);
      assertEquals(time + 1, canvas.levelTime);
      assertEquals(11, game.midlet.screenState);
   }

   // Walls and barrels cost health by speed; a wall throws the car back, a barrel is knocked
   // away; water wrecks the car on the ground.
   @Test
   public void crashesCostHealthBySpeed() throws Exception
   {
      Game game = new Game();
      GameCanvas canvas = game.canvas;
      game.run(1);
      place(canvas, 33, 200, 24, 81);
      game.frames(1);
      // At speed 81 a wall costs 20 health and throws the car back to -40.
      assertEquals(80, canvas.health);
      assertEquals(-40, canvas.speed);
      place(canvas, 56, 256, 0, 81);
      game.frames(1);
      // A barrel at the same speed costs 10 and leaves the car going forward at 40.
      assertEquals(70, canvas.health);
      assertEquals(40, canvas.speed);
      // The barrel is knocked off its tile, leaving road.
      assertEquals(GameCanvas.ROAD, canvas.tileAt(56, 248));
      place(canvas, 56, 161, 0, 81);
      game.frames(1);
      // Water takes the health to -1, and the wreck screen, state 13, follows a frame later.
      assertEquals(-1, canvas.health);
      game.frames(1);
      assertEquals(13, game.midlet.screenState);
      assertEquals("Wrecked!", game.shown(0));
      // A restart puts the barrel back and the health with it.
      game.tap(Game.STAR);
      assertEquals(100, canvas.health);
      assertEquals(GameCanvas.BARREL, canvas.tileAt(56, 248));
   }

   // A target counts once; the time limit fails the run just past the level's allowance.
   @Test
   public void targetsCountOnceAndTimeRunsOut() throws Exception
   {
      Game game = new Game();
      GameCanvas canvas = game.canvas;
      game.run(1);
      assertEquals(2, canvas.targetCount);
      place(canvas, 72, 216, 0, 0);
      game.frames(3);
      assertEquals(1, canvas.targetsHit);
      // Event records are 11 ints apart, so index 11 is record 1's first field, and -2 marks it
      // hit.
      assertEquals(-2, canvas.events[11]);
      // 719 is one frame short of 720, which is 60 seconds at 12 frames a second.
      canvas.levelTime = 60 * 12 - 1;
      game.frames(1);
      assertEquals(11, game.midlet.screenState);
      assertEquals(300, canvas.elapsedTime);
      game.until(13, 4);
      assertEquals("Out of time!", game.shown(0));
   }

   // A ramp taken fast enough launches the car; the longer the flight, the better the rating.
   @Test
   public void jumpsAreRatedByTheirFlight() throws Exception
   {
      Game game = new Game();
      GameCanvas canvas = game.canvas;
      int[] speeds = {98, 73, 45};
      for (int rating = 2; rating >= 0; rating--)
      {
         game.run(1);
         // speeds[2 - rating] gives 98 for rating 2, 73 for 1 and 45 for 0.
         place(canvas, 72, 177, 0, speeds[2 - rating]);
         game.frames(1);
         assertTrue(canvas.airborne > 0);
         // Record 2 (index 22) holds the take-off time while airborne. At landing it becomes -2,
         // and field 5 takes the rating.
         assertEquals(canvas.levelTime, canvas.events[22]);
         game.frames(canvas.airborne);
         assertEquals(0, canvas.airborne);
         assertEquals(-2, canvas.events[22]);
         assertEquals(rating, canvas.events[22 + 5]);
      }
      // Too slow, or the wrong way, is no jump.
      game.run(1);
      place(canvas, 72, 177, 0, 30);
      game.frames(1);
      assertEquals(0, canvas.airborne);
      // Facing down (16) from beyond the ramp, even speed 97 leaves the car on the ground.
      place(canvas, 72, 168, 16, 97);
      game.frames(1);
      assertEquals(0, canvas.airborne);
   }

   // A full turn with the handbrake inside the spin circle; slow ones earn less.
   @Test
   public void spinsAreRatedByTheirSpeed() throws Exception
   {
      Game game = new Game();
      GameCanvas canvas = game.canvas;
      game.run(2);
      place(canvas, 120, 104, 0, 40);
      canvas.keyPressed(Game.FIRE);
      // With the handbrake held, 16 frames of right steering complete the turn.
      game.hold(Game.RIGHT, 16);
      canvas.keyReleased(Game.FIRE);
      assertEquals(-2, canvas.events[33]);
      assertEquals(2, canvas.events[33 + 5]);
      game.run(2);
      place(canvas, 120, 104, 0, 10);
      canvas.keyPressed(Game.FIRE);
      canvas.keyPressed(Game.UP);
      // At speed 10, with the throttle held and the turn split by 8 idle frames, the spin rates 1,
      // not 2.
      game.hold(Game.RIGHT, 8);
      game.frames(8);
      game.hold(Game.RIGHT, 8);
      assertEquals(-2, canvas.events[33]);
      assertEquals(1, canvas.events[33 + 5]);
   }

   // A completed run raises each rating up to the level's number, never lowers one, and a run
   // short of the required targets raises none.
   @Test
   public void completedRunsRaiseTheRatings() throws Exception
   {
      Game game = new Game();
      GameCanvas canvas = game.canvas;
      int[] levels = {2, 1, 3};
      for (int i = 0; i < 3; i++)
      {
         game.run(levels[i]);
         // Marks every record whose field 2 has 3 above its low byte as done, with rating 2.
         for (int e = 0; e < canvas.eventCount * 11; e += 11)
            if (canvas.events[e + 2] >> 8 == 3)
            {
               canvas.events[e] = -2;
               canvas.events[e + 5] = 2;
            }
         // The third run, on level 3, hits no targets, so the ratings must stay at 2.
         canvas.targetsHit = i == 2 ? 0 : canvas.targetCount;
         int e = (canvas.eventCount - 1) * 11;
         // Driving onto the last record's position finishes the run.
         place(canvas, canvas.events[e + 1], canvas.events[e + 3], 0, 0);
         game.frames(1);
         assertTrue(canvas.finished);
         for (int r = 0; r < 3; r++)
            assertEquals(2, game.midlet.ratings[r]);
      }
   }

   // With manual gears (saveFlags bit 8) 3 and 1 change gear, each gear with its top speed.
   @Test
   public void manualGearsChangeOnePerPress() throws Exception
   {
      Game game = new Game();
      GameCanvas canvas = game.canvas;
      game.run(1);
      game.midlet.saveFlags = 8;
      game.hold(Game.UP, 8);
      assertEquals(1, canvas.gear);
      // The throttle alone stays in gear 1, and 24 is that gear's top speed.
      assertEquals(24, canvas.speed);
      game.hold('3', 3);
      assertEquals(2, canvas.gear);
      game.hold('1', 3);
      assertEquals(1, canvas.gear);
   }
}
