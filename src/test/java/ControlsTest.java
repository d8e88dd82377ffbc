import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ControlsTest
{
   // A control takes the next key pressed; a key that another control uses is swapped; left
   // and right move between the halves of a row; leaving the screen saves the keys.
   @Test
   public void aControlIsReboundAndSaved() throws Exception
   {
      Game game = new Game().menu();
      assertEquals(14, game.choose(5));
      assertEquals(15, game.choose(1));
      assertEquals(15, game.choose(7));
      assertEquals(1, game.midlet.animTick);
      // Up, index 12, was control 2's key. Control 3 takes it, and control 2 gets control 3's old
      // key, down, 13.
      game.tap(Game.UP);
      byte[] keys = game.canvas.keyBindings;
      assertEquals(12, keys[3]);
      assertEquals(13, keys[2]);
      assertEquals("Up", game.shown(9));
      assertEquals("Down", game.shown(8));
      // Left moves from item 7 to item 6, the other half of its row.
      game.tap(Game.LEFT);
      game.settle();
      assertEquals(6, game.midlet.selectedIndex);
      game.tap(Game.RIGHT);
      // Item 21 leaves the screen, which saves the keys, and a restarted MIDlet reads them back.
      assertEquals(14, game.choose(21));
      assertEquals(12, Game.restarted().gameScreen.keyBindings[3]);
   }

   // The scheme switch turns manual gears on (saveFlags bit 8), which opens controls 0 and 1;
   // the reset brings back the defaults.
   @Test
   public void schemeSwitchesAndDefaultsReturn() throws Exception
   {
      Game game = new Game().menu();
      byte[] defaults = game.canvas.keyBindings.clone();
      game.choose(5);
      game.choose(1);
      assertEquals(18, game.midlet.menuData[11]);
      assertEquals("Manual gears: off", game.shown(3));
      game.choose(1);
      // Bit 8 is set and bit 4 is clear.
      assertEquals(8, game.midlet.saveFlags & 0xc);
      assertEquals("Manual gears: on", game.shown(3));
      assertEquals(17, game.midlet.menuData[11]);
      game.choose(10);
      game.tap('9');
      // Key 9 is index 9, now bound to control 5, steering right.
      assertEquals(9, game.canvas.keyBindings[5]);
      // Item 20 restores the bindings the test read at the start.
      game.choose(20);
      assertArrayEquals(defaults, game.canvas.keyBindings);
   }

   // Before the first run, play asks for the scheme; its controls page leads back to it, and
   // manual gears set bit 8 and start the run.
   @Test
   public void schemeIsChosenBeforeTheFirstRun() throws Exception
   {
      Game game = new Game().menu();
      assertEquals(9, game.choose(1));
      // * leaves the briefing.
      game.tap(Game.STAR);
      assertEquals(27, game.choose(2));
      assertEquals(26, game.choose(4));
      assertEquals("Back", game.shown(23));
      assertEquals(27, game.choose(21));
      assertEquals(10, game.choose(3));
      assertEquals(8, game.midlet.saveFlags & 0xc);
   }
}
