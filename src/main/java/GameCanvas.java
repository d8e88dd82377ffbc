import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

import com.nokia.mid.ui.DirectGraphics;

/**
 * The game view: hands each frame to the MIDlet, keeps its pressed keys, and plays the levels of
 * the level block, both the briefing's places and the run itself.
 */
public class GameCanvas extends Canvas
{
   // Tile types of a level's map; the objects among them (4 on) are also its events.
   public static final int ROAD = 0, WALL = 1, WATER = 2, BARREL = 3, START = 4, TARGET = 5,
                           FINISH = 6, RAMP = 7, SPIN = 11;
   // A quarter of a sine wave in 32 directions, 256 standing for 1.
   public static final int[] SINE = {0, 50, 98, 142, 181, 213, 237, 251, 256};
   // The notes of the sounds: target, crash, stunt, horn, start, finish.
   public static final int[] NOTES = {84, 40, 88, 60, 72, 79};
   // Road, wall and water.
   public static final int[] COLOURS = {0x8c8c8c, 0x3a3a3a, 0x2858c8};

   public StuntmanMIDlet midlet;
   // The 11 control bindings: indices into midlet.pressedKeys.
   public byte[] keyBindings;
   public int level;
   // Frames of the run, or of the briefing.
   public int levelTime;
   // The share of the level's time allowance used, 300 when it is all used.
   public int elapsedTime;
   public int health;
   public boolean finished;
   public boolean pausePending;
   // The view's centre in 1/16 pixels.
   public int cameraX, cameraY;
   // The briefing's places are the level's objects; flagBits marks those that it shows.
   public int flagCount;
   public byte[] flagBits = new byte[4];
   // The objects, 11 values each: state (-1, the time a stunt began, or -2 once done), x, type
   // << 8 | stunt kind, y, icon, rating (-1 for none), the stunt's progress, 3 unused, angle.
   public int[] events = new int[32 * 11];
   public int eventCount;
   public int targetCount, targetsHit, requiredPercent;
   public PixelSprite iconSprite;
   public char[] timeChars = new char[8];
   public int timeLength;
   // The level's map, a copy that the run changes, in tiles of 16 pixels.
   public byte[] map;
   public int mapWidth, mapHeight;
   // The car: position in 1/16 pixels, direction 0 to 31 (0 up, clockwise), speed in 1/16
   // pixels a frame, gear 1 to 4, frames left in the air, the jump it came from, boost left.
   public int carX, carY, direction, speed, gear, airborne, jumpEvent, boost;
   // Frames left before a released key is let go: 1, or 2 when it was released while a frame
   // was under way, so that a frame sees every key pressed.
   public byte[] releasing = new byte[19];
   public boolean refreshing;

   public GameCanvas(StuntmanMIDlet midletIn)
   {
      midlet = midletIn;
      setFullScreenMode(true);
      iconSprite = new PixelSprite(midlet, 14355, 0xA15);
   }

   protected void paint(Graphics g)
   {
      midlet.drawScreen(g);
      // The game's screen is 176 by 208; a taller one is black below.
      g.setClip(0, 208, getWidth(), getHeight());
      g.setColor(0);
      g.fillRect(0, 208, getWidth(), getHeight());
   }

   public final void refresh()
   {
      refreshing = true;
      repaint();
      serviceRepaints();
      // Runs after the paint, so a key let go since the last frame has been seen by this frame
      // before it is cleared.
      for (int i = 0; i < 19; i++)
         if (releasing[i] > 0 && --releasing[i] == 0)
            midlet.pressedKeys[i] = false;
      refreshing = false;
   }

   protected void keyPressed(int keyCode)
   {
      int key = keyIndex(keyCode);
      if (key >= 0)
      {
         midlet.pressedKeys[key] = true;
         // A press cancels a pending release, so a key tapped and then pressed again stays down.
         releasing[key] = 0;
      }
   }

   // A key tapped between two frames is let go only after the next frame.
   protected void keyReleased(int keyCode)
   {
      int key = keyIndex(keyCode);
      if (key >= 0)
         releasing[key] = (byte)(midlet.updating || refreshing ? 2 : 1);
   }

