import com.nokia.mid.ui.DirectGraphics;

public class PixelSprite
{
   public int width, height;
   public short[] pixels;
   public StuntmanMIDlet midlet;

   /**
    * Resource ids map onto three blocks: below 12259 in block 2, below 39850 in block 0 offset by
    * 12259, the rest in block 1 offset by 39850.
    */
   public PixelSprite(StuntmanMIDlet midletIn, int resId,
                      int unused)
   {
      // Pick the resource block that holds this sprite.
      midlet = midletIn;
      byte[] resFile;
      int resPtr;
      if (resId < 12259)
      {
         resFile = midlet.resourceData[2];
         resPtr = resId;
      }
      else if (resId < 39850)
      {
         resFile = midlet.resourceData[0];
         resPtr = resId - 12259;
      }
      else
      {
         resFile = midlet.resourceData[1];
         resPtr = resId - 39850;
      }

      // Read the sprite's dimensions as big-endian ints.
      int rawWidth = (resFile[resPtr++] & 0xff) << 24 |
              (resFile[resPtr++] & 0xff) << 16 |
              (resFile[resPtr++] & 0xff) << 8 |
              (resFile[resPtr++] & 0xff);
      height = (resFile[resPtr++] & 0xff) << 24 |
              (resFile[resPtr++] & 0xff) << 16 |
              (resFile[resPtr++] & 0xff) << 8 |
              (resFile[resPtr++] & 0xff);

      // Rows are stored padded to an even width.
      width = (rawWidth + 1) & ~1;

      // Retrieve the sprite's palette of 16-bit ARGB 4444 colours.
      int palLength = resFile[resPtr++] & 0xff;
      short[] spritePalette = new short [palLength];
      for (int i = 0; i < palLength; i++)
      {
         spritePalette[i] =
               (short)(((resFile[resPtr++] & 0xff) << 8) +
                       (resFile[resPtr++] & 0xff));
         // Invert the alpha nibble when the 'emulator' flag is set.
         if (midlet.emulator)
            spritePalette[i] = (short)
               (0xF000 - (spritePalette[i] & 0xf000) |
                   (spritePalette[i] & 0xfff));
      }

      // Expand the pixels through the palette.
      pixels = new short[width * height];
      if (palLength <= 16)
      {
         // Two 4-bit palette indices per byte, low nibble first.
         boolean lowNibble = true;
         int rowPos = 0;
         int pixel = 0;
         for (int row = 0; row < height; row++)
         {
            for (int col = 0; col < rawWidth; col++, rowPos++)
            {
               if (lowNibble)
                  pixel = resFile[resPtr++] & 0xff;
               else
                  pixel >>= 4;
               pixels[rowPos] = spritePalette[pixel & 0xf];

               // Nibble packing runs across row ends; only the pixel count per row restarts.
               lowNibble = !lowNibble;
            }
            // Fill the padding pixel of an odd-width row.
            if ((rawWidth & 1) == 1)
               pixels[rowPos++] = spritePalette[pixel & 0xf];
         }
      }
      else
      {
         // One 8-bit palette index per byte.
         int rowPos = 0;
         for (int row = 0; row < height; row++)
         {
            for (int col = 0; col < rawWidth; col++, rowPos++)
               pixels[rowPos] = spritePalette[resFile[resPtr++] &
                                              0xff];
            // Skip the padding pixel of an odd-width row.
            rowPos += rawWidth & 1;
         }
      }
   }

   public final void draw(DirectGraphics gfx, int x, int y)
   {
      drawClipped(gfx, x, y, 0, 0, width, height);
   }

   /**
    * Draws part of the sprite onto a fixed 176 by 208 screen, trimming the source rectangle at
    * each edge.
    */
   public final void drawClipped(DirectGraphics gfx, int x, int y,
                                 int srcx, int srcy, int srcw, int srch)
   {
      // Only draw onscreen.
      if (x + srcx + srcw < 0 || y + srcy + srch < 0 ||
          x + srcx >= 176 || y + srcy >= 208)
         return;
      int w = srcw, h = srch, sx = srcx, sy = srcy;
      if (x + srcx + srcw > 176)
         w -= (x + srcx + srcw) - 176;
      if (y + srcy + srch > 208)
         h -= (y + srcy + srch) - 208;
      // Left overflow is cut from width and source x alike: drawn at -3, three columns are
      // skipped.
      if (x + srcx < 0)
      {
         w += x + srcx;
         sx -= x + srcx;
         x = -srcx;
      }
      if (y + srcy < 0)
      {
         h += y + srcy;
         sy -= y + srcy;
         y = -srcy;
      }

      if (h <= 0 || w <= 0)
         return;

      // drawPixels takes the full padded width as the scan length, so clipped rows still line up.
      gfx.drawPixels(pixels, true, sx + (width * sy),
                     width, x + srcx, y + srcy, w, h, 0, 4444);
   }
}
