import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest
{
   // Up and down (2 and 8) pass over disabled items; fire, 5 or the left soft key select.
   @Test
   public void menusMoveAndFadeToTheTarget() throws Exception
   {
      Game game = new Game().menu();
      StuntmanMIDlet midlet = game.midlet;
      game.settle();
      assertEquals(1, midlet.selectedIndex);
      // The main menu is taller than the screen: a copy of its scrollbar track keeps the height.
      MenuWidget copy = new MenuWidget(midlet, 176, 208);
      copy.copyFrom(midlet.widgets[0]);
      assertEquals(5, copy.type);
      assertEquals(midlet.widgets[0].fixedHeight, copy.getContentHeight());
      game.tap(Game.DOWN);
      game.settle();
      // Down from item 1 lands on 4, so items 2 and 3 are disabled and passed over.
      assertEquals(4, midlet.selectedIndex);
      game.tap('2');
      game.settle();
      assertEquals(1, midlet.selectedIndex);
      game.tap('8');
      game.settle();
      game.tap(Game.DOWN);
      game.settle();
      assertEquals(5, midlet.selectedIndex);
      game.tap('5');
      // The fade outlasts 14 frames: the state is still 5 then, and 14 two frames later.
      game.frames(14);
      assertEquals(5, midlet.screenState);
      game.frames(2);
      assertEquals(14, midlet.screenState);
      game.settle();
      for (int i = 0; i < 3; i++)
      {
         game.tap(Game.DOWN);
         game.settle();
      }
      game.tap(Game.SELECT);
      game.frames(18);
      assertEquals(5, midlet.screenState);
   }

   // The sound item switches saveFlags bit 1, relabels itself and is saved at once.
   @Test
   public void soundIsSwitchedAndSaved() throws Exception
   {
      Game game = new Game().menu();
      assertEquals(14, game.choose(5));
      assertEquals("Sound: off", game.shown(5));
      assertEquals(14, game.choose(3));
      assertEquals("Sound: on", game.shown(5));
      // A restarted game reads the saved flags, so bit 1 set there shows the switch was stored.
      assertEquals(1, Game.restarted().saveFlags & 1);
   }

   // Help leads to its four pages, each back to help.
   @Test
   public void helpPagesOpenAndLeadBack() throws Exception
   {
      Game game = new Game().menu();
      assertEquals(21, game.choose(6));
      // Pages follow the item order, not their numbers: the third item opens 24, the fourth 23.
      int[] pages = {22, 24, 23, 25};
      String[] titles = {"Driving", "Stunts and ratings", "Icons", "About"};
      for (int i = 0; i < 4; i++)
      {
         assertEquals(pages[i], game.choose(2 + i));
         assertEquals(titles[i], game.shown(2));
         // menuData holds three entries per item, so this is the last item, which leads back.
         assertEquals(21, game.choose(game.midlet.menuData.length / 3 - 1));
      }
      // The icons page has its three pictures.
      game.choose(4);
      assertEquals(2, game.midlet.widgets[6].type);
      assertEquals(2, game.midlet.widgets[10].type);
   }
}