   // Digits are 0 to 9, * 10, # 11, then up, down, left, right, fire, the right and left soft key.
   public final int keyIndex(int keyCode)
   {
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
         return keyCode - KEY_NUM0;
      if (keyCode == KEY_STAR)
         return 10;
      if (keyCode == KEY_POUND)
         return 11;
      // The soft keys: -7 gives 17 and -6 gives 18, so every index stays below 19, the size of
      // releasing.
      if (keyCode == -7 || keyCode == -6)
         return 24 + keyCode;
      // Game actions are checked last, so a digit that the phone also maps to a direction stays a
      // digit.
      switch (getGameAction(keyCode))
      {
      case UP:
         return 12;
      case DOWN:
         return 13;
      case LEFT:
         return 14;
      case RIGHT:
         return 15;
      case FIRE:
         return 16;
      }
      return -1;
   }

   // The level lists let the level block go; setupLevel reads it again.
   public final void prepareMenu()
   {
      midlet.resourceData[1] = null;
   }

   public final void resetLevel()
   {
      eventCount = 0;
      flagCount = 0;
      levelTime = 0;
      elapsedTime = 0;
      finished = false;
      pausePending = false;
   }

   /**
    * Reads the level's map (intData: +0 its place in the level block, +1 the time allowed in
    * seconds, +2 the targets required in percent) and its objects, numbered from the bottom row
    * up; the car waits on the start. A run also gets its health, time and targets anew.
    */
   public final void setupLevel(boolean run)
   {
      try
      {
         // The block is read only when missing. A failed read leaves the slot null, so the next
         // call tries again.
         if (midlet.resourceData[1] == null)
         {
            byte[] block = new byte[8192];
            new DataInputStream(getClass().getResourceAsStream("/r2")).readFully(block);
            midlet.resourceData[1] = block;
         }
      }
      catch (Exception e) {}
      resetLevel();
      int at = 39850 + midlet.intData[level * 8];
      byte[] size = midlet.readResourceBytes(at, 2);
      mapWidth = size[0];
      mapHeight = size[1];
      map = midlet.readResourceBytes(at + 2, mapWidth * mapHeight);
      targetCount = 0;
      flagBits = new byte[4];
      // Objects fill events and flagBits in this order. There can be 32 at most, the room in both
      // arrays.
      for (int row = mapHeight - 1; row >= 0; row--)
         for (int col = 0; col < mapWidth; col++)
         {
            int i = row * mapWidth + col;
            int tile = map[i] & 0x7f;
            if (tile < START)
               continue;
            // The high bit marks a place of the briefing.
            if (map[i] < 0)
               flagBits[eventCount >> 3] |= 1 << (eventCount & 7);
            // Only the bare tile stays in the map, so drawing and collisions never see the
            // briefing bit.
            map[i] = (byte)tile;
            int e = eventCount++ * 11;
            for (int v = 0; v < 11; v++)
               events[e + v] = 0;
            events[e] = -1;
            // Objects sit at tile centres in pixels, so column 3 gives 56. The car keeps 1/16
            // pixels, so it starts at 896.
            events[e + 1] = (col << 4) + 8;
            events[e + 3] = (row << 4) + 8;
            events[e + 5] = -1;
            if (tile == START)
            {
               events[e + 4] = 14;
               carX = events[e + 1] << 4;
               carY = events[e + 3] << 4;
            }
            else if (tile < RAMP)
            {
               // A target is type 1 with icon 12, and the finish is type 2 with icon 13.
               events[e + 2] = (tile - START) << 8;
               events[e + 4] = 12 + tile - TARGET;
               if (tile == TARGET)
                  targetCount++;
            }
            else
            {
               // Ramps are jumps (kind 0) shown as an arrow their way; a spin is kind 1.
               events[e + 2] = 3 << 8 | (tile == SPIN ? 1 : 0);
               events[e + 4] = tile == SPIN ? 9 : 8;
               // Ramp tiles 7 to 10 face 0, 90, 180 and 270 degrees.
               events[e + 10] = tile == SPIN ? 0 : (tile - RAMP) * 90;
            }
         }
      flagCount = eventCount;
      direction = 0;
      speed = 0;
      airborne = 0;
      // The briefing needs only the map and the objects. Gear, health and targets stay as they
      // were.
      if (!run)
         return;
      gear = 1;
      // 36 frames of boost, and paintGame scales its bar to this.
      boost = 36;
      health = 100;
      targetsHit = 0;
      requiredPercent = midlet.intData[level * 8 + 2];
      cameraX = carX;
      cameraY = carY;
   }

