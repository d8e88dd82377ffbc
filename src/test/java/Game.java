import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots MicroEmulator headless once (it starts the MIDlet as a phone does), then
 * gives each test a game of its own, whose frames the test steps through the game's own loop and
 * paints as the screen would.
 */
public class Game
{
   // Key codes of MicroEmulator's phone.
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6,
                           BACK = -7, STAR = '*';
   public static StuntmanMIDlet booted;
   public StuntmanMIDlet midlet;
   public GameCanvas canvas;
   public Graphics screen;

   public static StuntmanMIDlet boot()
   {
      if (booted == null)
      {
         Headless.main(new String[] {"--usesystemclassloader", "StuntmanMIDlet"});
         booted = (StuntmanMIDlet)MIDletBridge.getCurrentMIDlet();
      }
      return booted;
   }

   // A new game; the saved progress is wiped first unless kept.
   public Game(boolean keepProgress) throws Exception
   {
      stop(boot());
      if (!keepProgress)
         try
         {
            RecordStore.deleteRecordStore("Stuntman2");
         }
         catch (Exception e) {}
      midlet = new StuntmanMIDlet();
      stop(midlet);
      canvas = midlet.gameScreen;
      screen = Image.createImage(176, 208).getGraphics();
      midlet.startApp();
      // The emulator shows the new screen a moment later.
      for (int i = 0; i < 200 && !canvas.isShown(); i++)
         Thread.sleep(10);
   }

   public static void stop(StuntmanMIDlet m)
   {
      m.timer.cancel();
      synchronized (m.tickTask) {}
   }

   public final void frames(int n)
   {
      for (int i = 0; i < n; i++)
      {
         midlet.tickTask.nextFrameTime = 0;
         midlet.tickTask.run();
         midlet.drawScreen(screen);
      }
   }

   // Frames until the screen is reached.
   public final void until(int screenState, int most)
   {
      for (int i = 0; i < most && midlet.screenState != screenState; i++)
         frames(1);
      assertEquals(screenState, midlet.screenState);
   }

   // A key pressed and let go between two frames.
   public final void tap(int keyCode)
   {
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
      frames(1);
   }

   // Past the splash screens to the main menu.
   public final Game menu()
   {
      for (int i = 0; i < 3; i++)
         tap(FIRE);
      assertEquals(5, midlet.screenState);
      return this;
   }

   // Waits out the menu's slide-in and scrolling.
   public final void settle()
   {
      for (int i = 0; i < 40 && (midlet.scrollStep != 0 || midlet.animOffset != 0 ||
                                 midlet.scrollPosition != midlet.scrollTarget); i++)
         frames(1);
      frames(1);
   }

   // Moves the highlight to the item with up and down.
   public final void highlight(int item)
   {
      settle();
      for (int i = 0; i < 30 && midlet.selectedIndex != item; i++)
      {
         tap(midlet.selectedIndex < item ? DOWN : UP);
         settle();
      }
      assertEquals(item, midlet.selectedIndex);
   }

   // Selects the item with fire; the screen that it leads to.
   public final int choose(int item)
   {
      highlight(item);
      tap(FIRE);
      frames(18);
      return midlet.screenState;
   }

   // The text that a widget shows.
   public final String shown(int widget)
   {
      return new String(midlet.widgets[widget].text).trim();
   }

   // Straight into level's run, as the level menu's play item leads there.
   public final void run(int level)
   {
      canvas.level = level;
      midlet.saveFlags |= 4;
      midlet.setScreen(10);
      until(11, 40);
   }

   // Holds a key for some frames.
   public final void hold(int keyCode, int n)
   {
      canvas.keyPressed(keyCode);
      frames(n);
      canvas.keyReleased(keyCode);
      frames(1);
   }
}
