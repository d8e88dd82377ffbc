import java.util.TimerTask;

public class FrameTimerTask extends TimerTask
{
   public StuntmanMIDlet midlet;
   public GameCanvas view;
   public int frameCount;
   public int nextFrameTime;

   public FrameTimerTask(StuntmanMIDlet midletIn)
   {
      midlet = midletIn;
      view = midletIn.gameScreen;
   }

   /**
    * One timer tick: catches up on missed updates at 12 per second, then asks the canvas to
    * repaint.
    */
   public final synchronized void run()
   {
      // Catch up by running extra update()s if lagging behind,
      // one for every 83ms that have passed.
      int now = (int)System.currentTimeMillis();
      while (midlet.updating || midlet.painting);
      // Set before updating and cleared before refresh(), so painting waits on this flag while
      // updates run.
      midlet.updating = true;
      // Runs at most one update() per pass when on schedule, more when behind: with nextFrameTime
      // 1000 and now 1250, updates run for 1000, 1083 and 1166, leaving nextFrameTime 1249. The
      // first pass only stamps the time.
      while (nextFrameTime == 0 ||
            now - nextFrameTime >= (1000/12) )
      {
         update();
         // The schedule advances by exactly 1000/12 = 83 ms rather than to the current time, so
         // lost frames are replayed; a zero stamp means "not started" and is replaced by the real
         // clock.
         nextFrameTime = (nextFrameTime == 0 ?
                          (int)System.currentTimeMillis() :
                          nextFrameTime + (1000/12) );
      }
      midlet.updating = false;
      view.refresh();

      // Short pause before the next tick.
      try { Thread.sleep(10); } catch (Exception e) { }
   }