   public final int tileAt(int x, int y)
   {
      // Takes pixels. Anything off the map counts as wall, so the car never moves off it.
      if (x < 0 || y < 0 || x >= mapWidth << 4 || y >= mapHeight << 4)
         return WALL;
      return map[(y >> 4) * mapWidth + (x >> 4)];
   }

   public final int sine(int dir)
   {
      // Dir 4 gives 181, dir 12 mirrors to 4 for 181, and dir 20 gives -181. sine(dir + 8) is the
      // cosine, 256 for dir 0.
      int q = dir & 15;
      int s = SINE[q > 8 ? 16 - q : q];
      return (dir & 16) != 0 ? -s : s;
   }

   public final boolean held(int control)
   {
      return midlet.pressedKeys[keyBindings[control]];
   }

   /**
    * One frame of the run. Controls: 0 and 1 change gear (manual gears only), 2 accelerates, 3
    * brakes and reverses, 4 and 5 steer, 6 is the handbrake, 7 the boost, 8 the horn, 9 pauses.
    */
   public final void tick()
   {
      if (pausePending)
      {
         // Frozen until a key is pressed.
         if (midlet.takeKeyPresses())
            pausePending = false;
         return;
      }
      if (held(9))
      {
         pausePending = true;
         midlet.takeKeyPresses();
         return;
      }
      levelTime++;
      // The allowance is in seconds of 12 frames. 60 seconds is 720 frames, and 720 * 25 / 60 =
      // 300. The allowance must not be 0.
      elapsedTime = levelTime * 25 / midlet.intData[level * 8 + 1];
      if (held(8))
      {
         playSound(3);
         // Cleared so that one press sounds the horn once.
         midlet.pressedKeys[keyBindings[8]] = false;
      }
      int steer = (held(5) ? 1 : 0) - (held(4) ? 1 : 0);
      boolean handbrake = held(6);
      // Controls act only on the ground. In the air the airborne count runs down to the landing.
      if (airborne == 0)
      {
         if ((midlet.saveFlags & 8) != 0)
         {
            // One gear a press.
            if (held(0) && gear < 4)
               gear++;
            if (held(1) && gear > 1)
               gear--;
            midlet.pressedKeys[keyBindings[0]] = false;
            midlet.pressedKeys[keyBindings[1]] = false;
         }
         else
            gear = speed < 24 ? 1 : speed < 72 ? 1 + speed / 24 : 4;
         int top = gear * 24;
         // Top speed is 24 a gear, and each frame adds 6 less the gear: 5 in first, 2 in fourth.
         // Above top speed, after a boost or a shift down, speed falls 2 a frame. With no pedal it
         // drifts to 0 by 1.
         if (held(2) && speed < top)
            speed = Math.min(top, speed + 6 - gear);
         else if (held(3))
            speed = Math.max(-16, speed - 6);
         else if (speed > top || speed != 0 && !held(2))
            speed -= speed > top ? 2 : speed > 0 ? 1 : -1;
         if (held(7) && boost > 0)
         {
            boost--;
            // Boost lifts speed past any gear's top, up to 128.
            speed = Math.min(128, speed + 4);
         }
         // The handbrake takes 1/16 of the speed, so below 16 it does nothing. Negative speeds
         // also move toward 0.
         if (handbrake)
            speed -= speed >> 4;
         // No turning at speed 3 or less either way. The handbrake doubles the turn, and & 31
         // wraps 31 + 1 to 0 and 0 - 1 to 31.
         if (speed > 3 || speed < -3)
            direction = direction + steer * (handbrake ? 2 : 1) & 31;
      }
      else if (--airborne == 0)
         land();
      // Speed 16 straight up moves y by 256 * 16 >> 8 = 16, one pixel.
      int x = carX + (sine(direction) * speed >> 8);
      int y = carY - (sine(direction + 8) * speed >> 8);
      // x and y are in 1/16 pixels, while tileAt takes pixels.
      int tile = tileAt(x >> 4, y >> 4);
      // A wall stops the car in the air as well. A barrel stops it only on the ground.
      if (tile == WALL || tile == BARREL && airborne == 0)
      {
         // A crash costs health by speed; a barrel is knocked away, a wall throws the car back.
         health -= Math.abs(speed) / (tile == WALL ? 4 : 8);
         playSound(1);
         if (tile == BARREL)
         {
            // x >> 8 turns 1/16 pixels into tiles.
            map[(y >> 8) * mapWidth + (x >> 8)] = ROAD;
            speed /= 2;
         }
         else
            speed = -speed / 2;
      }
      else
      {
         carX = x;
         carY = y;
      }
      // Only on the ground: a car flying over water is unharmed. One that lands in it is wrecked
      // here, since land() leaves it.
      if (airborne == 0 && tileAt(carX >> 4, carY >> 4) == WATER)
         health = -1;
      // Every object is checked each frame. A spin counts only while the handbrake is on and the
      // car is steering.
      for (int e = 0; e < eventCount * 11; e += 11)
         meet(e, handbrake && steer != 0);
      cameraX = carX;
      cameraY = carY;
   }

