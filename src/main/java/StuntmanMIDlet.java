/*
 * Runs the front end of a phone game. The constructor loads two packed resource blobs, tiles
 * border images out of a sprite sheet, restores saved progress from a record store, creates 32
 * reusable widgets and starts a timer task every 83 ms. setScreen is the central state switch. It
 * tears down the previous screen, runs exit hooks such as saving, then for the new screen number
 * fills menuData with triples and calls layoutItems, which turns those triples into widgets and
 * decides whether a scrollbar is needed. drawScreen paints according to screenState and spins
 * while the shared updating or painting flag is set. saveProgress writes flags, ratings, key
 * bindings and per-level stats in the same byte layout the constructor reads back.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class StuntmanMIDlet extends MIDlet {
    /**
     * Canvas shown by startApp. setScreen reads its key bindings, level number, timers and event
     * table.
     */
    public GameCanvas gameScreen;
    public Image spriteSheet;
    /**
     * Runs every 83 ms once scheduled. setScreen zeroes its frameCount and nextFrameTime on every
     * screen change, and drawScreen uses frameCount for the highlight pulse and the panel
     * animation on screen 10.
     */
    public FrameTimerTask tickTask;
    public Timer timer;

    public Display display;
    /**
     * Starts true so drawScreen paints nothing until startApp clears it. pauseApp sets it again.
     */
    public boolean paused = true;
    public boolean destroyed;

    /**
     * Sticky press flags. takeKeyPresses ORs and clears all of them, and drawScreen checks entries
     * 5 and 16 to dismiss the popup.
     */
    public boolean[] pressedKeys; //size 19
    /**
     * Selects the layout in both setScreen and drawScreen. It is held at -1 while setScreen
     * rebuilds, and drawScreen's switch paints nothing for -1.
     */
    public byte screenState = -1;
    public Image leftShade, rightShade;
    public Image topStrip, topShade, leftEdge, rightEdge;
    /**
     * Two sprites drawn as the popup frames on screens 9, 10, 12 and 13. setScreen nulls both on
     * every change.
     */
    public PixelSprite[] panels = new PixelSprite[2];
    /**
     * One flat address space over three buffers: offsets below 12259 map to slot 2, offsets up to
     * 39850 map to slot 0, and later offsets map to slot 1. Screen 5 sets slot 2 to null, after
     * which offsets below 12259 can no longer be read.
     */
    public byte[][] resourceData = new byte[3][];
    /**
     * Holds 73 ints (0x124 bytes / 4) read at construction; it stays null if loading fails. Entry
     * 72 sets the text count, and entries level*8+6 and level*8+7 are read per level.
     */
    public int[] intData;
    /**
     * Pool of all loaded strings. String k spans textChars[textOffsets[k]] up to, but not
     * including, textOffsets[k+1].
     */
    public char[] textChars;

    public short[] textOffsets;
    /**
     * Shared popup and code-entry state. Entries 0 to 3 are read by tryCombination, entry 3 is the
     * popup scroll offset on screens 12 and 13 (-1 hides it), and entry 4 holds a text index on
     * screen 9.
     */
    public int[] menuState = new int[5];
    /**
     * These four arrays hold per-level stats indexed by level-1 for levels 1 to 8. Each int is
     * saved as four big-endian bytes.
     */
    public byte[] percentages = new byte[8];
    public int[] bestTimes = new int[8];
    public int[] completions = new int[8];
    public int[] attempts = new int[8];
    /**
     * saveFlags bits 1, 2 and 8 switch menu items on and off in setScreen. unlockedMask gets bit n
     * the first time screen 9 runs for level n.
     */
    public byte saveFlags, unlockedMask;
    /**
     * Three values summed by screens 16, 17 and 18 and raised by tryCombination.
     */
    public byte[] ratings = new byte[3];
    /**
     * When 1, the menu branch of drawScreen clears and repaints every item and then resets it to
     * 0.
     */
    public int needsRepaint;
    /**
     * Starts at 6 and adds height+4 for every item that advances a row. It is compared with the
     * visible height to decide on scrolling.
     */
    public int contentHeight;
    public int animTick;
    /**
     * scrollStep and animOffset are measured in eighths of 208 pixels and slide menu rows
     * sideways. The highlight is drawn only when both are 0, and layoutItems sets scrollStep to
     * 16.
     */
    public int scrollStep;
    public int animOffset;
    /**
     * 0 lets the highlight land on items not flagged 16, and 1 lets it land on items not flagged
     * 32.
     */
    public int highlightMode;
    public int scrollPosition;
    /**
     * Index of the highlighted item, which sits in widgets[selectedIndex+2], or -1 when nothing is
     * selectable.
     */
    public int selectedIndex;
    public int scrollTarget;
    public int highlightY;
    /**
     * Triples of (text index or -1, second value, flags). The low nibble of flags is the item
     * type. A high nibble of 16 puts the item in the left column sharing a row with the next item,
     * and 32 puts it in the right column.
     */
    public short[] menuData;
    /**
     * True when the microedition.platform system property is null.
     */
    public boolean emulator;
    /**
     * True when a second getGraphics call on the same image does not report the color set through
     * the first; drawScreen then calls System.gc after every frame.
     */
    public boolean gcOnFrame;
    /**
     * updating and painting form a handshake. drawScreen waits while either is set and holds
     * painting for the length of a frame.
     */
    public boolean updating;
    public boolean painting;
    /**
     * When set, leaving screen 15 for any other screen writes the save.
     */
    public boolean pendingSave;
    /**
     * Only indices 0 and 2 are filled, and every shown call to createText passes 0 or 2.
     */
    public Font[] fonts = new Font[3];
    /**
     * Slots 0 and 1 become the scrollbar track and thumb when a menu overflows, and slot 0 also
     * holds the splash image. Item k of menuData always uses widgets[k+2].
     */
    public MenuWidget[] widgets = new MenuWidget[32];
    static final String RECORD_STORE_NAME = "Stuntman2";
    /**
     * The second byte of the save record, after a leading format byte of 1. The constructor
     * ignores records that do not start with both bytes.
     */
    static final byte SAVE_TAG = 120;

    public StuntmanMIDlet() {
        System.gc();
        // Some emulators return no platform property, which is what this test keys on.
        emulator = System.getProperty("microedition.platform") == null;
        // If getGraphics hands out a fresh context per call, the color set on the first context is
        // not seen by the second one.
        Image image = createFilledImage(8, 8, 0x000000);
        image.getGraphics().setColor(0xff00ff);
        gcOnFrame = image.getGraphics().getColor() != 0xff00ff;
        // 12259 + 27591 = 39850, the boundary that readResourceBytes uses between slot 0 and slot
        // 1.
        resourceData[2] = new byte[12259];
        resourceData[0] = new byte[27591];
        pressedKeys = new boolean[19];
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        try {
            System.gc();
            InputStream stream = getClass().getResourceAsStream("/r0");
            // readFully fills each buffer even where one read() gives less. Any failure is
            // swallowed, which leaves intData null.
            new DataInputStream(stream).readFully(resourceData[2]);
            stream.close();
            stream = getClass().getResourceAsStream("/r1");
            new DataInputStream(stream).readFully(resourceData[0]);
            stream.close();
            System.gc();
            // 0x7CA4 lies above 12259, so this reads from resourceData[0].
            intData = readIntArray(0x7CA4, 0x124);
        } catch(Exception exception) {}
        System.gc();
        gameScreen = new GameCanvas(this);
        // Default bindings come from the resource; a valid save overwrites all 11 bytes below.
        gameScreen.keyBindings = readResourceBytes(0x7DC8, 11);
        spriteSheet = createSpriteImage(0x2BC3, 0x420);
        // Each tiling loop clips to one cell and draws the whole sheet shifted so that the wanted
        // sheet region lands in that cell. For example, at i=22 the sheet is drawn at x=12, so
        // sheet column 10 appears at x=22. This strip repeats an 11-by-4 cell taken from sheet x
        // 10.
        topStrip = createFilledImage(176, 4, 0x000000);
        Graphics graphics = topStrip.getGraphics();
        int i;
        for(i = 0; i < 176; i += 11) {
            graphics.setClip(i, 0, 11, 4);
            graphics.drawImage(spriteSheet, i - 10, 0, Graphics.LEFT | Graphics.TOP);
        }
        // Same tiling, but with the cell taken from sheet row 16 and 7 pixels high.
        topShade = createFilledImage(176, 7, 0x000000);
        graphics = topShade.getGraphics();
        for(i = 0; i < 176; i += 11) {
            graphics.setClip(i, 0, 11, 7);
            graphics.drawImage(spriteSheet, i - 10, -16, Graphics.LEFT | Graphics.TOP);
        }
        // Vertical tiling in 12-pixel bands from sheet row 4. Because 208 is not a multiple of 12,
        // the last band is cut to 4 rows by the image edge.
        leftShade = createFilledImage(10, 208, 0x000000);
        graphics = leftShade.getGraphics();
        for(i = 0; i < 208; i += 12) {
            graphics.setClip(0, i, 10, 12);
            graphics.drawImage(spriteSheet, 0, i - 4, Graphics.LEFT | Graphics.TOP);
        }
        // Same bands as leftShade, taken from sheet x 21.
        rightShade = createFilledImage(10, 208, 0x000000);
        graphics = rightShade.getGraphics();
        for(i = 0; i < 208; i += 12) {
            graphics.setClip(0, i, 10, 12);
            graphics.drawImage(spriteSheet, -21, i - 4, Graphics.LEFT | Graphics.TOP);
        }
        // Uses 5-by-7 cells from sheet x 38, y 7.
        leftEdge = createFilledImage(5, 208, 0x000000);
        graphics = leftEdge.getGraphics();
        for(i = 0; i < 208; i += 7) {
            graphics.setClip(0, i, 5, 7);
            graphics.drawImage(spriteSheet, -38, i - 7, Graphics.LEFT | Graphics.TOP);
        }
        // Uses 7-by-11 cells from sheet x 31, y 1.
        rightEdge = createFilledImage(7, 208, 0x000000);
        graphics = rightEdge.getGraphics();
        for(i = 0; i < 208; i += 11) {
            graphics.setClip(0, i, 7, 11);
            graphics.drawImage(spriteSheet, -31, i - 1, Graphics.LEFT | Graphics.TOP);
        }
        display = Display.getDisplay(this);
        try {
            // Passing false means a missing store throws, and the catch then keeps every default.
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            store.closeRecordStore();
            if(stream.read() == 1 && (stream.read() & 0xff) == SAVE_TAG) {
                saveFlags = (byte)stream.read();
                unlockedMask = (byte)stream.read();
                // Each read fills its whole array in order: 3 ratings, 11 key bindings and 8
                // percentages. With the 4 header bytes and 96 stat bytes the record is 122 bytes.
                stream.read(ratings);
                stream.read(gameScreen.keyBindings);
                stream.read(percentages);
                for(i = 0; i < 8; i++) {
                    // Rebuilds each int big-endian. The three stats of a level are interleaved,
                    // matching saveProgress.
                    bestTimes[i] = (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8 | stream.read() & 0xff;
                    completions[i] = (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8 | stream.read() & 0xff;
                    attempts[i] = (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8 | stream.read() & 0xff;
                }
            }
            stream.close();
        } catch(Exception e) {}
        // Slot 0 is 176x208, slots 1 to 11 are 176x40 and the rest are 48x16.
        for(i = 0; i < 32; i++)
         widgets[i] = new MenuWidget(this, i < 12 ? 176 : 48, i == 0 ? 208 : i < 12 ? 40 : 16);

        tickTask = new FrameTimerTask(this);
        // Screen 0 immediately redirects to screen 1, which also loads the text pool before the
        // timer starts.
        setScreen(0);
        timer = new Timer();
        // 83 ms gives about 12 ticks per second.
        timer.schedule(tickTask, 0L, 83L);
    }

    /**
     * Reads modified-UTF strings from /text and packs each one after the previous one in
     * textChars. It needs intData, since the string count is 100 + intData[72]; with intData null
     * the exception is swallowed and nothing loads. The arrays are allocated once, so a later call
     * writes to the same positions again. With firstOnly set, only string 0 is read.
     */
    public final void loadText(boolean firstOnly) {
        System.gc();
        try {
            if(textChars == null) {
                textChars = new char[14848];
                textOffsets = new short[100 + intData[72] + 1];
            }
            InputStream stream = getClass().getResourceAsStream("/text");
            DataInputStream dataStream = new DataInputStream(stream);
            int count = firstOnly ? 1 : 100 + intData[72];
            for(int i = 0; i < count; i++) {
                char[] temp = dataStream.readUTF().toCharArray();
                System.arraycopy(temp, 0, textChars, (int)textOffsets[i], temp.length);
                // Each end offset is the next string's start. For example, strings of lengths 5
                // and 3 give offsets 0, 5 and 8.
                textOffsets[i + 1] = (short)(textOffsets[i] + temp.length);
            }
            stream.close();
        } catch(Exception e) {}
        System.gc();
    }

    /**
     * Deletes the whole store and writes one fresh record, so the record id is 1, which is the id
     * the constructor reads back.
     */
    public final void saveProgress() {
        try {
            RecordStore.deleteRecordStore(RECORD_STORE_NAME);
        } catch(Exception exception) {}
        System.gc();
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The byte order must mirror the constructor's reader exactly.
            stream.write(1);
            stream.write(SAVE_TAG);
            stream.write(saveFlags);
            stream.write(unlockedMask);
            stream.write(ratings);
            stream.write(gameScreen.keyBindings);
            stream.write(percentages);
            for(int i = 0; i < 8; i++) {
                // write(int) keeps only the low 8 bits, so these four shifts emit the int
                // big-endian.
                stream.write(bestTimes[i] >> 24);
                stream.write(bestTimes[i] >> 16);
                stream.write(bestTimes[i] >> 8);
                stream.write(bestTimes[i]);
                stream.write(completions[i] >> 24);
                stream.write(completions[i] >> 16);
                stream.write(completions[i] >> 8);
                stream.write(completions[i]);
                stream.write(attempts[i] >> 24);
                stream.write(attempts[i] >> 16);
                stream.write(attempts[i] >> 8);
                stream.write(attempts[i]);
            }
            stream.close();
            byte[] data = stream.toByteArray();
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch(Exception exception) {}
    }

    /**
     * Returns true if any of the 19 flags was set and clears them all, so stale presses do not
     * carry into the next screen.
     */
    public final boolean takeKeyPresses() {
        boolean pressed = false;
        for(int i = 0; i < 19; i++) {
            pressed |= pressedKeys[i];
            pressedKeys[i] = false;
        }
        return pressed;
    }

    @Override
    public final void startApp() {
        display.setCurrent(gameScreen);
        paused = false;
        // Forces the next menu paint to redraw everything.
        needsRepaint = 1;
    }

    @Override
    public final void pauseApp() {
        paused = true;
        needsRepaint = 1;
        // On screen 11 it also sets the canvas's pausePending and calls playSound with -1.
        if(screenState == 11) {
            gameScreen.pausePending = true;
            gameScreen.playSound(-1);
        }
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        // Runs pauseApp first, then cancels the timer so no further ticks run after
        // notifyDestroyed.
        pauseApp();
        destroyed = true;
        timer.cancel();
        notifyDestroyed();
    }

    /**
     * Screen-switch state machine. It keeps the old screen in last, resets all widgets and panels,
     * runs exit hooks for the old screen, then builds the new one while screenState is -1. A
     * nested setScreen call sees -1 as its previous screen, so exit hooks, including the final
     * save for screen 11, run only in the outer call.
     */
    public final void setScreen(int screen) {
        byte last = screenState;
        int i;
        for(i = 0; i < 32; i++) {
            widgets[i].type = 0;
            widgets[i].text = null;
            widgets[i].lineWidths = null;
            widgets[i].fontIndices = null;
        }
        for(i = 0; i < 2; i++)
            panels[i] = null;
        System.gc();
        // Presses made while on screen 10 are kept for the next screen; every other screen's
        // presses are discarded.
        if(screenState != 10)
            takeKeyPresses();
        // Leaving screen 9 resets the level.
        if(screenState == 9)
            gameScreen.resetLevel();
        if(pendingSave && screen != 15 && screenState == 15) {
            saveProgress();
            pendingSave = false;
        }
        // Restarts frame timing, so frame-based animations begin at 0 on the new screen.
        tickTask.frameCount = 0;
        tickTask.nextFrameTime = 0;
        screenState = -1;
        switch(screen) {
            case 1:
                // Falls through into the splash cases once the full text pool is loaded.
                loadText(false);
            case 0:
            case 2:
            case 3:
            case 4:
                // Screens 0 and 4 are only redirects, to 1 and 5. Screens 1, 2 and 3 put a splash
                // image in widget 0, which drawScreen centres.
                if(screen == 4) {
                    setScreen(screen + 1);
                    return;
                }
                if(screen == 0) {
                    setScreen(screen + 1);
                    return;
                }
                if(screen == 1) {
                    widgets[0].setImage(createSpriteImage(0x1D3E, 0xB15));
                    break;
                }
                if(screen == 2) {
                    widgets[0].setImage(createSpriteImage(0x1789, 0x5B5));
                    break;
                }
                if(screen == 3)
                    widgets[0].setImage(createSpriteImage(0, 0x1789));
                break;
            case 5: {
                // From here on, offsets below 12259 cannot be read, so later screens only read
                // tables above that.
                resourceData[2] = null;
                // 48 bytes give 24 shorts, or 8 item triples.
                menuData = readShortArray(32211, 48);
                // Without bit 2, items 2 and 3 get type 2, which draws them in another color and
                // never highlights them.
                if((saveFlags & 2) == 0) {
                    menuData[8] = 2;
                    menuData[11] = 2;
                }
                // Widget 2 is filled before layoutItems; layoutItems replaces a slot only when its
                // text index is not -1.
                char[] temp = replacePlaceholderWithNumber(textChars, textOffsets[89], textOffsets[90], 3);
                widgets[2].copyFrom(createCombinedLabel(textChars, textOffsets[20], textOffsets[21], temp, 0, temp.length, 176, 14326332, 7679065, 2));
                layoutItems();
                if((saveFlags & 2) != 0)
                    scrollTarget = scrollPosition = widgets[4].getContentHeight() + 8;
                break;
            }
            case 6: {
                gameScreen.prepareMenu();
                menuData = readShortArray(32289, 14 * 3);
                for(i = 0; i < 5; i++) {
                    boolean available = i == 0 || completions[i - 1] != 0;
                    char[] temp = replacePlaceholderWithNumber(textChars, textOffsets[6], textOffsets[7], i + 1);
                    // Items 1 to 5 in widgets 3 to 7 are numbered levels. A level is available
                    // when it is the first one or the previous level has a completion.
                    widgets[(i + 1) + 2].copyFrom(createLabel(temp, 0, temp.length, 175 - 7 - 6 + 1, available ? 15320476 : 11434106, 7679065, 0));
                    menuData[(i + 1) * 3 + 2] = (short)(available ? 1 : 2);
                }
                layoutItems();
                break;
            }
            case 7:
                // A level at or below 5 that is not yet unlocked skips this menu and goes straight
                // to screen 9.
                if(gameScreen.level <= 5 && (unlockedMask & 1 << gameScreen.level) == 0) {
                    setScreen(9);
                    return;
                }
                menuData = readShortArray(32259, 10 * 3);
                if(gameScreen.level > 5) {
                    // menuData[13] is item 4's second value, and menuData[5] is item 1's flags.
                    menuData[13] = 17;
                    if(intData[gameScreen.level * 8 + 6] != 0)
                        menuData[5] = 2;
                }
                // For level 0, item 4's second value becomes 5 and item 3 is greyed.
                if(gameScreen.level == 0) {
                    menuData[13] = 5;
                    menuData[11] = 2;
                }
                layoutItems();
                // menuData[7] is item 2's second value. layoutItems does not read second values,
                // so setting it after layout still takes effect.
                if((saveFlags & 0xc) == 0)
                    menuData[7] = 27;
                // Scrolls past widget 3 only when the level is unlocked, or when it is above 5 and
                // the previous level has attempts.
                if((unlockedMask & 1 << gameScreen.level) == 0 && (gameScreen.level <= 5 || attempts[gameScreen.level - 1] == 0))
                    break;
                scrollTarget = scrollPosition = widgets[3].getContentHeight() + 8;
                break;
            case 21:
                menuData = readShortArray(32631, 14 * 3);
                layoutItems();
                break;
            case 22:
                menuData = readShortArray(32673, 10 * 3);
                layoutItems();
                break;
            case 23: {
                menuData = readShortArray(32703, 24 * 3);
                // Builds three picture rows for this screen, each centred in a 163-pixel row:
                // (163-76)/2 = 43 pixels for the 76-wide rows and 53 for the 56-wide one.
                PixelSprite sprite = new PixelSprite(this, 14355, 0xA15);
                widgets[6].setSolidFill(176 - 7 - 6, 16, 2162704);
                Graphics graphics = widgets[6].getGraphics();
                // The translate is undone right after drawing, because the widget keeps this
                // Graphics.
                graphics.translate(176 - 7 - 6 - 76 >> 1, 0);
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                for(i = 0; i < 4; i++)
                    sprite.drawClipped(directGraphics, i << 2, -48, i << 4, 48, 16, 16);
                graphics.translate(-(176 - 7 - 6 - 76 >> 1), 0);
                widgets[8].setSolidFill(176 - 7 - 6, 36, 2162704);
                graphics = widgets[8].getGraphics();
                graphics.translate(176 - 7 - 6 - 76 >> 1, 0);
                directGraphics = DirectUtils.getDirectGraphics(graphics);
                // Each entry picks a 16-pixel cell as column value&3 and row value>>2; for example
                // 0x9 is column 1, row 2. Destinations form a grid of four per row, 20 pixels
                // apart.
                byte[] offsets = {0x0, 0x1, 0x5, 0x6, 0x7, 0x10, 0x9, 0xb};
                for(i = 0; i < 8; i++)
                    sprite.drawClipped(directGraphics, (i & 3) * 20 - ((offsets[i] & 3) << 4), (i >> 2) * 20 - ((offsets[i] >> 2) << 4), (offsets[i] & 3) << 4, (offsets[i] >> 2) << 4, 16, 16);
                graphics.translate(-(176 - 7 - 6 - 76 >> 1), 0);
                sprite = new PixelSprite(this, 0x64F7, 0x193);
                widgets[10].setSolidFill(176 - 7 - 6, 16, 2162704);
                graphics = widgets[10].getGraphics();
                graphics.translate(176 - 7 - 6 - 56 >> 1, 0);
                directGraphics = DirectUtils.getDirectGraphics(graphics);
                for(i = 0; i < 3; i++)
                    sprite.drawClipped(directGraphics, 40 - (i * 36), 0, (i << 4), 0, 16, 16);
                graphics.translate(-(176 - 7 - 6 - 56 >> 1), 0);
                layoutItems();
                break;
            }
            case 24:
                menuData = readShortArray(32775, 84);
                layoutItems();
                break;
            case 25:
                menuData = readShortArray(32859, 24);
                layoutItems();
                break;
            case 8: {
                // The stats screen for level-1: widget 4 shows attempts. Widgets 6, 8 and 10 show
                // best time, percentage and completions, or a single space when the level is not
                // yet completed.
                char[] temp = String.valueOf(attempts[gameScreen.level - 1]).toCharArray();
                widgets[4].copyFrom(createText(temp, 0, temp.length, 0, 175 - 7 - 10 + 1, 2162704, 16743112, 1));
                if(completions[gameScreen.level - 1] != 0) {
                    gameScreen.formatTime(bestTimes[gameScreen.level - 1], true);
                    widgets[6].copyFrom(createText(gameScreen.timeChars, 0, gameScreen.timeLength, 0, 175 - 7 - 10 + 1, 2162704, 16743112, 1));
                    temp = new StringBuffer().append(String.valueOf((int)percentages[gameScreen.level - 1])).append("%").toString().toCharArray();
                    widgets[8].copyFrom(createText(temp, 0, temp.length, 0, 175 - 7 - 10 + 1, 2162704, 16743112, 1));
                    temp = String.valueOf(completions[gameScreen.level - 1]).toCharArray();
                    widgets[10].copyFrom(createText(temp, 0, temp.length, 0, 175 - 7 - 10 + 1, 2162704, 16743112, 1));
                } else {
                    temp = new char[1];
                    temp[0] = ' ';
                    widgets[6].copyFrom(createText(temp, 0, 1, 0, 175 - 7 - 10 + 1, 2162704, 16743112, 1));
                    widgets[8].copyFrom(widgets[6]);
                    widgets[10].copyFrom(widgets[6]);
                }
                menuData = readShortArray(32361, 20 * 3);
                layoutItems();
                break;
            }
            case 9: {
                // The first visit to a level sets its unlock bit and saves at once.
                if((unlockedMask & 1 << gameScreen.level) == 0) {
                    unlockedMask |= (byte)(1 << gameScreen.level);
                    saveProgress();
                }
                panels[0] = new PixelSprite(this, 0x5319, 0x2A7);
                panels[1] = new PixelSprite(this, 0x55C0, 0x87);
                menuState[0] = -1;
                menuState[1] = -1;
                // An index into the text entries after the first 100.
                menuState[4] = 100 + intData[gameScreen.level * 8 + 7];
                gameScreen.resetLevel();
                gameScreen.setupLevel(false);
                // Set early so the tick call below already runs against screen 9.
                screenState = (byte)screen;
                tickTask.update();
                char[] temp;
                // Binding 10 below 10 is shown as a digit. Higher values use a key-name string:
                // for example 12 uses string 32.
                if(gameScreen.keyBindings[10] < 10) {
                    temp = replacePlaceholderWithNumber(textChars, textOffsets[94], textOffsets[95], gameScreen.keyBindings[10]);
                } else {
                    int num = 30 + gameScreen.keyBindings[10] - 10;
                    char[] keyName = new char[textOffsets[num + 1] - textOffsets[num]];
                    System.arraycopy(textChars, textOffsets[num], keyName, 0, keyName.length);
                    temp = replacePlaceholder(textChars, textOffsets[94], textOffsets[95], keyName);
                }
                widgets[1].copyFrom(createText(temp, 0, temp.length, 0, 175 + 1, 0, 16760832, 1));
                break;
            }
            case 26:
            case 15: {
                menuData = readShortArray(32421, 44 * 3);
                // Bindings 0 to 7 go to widgets 5, 6, 8, 9, 11, 12, 14 and 15, since 5+i+(i>>1)
                // skips every third slot. Bindings 8 to 10 go to widgets 17, 19 and 21.
                for(i = 0; i < 8; i++)
                    widgets[5 + i + (i >> 1)].copyFrom(createNumberLabel(gameScreen.keyBindings[i], 16, i));
                for(i = 8; i < 11; i++)
                    widgets[(i << 1) + 1].copyFrom(createNumberLabel(gameScreen.keyBindings[i], 0, i));
                int idx = (saveFlags & 8) != 0  ? 85 : 84;
                char[] onOff = new char[textOffsets[idx + 1] - textOffsets[idx]];
                System.arraycopy(textChars, textOffsets[idx], onOff, 0, onOff.length);
                char[] label = replacePlaceholder(textChars, textOffsets[90], textOffsets[91], onOff);
                widgets[3].copyFrom(createLabel(label, 0, label.length, 175 - 7 - 6 + 1, 15320476, 7679065, 0));
                // On screen 26, the last item's text index becomes 5 and its second value becomes
                // 27.
                if(screen == 26) {
                    menuData[menuData.length - 3] = 5;
                    menuData[menuData.length - 2] = 27;
                }
                // menuData[11] and menuData[14] are the flags of items 3 and 4. 18 and 34 are type
                // 2 (greyed) that keeps the left (16) and right (32) column bits.
                if((saveFlags & 8) == 0) {
                    menuData[11] = 18;
                    menuData[14] = 34;
                }
                layoutItems();
                break;
            }
            case 10:
                // Level 0 has no attempts slot, so it is never counted.
                if(gameScreen.level != 0)
                    attempts[gameScreen.level - 1]++;
                gameScreen.setupLevel(true);
                panels[0] = new PixelSprite(this, 22087, 0x537);
                panels[1] = new PixelSprite(this, 23422, 2425);
                break;
            case 16: {
                // Total shown is the three ratings plus the number of completed levels among the
                // first five.
                int sum = 0;
                for(i = 0; i < 3; i++)
                    sum += ratings[i];
                for(i = 0; i < 5; i++)
                    sum += completions[i] != 0 ? 1 : 0;
                char[] temp = String.valueOf(sum).toCharArray();
                widgets[4].copyFrom(createText(temp, 0, temp.length, 0, 175 - 7 - 10 + 1, 2162704, 16743112, 1));
                // Each digit of "0 0 0 0" is offset from '0' below.
                char[] code = {'0', ' ', '0', ' ', '0', ' ', '0'};
                // Encode the progress as a four-digit code
                int mask = 93;
                // Packs the values as mixed radix, mask = 93 + r0 + 6*r1 + 42*s + 336*r2, where s
                // is the completed count. mul runs 1, 6, 42, 336. The eleven mask bits are then
                // spread over four digits; with no progress mask is 93 and the code reads 3 4 7 4.
                int mul = 1;
                int cnt = 0;
                for(i = 0; i < 4; i++) {
                    if(i == 2) {
                        int s = 0;
                        for(int j = 0; j < 5; j++)
                            s += completions[j] != 0 ? 1 : 0;
                        mask += s * mul;
                    } else
                        mask += ratings[cnt++] * mul;
                    mul *= 6 + i;
                }
                code[0] += 3 - ((mask >> 7) & 1) + (((mask >> 5) & 1) << 1) + (((mask >> 8) & 1) << 2);
                code[2] += 6 + ((mask >> 10) & 1) - (((mask >> 4) & 1) << 1) - (((mask >> 1) & 1) << 2);
                code[4] += 4 + ((mask >> 6) & 1) - ((mask & 1) << 1) + (((mask >> 2) & 1) << 2);
                code[6] += 6 - ((mask >> 9) & 1) + (((mask >> 3) & 1) << 1) - ((mask & 1) << 2);
                widgets[6].copyFrom(createText(code, 0, 7, 0, 175 - 7 - 10 + 1, 2162704, 16743112, 1));
                menuData = readShortArray(32553, 16 * 3);
                if((saveFlags & 2) == 0)
                    menuData[20] = 2;
                layoutItems();
                break;
            }
            case 17: {
                gameScreen.prepareMenu();
                menuData = readShortArray(32601, 10 * 3);
                int sum = 0;
                for(i = 0; i < 3; i++)
                    sum += ratings[i];
                // Item 1 needs level 3 completed. Items 2 and 3 need level 5, and item 3 also
                // needs a ratings sum of 12. Type 6 marks an item whose needs are unmet.
                for(i = 0; i < 3; i++) {
                    int ratingsNeeded = i != 2 ? 0 : 12;
                    if(ratingsNeeded > 15)
                        ratingsNeeded = 15;
                    int levelNeeded = i == 0 ? 3 : 5;
                    menuData[(i + 1) * 3 + 2] = (short)(completions[levelNeeded - 1] != 0 && sum >= ratingsNeeded ? 1 : 6);
                }
                layoutItems();
                break;
            }
            case 18: {
                int sum = 0;
                // Level 8 needs a ratings sum of 12, and the cap of 15 is never reached. Level 6
                // needs level 3 completed, and the others need level 5.
                int ratingsNeeded = gameScreen.level != 8 ? 0 : 8 + 4;
                if(ratingsNeeded > 15)
                    ratingsNeeded = 15;
                int levelNeeded = gameScreen.level == 6 ? 3 : 5;
                for(i = 0; i < 3; i++)
                    sum += ratings[i];
                // Five triples when both needs are unmet and four when one is. cnt then fills one
                // message line per unmet need before the two fixed items.
                menuData = new short[(ratingsNeeded > sum && completions[levelNeeded - 1] == 0 ? 5 : 4) * 3];
                menuData[0] = 20;
                menuData[2] = 0;
                int cnt = 1;
                if(completions[levelNeeded - 1] == 0) {
                    char[] temp = replacePlaceholderWithNumber(textChars, textOffsets[37], textOffsets[38], levelNeeded);
                    widgets[cnt + 2].copyFrom(createText(temp, 0, temp.length, 0, 175 - 7 - 10 + 1, 2162704, 16743112, 1));
                    menuData[cnt * 3] = -1;
                    menuData[cnt * 3 + 2] = 5;
                    cnt++;
                }
                if(ratingsNeeded > sum) {
                    char[] temp = replacePlaceholderWithNumber(textChars, textOffsets[38], textOffsets[39], ratingsNeeded);
                    widgets[cnt + 2].copyFrom(createText(temp, 0, temp.length, 0, 175 - 7 - 10 + 1, 2162704, 16743112, 1));
                    menuData[cnt * 3] = -1;
                    menuData[cnt * 3 + 2] = 5;
                    cnt++;
                }
                menuData[cnt * 3] = 23;
                menuData[cnt * 3 + 1] = 16;
                menuData[cnt * 3 + 2] = 1;
                cnt++;
                menuData[cnt * 3] = 5;
                menuData[cnt * 3 + 1] = 17;
                menuData[cnt * 3 + 2] = 1;
                layoutItems();
                break;
            }
            case 19:
                // Shows text 42 when the code in menuState is accepted and 44 otherwise.
                menuData = new short[] {23,0,0,tryCombination() ? (short)42 : (short)44,-1,3,43,16,1};
                layoutItems();
                break;
            case 20: {
                int sum = 0;
                i = 0;
                // Counts event records, 11 shorts each, that have a time within levelTime or -2, a
                // kind of 3 in the high byte of entry 2, and entry 5 not -1. The second loop below
                // must use the same test, because the array size depends on this count.
                for(int offset = 0; i < gameScreen.eventCount; offset += 11) {
                    if(((gameScreen.events[offset] >= 0 && gameScreen.events[offset] <= gameScreen.levelTime) || gameScreen.events[offset] == -2) && (gameScreen.events[offset + 2] >> 8) == 3 && gameScreen.events[offset + 5] != -1)
                        sum++;
                    i++;
                }
                // There are 4 fixed triples, 4 more for the two percentage rows when arriving from
                // screen 12 with targets, and one per counted event.
                menuData = new short[12 + (last == 12 && gameScreen.targetCount != 0 ? 12 : 0) + sum * 3];
                menuData[0] = 45;
                menuData[2] = 0;
                menuData[3] = 12;
                menuData[5] = 3;
                menuData[3 * 2] = -1;
                menuData[3 * 2 + 2] = 5;
                gameScreen.formatTime(gameScreen.levelTime, true);
                widgets[4].copyFrom(createText(gameScreen.timeChars, 0, gameScreen.timeLength, 0, 175 - 7 - 10 + 1, 2162704, 16743112, 1));
                int cnt = 3;
                PixelSprite sprite = new PixelSprite(this, 0x64F7, 0x193);
                i = 0;
                for(int eventOffset = 0; i < gameScreen.eventCount; eventOffset += 11) {
                    if(((gameScreen.events[eventOffset] >= 0 && gameScreen.events[eventOffset] <= gameScreen.levelTime) || gameScreen.events[eventOffset] == -2) && (gameScreen.events[eventOffset + 2] >> 8) == 3 && gameScreen.events[eventOffset + 5] != -1) {
                        menuData[cnt * 3] = -1;
                        menuData[cnt * 3 + 2] = 3;
                        widgets[cnt + 2].setSolidFill(48, 16, 2162704);
                        Graphics graphics = widgets[cnt + 2].getGraphics();
                        int icon = gameScreen.events[eventOffset + 4];
                        // Icon 8 is swapped for 16 plus entry 10 / 90; for example 180 gives icon
                        // 18.
                        if(icon == 8)
                            icon = 16 + gameScreen.events[eventOffset + 10] / 90;
                        int rating = gameScreen.events[eventOffset + 5];
                        // Only events timed -2 keep their entry 5 as the drawn rating. Others show
                        // rating cell 0.
                        if(gameScreen.events[eventOffset] != -2)
                            rating = 0;
                        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                        gameScreen.iconSprite.drawClipped(directGraphics, -((icon & 3) << 4), -((icon >> 2) << 4), (icon & 3) << 4, (icon >> 2) << 4, 16, 16);
                        sprite.drawClipped(directGraphics, 32 - (rating << 4), 0, rating << 4, 0, 16, 16);
                        // Drops the Graphics field now that drawing into the widget is done.
                        widgets[cnt + 2].graphics = null;
                        cnt++;
                    }
                    i++;
                }
                if(last == 12 && gameScreen.targetCount != 0) {
                    char[] temp = {'%', 'N', '%'};
                    menuData[cnt * 3] = 19;
                    menuData[cnt * 3 + 2] = 3;
                    cnt++;
                    menuData[cnt * 3] = -1;
                    menuData[cnt * 3 + 2] = 5;
                    // {'%','N','%'} with 45 becomes "45%".
                    widgets[cnt + 2].copyFrom(createWholeText(replacePlaceholderWithNumber(temp, 0, 3, gameScreen.requiredPercent), 0, 175 - 7 - 10 + 1, 2162704, 16743112, 1));
                    cnt++;
                    menuData[cnt * 3] = 13;
                    menuData[cnt * 3 + 2] = 3;
                    cnt++;
                    menuData[cnt * 3] = -1;
                    menuData[cnt * 3 + 2] = 5;
                    widgets[cnt + 2].copyFrom(createWholeText(replacePlaceholderWithNumber(temp, 0, 3, gameScreen.targetsHit * 100 / gameScreen.targetCount), 0, 175 - 7 - 10 + 1, 2162704, 16743112, 1));
                    cnt++;
                }
                menuData[cnt * 3] = 43;
                menuData[cnt * 3 + 2] = 1;
                // The closing item targets 7 after screen 13. At level 3 or 5 it targets 28 when
                // completions equals attempts. Otherwise it targets 5 for level 0, 17 above level
                // 5 and 6 for the rest.
                if(last == 13)
                    menuData[cnt * 3 + 1] = 7;
                else if((gameScreen.level != 3 && gameScreen.level != 5) || completions[gameScreen.level - 1] != attempts[gameScreen.level - 1])
                    menuData[cnt * 3 + 1] = (short)(gameScreen.level == 0 ? 5 : (gameScreen.level > 5 ? 17 : 6));
                else
                    menuData[cnt * 3 + 1] = 28;
                layoutItems();
                break;
            }
            case 28:
                menuData = readShortArray(32913, 6 * 3);
                // menuData[7] is item 2's second value, with the same level rule as screen 20.
                menuData[6 + 1] = (short)(gameScreen.level == 0 ? 5 : (gameScreen.level > 5 ? 17 : 6));
                layoutItems();
                break;
            case 27:
                menuData = readShortArray(32883, 10 * 3);
                layoutItems();
                if((saveFlags & 8) != 0)
                    scrollTarget = scrollPosition = widgets[3].getContentHeight() + widgets[4].getContentHeight() + 8;
                break;
            case 14: {
                menuData = readShortArray(32331, 10 * 3);
                // Text 84 or 85 replaces the %N in text 83, depending on bit 1.
                int idx = (saveFlags & 1) != 0 ? 85 : 84;
                char[] onOff = new char[textOffsets[idx + 1] - textOffsets[idx]];
                System.arraycopy(textChars, textOffsets[idx], onOff, 0, onOff.length);
                char[] label = replacePlaceholder(textChars, textOffsets[83], textOffsets[84], onOff);
                widgets[5].copyFrom(createLabel(label, 0, label.length, 175 - 7 - 6 + 1, 15320476, 7679065, 0));
                layoutItems();
                break;
            }
            case 12:
            case 13: {
                if(screen == 12) {
                    // With no targets the run counts as 100 percent. Integer division truncates,
                    // so 2 of 3 hits give 66.
                    byte percent = gameScreen.targetCount == 0 ? 100 : (byte)(gameScreen.targetsHit * 100 / gameScreen.targetCount);
                    // Level 0 only sets bit 2. A first completion stores the current attempt count
                    // in completions along with percent and time. Later runs keep the higher
                    // percent and the lower time.
                    if(percent >= gameScreen.requiredPercent) {
                        if(gameScreen.level == 0)
                            saveFlags |= 2;
                        else if(completions[gameScreen.level - 1] == 0) {
                            completions[gameScreen.level - 1] = attempts[gameScreen.level - 1];
                            percentages[gameScreen.level - 1] = percent;
                            bestTimes[gameScreen.level - 1] = gameScreen.levelTime;
                        } else {
                            if(percent > percentages[gameScreen.level - 1])
                                percentages[gameScreen.level - 1] = percent;
                            if(gameScreen.levelTime < bestTimes[gameScreen.level - 1])
                                bestTimes[gameScreen.level - 1] = gameScreen.levelTime;
                        }
                    }
                }
                int idx = 10 + 36;
                // Screen 13 shows text 10 when elapsedTime is over 300 and text 11 otherwise.
                // Screen 12 shows text 46.
                if(screen == 13) {
                    if(gameScreen.elapsedTime > 300)
                        idx = 10;
                    else
                        idx = 10 + 1;
                }
                panels[0] = new PixelSprite(this, 0x5319, 0x2A7);
                panels[1] = new PixelSprite(this, 0x55C0, 0x87);
                widgets[0].copyFrom(createTextFromTable(idx, 2, 175 - 4 - panels[0].width - panels[1].width + 1, 0xffffff, 0x000000, 1));
                // drawScreen uses 0 as the popup scroll offset; it sets -1 to hide the popup.
                menuState[3] = 0;
                break;
            }
            default:
                break;
        }
        screenState = (byte)screen;
        // Any exit from screen 11 writes the save, which persists the stats updated on screen 12.
        if(last == 11)
            saveProgress();
    }

    // Decodes the code entered in menuState and unlocks the ratings and levels it encodes
    public final boolean tryCombination() {
        // Digits 3 and 2 both carry bit 0 of the mask, and the entry is rejected when the two
        // copies disagree.
        if((1 - (((menuState[3] - 1) >> 2) & 1)) != (1 - (((menuState[2] - 2) >> 1) & 1)))
            return false;
        // Matches the ranges the encoder in screen 16 can produce: digit 0 from 2 to 9, digit 1
        // from 0 to 7, digit 2 from 2 to 9, and digit 3 from 1 to 8.
        if(menuState[0] >= 2 && menuState[1] <= 7 && menuState[2] >= 2 && menuState[3] != 0 && menuState[3] != 9) {
            // Inverts each digit formula of screen 16 back into the eleven mask bits.
            int mask = (1 - (((menuState[3] - 1) >> 2) & 1)) | ((1 - (((menuState[1]) >> 2) & 1)) << 1) | ((((menuState[2] - 2) >> 2) & 1) << 2) | ((((menuState[3] - 1) >> 1) & 1) << 3) | ((1 - ((menuState[1] >> 1) & 1)) << 4) | (((menuState[0] - 2) >> 1 & 1) << 5) | (((menuState[2] - 2) & 1) << 6) | ((1 - (menuState[0] - 2 & 1)) << 7) | ((((menuState[0] - 2) >> 2) & 1) << 8) | ((1 - ((menuState[3] - 1) & 1)) << 9) | ((menuState[1] & 1) << 10);
            mask -= 0x5d;
            if(mask < 0)
                return false;
            // Splits in radix 6, 7, 8. For example, 50 gives 50%6=2, 8%7=1, 1%8=1 and 0, so r0=2,
            // r1=1, one level and r2=0.
            int temp[] = {mask % 6, mask / 6 % 7, mask / 42 % 8, mask / 336};
            // Any part above 5 makes the code invalid.
            for(int i = 0; i < 4; i++)
                if(temp[i] > 5)
                    return false;
            int cnt = 0;
            for(int i = 0; i < 4; i++) {
                if(i == 2) {
                    // Marks each of the first temp[2] levels that has no completion as completed
                    // on its next attempt, with a best time of 71999 and 0 percent. Levels that
                    // are already completed are left as they are.
                    for(int j = 0; j < temp[i]; j++) {
                        if(completions[j] == 0) {
                            attempts[j]++;
                            completions[j] = attempts[j];
                            bestTimes[j] = 71999;
                            percentages[j] = 0;
                            saveFlags |= 2;
                        }
                    }
                } else {
                    // Ratings only ever rise; a lower code never reduces them.
                    if(ratings[cnt] < temp[i])
                        ratings[cnt] = (byte)temp[i];
                    cnt++;
                }
            }
            saveProgress();
            return true;
        }
        return false;
    }

    /**
     * Makes two passes over menuData. The first builds widgets by type and subtracts each header's
     * height+2 from y, the 208-pixel visible height. The second sums the rows into contentHeight,
     * skipping headers and left-column items. If the content is taller than y, widgets 0 and 1
     * become the scrollbar track and thumb. Scroll and animation state is reset every time.
     */
    public final void layoutItems() {
        int cnt = 0;
        int y = 208;
        for(int i = 0; i < menuData.length; i += 3) {
            // Type 0 is a header, 1 is a selectable label (79 pixels wide in a column), 2 is
            // greyed, 3 and 5 are body text and 6 is another label color. Other types leave the
            // slot untouched.
            switch(menuData[i + 2] & 0xf) {
                case 0:
                    if(menuData[i] != -1)
                        widgets[cnt + 2].copyFrom(createLabelFromTable(menuData[i], 175 + 1, 14326332, 7679065, 2));
                    y -= widgets[cnt + 2].getContentHeight() + 2;
                    break;
                case 1:
                    if(menuData[i] != -1)
                        widgets[cnt + 2].copyFrom(createLabelFromTable(menuData[i], (menuData[i + 2] & 0xf0) == 0 ? 175 - 7 - 6 + 1 : 175 - 7 - 10 + 1 >> 1, 15320476, 7679065, 0));
                    break;
                case 2:
                    if(menuData[i] != -1)
                        widgets[cnt + 2].copyFrom(createLabelFromTable(menuData[i], 175 - 7 - 6 + 1, 11434106, 7679065, 0));
                    break;
                case 3:
                    if(menuData[i] != -1)
                        widgets[cnt + 2].copyFrom(createTextFromTable(menuData[i], 0, 175 - 7 - 6 + 1, 2162704, 16233861, (menuData[i + 2] & 0xf) == 3 ? 1 : 4));
                    break;
                case 5:
                    if(menuData[i] != -1)
                        widgets[cnt + 2].copyFrom(createTextFromTable(menuData[i], 0, 175 - 7 - 10 + 1, 2162704, 16743112, 1));
                    // Set even when the slot was prefilled, that is when the text index is -1.
                    widgets[cnt + 2].type = 4;
                    break;
                case 6:
                    if(menuData[i] != -1)
                        widgets[cnt + 2].copyFrom(createLabelFromTable(menuData[i], 175 - 7 - 6 + 1, 13344395, 7679065, 0));
                    break;
            }
            cnt++;
        }
        contentHeight = 6;
        cnt = 0;
        for(int i = 0; i < menuData.length; i += 3) {
            if((menuData[i + 2] & 0xf) != 0 && (menuData[i + 2] & 0xf0) != 16)
                contentHeight += widgets[cnt + 2].getContentHeight() + 4;
            cnt++;
        }
        if(contentHeight > y) {
            widgets[0].type = 5;
            widgets[0].fixedHeight = y;
            widgets[1].type = 6;
            // The thumb is three quarters of the track scaled by visible/content. For example,
            // with y=186 and contentHeight 300, 170*186/300 = 105, and *3>>2 gives 78.
            widgets[1].fixedHeight = ((y - 7 - 9) * y / contentHeight) * 3 >> 2;
        }
        needsRepaint = 1;
        scrollPosition = 0;
        scrollTarget = 0;
        selectedIndex = -1;
        highlightMode = 0;
        animTick = 0;
        // Items start 16 eighths of the screen off position and slide in as scrollStep falls.
        scrollStep = 8 << 1;
        animOffset = 0;
    }

    /**
     * Wraps the text into maxWidth-20. A non-zero align uses font 2, zero uses font 0, and the
     * align value is stored in spacing.
     */
    public final MenuWidget createLabel(char[] text, int start, int end, int maxWidth, int color, int shadow, int align) {
        MenuWidget w = createText(text, start, end, align != 0 ? 2 : 0, maxWidth - 10 - 10, shadow, color, 1);
        w.type = 3;
        w.spacing = align;
        return w;
    }

    /**
     * Wraps two texts separately and merges their line tables into one widget. The merged text
     * keeps an unused char at index w1.text.length, which stands where a breaking space would sit
     * in createText's convention. The second part's line ends are shifted by w1.text.length+1.
     */
    public final MenuWidget createCombinedLabel(char[] text1, int start1, int end1, char[] text2, int start2, int end2, int maxWidth, int color, int shadow, int align) {
        MenuWidget w1 = createText(text1, start1, end1, align != 0 ? 2 : 0, maxWidth - 10 - 10, shadow, color, 1);
        MenuWidget w2 = createText(text2, start2, end2, 0, maxWidth - 10 - 10, shadow, color, 1);
        MenuWidget combined = new MenuWidget(this, 0, 0);
        combined.type = 3;
        combined.spacing = align;
        combined.innerWidth = maxWidth - 10 - 10;
        combined.textColor = color;
        combined.align = 1;
        int len = w1.fontIndices.length + w2.fontIndices.length;
        combined.text = new char[1 + w1.text.length + w2.text.length];
        combined.textOffsets = new int[len + 1];
        combined.lineWidths = new int[len];
        combined.fontIndices = new byte[len];
        combined.textOffsets[0] = -1;
        int idx = 0;
        int cnt = 0;
        System.arraycopy(w1.text, 0, combined.text, cnt, w1.text.length);
        for(int i = 0; i < w1.fontIndices.length; i++, idx++) {
            combined.textOffsets[idx + 1] = cnt + w1.textOffsets[i + 1];
            combined.lineWidths[idx] = w1.lineWidths[i];
            combined.fontIndices[idx] = w1.fontIndices[i];
        }
        cnt += 1 + w1.text.length;
        System.arraycopy(w2.text, 0, combined.text, cnt, w2.text.length);
        for(int i = 0; i < w2.fontIndices.length; i++, idx++) {
            combined.textOffsets[idx + 1] = cnt + w2.textOffsets[i + 1];
            combined.lineWidths[idx] = w2.lineWidths[i];
            combined.fontIndices[idx] = w2.fontIndices[i];
        }
        return combined;
    }

    public final MenuWidget createLabelFromTable(int index, int maxWidth, int color, int shadow, int align) {
        return createLabel(textChars, textOffsets[index], textOffsets[index + 1], maxWidth, color, shadow, align);
    }

    /**
     * Values below 10 show as a digit. Values 10 to 18 use strings 30 to 38, and anything higher
     * shows a space. Entries 0 and 1 are greyed while bit 8 is clear.
     */
    public final MenuWidget createNumberLabel(int value, int colType, int idx) {
        int width = colType == 0 ? 175 - 7 - 6 + 1 : 175 - 7 - 10 + 1 >> 1;
        int color = (saveFlags & 8) == 0 && idx < 2 ? 11434106 : 15320476;
        if(value < 10)
            return createLabel(String.valueOf(value).toCharArray(), 0, 1, width, color, 7679065, 0);
        if(value < 19)
            return createLabel(textChars, textOffsets[30 + value - 10], textOffsets[30 + value - 9], width, color, 7679065, 0);
        return createLabel(new char[] {' '}, 0, 1, width, color, 7679065, 0);
    }

    /**
     * Paints one frame for the current screenState. Menus repaint fully only when needsRepaint is
     * 1, then draw the pulsing highlight once the rows are still. Screens 9, 12 and 13 add a
     * sliding popup whose offset comes from menuState.
     */
    public final void drawScreen(Graphics graphics) {
        int offsetY = -1;
        if(paused)
         return;
        for(int i = 0; i < 32; i++)
         widgets[i].graphics = null;

        // Wait until no update or paint is running
        while(updating || painting) {}
        painting = true;
        graphics.setClip(0, 0, 176, 208);
        switch(screenState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Screens 3 and 4 use a black background, and the other splash screens use white.
                if(screenState != 3 && screenState != 4)
                    graphics.setColor(0xffffff);
                else
                    graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 176, 208);
                widgets[0].paint(graphics, 176 - widgets[0].getContentWidth() >> 1, 208 - widgets[0].getContentHeight() >> 1, Graphics.LEFT | Graphics.TOP);
                break;
            case 15:
            case 17:
            case 21:
            case 5:
            case 6:
            case 7:
            case 24:
            case 8:
            case 14:
            case 16:
            case 18:
            case 19:
            case 23:
            case 25:
            case 28:
            case 22:
            case 27:
            case 20:
            case 26: {
                // Keeps scrollPosition within 0 to contentHeight-1.
                if(scrollPosition < 0)
                    scrollPosition = 0;
                else if(scrollPosition >= contentHeight)
                    scrollPosition = contentHeight - 1;
                int startY = 0;
                int height = 208;
                int off = 3;
                // A header as the first item stays fixed at the top, and the list area starts
                // below it.
                if((menuData[2] & 0xf) == 0) {
                    startY = widgets[2].getContentHeight() + 2;
                    height -= startY;
                }
                // When the scrollbar is shown, items move 3 pixels left.
                if(widgets[0].type != 0)
                    off = 0;
                int msy = startY + 4 + 1;
                if(contentHeight > height) {
                    int diff = contentHeight - height;
                    // Maps scrollPosition onto the overflow. The divisor excludes the last item
                    // (widgets[n+1] for n items) so the bottom is reached at that item's top. For
                    // example, with content 300, height 186, last item 20, diff is 114, and
                    // scrollPosition 135 gives 135*114/269 = 57.
                    int sy = scrollPosition * diff / (contentHeight - widgets[(menuData.length / 3) + 1].getContentHeight() - 8 - 3);
                    if(sy > diff)
                        sy = diff;
                    msy -= sy;
                }
                if(needsRepaint == 1) {
                    graphics.setColor(2162704);
                    graphics.fillRect(0, 0, 176, 208);
                    if((menuData[2] & 0xf) == 0)
                        widgets[2].paint(graphics, 0, 0, Graphics.LEFT | Graphics.TOP);
                    graphics.setClip(0, startY, 176, height);
                    selectedIndex = -1;
                    int wgtIdx = 0;
                    int y = 0;
                    for(int i = 0; i < menuData.length; i += 3) {
                        int type = menuData[i + 2] & 0xf;
                        if(type != 0) {
                            // Rows whose screen position plus animOffset*26 passes 208 move right
                            // by the excess. Rows whose position plus scrollStep*26 passes 208
                            // move left by the excess. At scrollStep 16, a row at 5 sits 213
                            // pixels left, and each lower row sits further left.
                            int add = ((animOffset * 208 >> 3) + y + msy <= 208 ? 0 : (animOffset * 208 >> 3) + y + msy - 208) + ((scrollStep * 208 >> 3) + y + msy <= 208 ? 0 : 208 - y - msy - (scrollStep * 208 >> 3));
                            // Right-column items start 83 pixels in. Full-width items narrower
                            // than 163 are centred.
                            if((menuData[i + 2] & 0xf0) == 32)
                                add += (175 - 7 - 10 + 1 >> 1) + 4;
                            else if((menuData[i + 2] & 0xf0) != 16 && widgets[wgtIdx + 2].getContentWidth() != 175 - 7 - 6 + 1)
                                add += 175 - 7 - 6 + 1 - widgets[wgtIdx + 2].getContentWidth() >> 1;
                            widgets[wgtIdx + 2].paint(graphics, off + 3 + add, y + msy, Graphics.LEFT | Graphics.TOP);
                            // Selects the last selectable item (type 1 or 6) whose top is at or
                            // above scrollPosition, or the first one if none is, so the highlight
                            // follows scrolling.
                            if((scrollPosition >= y || selectedIndex == -1) && (type == 1 || type == 6)) {
                                int mod = menuData[i + 2] & 0xf0;
                                if(highlightMode == 1 && mod != 32 || highlightMode == 0 && mod != 16) {
                                    selectedIndex = wgtIdx;
                                    highlightY = y;
                                }
                            }
                            // Left-column items do not advance y, so the next item shares their
                            // row.
                            if((menuData[i + 2] & 0xf0) != 16)
                                y += widgets[wgtIdx + 2].getContentHeight() + 4;
                        }
                        wgtIdx++;
                    }
                    if(widgets[0].type != 0) {
                        widgets[0].paint(graphics, 176 - 6, startY, Graphics.LEFT | Graphics.TOP);
                        int heightDiff = height - 7 - 9 - widgets[1].getContentHeight();
                        // Thumb offset uses the same proportion as the content scroll and is
                        // clamped to the track.
                        int thumb = scrollPosition * heightDiff / (contentHeight - widgets[(menuData.length / 3) + 1].getContentHeight() - 8 - 3);
                        if(thumb > heightDiff)
                            thumb = heightDiff;
                        widgets[1].paint(graphics, 176 - 7, startY + 7 + thumb, Graphics.LEFT | Graphics.TOP);
                    }
                    needsRepaint = 0;
                }
                if(selectedIndex != -1 && scrollStep == 0 && animOffset == 0) {
                    int wgtIdx = 0;
                    int ii = 0;
                    int y = 0;
                    // ii advances in step with wgtIdx, so it ends on the selected item's triple.
                    for(; wgtIdx < selectedIndex; ii += 3, wgtIdx++) {
                        if((menuData[ii + 2] & 0xf) != 0 && (menuData[ii + 2] & 0xf0) != 16)
                            y += widgets[wgtIdx + 2].getContentHeight() + 4;
                    }
                    // Triangle wave from 0 to 7 and back over 16 frames; for example, frame 11
                    // gives 4.
                    int pulse = tickTask.frameCount & 0xf;
                    if(pulse > 7)
                        pulse = 15 - pulse;
                    if((menuData[ii + 2] & 0xf0) == 32)
                        off += (175 - 7 - 10 + 1 >> 1) + 4;
                    graphics.setColor(2162704 + (855822 * (pulse + 9)));
                    graphics.setClip(0, startY, 176, height);
                    graphics.drawRect(off + 1, y - 2 + msy, widgets[wgtIdx + 2].getContentWidth() + 3, widgets[wgtIdx + 2].getContentHeight() + 3);
                    graphics.drawRect(off + 2, y - 1 + msy, widgets[wgtIdx + 2].getContentWidth() + 1, widgets[wgtIdx + 2].getContentHeight() + 1);
                }
                break;
            }
            case 13:
            case 12:
                gameScreen.paintGame(graphics, true);
                // menuState[3] drives the result popup; -1 suppresses it.
                offsetY = menuState[3];
                break;
            case 11:
                graphics.setFont(fonts[0]);
                gameScreen.paintGame(graphics, false);
                break;
            case 10: {
                graphics.setFont(fonts[0]);
                gameScreen.paintGame(graphics, false);
                // Centres panel 0. Level 0 shows "---" because it has no attempts slot.
                int pX = 176 - panels[0].width >> 1;
                int pY = 208 - panels[0].height >> 1;
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                panels[0].draw(directGraphics, pX, pY);
                graphics.setFont(fonts[0]);
                graphics.setColor(0xffffff);
                graphics.drawString(gameScreen.level == 0 ? "---" : String.valueOf(attempts[gameScreen.level - 1]), pX + 40, pY + 16, Graphics.LEFT | Graphics.TOP);
                int h = panels[1].height / 3;
                graphics.setClip(pX, pY - h, panels[1].width, h);
                // frc = (frameCount-20)>>1, clamped to 0 to 2, so frames 20, 22 and 24 step
                // through the three bands of panel 1. Only the band drawn inside the clip above
                // panel 0 shows. playSound(4) fires at frc 2, before the clamp.
                int frc = tickTask.frameCount + 4 - 24 >> 1;
                if(frc == 2)
                    gameScreen.playSound(4);
                if(frc < 0)
                    frc = 0;
                else if(frc > 2)
                    frc = 2;
                panels[1].draw(directGraphics, pX, pY - (frc + 1) * h);
                break;
            }
            case 9:
                gameScreen.paintGame(graphics, true);
                if(menuState[0] != -10) {
                    // cameraX*16>>8 is cameraX/16. Subtracting half the screen gives the view's
                    // top-left.
                    gameScreen.paintOverlay(DirectUtils.getDirectGraphics(graphics), graphics, menuState[0], (gameScreen.cameraX * 16 >> 8) - (176 >> 1), (gameScreen.cameraY * 16 >> 8) - (208 >> 1));
                    offsetY = menuState[2] - menuState[3];
                }
                // The hint in widget 1 blinks, visible for eight of every sixteen levelTime
                // values.
                if(menuState[0] != -10 && (gameScreen.levelTime & 0xf) < 8)
                    widgets[1].paint(graphics, 0, 17 - widgets[1].getContentHeight() >> 1, Graphics.LEFT | Graphics.TOP);
                break;
            default:
                break;
        }
        if(offsetY >= 0) {
            // Scales the offset by 1400/2112. For example, offsetY 24 gives 8 + 15 = 23 pixels of
            // text scrolled into the 40-pixel box.
            int y = 8 + offsetY * 1400 / (12 * 176);

            int panelH = panels[0].height;
            int panelW = panels[0].width;
            int slideY = 0;
            int rightPanelW = panels[1].width;
            if(offsetY < 8) {
                // For offsets below 8, the panels sit 5 pixels lower per missing step (40 at 0).
                // They slide down again once the text has scrolled past widget 0's height plus 24.
                slideY = 40 * (8 - offsetY) >> 3;
            } else if(y > widgets[0].getContentHeight() + 40 - 16) {
                slideY = 40 * (y - widgets[0].getContentHeight() - 40 + 16) >> 3;
            }
            graphics.translate(0, slideY);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            panels[0].draw(directGraphics, 0, 208 - panelH);
            panels[1].draw(directGraphics, 176 - rightPanelW, 208 - panelH);
            graphics.setColor(0x000000);
            graphics.drawLine(panelW, 208 - 40 - 1, 176 - rightPanelW, 208 - 40 - 1);
            graphics.setColor(0xffffff);
            graphics.fillRect(panelW, 208 - 40, 176 - panelW - rightPanelW, 40);
            graphics.setClip(panelW + 1, 208 - 40 + 1, 176 - panelW - rightPanelW - 2, 38);
            widgets[0].paint(graphics, panelW + 2, 208 - y, Graphics.LEFT | Graphics.TOP);
            // Closes once the text has fully passed, or when press flag 5 or 16 is set after
            // offset 10.
            if(y > widgets[0].getContentHeight() + 40 - 8 || (pressedKeys[5] || pressedKeys[16]) && offsetY > 10)
             menuState[3] = -1; //hide popup
            graphics.translate(0, -slideY);
        }
        // Releases the handshake so the tick side can update.
        painting = false;
        if(gcOnFrame)
         System.gc();
    }

    /**
     * Decodes a sprite from the resource space and copies its pixels into a mutable image. 4444 is
     * the DirectGraphics code for 16-bit ARGB 4444 pixels.
     */
    public final Image createSpriteImage(int offset, int size) {
        PixelSprite sprite = new PixelSprite(this, offset, size);
        Image image = Image.createImage(sprite.width, sprite.height);
        DirectUtils.getDirectGraphics(image.getGraphics()).drawPixels(sprite.pixels, false, 0, sprite.width, 0, 0, sprite.width, sprite.height, 0, 4444);
        return image;
    }

    /**
     * Resolves a flat offset to one buffer, for example 0x7DC8 (32200) reads resourceData[0] at
     * 19941. A range that crosses a buffer boundary makes arraycopy throw.
     */
    public final byte[] readResourceBytes(int offset, int count) {
        byte[] bytes = new byte[count];
        if(offset < 12259)
            System.arraycopy(resourceData[2], offset, bytes, 0, count);
        else if(offset < 39850)
            System.arraycopy(resourceData[0], offset - 12259, bytes, 0, count);
        else
            System.arraycopy(resourceData[1], offset - 39850, bytes, 0, count);
        return bytes;
    }

    /**
     * count is a byte count; pairs are read big-endian, so 48 bytes give 24 shorts.
     */
    public final short[] readShortArray(int offset, int count) {
        byte[] bytes = readResourceBytes(offset, count);
        short[] result = new short[count >> 1];
        for(int i = 0; i < count; i += 2)
            result[i >> 1] = (short)(((bytes[i] & 0xff) << 8) + (bytes[i + 1] & 0xff));
        return result;
    }

    /**
     * Groups of four bytes become big-endian ints.
     */
    public final int[] readIntArray(int offset, int count) {
        byte[] bytes = readResourceBytes(offset, count);
        int[] result = new int[count >> 2];
        for(int i = 0; i < count; i += 4)
            result[i >> 2] = ((bytes[i] & 0xff) << 24) + ((bytes[i + 1] & 0xff) << 16) + ((bytes[i + 2] & 0xff) << 8) + (bytes[i + 3] & 0xff);
        return result;
    }

    /**
     * Measures the whole slice in the chosen font. If it fits, the result is one line. Otherwise
     * it wraps greedily by words. textOffsets starts at -1, and each later entry is the index of
     * the space ending a line or the slice length; lineWidths holds each line's pixel width.
     */
    public final MenuWidget createText(char[] text, int start, int end, int defaultFontIdx, int maxWidth, int shadow, int color, int align) {
        Font font = fonts[defaultFontIdx];
        int len = end - start;
        int totalW = 0;
        for(int i = 0; i < len; i++)
            totalW += font.charWidth(text[start + i]);

        if(totalW > maxWidth) {
            // Word-wrap into lines no wider than maxWidth
            int lineIdx = -1;
            int spaceW = font.charWidth(' ');
            // Sized generously from the total width, since each line holds at least about a third
            // of maxWidth unless a word alone is too wide.
            int[] breaks = new int[(totalW * 3) / maxWidth + 3];
            int[] widths = new int[breaks.length - 1];
            breaks[0] = -1;
            int curW = 0;
            for(int i = 0; i < len; i++) {
                if(text[start + i] != ' ')
                    curW += font.charWidth(text[start + i]);
                if(i == len - 1 || text[start + i] == ' ') {
                    // A word joins the current line if line + space + word fits. For example, with
                    // maxWidth 100, space 3 and words 40, 50 and 30, the lines are 93 and 30. A
                    // word wider than maxWidth gets a line of its own.
                    if(lineIdx == -1 || widths[lineIdx] + curW + spaceW > maxWidth)
                        lineIdx++;
                    else
                        widths[lineIdx] += spaceW;
                    widths[lineIdx] += curW;
                    breaks[lineIdx + 1] = i == len - 1 ? i + 1 : i;
                    curW = 0;
                }
            }
            byte[] fonts = new byte[lineIdx + 1];
            for(int i = 0; i <= lineIdx; i++)
                fonts[i] = (byte)defaultFontIdx;
            MenuWidget widget = new MenuWidget(this, 0, 0);
            widget.innerWidth = maxWidth;
            widget.text = new char[len];
            System.arraycopy(text, start, widget.text, 0, len);
            widget.textOffsets = breaks;
            widget.lineWidths = widths;
            widget.fontIndices = fonts;
            widget.type = 1;
            widget.textColor = color;
            widget.align = align;
            return widget;
        } else {
            int[] breaks = {-1, len};
            byte[] fonts = {(byte)defaultFontIdx};
            int[] widths = {totalW};
            MenuWidget w = new MenuWidget(this, 0, 0);
            w.innerWidth = maxWidth;
            w.text = new char[len];
            System.arraycopy(text, start, w.text, 0, len);
            w.textOffsets = breaks;
            w.lineWidths = widths;
            w.fontIndices = fonts;
            w.type = 1;
            w.textColor = color;
            w.align = align;
            return w;
        }
    }

    public final MenuWidget createWholeText(char[] text, int font, int maxWidth, int shadow, int color, int align) {
        return createText(text, 0, text.length, font, maxWidth, shadow, color, align);
    }

    public final MenuWidget createTextFromTable(int index, int font, int maxWidth, int shadow, int color, int align) {
        return createText(textChars, textOffsets[index], textOffsets[index + 1], font, maxWidth, shadow, color, align);
    }

    /**
     * Returns a mutable image filled with one color and then runs System.gc.
     */
    public final Image createFilledImage(int width, int height, int color) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        System.gc();
        return image;
    }

    /**
     * Replaces each "%N" pair in the slice with sub. The output is sized for exactly one
     * occurrence: for example "%N%" with "45" gives "45%".
     */
    public final char[] replacePlaceholder(char[] src, int start, int end, char[] sub) {
        int len = end - start;
        char[] temp = new char[len - 2 + sub.length];
        int dest = 0;
        for(int i = 0; i < len; i++) {
            if(i != len - 1 && src[start + i] == '%' && src[start + i + 1] == 'N') {
                System.arraycopy(sub, 0, temp, dest, sub.length);
                dest += sub.length;
                i++;
            } else
                temp[dest++] = src[start + i];
        }
        return temp;
    }

    public final char[] replacePlaceholderWithNumber(char[] src, int start, int end, int num) {
        return replacePlaceholder(src, start, end, String.valueOf(num).toCharArray());
    }
}