   /**
    * Advances the current screen by one frame. Does nothing except possibly resume while the
    * midlet is paused, and nothing at all once it is destroyed.
    */
   public final void update()
   {
      // A catch-up frame after destroyApp neither resumes the game nor ends it again.
      if (midlet.destroyed) return;
      // Pause while the canvas is hidden, and resume once it is
      // shown again.
      if (!midlet.paused)
      {
         if (!view.isShown())
            midlet.pauseApp();
      }
      else
      {
         if (view.isShown())
            midlet.startApp();
      }
      // Checked again because the block above may have just paused or resumed the midlet.
      if (midlet.paused) return;
      frameCount++;

      int menuSelection;
      switch (midlet.screenState)
      {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         // The splash screens 0 to 4 each last 48 frames, about 4 seconds at 12 per second, or end
         // early on any key.
         if (frameCount > 48 ||
             midlet.takeKeyPresses())
         {
            // Move on to the next screen.
            midlet.setScreen(midlet.screenState + 1);
         }
         break;
      case 5:
         if ((menuSelection = readSelection()) == 0)
         {
            view.level = 0;
            // Force the screen to fade out for a bit
            // before moving on.
            midlet.menuData[(menuSelection * 3) + 4] = 7;
            midlet.animOffset = 1;
         }
         else if (menuSelection == 6)
            midlet.destroyApp(true);
         break;
      case 6:
         if ((menuSelection = readSelection()) != -1)
         {
            // Levels from this menu start at 1, since level 0 is used by the first item of screen
            // 5.
            view.level = 1 + menuSelection;
            // Force the screen to fade out for a bit
            // before moving on.
            midlet.menuData[(menuSelection * 3) + 4] = 7;
            midlet.animOffset = 1;
         }
         break;
      case 7:
      case 8:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 28:
         readSelection();
         break;
      case 9:
         if (midlet.pressedKeys[view.keyBindings[10]])
         {
            midlet.setScreen(7);
            break;
         }
         view.levelTime++;
         // Look for the next set flag and prepare a pan
         // towards its position.
         if (midlet.menuState[0] == -1 ||
             midlet.menuState[3] == -1)
         {
            int lastPlace = midlet.menuState[0];
            int place = midlet.menuState[0] + 1;
            // -10 marks "no further flag found" until the search below succeeds.
            midlet.menuState[0] = -10;
            // Find the next set flag.
            for ( ; place < view.flagCount; place++)
               if ((view.flagBits[place >> 3] &
                     (1 << (place & 7))) != 0)
               {
                  midlet.menuState[0] = place;
                  // Pushes the counter past the end so the loop stops at the first set flag.
                  place = view.flagCount;
               }
            if (midlet.menuState[0] != -10)
            {
               // Pan from the previous position, or start
               // directly at the new one.
               midlet.menuState[1] =
                  (midlet.menuState[1] == -1) ?
                     midlet.menuState[0] :
                     lastPlace;
               // Build the label text.
               midlet.widgets[0].copyFrom(
                  midlet.createTextFromTable(
                     midlet.menuState[4]++,
                     0,
                     176 - 4 -
                       midlet.panels[0].width -
                       midlet.panels[1].width,
                     0xFFFFFF, 0,
                     1) );
               int toXY = view.getPackedPosition(
                     midlet.menuState[0]);
               int fromXY = view.getPackedPosition(
                     midlet.menuState[1]);
               // Packed positions hold x in the high 16 bits and y in the low 16, each offset by
               // 2048; the offsets cancel in the difference.
               int dx = ((toXY >> 16) - 2048) -
                    ((fromXY >> 16) - 2048);
               int dy = ((toXY & 0xffff) - 2048) -
                    ((fromXY & 0xffff) - 2048);
               // The pan lasts a sixth of the distance in frames.
               int dTotal = (dx * dx) + (dy * dy);
               if (dTotal > 0)
               {
                  // Integer square root by Newton's method.
                  int guess, nextGuess;
                  // Starting from dTotal itself, each step halves toward the root until the guess
                  // stops falling: for 100 the guesses go 50, 26, 14, 10 and stop at 10.
                  nextGuess = dTotal;
                  do
                  {
                     guess = nextGuess;
                     nextGuess =
                        (guess + (dTotal / guess)) >> 1;
                  } while (nextGuess < guess &&
                           nextGuess > 0);

                  // A 60-pixel pan lasts 10 frames; a distance under 6 gives 0 frames, and the
                  // move below then jumps straight there.
                  midlet.menuState[3] =
                     nextGuess / 6;
               }
               else
                  midlet.menuState[3] = 0;
            }
            else
               midlet.menuState[3] = 0;
            midlet.menuState[2] = 0;
         }

         // Special case for when no flag was found.
         midlet.menuState[2]++;
         if (midlet.menuState[0] == -10)
         {
            if (midlet.menuState[2] == 24)
               midlet.setScreen(7);
            break;
         }

         // Move from the previous position towards the new one.
         int toXY = view.getPackedPosition(midlet.menuState[0]);
         // Only interpolates while frames remain, so a zero duration never reaches the division.
         if (midlet.menuState[2] <=
               midlet.menuState[3])
         {
            int fromXY = view.getPackedPosition(midlet.menuState[1]);
            // Camera coordinates are in sixteenths of a position unit, hence the shift by 4.
            int ox = ((fromXY >> 16) - 2048) << 4;
            int oy = ((fromXY & 0xffff) - 2048) << 4;
            // Linear pan: at frame 3 of 6 the camera is halfway between the old and new positions.
            view.cameraX =
               ox + ((((toXY >> 16) - 2048) << 4) -
                     ox) * midlet.menuState[2] /
                     midlet.menuState[3];
            view.cameraY =
               oy + ((((toXY & 0xffff) - 2048) << 4) -
                     oy) * midlet.menuState[2] /
                     midlet.menuState[3];
         }
         // The pan has finished.
         else
         {
            view.cameraX = ((toXY >> 16) - 2048) << 4;
            view.cameraY = ((toXY & 0xffff) - 2048) << 4;
         }
         break;
      case 10:
         // Move on after about 3 seconds.
         if (frameCount >= 36)
            midlet.setScreen(11);
         break;
      case 11:
         view.tick();
         if (midlet.pressedKeys[view.keyBindings[10]])
         {
            midlet.setScreen(10);
            break;
         }
         // The level fails past 300 time units or once health drops below zero; failure is checked
         // before a finish, so both in one frame count as failure.
         if (view.elapsedTime > 300 || view.health < 0)
         {
            midlet.setScreen(13);
            break;
         }
         if (view.finished)
         {
            midlet.setScreen(12);
            break;
         }
         if (midlet.pressedKeys[17])
            midlet.setScreen(7);
         break;
      case 12:
      case 13:
         if (midlet.pressedKeys[view.keyBindings[10]])
         {
            midlet.setScreen(10);
            break;
         }
         // Move on once the counter has been reset to -1.
         if (midlet.menuState[3] == -1)
         {
            midlet.setScreen(20);
            break;
         }
         // Counts up every frame; only some other code setting it to -1 moves this screen on to
         // 20.
         midlet.menuState[3]++;
         break;
      case 27:
         if ((menuSelection = readSelection()) != -1)
         {
            // Set flag 4 for the second item, flag 8 otherwise.
            if (menuSelection == 1)
               midlet.saveFlags = (byte)((midlet.saveFlags &
                                 ~ 8) | 4);
            else
               midlet.saveFlags = (byte)((midlet.saveFlags &
                                 ~ 4) | 8);
            midlet.menuData[(menuSelection * 3) + 4] = 10;
            midlet.animOffset = 1;
            midlet.saveProgress();
         }
         break;
      case 14:
         if ((menuSelection = readSelection()) != -1)
         {
            // Set the item's target screen.
            midlet.menuData[(menuSelection * 3) + 4]
               = 14;

            // Force the screen to fade out for a bit.
            midlet.animOffset = 1;

            // Toggle flag 1 and save it.
            if ((midlet.saveFlags & 1) != 0)
               midlet.saveFlags &= ~ 1;
            else
               midlet.saveFlags |= 1;
            midlet.saveProgress();
         }
         break;
      case 15:
      case 26:
         if (midlet.animTick == 1)
         {
            // Wait for a key to assign to the selected control.
            int keyPressed = -1;
            // Only keys 0 to 16 can be bound; if several are held, the highest index wins.
            for (int keyIdx = 0; keyIdx < 17; keyIdx++)
            {
               if (midlet.pressedKeys[keyIdx])
                  keyPressed = keyIdx;
            }
            if (keyPressed != -1)
            {
               // Assign the key, and swap it with any other
               // control that already uses it.
               int selectedControl = ((midlet.selectedIndex >= 14) ?
                                      ((midlet.selectedIndex + 2) >> 1) :
                                      (((midlet.selectedIndex - 2) << 1) / 3));
               int ctrlIdx;
               for (ctrlIdx = 0; ctrlIdx < 11; ctrlIdx++)
               {
                  if (ctrlIdx != selectedControl &&
                      view.keyBindings[ctrlIdx] == keyPressed)
                  {
                     // A key already bound to another control is swapped, so no two controls ever
                     // share a key.
                     view.keyBindings[ctrlIdx] = view.keyBindings[selectedControl];
                     // Controls 0 to 7 and 8 to 10 sit at different widget positions: control 4
                     // uses widget 11, control 9 uses widget 19.
                     if (ctrlIdx < 8)
                        midlet.widgets[5 +
                                       ctrlIdx + (ctrlIdx >> 1)].copyFrom(
                           midlet.createNumberLabel(view.keyBindings[selectedControl],
                                                    16,
                                                    ctrlIdx) );
                     else
                        midlet.widgets[1 +
                                       (ctrlIdx << 1)].copyFrom(
                           midlet.createNumberLabel(view.keyBindings[selectedControl],
                                                    0, ctrlIdx) );
                  }
               }
               view.keyBindings[selectedControl] = (byte)keyPressed;
               // Change the displayed key.
               midlet.widgets[2 + midlet.selectedIndex
                              ].copyFrom(
                  midlet.createNumberLabel(keyPressed,
                                           ((selectedControl >= 8) ?
                                              0 : 16),
                                           selectedControl) );

               // Reset the menu to its idling state.
               midlet.animTick = 0;
               midlet.needsRepaint = 1;
               // Ignore other key presses that may have been held.
               midlet.takeKeyPresses();

               // Marks the bindings for saving without writing them here.
               midlet.pendingSave = true;
            }
         }
         else if ((menuSelection = readSelection()) != -1)
         {
            // Check for special options.
            if (menuSelection == 0)
            {
               // Swap flags 8 and 4 in 'saveFlags'.
               int oldPos = midlet.scrollPosition;
               int oldTarget = midlet.scrollTarget;
               if ((midlet.saveFlags & 8) != 0)
                  midlet.saveFlags = (byte)((midlet.saveFlags &
                                 ~ 8) |
                                 4);
               else
                  midlet.saveFlags = (byte)((midlet.saveFlags &
                                 ~ 4) | 8);

               midlet.pendingSave = true;
               // Rebuild the screen.
               midlet.setScreen(midlet.screenState);
               // Retain the scrolling position.
               midlet.scrollPosition = oldPos;
               midlet.scrollTarget = oldTarget;
               break;
            }
            else if (menuSelection == 19)
            {
               // Change all keys to default.
               int oldPos = midlet.scrollPosition;
               int oldTarget = midlet.scrollTarget;
               // Reads the 11 default bindings from the resource data, replacing the whole array.
               view.keyBindings = midlet.readResourceBytes(32200,
                     11);
               midlet.pendingSave = true;
               // Rebuild the screen.
               midlet.setScreen(midlet.screenState);
               // Retain the scrolling position.
               midlet.scrollPosition = oldPos;
               midlet.scrollTarget = oldTarget;
               break;
            }

            // Clear the label and wait for a new key to
            // be configured.
            int selectedControl = ((midlet.selectedIndex >= 14) ?
                                   ((midlet.selectedIndex + 2) >> 1) :
                                   (((midlet.selectedIndex - 2) << 1) / 3));
            midlet.widgets[3 + menuSelection].copyFrom(
               midlet.createNumberLabel(0x13,
                                        ((selectedControl >= 8) ?
                                           0 : 16),
                                        selectedControl) );
            midlet.animTick = 1;
            midlet.needsRepaint = 1;
            // Ignore other key presses that may have been held.
            midlet.takeKeyPresses();
         }
         break;
      case 16:
         boolean digitsChanged = false;
         // Waiting for digits to fill the four slots.
         if (midlet.animTick == 1)
         {
            // Check for a digit key.
            int keyPressed = -1;
            // Only digit keys 0 to 9 are accepted for the four slots.
            for (int keyIdx = 0; keyIdx < 10; keyIdx++)
            {
               if (midlet.pressedKeys[keyIdx])
                  keyPressed = keyIdx;
            }
            if (keyPressed != -1)
            {
               // Put the digit into the first empty slot.
               for (int mi = 0; mi < 4; mi++)
               {
                  // 15 marks an empty slot; each digit fills the lowest empty one, and filling the
                  // fourth ends entry.
                  if (midlet.menuState[mi] ==
                        15)
                  {
                     midlet.menuState[mi] = keyPressed;
                     digitsChanged = true;
                     if (mi == 3)
                     {
                        // All slots filled: reset the screen.
                        midlet.animTick = 0;
                        midlet.menuData[(4 * 3) + 4] =
                           19;
                        // Force the screen to fade out for a bit.
                        midlet.animOffset = 1;
                     }
                     else
                        midlet.needsRepaint = 1;
                     // Stops the loop after one slot so a single key press fills only one digit.
                     mi = 4;
                  }
               }
               midlet.takeKeyPresses();
            }
         }
         else if ((menuSelection = readSelection()) != -1)
         {
            // Clear all slots.
            for (int mi = 0; mi < 4; mi++)
               midlet.menuState[mi] = 15;
            digitsChanged = true;
            // Start waiting for digits.
            midlet.animTick = 1;
            midlet.needsRepaint = 1;
            // Scroll so the text is still visible.
            int minBottom = -(208 -
                  midlet.widgets[2].getContentHeight()
                  >> 1);
            for (int mi = 3;
                     mi < 8;
                     mi++)
            {
               minBottom +=
                  midlet.widgets[mi].getContentHeight() +
                  4;
            }
            if (minBottom > midlet.scrollPosition)
               midlet.scrollPosition = minBottom;
            // Ignore other key presses that may have been held.
            midlet.takeKeyPresses();
         }

         // Update the displayed digits if necessary.
         if (digitsChanged)
         {
            char[] digits = { '0', ' ', '0', ' ', '0', ' ', '0' };
            // Offset each '0' by the slot's value.
            for (int mi = 0; mi < 4; mi++)
               digits[mi << 1] += midlet.menuState[mi];
            midlet.widgets[7].copyFrom(
               midlet.createLabel(digits, 0, 7,
                                  176 - 7 - 6,
                                  15320476, 7679065,
                                  0) );
         }
         break;
      case 17:
         if ((menuSelection = readSelection()) != -1)
         {
            // Change to the selected level.
            view.level = 5 + 1 + menuSelection;
            // Force the screen to fade out for a bit
            // before moving on.
            midlet.menuData[(menuSelection * 3) + 4] =
               ((midlet.menuData[(midlet.selectedIndex * 3) + 2] &
                   0xf) == 1) ?
                        (short)7 : (short)18;
            midlet.animOffset = 1;
         }
         break;
      }
   }

