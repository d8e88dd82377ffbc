import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
   // Started by the emulator: the 12 frames a second timer shows splashes 1 to 3 (a key skips
   // one), then the main menu.
   @Test
   public void startsThroughTheSplashesToTheMainMenu() throws Exception
   {
      StuntmanMIDlet midlet = Game.boot();
      assertEquals(73, midlet.intData.length);
      assertEquals(10, midlet.gameScreen.keyBindings[10]);
      // A key skips the first splash at once.
      while (midlet.paused || midlet.tickTask.frameCount < 2)
         Thread.sleep(10);
      midlet.gameScreen.keyPressed(Game.FIRE);
      midlet.gameScreen.keyReleased(Game.FIRE);
      Thread.sleep(1000);
      assertEquals(2, midlet.screenState);
      int seen = 0;
      long end = System.currentTimeMillis() + 30000;
      while (midlet.screenState != 5 && System.currentTimeMillis() < end)
      {
         seen |= 1 << Math.max(0, midlet.screenState);
         Thread.sleep(20);
      }
      assertEquals(5, midlet.screenState);
      assertEquals(1 << 2 | 1 << 3, seen & 0xc);
      // The texts are loaded, /r0 is let go, and the title heads the menu.
      assertTrue(new String(midlet.widgets[2].text).startsWith("STUNT DRIVING"));
      assertNull(midlet.resourceData[2]);
      Thread.sleep(2000);
      assertEquals(1, midlet.selectedIndex);
      Game.stop(midlet);
   }
}
