import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodeTest
{
   static void enter(Game game, String digits)
   {
      // Item 5 of the codes screen, 16, takes the four digits. Screen 19 shows the verdict within
      // 20 frames.
      assertEquals(16, game.choose(5));
      for (int i = 0; i < 4; i++)
         game.tap(digits.charAt(i));
      game.until(19, 20);
   }

   // The codes screen shows the points and the progress code; entered after starting over, the
   // code brings back the ratings and completed levels.
   @Test
   public void theProgressCodeRestoresTheProgress() throws Exception
   {
      Game game = new Game();
      StuntmanMIDlet midlet = game.midlet;
      // Bit 2 must come back through the code.
      midlet.saveFlags = 2;
      midlet.ratings = new byte[] {1, 2, 3};
      midlet.completions[0] = midlet.completions[1] = 1;
      assertEquals(16, game.menu().choose(4));
      assertEquals("8", game.shown(4));
      // The code is shown with spaces, but entry takes four characters only.
      String code = game.shown(6).replace(" ", "");
      // A new Game clears all progress, so only the code can bring it back.
      game = new Game().menu();
      midlet = game.midlet;
      game.choose(4);
      enter(game, code);
      assertEquals("Code accepted.", game.shown(3));
      assertEquals(3, midlet.ratings[2]);
      assertEquals(2, midlet.ratings[1]);
      assertEquals(1, midlet.completions[1]);
      // Only the levels held in the code come back.
      assertEquals(0, midlet.completions[2]);
      assertEquals(71999, midlet.bestTimes[0]);
      assertEquals(2, midlet.saveFlags & 2);
      assertEquals(16, game.choose(2));
   }

   // A code that holds no progress is refused and changes nothing.
   @Test
   public void aWrongCodeIsRefused() throws Exception
   {
      Game game = new Game().menu();
      game.choose(4);
      enter(game, "0000");
      assertEquals("Code refused.", game.shown(3));
      assertEquals(0, game.midlet.ratings[0] + game.midlet.completions[0]);
   }

   // Bonus levels open behind level 3 or 5, the last also behind ratings of 12; a locked one
   // lists what it lacks and leads to the codes.
   @Test
   public void bonusLevelsListWhatTheyLack() throws Exception
   {
      Game game = new Game();
      StuntmanMIDlet midlet = game.midlet;
      midlet.saveFlags = 2 | 4;
      assertEquals(17, game.menu().choose(3));
      assertEquals(6, midlet.menuData[5]);
      assertEquals(18, game.choose(1));
      assertEquals("Complete level 3", game.shown(3));
      midlet.completions[2] = 1;
      assertEquals(17, game.choose(3));
      assertEquals(7, game.choose(1));
      assertEquals(6, game.canvas.level);
      assertEquals(17, game.choose(4));
      midlet.completions[4] = 1;
      midlet.ratings = new byte[] {4, 4, 3};
      assertEquals(18, game.choose(3));
      assertTrue(game.shown(3).startsWith("Reach ratings of 12"));
      assertEquals(16, game.choose(2));
      midlet.ratings[2] = 4;
      midlet.setScreen(17);
      assertEquals(7, game.choose(3));
      assertEquals(8, game.canvas.level);
      assertEquals(2, midlet.menuData[5]);
   }
}
