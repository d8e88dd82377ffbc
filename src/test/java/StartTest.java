import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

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
         // max keeps a negative state from shifting by a negative count, which Java masks to a
         // high bit.
         seen |= 1 << Math.max(0, midlet.screenState);
         Thread.sleep(20);
      }
      assertEquals(5, midlet.screenState);
      // 0xc keeps bits 2 and 3, so both later splashes were shown.
      assertEquals(1 << 2 | 1 << 3, seen & 0xc);
      // The texts are loaded, /r0 is let go, and the title heads the menu.
      assertTrue(new String(midlet.widgets[2].text).startsWith("STUNT DRIVING"));
      assertNull(midlet.resourceData[2]);
      Thread.sleep(2000);
      assertEquals(1, midlet.selectedIndex);
      Game.stop(midlet);
   }

   // The game defined by the test's class loader, so that its getClass().getResourceAsStream
   // reads through that loader's streams.
   public static class Started extends StuntmanMIDlet
   {
   }

   // The constructor still fills /r0 and /r1 whole: the sprites, tables and keys come from far into
   // them.
   @Test
   public void loadsResourcesThatComeInPieces() throws Exception
   {
      StuntmanMIDlet midlet = Game.boot();
      ClassLoader pieces = new ClassLoader(StartTest.class.getClassLoader())
      {
         protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
         {
            // Only Started is defined anew. StuntmanMIDlet and the rest come from the parent, so
            // the cast below holds.
            if (!name.equals(Started.class.getName()))
               return super.loadClass(name, resolve);
            try
            {
               byte[] code = Files.readAllBytes(
                  Paths.get(getParent().getResource(name + ".class").toURI()));
               return defineClass(name, code, 0, code.length);
            }
            catch (Exception e)
            {
               throw new ClassNotFoundException(name, e);
            }
         }

         // As some phones do, each read gives at most 1000 bytes.
         public InputStream getResourceAsStream(String name)
         {
            return new FilterInputStream(getParent().getResourceAsStream(name))
            {
               public int read(byte[] b, int off, int len) throws IOException
               {
                  // Reads are capped at 1000 bytes, so the game has to loop until each buffer is
                  // full for the data to match.
                  return super.read(b, off, Math.min(len, 1000));
               }
            };
         }
      };
      StuntmanMIDlet loaded =
         (StuntmanMIDlet)pieces.loadClass(Started.class.getName()).newInstance();
      Game.stop(loaded);
      assertArrayEquals(midlet.intData, loaded.intData);
      // Offset 32200 lies far past the first 1000-byte piece.
      assertArrayEquals(midlet.readResourceBytes(32200, 11), loaded.readResourceBytes(32200, 11));
   }
}
