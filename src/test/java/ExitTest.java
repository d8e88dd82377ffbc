import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest
{
   // Exit on the main menu ends the game, as started by the emulator with its own timer, and a
   // further frame, as the loop's catch-up runs after Exit, does not resume it.
   @Test
   public void exitEndsTheGame() throws Exception
   {
      StuntmanMIDlet midlet = Game.boot();
      GameCanvas canvas = midlet.gameScreen;
      // With the real timer running, fire taps pass the splash screens until the main menu, screen
      // 5.
      for (int i = 0; i < 100 && midlet.screenState != 5; i++)
      {
         canvas.keyPressed(Game.FIRE);
         canvas.keyReleased(Game.FIRE);
         Thread.sleep(300);
      }
      Thread.sleep(2000);
      // Down to item 7, Exit.
      for (int i = 0; i < 20 && midlet.selectedIndex != 7; i++)
      {
         canvas.keyPressed(Game.DOWN);
         canvas.keyReleased(Game.DOWN);
         Thread.sleep(500);
      }
      assertEquals(7, midlet.selectedIndex);
      canvas.keyPressed(Game.FIRE);
      canvas.keyReleased(Game.FIRE);
      Thread.sleep(1000);
      // It is paused and its frames have stopped.
      assertTrue(midlet.paused);
      // No frames for a second means the timer has stopped.
      int frame = midlet.tickTask.frameCount;
      Thread.sleep(1000);
      assertEquals(frame, midlet.tickTask.frameCount);
      midlet.tickTask.update();
      assertTrue(midlet.paused);
      assertEquals(frame, midlet.tickTask.frameCount);
   }
}
