import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots MicroEmulator headless once a test class, which starts the MIDlet as a phone
 * does; the tests step its frames through the game's own loop, each painted by the emulator.
 */
public class Game
{
   // Key codes of MicroEmulator's phone.
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6,
                           BACK = -7, STAR = '*';
   public static StuntmanMIDlet booted;
   public StuntmanMIDlet midlet;
   public GameCanvas canvas;

   public static StuntmanMIDlet boot()
   {
      // Booted once for the whole JVM, and every Game shares this MIDlet.
      if (booted == null)
      {
         // The system class loader lets the MIDlet and the tests share one StuntmanMIDlet class,
         // so the cast below holds.
         Headless.main(new String[] {"--usesystemclassloader", "StuntmanMIDlet"});
         booted = (StuntmanMIDlet)MIDletBridge.getCurrentMIDlet();
      }
      return booted;
   }

   // The booted game with its timer stopped, and with no progress, as a new player has.
   public Game() throws Exception
   {
      midlet = boot();
      // The tests step frames themselves, so the emulator's timer must not run them too.
      stop(midlet);
      canvas = midlet.gameScreen;
      try
      {
         // No saved progress. A missing store is ignored.
         RecordStore.deleteRecordStore("Stuntman2");
      }
      catch (Exception e) {}
      midlet.saveFlags = 0;
      midlet.unlockedMask = 0;
      midlet.ratings = new byte[3];
      for (int i = 0; i < 8; i++)
         midlet.percentages[i] = (byte)(midlet.bestTimes[i] = midlet.completions[i] =
                                        midlet.attempts[i] = 0);
      // The default bindings, one byte for each of the 11 controls.
      canvas.keyBindings = midlet.readResourceBytes(32200, 11);
      midlet.takeKeyPresses();
   }

   public static void stop(StuntmanMIDlet m)
   {
      m.timer.cancel();
      // Takes the task's lock once, so a frame holding it ends before the test goes on.
      synchronized (m.tickTask) {}
   }

   // The game started again: a new MIDlet that reads the saved progress.
   public static StuntmanMIDlet restarted()
   {
      StuntmanMIDlet again = new StuntmanMIDlet();
      stop(again);
      return again;
   }

   // Frames of the game's loop, each painted by the emulator before the next.
   public final void frames(int n)
   {
      for (int i = 0; i < n; i++)
      {
         // Zeroed so that the frame is due at once.
         midlet.tickTask.nextFrameTime = 0;
         midlet.tickTask.run();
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
      // Released before the frame while no frame is under way, so releasing holds 1. This frame
      // sees the key, and its refresh lets it go.
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
      frames(1);
   }

   // The main menu: past the splash screens at the start, else as any menu leads there.
   public final Game menu()
   {
      // At most three taps past the splash screens.
      for (int i = 0; i < 3 && midlet.screenState < 5; i++)
         tap(FIRE);
      midlet.setScreen(5);
      return this;
   }

   // Waits out the menu's slide-in and scrolling.
   public final void settle()
   {
      // At most 40 frames, then one more so the last change is painted.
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
      // 18 frames for the change of screen.
      frames(18);
      return midlet.screenState;
   }

   // The text that a widget shows.
   public final String shown(int widget)
   {
      return new String(midlet.widgets[widget].text).trim();
   }

   // Straight into a level's run, as the level menu's play item leads there once it is open.
   public final void run(int level)
   {
      canvas.level = level;
      // Opens the level and sets flag 4. The intro, screen 10, then starts the run, screen 11.
      midlet.unlockedMask |= 1 << level;
      midlet.saveFlags |= 4;
      midlet.setScreen(10);
      until(11, 40);
   }

   // Holds a key for n frames.
   public final void hold(int keyCode, int n)
   {
      // Pressed for n - 1 frames and released before the nth, which still sees the key.
      canvas.keyPressed(keyCode);
      frames(n - 1);
      canvas.keyReleased(keyCode);
      frames(1);
   }
}