   // What the car does to the object at e: hit a target, finish, take off or turn in a spin.
   public final void meet(int e, boolean turning)
   {
      // Distances are in pixels from the object's centre. near means within its 16-pixel tile.
      int dx = Math.abs((carX >> 4) - events[e + 1]);
      int dy = Math.abs((carY >> 4) - events[e + 3]);
      int type = events[e + 2];
      boolean near = dx < 8 && dy < 8;
      if (type == 1 << 8 && near && events[e] != -2)
      {
         events[e] = -2;
         // The target's tile becomes road, so it is no longer drawn.
         map[(events[e + 3] >> 4) * mapWidth + (events[e + 1] >> 4)] = ROAD;
         targetsHit++;
         playSound(0);
      }
      else if (type == 2 << 8 && near && !finished)
      {
         // Set once, so the finish sounds and rates only on the first touch.
         finished = true;
         playSound(5);
         rate();
      }
      else if (type == 3 << 8 && near && airborne == 0 && speed >= 32 &&
               (direction - events[e + 10] * 8 / 90 + 4 & 31) <= 8)
      {
         // Taking off straight enough from a ramp: the faster, the longer the flight.
         airborne = speed >> 3;
         // Take-off needs speed 32 or more and a direction within 4 of the ramp's angle: 90
         // degrees is direction 8, so directions 4 to 12 qualify. The flight of speed / 8 frames
         // is kept for the rating: speed 88 gives 11, rating 2, and speed 64 gives 8, rating 1.
         events[e + 6] = airborne;
         jumpEvent = e;
         // A ramp that is already done can be jumped again but keeps its rating.
         if (events[e] != -2)
         {
            events[e] = levelTime;
            events[e + 5] = 0;
         }
      }
      else if (type == (3 << 8 | 1) && events[e] != -2)
      {
         // A full turn with the handbrake inside the circle; the quicker, the better.
         if (dx >= 24 || dy >= 24 || !turning)
         {
            // Leaving the circle, 24 pixels each way, loses the progress but keeps the start time.
            // Merely not turning keeps both.
            if (dx >= 24 || dy >= 24)
               events[e + 6] = 0;
            return;
         }
         if (events[e] < 0)
         {
            // Timed from the first turning frame in the circle.
            events[e] = levelTime;
            events[e + 5] = 0;
         }
         // 2 a frame, so a full turn takes 16 frames. Up to 18 frames in all rates 2, and up to 26
         // rates 1.
         events[e + 6] += 2;
         if (events[e + 6] >= 32)
         {
            int frames = levelTime - events[e];
            events[e + 5] = frames <= 18 ? 2 : frames <= 26 ? 1 : 0;
            events[e] = -2;
            playSound(2);
         }
      }
   }

