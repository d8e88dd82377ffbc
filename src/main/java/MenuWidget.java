/*
 * Represents one menu element: an off-screen image, a block of text lines drawn plain, inside a
 * bordered panel or inside a white outline, or a left or right edge strip of fixed height. The
 * field type picks which of these paint draws and how getContentWidth and getContentHeight measure
 * it, and those sizes are what menu layout and scrolling use. copyFrom and setImage draw pixels
 * into this widget's own image through a cached Graphics, so they need a widget built with a
 * non-zero size big enough for the source.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuWidget
{
   /**
    * type 1 is plain text, 2 an image, 3 a bordered panel, 4 outlined text, and 5 and 6 edge
    * strips; innerWidth is the width that text lines are aligned within, and fixedHeight is used
    * only by types 5 and 6.
    */
   public int type,
              innerWidth,
              imageWidth,
              imageHeight,
              textColor,
              align,
              spacing,
              fixedHeight;
   public Image image;
   public char[] text;
   public byte[] fontIndices;
   /**
    * textOffsets holds one more entry than fontIndices; line i is the characters strictly between
    * textOffsets[i] and textOffsets[i+1], so the character at each offset is skipped as a
    * separator.
    */
   public int[] textOffsets,
                   lineWidths;
   // Reuse the graphics object
   public Graphics graphics;
   public StuntmanMIDlet midlet;

   public MenuWidget(StuntmanMIDlet midletIn, int width, int height)
   {
      midlet = midletIn;
      // With a zero width or height, image stays null; the widget can still show text, but
      // anything that draws into image needs a sized widget.
      if (width * height != 0)
         image = midlet.createFilledImage(
                   width, height, 0x000000);
   }

   public final void copyFrom(MenuWidget src)
   {
      type = src.type;
      innerWidth = src.innerWidth;
      // The text arrays are shared with the source by reference, so later changes to the source's
      // arrays show up here too.
      text = src.text;
      textOffsets = src.textOffsets;
      lineWidths = src.lineWidths;
      fontIndices = src.fontIndices;
      textColor = src.textColor;
      align = src.align;
      spacing = src.spacing;
      fixedHeight = src.fixedHeight;
      // Image pixels are drawn into this widget's existing image at the origin, clipped to the
      // source size; pixels outside that area keep their old contents, and a source without an
      // image leaves imageWidth and imageHeight unchanged.
      if (src.image != null)
      {
         imageWidth = src.imageWidth;
         imageHeight = src.imageHeight;
         Graphics gfx = getGraphics();
         gfx.setClip(0, 0, imageWidth, imageHeight);
         gfx.drawImage(src.image, 0, 0,
                           Graphics.LEFT | Graphics.TOP);
      }
   }

   // Set the image to the full contents of another.
   public final void setImage(Image srcImage)
   {
      type = 2;
      imageWidth = srcImage.getWidth();
      imageHeight = srcImage.getHeight();
      Graphics gfx = getGraphics();
      gfx.setClip(0, 0, imageWidth, imageHeight);
      gfx.drawImage(srcImage, 0, 0, Graphics.LEFT | Graphics.TOP);
   }

   public final void setSolidFill(int width, int height, int colour)
   {
      type = 2;
      imageWidth = width;
      imageHeight = height;
      Graphics gfx = getGraphics();
      gfx.setClip(0, 0, imageWidth, imageHeight);
      gfx.setColor(colour);
      gfx.fillRect(0, 0, imageWidth, imageHeight);
   }

   // Draw the label/etc.
   public final void paint(Graphics gfx, int x, int y, int anchor)
   {
      // The caller's clip is saved because clipRect only narrows the clip; each piece below
      // restores it before clipping to the next piece, or later draws would be confined to the
      // previous one.
      int prevX = gfx.getClipX();
      int prevY = gfx.getClipY();
      int prevWidth = gfx.getClipWidth();
      int prevHeight = gfx.getClipHeight();
      switch (type)
      {
      case 2:
         // Image.
         gfx.clipRect(x, y, imageWidth, imageHeight);
         gfx.drawImage(image, x, y, anchor);
         gfx.setClip(prevX, prevY, prevWidth, prevHeight);
         break;
      case 1:
      case 3:
      case 4:
      {
         if (type == 3)
         {
            // Draw a panel with borders.
            int contWidth = getContentWidth();
            int contHeight = getContentHeight();
            int textHeight = 0;
            for (int i = 0; i < fontIndices.length; i++)
               textHeight += midlet.fonts[fontIndices[i]].getHeight();

            // Fill the background and draw the corners.
            gfx.setColor(7679065);
            gfx.fillRect(x, y, contWidth, contHeight);
            // Each corner is cut from spriteSheet by clipping to the corner's size and offsetting
            // the sheet; for the top-right corner the sheet is drawn at x+contWidth-31, so sheet
            // columns 21 to 30 fill the 10-pixel clip.
            gfx.clipRect(x, y, 10, 4);
            gfx.drawImage(midlet.spriteSheet,
                  x,
                  y,
                  Graphics.LEFT | Graphics.TOP);
            gfx.setClip(prevX, prevY, prevWidth, prevHeight);
            gfx.clipRect(x + contWidth - 10, y, 10, 4);
            gfx.drawImage(midlet.spriteSheet,
                  x + contWidth - 10 - 21,
                  y,
                  Graphics.LEFT | Graphics.TOP);
            gfx.setClip(prevX, prevY, prevWidth, prevHeight);
            gfx.clipRect(x, y + contHeight - 7, 10, 7);
            gfx.drawImage(midlet.spriteSheet,
                  x,
                  y + contHeight - 7 - 16,
                  Graphics.LEFT | Graphics.TOP);
            gfx.setClip(prevX, prevY, prevWidth, prevHeight);
            gfx.clipRect(x + contWidth - 10,
                         y + contHeight - 7, 10, 7);
            gfx.drawImage(midlet.spriteSheet,
                  x + contWidth - 10 - 21,
                  y + contHeight - 7 - 16,
                  Graphics.LEFT | Graphics.TOP);
            gfx.setClip(prevX, prevY, prevWidth, prevHeight);

            // Between the corners, the top strip is 4 pixels tall, the bottom 7, and the side
            // strips 10 wide and contHeight-11 tall.
            gfx.clipRect(x + 10, y, contWidth - 20, 4);
            gfx.drawImage(midlet.topStrip,
                  x + 10, y,
                  Graphics.LEFT | Graphics.TOP);
            gfx.setClip(prevX, prevY, prevWidth, prevHeight);
            gfx.clipRect(x + 10, y + contHeight - 7,
                        contWidth - 20, 7);
            gfx.drawImage(midlet.topShade,
                  x + 10, y + contHeight - 7,
                  Graphics.LEFT | Graphics.TOP);
            gfx.setClip(prevX, prevY, prevWidth, prevHeight);
            gfx.clipRect(x, y + 4, 10, contHeight - 11);
            gfx.drawImage(midlet.leftShade,
                  x, y + 4,
                  Graphics.LEFT | Graphics.TOP);
            gfx.setClip(prevX, prevY, prevWidth, prevHeight);
            gfx.clipRect(x + contWidth - 10,
                         y + 4, 10, contHeight - 11);
            gfx.drawImage(midlet.rightShade,
                  x + contWidth - 10, y + 4,
                  Graphics.LEFT | Graphics.TOP);
            gfx.setClip(prevX, prevY, prevWidth, prevHeight);

            x += 10;
            // Centre the text vertically, taking the spacing into account.
            y += 4 + ((contHeight - 4 -
                      7 - textHeight -
                      3 - (spacing << 1)
                      ) >> 1) + 3 + spacing;
         }
         else if (type == 4)
         {
            // A simple white outline.
            gfx.setColor(0xFFFFFF);
            gfx.drawRect(x, y, getContentWidth() - 1,
                                getContentHeight() - 1);
            x += 2;
            y += 4;
         }

         // Draw this widget's text.
         gfx.setColor(textColor);
         for (int line = 0; line < fontIndices.length; line++)
         {
            gfx.setFont(midlet.fonts[fontIndices[line]]);
            // The alignment factor 0, 1 or 2 is halved, so text sits left, centred or right in the
            // spare width; for innerWidth 100, a 60-pixel line and HCENTER it starts at x+20.
            gfx.drawChars(text, textOffsets[line] + 1,
                  textOffsets[line + 1] -
                     textOffsets[line] - 1,
                  x + (((innerWidth - lineWidths[line]) *
                        (align == Graphics.LEFT ? 0
                         : align == Graphics.HCENTER ? 1 : 2)
                       ) >> 1),
                  y, Graphics.LEFT | Graphics.TOP);
            // Lines may use different fonts, so each advances y by its own font's height.
            y += midlet.fonts[fontIndices[line]].getHeight();
         }
         break;
      }
      case 5:
         // The left strip takes a 5x7 top cap and a 5x9 bottom cap from sheet column 38, and
         // stretches leftEdge over the height between them.
         gfx.clipRect(x, y, 5, 7);
         gfx.drawImage(midlet.spriteSheet,
               x - 38,
               y,
               Graphics.LEFT | Graphics.TOP);
         gfx.setClip(prevX, prevY, prevWidth, prevHeight);
         gfx.clipRect(x, y + fixedHeight - 9, 5, 9);
         gfx.drawImage(midlet.spriteSheet,
               x - 38,
               y + fixedHeight - 9 - 14,
               Graphics.LEFT | Graphics.TOP);
         gfx.setClip(prevX, prevY, prevWidth, prevHeight);
         gfx.clipRect(x, y + 7, 5, fixedHeight - 7 - 9);
         gfx.drawImage(midlet.leftEdge,
               x, y + 7,
               Graphics.LEFT | Graphics.TOP);
         gfx.setClip(prevX, prevY, prevWidth, prevHeight);
         break;
      case 6:
         // The right strip takes a 1-pixel top cap and a 3-pixel bottom cap from sheet column 31,
         // with rightEdge filling the middle.
         gfx.clipRect(x, y, 7, 1);
         gfx.drawImage(midlet.spriteSheet,
               x - 31,
               y,
               Graphics.LEFT | Graphics.TOP);
         gfx.setClip(prevX, prevY, prevWidth, prevHeight);
         gfx.clipRect(x, y + fixedHeight - 3, 7, 3);
         gfx.drawImage(midlet.spriteSheet,
               x - 31,
               y + fixedHeight - 3 - 12,
               Graphics.LEFT | Graphics.TOP);
         gfx.setClip(prevX, prevY, prevWidth, prevHeight);
         gfx.clipRect(x, y + 1, 7, fixedHeight - 1 - 3);
         gfx.drawImage(midlet.rightEdge,
               x, y + 1,
               Graphics.LEFT | Graphics.TOP);
         gfx.setClip(prevX, prevY, prevWidth, prevHeight);
         break;
      }
   }

   public final int getContentHeight()
   {
      int result = 0;
      switch (type)
      {
      case 1:
      case 3:
      case 4:
         // Add borders and spacing to panels.
         if (type == 3)
            result += 14 + (spacing << 1);
         // Add the outline's padding.
         else if (type == 4)
            result += 5;

         for (int i = 0; i < fontIndices.length; i++)
            result +=
               midlet.fonts[fontIndices[i]].getHeight();

         // Panels are at least 11 pixels tall.
         if (type == 3 && result < 11)
            result = 11;
         break;
      case 2:
         result = imageHeight;
         break;
      case 5:
      case 6:
         result = fixedHeight;
         break;
      }
      return result;
   }

   public final int getContentWidth()
   {
      int result = 0;
      switch (type)
      {
      case 1:
         result = innerWidth;
         break;
      case 3:
         // Panels add a 10-pixel border on each side, outlines 2 pixels each side; types 5 and 6
         // report the strip widths paint draws.
         result = innerWidth + 10 + 10;
         break;
      case 2:
         result = imageWidth;
         break;
      case 4:
         result = innerWidth + 4;
         break;
      case 5:
         result = 5;
         break;
      case 6:
         result = 7;
         break;
      }
      return result;
   }

   // Get a corresponding instance of Graphics.
   public final Graphics getGraphics()
   {
      // The Graphics is made once on first use and reused for every later draw into image.
      if (graphics == null)
         graphics = image.getGraphics();
      return graphics;
   }
}