   /**
    * Handles menu input for one frame. Returns the chosen row minus one for an item that has no
    * target screen, otherwise -1.
    */
   public final int readSelection()
   {
      int returnVal = -1;
      // Wait out the delay counter before reading input.
      if (midlet.scrollStep != 0)
      {
         // While the delay runs, input is ignored and the frame is only repainted.
         midlet.scrollStep--;
         midlet.needsRepaint = 1;
      }
      // Fade out, then move to the selected item's screen.
      else if (midlet.animOffset != 0)
      {
         midlet.animOffset++;
         // The fade lasts 15 frames; on the 16th, the screen switches to the selected item's
         // target in menuData.
         if (midlet.animOffset == 16)
            midlet.setScreen(
               midlet.menuData[
                  (midlet.selectedIndex * 3) + 1]);
         midlet.needsRepaint = 1;
      }
      else
      {
         // Keys 5, 16 and 18 activate the selected item.
         if ((((midlet.pressedKeys[5]) ||
               (midlet.pressedKeys[16])) ||
              (midlet.pressedKeys[18])) &&
              midlet.selectedIndex != -1)
         {
            if (midlet.menuData[(midlet.selectedIndex * 3) + 1]
                     != -1)
               midlet.animOffset = 1;
            else
               returnVal = midlet.selectedIndex - 1;
         }
         else
         {
            // Keys 2 and 12 move up, keys 8 and 13 move down.
            int selectionMove =
               (((midlet.pressedKeys[2]) ||
                 (midlet.pressedKeys[12])) ? - 1 : 0) +
               (((midlet.pressedKeys[8]) ||
                 (midlet.pressedKeys[13])) ? 1 : 0);
            if (selectionMove != 0)
            {
               // If the highlighted item is in view, look for the
               // next item of type 1 or 6 within half a screen;
               // otherwise scroll by 12 pixels.
               if (midlet.selectedIndex != -1 &&
                    midlet.scrollPosition >=
                      midlet.highlightY -
                         16 &&
                    midlet.scrollPosition <=
                       midlet.highlightY +
                          midlet.widgets[
                             2 + midlet.selectedIndex
                          ].getContentHeight() +
                          4 +
                          16)
               {
                  boolean found = false;
                  int totalY = midlet.highlightY;
                  // Walks items in the move direction, summing their heights with 4-pixel gaps,
                  // until a selectable item is found or the walk passes half a screen, 104 pixels.
                  for (int mi = midlet.selectedIndex;
                       (mi >= 0) &&
                       (mi < midlet.menuData.length / 3) &&
                       (!found) &&
                       (totalY > midlet.highlightY -
                           (208 >> 1)) &&
                       (totalY < midlet.highlightY +
                           (208 >> 1));
                       mi += selectionMove)
                  {
                     // Keep track of where the end of this
                     // menu item would lie on the screen.
                     if (selectionMove == -1)
                     {
                        // Items whose high nibble is 32 add no height moving up, and 16 none
                        // moving down.
                        if ((midlet.menuData[(mi * 3) + 2] &
                              0xf0) !=
                              32)
                           totalY -= midlet.widgets[
                              2 + mi].getContentHeight() +
                              4;
                     }
                     else
                     {
                        if ((midlet.menuData[(mi * 3) + 2] &
                              0xf0) !=
                              16)
                           totalY += midlet.widgets[
                              2 + mi].getContentHeight() +
                              4;
                     }
                     // Check to see if this item actually exists
                     // and would appear on-screen.
                     if (mi + selectionMove >= 0 &&
                          mi + selectionMove < midlet.menuData.length / 3 &&
                          !found &&
                          totalY > midlet.highlightY -
                             (208 >> 1) &&
                          totalY < midlet.highlightY +
                             (208 >> 1))
                     {
                        int optType =
                           midlet.menuData[((mi + selectionMove)
                                                * 3) + 2] &
                           0xf;
                        // Only item types 1 and 6 stop the walk, and not at the current
                        // highlight's own position.
                        found =
                           ((optType == 1) ||
                            (optType == 6)) &&
                            totalY != midlet.highlightY;
                     }
                  }
                  if (found)
                     midlet.scrollTarget = totalY;
                  else
                     midlet.scrollTarget =
                        midlet.scrollPosition +
                           (12 * selectionMove);
               }
               else
               {
                  midlet.scrollTarget =
                     midlet.scrollPosition +
                        (12 * selectionMove);
               }
            }
            // Move the menu towards 'scrollTarget' by up to
            // 12 pixels.
            if (midlet.scrollTarget > midlet.scrollPosition)
            {
               midlet.needsRepaint = 1;
               // Scrolls at most 12 pixels per frame, landing exactly on the target at the end.
               if (midlet.scrollTarget > midlet.scrollPosition +
                                           12)
                  midlet.scrollPosition += 12;
               else
                  midlet.scrollPosition = midlet.scrollTarget;
            }
            else if (midlet.scrollTarget < midlet.scrollPosition)
            {
               midlet.needsRepaint = 1;
               if (midlet.scrollTarget < midlet.scrollPosition -
                                           12)
                  midlet.scrollPosition -= 12;
               else
                  midlet.scrollPosition = midlet.scrollTarget;
            }
            // Keys 4 and 14 set the highlight mode to 1.
            if (midlet.pressedKeys[4] ||
                midlet.pressedKeys[14])
            {
               midlet.needsRepaint = 1;
               midlet.highlightMode = 1;
            }
            // Keys 6 and 15 set the highlight mode to 0.
            if (midlet.pressedKeys[6] ||
                midlet.pressedKeys[15])
            {
               midlet.needsRepaint = 1;
               midlet.highlightMode = 0;
            }
         }
      }
      return returnVal;
   }
}