   // Back on the ground: into the water is a wreck, else the jump is rated by its flight.
   public final void land()
   {
      // Landed in water: no rating, and tick then wrecks the car.
      if (tileAt(carX >> 4, carY >> 4) == WATER)
         return;
      if (events[jumpEvent] != -2)
      {
         int flight = events[jumpEvent + 6];
         events[jumpEvent + 5] = flight >= 11 ? 2 : flight >= 8 ? 1 : 0;
         events[jumpEvent] = -2;
         playSound(2);
      }
   }

   /**
    * A completed run raises each of the three ratings up to the level's number (5 for the bonus
    * levels): 0 for gold in every stunt, 1 for every target, 2 for half the time allowed.
    */
   public final void rate()
   {
      // Level 0 is never rated. With no targets the percentage is not checked. Otherwise 3 of 4
      // hit gives 75, which is compared with the required percent.
      if (level == 0 || targetCount != 0 && targetsHit * 100 / targetCount < requiredPercent)
         return;
      boolean gold = true;
      // Every ramp and spin must be done with rating 2.
      for (int e = 0; e < eventCount * 11; e += 11)
         if (events[e + 2] >> 8 == 3 && (events[e] != -2 || events[e + 5] != 2))
            gold = false;
      // Half the allowance: allowance * 12 frames / 2.
      boolean[] earned = {gold, targetsHit == targetCount,
                          levelTime <= midlet.intData[level * 8 + 1] * 6};
      // Ratings only rise, and never above 5.
      for (int i = 0; i < 3; i++)
         if (earned[i] && midlet.ratings[i] < Math.min(level, 5))
            midlet.ratings[i] = (byte)Math.min(level, 5);
   }

   public final int getPackedPosition(int place)
   {
      // Each coordinate gets 2048 added and takes 16 bits, x in the high half and y in the low. An
      // object at 56, 40 packs to 2104 << 16 | 2088.
      return (events[place * 11 + 1] + 2048) << 16 | (events[place * 11 + 3] + 2048);
   }

   // "m:ss", with tenths "m:ss.t", from a count of frames at 12 a second.
   public final void formatTime(int time, boolean tenths)
   {
      // 250 frames are 208 tenths, shown as 0:20.8.
      int t = time * 10 / 12;
      String text = t / 600 + ":" + t / 100 % 6 + t / 10 % 10 + (tenths ? "." + t % 10 : "");
      timeLength = text.length();
      text.getChars(0, timeLength, timeChars, 0);
   }

   // A short tone while the sound is on; tones end by themselves, so -1 has nothing to stop.
   public final void playSound(int n)
   {
      if (n < 0 || (midlet.saveFlags & 1) == 0)
         return;
      try
      {
         // A MIDI note for 150 ms at volume 80 of 100. A failed tone is ignored.
         Manager.playTone(NOTES[n], 150, 80);
      }
      catch (Exception e) {}
   }

   /**
    * Draws the level around the camera in plain shapes, the car on it, and while playing (no
    * overlay) the time left, targets, gear, health and boost.
    */
   public final void paintGame(Graphics g, boolean overlay)
   {
      // Top left of the 176 by 208 view in pixels, with the camera at its centre.
      int originX = (cameraX >> 4) - 88;
      int originY = (cameraY >> 4) - 104;
      // One more tile each way covers tiles cut by the edges. >> 4 floors negative pixels too, so
      // the part off the map is drawn as wall.
      for (int row = originY >> 4; row <= originY + 208 >> 4; row++)
         for (int col = originX >> 4; col <= originX + 176 >> 4; col++)
         {
            int tile = tileAt(col << 4, row << 4);
            int x = (col << 4) - originX;
            int y = (row << 4) - originY;
            // Objects and barrels lie on road colour.
            g.setColor(COLOURS[tile < BARREL ? tile : ROAD]);
            g.fillRect(x, y, 16, 16);
            if (tile == BARREL)
            {
               g.setColor(0xd87020);
               g.fillArc(x + 3, y + 3, 10, 10, 0, 360);
            }
            else if (tile == START)
            {
               g.setColor(0xffffff);
               g.fillRect(x, y + 14, 16, 2);
            }
            else if (tile == TARGET)
            {
               g.setColor(0xffe000);
               g.drawArc(x + 2, y + 2, 11, 11, 0, 360);
               g.drawArc(x + 3, y + 3, 9, 9, 0, 360);
            }
            else if (tile == FINISH)
            {
               g.setColor(0xffffff);
               g.fillRect(x, y, 16, 16);
               g.setColor(0);
               // Rows of 4 pixels. i & 4 shifts every other row by 4, which makes a checkerboard.
               for (int i = 0; i < 16; i += 4)
               {
                  g.fillRect(x + (i & 4), y + i, 4, 4);
                  g.fillRect(x + 8 + (i & 4), y + i, 4, 4);
               }
            }
            else if (tile >= RAMP && tile < SPIN)
            {
               g.setColor(0xa06030);
               // Ramp tiles 7 to 10 point at directions 0, 8, 16 and 24, matching their angles.
               drawArrow(g, x + 8, y + 8, (tile - RAMP) << 3, 7);
            }
            else if (tile == SPIN)
            {
               g.setColor(0x30e0e0);
               // Drawn about 24 pixels around the tile's centre, the area in which a spin counts.
               g.drawArc(x - 16, y - 16, 47, 47, 0, 360);
            }
         }
      int x = (carX >> 4) - originX;
      int y = (carY >> 4) - originY;
      // While in the air the car gets a shadow and a larger arrow.
      if (airborne > 0)
      {
         g.setColor(0x202020);
         g.fillArc(x - 5, y + 3, 10, 10, 0, 360);
      }
      g.setColor(0xe02020);
      drawArrow(g, x, y, direction, airborne > 0 ? 11 : 8);
      if (overlay)
         return;
      // Time left in frames, not below 0.
      formatTime(Math.max(0, midlet.intData[level * 8 + 1] * 12 - levelTime), false);
      g.setColor(0xffffff);
      g.drawChars(timeChars, 0, timeLength, 2, 2, Graphics.LEFT | Graphics.TOP);
      g.drawString(targetsHit + "/" + targetCount, 88, 2, Graphics.HCENTER | Graphics.TOP);
      g.drawString("G" + gear, 174, 2, Graphics.RIGHT | Graphics.TOP);
      g.setColor(0xff4040);
      // 60 pixels at health 100, and 60 at a full boost of 36.
      g.fillRect(2, 202, Math.max(0, health) * 60 / 100, 4);
      g.setColor(0x40c0ff);
      g.fillRect(114, 202, boost * 60 / 36, 4);
      if (pausePending)
      {
         g.setColor(0xffffff);
         g.fillRect(78, 40, 7, 28);
         g.fillRect(91, 40, 7, 28);
      }
   }

   // A triangle pointing in direction dir (0 to 31) around x, y.
   public final void drawArrow(Graphics g, int x, int y, int dir, int size)
   {
      // The tip is at size along dir, and the back corners 3/4 of size behind and to each side.
      // Dir 0 at size 8 gives the tip 8 up and corners 6 down and 6 left and right.
      int fx = sine(dir) * size;
      int fy = -sine(dir + 8) * size;
      g.fillTriangle(x + (fx >> 8), y + (fy >> 8),
                     x + (-3 * fx - 3 * fy >> 10), y + (-3 * fy + 3 * fx >> 10),
                     x + (-3 * fx + 3 * fy >> 10), y + (-3 * fy - 3 * fx >> 10));
   }

   // Marks a place of the briefing: its icon above a frame around it.
   public final void paintOverlay(DirectGraphics dg, Graphics g, int place, int originX,
                                  int originY)
   {
      int e = place * 11;
      int x = events[e + 1] - originX;
      int y = events[e + 3] - originY;
      // Ramps show one of icons 16 to 19 by their angle.
      int icon = events[e + 4] == 8 ? 16 + events[e + 10] / 90 : events[e + 4];
      // The icon picks the cell at column icon & 3 and row icon >> 2, each 16 pixels. Icon 13 is
      // column 1, row 3.
      iconSprite.drawClipped(dg, x - 8 - ((icon & 3) << 4), y - 30 - ((icon >> 2) << 4),
                             (icon & 3) << 4, (icon >> 2) << 4, 16, 16);
      g.setColor(0xffff00);
      // A 22-pixel frame around the 16-pixel tile.
      g.drawRect(x - 11, y - 11, 22, 22);
   }
}
