/*
 * Runs a MIDP full-screen game canvas that drives a fixed-rate loop on its own thread. Each frame
 * samples keys, consumes a pending soft-key command, performs any queued state change through
 * exitState and enterState, calls updateState, repaints through paintState and then services
 * queued sound requests. States are integers kept on a small stack; the states handled here are a
 * language picker (-2), a scrolling about screen (-3) and shutdown (-9). A tag-aware text engine
 * splits strings into words, breaks and inline tags, wraps them into lines and draws a scrollable
 * window of them. Soft-key commands are drawn by the canvas itself in a bar below the game area,
 * and most shared data sits in static fields reachable through instance.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Registers itself as the static instance in its constructor, so the static helpers and startSound
 * work on the most recently built canvas.
 */
public class TextMenuCanvas extends GameCanvas implements Runnable, PlayerListener {
   /**
    * Live key bitmask changed by key events and by mapKeyStates: bits 1 to 512 are number keys 0
    * to 9, 1024 star, 2048 pound, and 4096, 32768, 8192, 16384 and 65536 up, down, left, right and
    * fire.
    */
   public static int keysState;
   /**
    * keysNow and keysPrev are snapshots of keysState taken once per frame by updateKeyState;
    * comparing them yields press and release edges.
    */
   public static int keysNow;
   public static int keysPrev;
   private boolean layoutDone;
   /**
    * One row per layout item: [0] start index in text, [1] kind (0 line break, 1 word, 2 tag), [2]
    * length in characters, [3] tag kind (1 colour, 2 align, 3 font, 4 spacing, 5 wrap, 6 other)
    * and [4] tag value.
    */
   private int[][] layoutItems;
   /**
    * One row per wrapped line: [0] first character, [1] end character, [2] pixel height, [3] 1 for
    * a blank line that is not drawn, and [4] to [7] the widths of the line's alignment segments,
    * so a line holds at most four segments.
    */
   private int[][] layoutLines;
   private String text;
   private TextFont[] fonts;
   private int itemCapacity;
   private int lineCapacity;
   private int itemCount;
   private int lineCount;
   /**
    * Scan position of the first pass in setText; tag parsing moves it forward directly, past the
    * loop's own increment.
    */
   private int charIndex;
   /**
    * Index of the topmost visible line; scrollUp and scrollDown move it, and drawText starts from
    * it.
    */
   private int firstLine;
   private boolean hasMoreBelow;
   private int arrowSize;
   private int alignMode;
   private int textColor;
   private int fontIndex;
   /**
    * curItem is the last tag item found by findNextStyleItem while drawing, -1 before the first;
    * searchFrom is where the next search starts.
    */
   private int curItem;
   private int searchFrom;
   /**
    * Earliest frameStartTime at which another scroll step is allowed; -1 lets the first step
    * through at once.
    */
   private long nextScrollTime;
   private int tagType;
   private int tagValue;
   private int extraValue;
   /**
    * Alignment segments closed so far on the line being laid out or drawn; reset at each new line.
    */
   private int tabStopCount;
   public int textWidth;
   public int textHeight;
   public int extraWidth;
   public boolean needsRedraw;
   public int minLineHeight;
   public int arrowColor;
   /**
    * pendingSoundOp (8 mute, 9 unmute, 10 reset) takes priority over soundState (2 play
    * soundRequest, 6 stop); processSoundRequest consumes both on the game thread.
    */
   public static int pendingSoundOp;
   public static int soundState;
   public static int soundRequest;
   public static boolean soundLoop;
   /**
    * Track and loop flag of the last started request, kept after stopping so that unmuting can
    * restart the track; -1 means no track.
    */
   public static int playingTrack;
   public static boolean playingLoop;
   public static boolean muted;
   public static boolean soundStarted;
   public static int volume;
   public static String[] soundNames;
   public static byte[] soundTypes;
   public static Player player;
   private static VolumeControl volumeControl;
   /**
    * Indexed by the byte stored for each track in soundTypes.
    */
   private static final String[] mimeTypes = new String[] {"audio/midi", "audio/x-wav", "audio/mp4a-latm"};
   public static Command pendingCommand;
   public static Displayable pendingScreen;
   public static TenchuMidlet midlet;
   public static TextMenuCanvas instance;
   public static int[] scratchInts = new int[16];
   public static int menuCount;
   public static int menuSelection;
   public static StringBuffer textBuffer = new StringBuffer();
   public static boolean fullRepaint;
   public static boolean wasRepaintPending;
   public static boolean wasMenuMoved;
   public static boolean repaintPending;
   public static boolean menuMoved;
   public Graphics3D renderer3D;
   public static Graphics screenGraphics;
   public static Graphics currentGraphics;
   public static int languageIndex;
   public static boolean languageConfirmed;
   public static TextFont smallFont;
   /**
    * Starts as bit masks; run rewrites each entry once into an index into languageIds, which then
    * selects the languageNames entry, the softKeyLabels row and the strings entry to load.
    */
   private static final int[] languageKeys = new int[] {1, 2, 4, 8, 16};
   private String[] languageNames = new String[] {"English", "Français", "Italiano", "Español", "Deutsch"};
   private int[] languageIds = new int[] {0, 1, 2, 3, 4};
   private String[][] softKeyLabels;
   public static String[] strings;
   public static int screenWidth;
   public static int gameHeight;
   public static int viewWidth;
   public static int viewHeight;
   public static int offsetX;
   public static int offsetY;
   public static boolean hidden;
   public boolean paused;
   public boolean running;
   /**
    * Saved clip rectangles as x, y, width, height; entry 0 is the full game area written by
    * resetClip, and clipDepth indexes the active one.
    */
   private static int[][] clipStack;
   private static int clipDepth;
   /**
    * Set at the start of each updateState; both the scroll throttle and the frame-rate sleep
    * measure from it.
    */
   private static long frameStartTime;
   private static long currentTime;
   private static long targetFps;
   private static boolean initialized;
   /**
    * State to switch to at the start of the next frame, or -1 for none.
    */
   public static int nextState;
   public static int state;
   public static int prevState;
   public static int itemIndex;
   /**
    * Reset by setState and advanced by a fixed 80 per frame, not by measured time.
    */
   public static int stateTimer;
   /**
    * pushState never writes slot 0; used slots run from 1 to stackDepth.
    */
   public static int[] stateStack;
   public static int stackDepth;
   public TextFont titleFont;
   public Command[] menuCommands;
   public static TextFont softKeyFont;
   public static Command[] softKeys = new Command[3];
   public static int dataOffset;
   /**
    * Key codes that must arrive in this order through keyPressed to toggle secretUnlocked.
    */
   private static final int[] secretCode = new int[]{42, 42, 54, 52, 50, 54, 53, 51, 42, 42};
   private int secretIndex;
   private boolean expired;
   private boolean flashScreen;
   public static boolean secretUnlocked;

   /**
    * Clearing all three masks stops keys held before a pause or screen change from reporting a
    * press or release afterwards.
    */
   public static final void resetKeyState() {
      keysState = 0;
      keysNow = 0;
      keysPrev = 0;
   }

   /**
    * Rebuilds the direction and fire bits from getKeyStates each frame. Each direction also sets a
    * number-key bit (up 4, down 256, left 16, right 64). Because those bits are cleared here
    * first, they stay set only while getKeyStates reports the direction, whatever pressKey set
    * before.
    */
   private void mapKeyStates() {
      int states = getKeyStates();
      clearKeyBit(4096);
      clearKeyBit(32768);
      clearKeyBit(8192);
      clearKeyBit(16384);
      clearKeyBit(4);
      clearKeyBit(256);
      clearKeyBit(16);
      clearKeyBit(64);
      clearKeyBit(65536);

      if ((states & UP_PRESSED) != 0) {
         setKeyBit(4096);
         setKeyBit(4);
      }

      if ((states & DOWN_PRESSED) != 0) {
         setKeyBit(32768);
         setKeyBit(256);
      }

      if ((states & LEFT_PRESSED) != 0) {
         setKeyBit(8192);
         setKeyBit(16);
      }

      if ((states & RIGHT_PRESSED) != 0) {
         setKeyBit(16384);
         setKeyBit(64);
      }

      if ((states & FIRE_PRESSED) != 0) {
         setKeyBit(65536);
      }

   }

   /**
    * Maps a raw key code to one bit in keysState. Codes -6/6 and -7/7 set no bit; instead they
    * queue the left or right soft-key command through triggerLeftKey and triggerRightKey. Unknown
    * codes are ignored.
    */
   public final void pressKey(int key) {
      switch(key) {
      case -7:
      case 7:
         triggerRightKey();
         return;
      case -6:
      case 6:
         triggerLeftKey();
         return;
      case KEY_POUND:
         setKeyBit(2048);
         return;
      case KEY_STAR:
         setKeyBit(1024);
         return;
      case KEY_NUM0:
         setKeyBit(1);
         return;
      case KEY_NUM1:
         setKeyBit(2);
         return;
      case KEY_NUM2:
         setKeyBit(4);
         return;
      case KEY_NUM3:
         setKeyBit(8);
         return;
      case KEY_NUM4:
         setKeyBit(16);
         return;
      case KEY_NUM5:
         setKeyBit(32);
         return;
      case KEY_NUM6:
         setKeyBit(64);
         return;
      case KEY_NUM7:
         setKeyBit(128);
         return;
      case KEY_NUM8:
         setKeyBit(256);
         return;
      case KEY_NUM9:
         setKeyBit(512);
         return;
      default:
      }
   }

   /**
    * Mirror of pressKey for number, star and pound keys; soft keys keep no held bit, so nothing is
    * cleared for them.
    */
   public final void releaseKey(int key) {
      switch(key) {
      case KEY_POUND:
         clearKeyBit(2048);
         return;
      case KEY_STAR:
         clearKeyBit(1024);
         return;
      case KEY_NUM0:
         clearKeyBit(1);
         return;
      case KEY_NUM1:
         clearKeyBit(2);
         return;
      case KEY_NUM2:
         clearKeyBit(4);
         return;
      case KEY_NUM3:
         clearKeyBit(8);
         return;
      case KEY_NUM4:
         clearKeyBit(16);
         return;
      case KEY_NUM5:
         clearKeyBit(32);
         return;
      case KEY_NUM6:
         clearKeyBit(64);
         return;
      case KEY_NUM7:
         clearKeyBit(128);
         return;
      case KEY_NUM8:
         clearKeyBit(256);
         return;
      case KEY_NUM9:
         clearKeyBit(512);
         return;
      default:
      }
   }

   public static final void setKeyBit(int bit) {
      keysState |= bit;
   }

   public static final void clearKeyBit(int bit) {
      keysState &= ~bit;
   }

   /**
    * Must run once per frame before input is read: the old current mask becomes keysPrev, so each
    * edge lasts exactly one frame.
    */
   public final void updateKeyState() {
      mapKeyStates();
      keysPrev = keysNow;
      keysNow = keysState;
   }

   /**
    * True only on the frame a bit goes from clear to set. A mask may combine keys: 4100 is 4096 |
    * 4 and is true when up or key 2 has just been pressed.
    */
   public static final boolean isKeyPressed(int bit) {
      return (keysNow & ~keysPrev & bit) != 0;
   }

   /**
    * True on the one frame after a bit goes from set to clear.
    */
   public static final boolean isKeyReleased(int bit) {
      return (~keysNow & keysPrev & bit) != 0;
   }

   public static final boolean isKeyHeld(int bit) {
      return (keysNow & bit) != 0;
   }

   /**
    * Zero capacities make the next setText choose its default sizes of 200 items and 50 lines.
    */
   private void resumeLayoutDefaults() {
      this.layoutDone = false;
      this.itemCapacity = 0;
      this.lineCapacity = 0;
      this.nextScrollTime = -1L;
   }

   /**
    * Single-font form; every <fN> tag in s must then use 0.
    */
   public final void setText(String s, TextFont font, int width, int height) {
      setText(s, new TextFont[] {font}, width, height);
   }

   /**
    * Lays out s in two passes. The first pass splits it into items in layoutItems. The second
    * measures them with the fonts and wraps them into layoutLines for a box of width by height
    * pixels. Capacities carry over from the previous call, so tables grown for long text stay that
    * size. drawText does nothing until the second pass sets layoutDone. fonts[0] fixes the arrow
    * size and the height of blank lines.
    */
   public final void setText(String s, TextFont[] fonts, int width, int height) {
      this.clearText();
      if (this.itemCapacity == 0 && this.lineCapacity == 0) {
         this.itemCapacity = 200;
         this.lineCapacity = 50;
      }

      this.textHeight = height;
      this.textWidth = width;
      this.fonts = fonts;
      this.needsRedraw = true;
      this.layoutItems = new int[this.itemCapacity][5];
      this.layoutLines = new int[this.lineCapacity][8];
      this.itemCount = 0;
      this.lineCount = 0;
      this.curItem = 0;
      this.extraWidth = 0;
      this.minLineHeight = 0;
      this.fontIndex = 0;
      this.extraValue = 0;
      this.tagType = 0;
      this.tagValue = 0;
      this.tabStopCount = 0;
      this.charIndex = 0;
      this.firstLine = 0;
      this.hasMoreBelow = false;
      this.arrowColor = 0xFF0000;
      // Scroll arrows are half the base font height; drawText reserves one arrow plus a margin at
      // the top and at the bottom.
      this.arrowSize = fonts[0].getHeight() / 2;
      this.text = s;
      int textLen = this.text.length();
      int wordLen = 0;
      boolean inWord = false;
      this.charIndex = 0;

      // Split the text into words, line breaks and tags (<a?> align, <w?> wrap, <cHEX> colour, <fN> font, <dN> spacing)
      int h;
      for(; this.charIndex < textLen; ++this.charIndex) {
         char c = this.text.charAt(this.charIndex);
         char nextCh;
         // A real newline ends any open word and becomes a one-character break item.
         if (c == '\n') {
            if (inWord) {
               inWord = false;
               this.endItem(wordLen);
               wordLen = 0;
            }

            if (!this.addLayoutItem(this.charIndex, 0)) {
               return;
            }

            this.endItem(1);
         } else if (c == '<') {
            if (inWord) {
               inWord = false;
               this.endItem(wordLen);
            }

            if (!this.addLayoutItem(this.charIndex, 2)) {
               return;
            }

            h = 2;
            // charIndex now points at the tag letter. The forms <al>, <ar>, <ac> and <wl> are
            // always four characters, so h is 4.
            if ((nextCh = this.text.charAt(++this.charIndex)) == 'a') {
               char c2 = this.text.charAt(++this.charIndex);
               this.tagType = 2;
               if (c2 == 'l') {
                  this.tagValue = Graphics.LEFT;
               } else if (c2 == 'r') {
                  this.tagValue = Graphics.RIGHT;
               } else if (c2 == 'c') {
                  this.tagValue = Graphics.HCENTER;
               }

               this.setItemTag(this.tagType, this.tagValue);
               h = 4;
            } else if (nextCh == 'w') {
               char c2 = this.text.charAt(++this.charIndex);
               this.tagType = 5;
               if (c2 == 'l') {
                  this.tagValue = 0;
               } else {
                  // <w> followed by any letter other than l turns wrapping on; <wl> turns it off.
                  this.tagValue = 1;
               }

               this.setItemTag(this.tagType, this.tagValue);
               h = 4;
            } else {
               int i;
               // Unknown tags are skipped up to '>' and stored as kind 6, which layout and drawing
               // ignore; for <x> the loop ends with h = 3. The step back leaves charIndex before
               // '>' as in the other branches.
               if (nextCh != 'c' && nextCh != 'f' && nextCh != 'd') {
                  for(h = 2; this.text.charAt(this.charIndex) != '>'; ++h) {
                     ++this.charIndex;
                  }

                  --this.charIndex;
                  this.setItemTag(6, 0);
               } else {
                  if (nextCh == 'c') {
                     this.tagType = 1;
                  } else if (nextCh == 'd') {
                     this.tagType = 4;
                  } else {
                     this.tagType = 3;
                  }

                  ++this.charIndex;

                  // Counts the digits up to '>' and parses them, in hexadecimal for colours. For
                  // example, <cFF8000> gives i = 6, tagValue 0xFF8000 and h = 9, the whole tag.
                  for(i = 0; this.text.charAt(this.charIndex + i) != '>'; ++i) {
                  }

                  this.tagValue = Integer.parseInt(this.text.substring(this.charIndex, this.charIndex + i), nextCh == 'c' ? 16 : 10);
                  // Leaves charIndex on the last digit; the step below and the loop increment then
                  // move past '>'.
                  this.charIndex = this.charIndex + i - 1;
                  this.setItemTag(this.tagType, this.tagValue);
                  h = 1 + (i + 2);
               }
            }

            // Together with the loop increment this skips '>', so the next character read follows
            // the tag.
            ++this.charIndex;
            this.endItem(h);
            wordLen = 0;
         } else if (c > ' ' || c == ' ' && this.charIndex > 0 && this.text.charAt(this.charIndex - 1) == ' ') {
            if (c == '\\' && this.charIndex + 1 < textLen && this.text.charAt(this.charIndex + 1) == 'n') {
               if (inWord) {
                  inWord = false;
                  this.endItem(wordLen);
                  wordLen = 0;
               }

               if (!this.addLayoutItem(this.charIndex, 0)) {
                  return;
               }

               this.endItem(2);
               ++this.charIndex;
            } else if (inWord) {
               ++wordLen;
            } else {
               inWord = true;
               wordLen = 1;
               if (!this.addLayoutItem(this.charIndex, 1)) {
                  return;
               }
            }
         } else if (wordLen > 0) {
            inWord = false;
            if (c == ' ') {
               ++wordLen;
            }

            this.endItem(wordLen);
            wordLen = 0;
         }
      }

      // Closes a word that runs to the end of the text.
      if (inWord) {
         this.endItem(wordLen);
      }

      // Second pass: lineWidth and lineHeight grow across the items of the current line until a
      // break or an overflow calls addLine; fontIndex follows the <f> tags in text order while
      // measuring.
      boolean wordWrap = true;
      int itemWidth = 0;
      this.layoutLines[this.lineCount][0] = 0;
      this.layoutLines[this.lineCount][3] = 0;
      int lineWidth = 0;
      int lineHeight = fonts[0].getHeight();
      // Non-zero once the current line contains a tag, so a line made only of tags is still closed
      // as a real line at a break.
      int lastWasTag = 0;
      int itemIdx = 0;

      while(true) {
         if (itemIdx >= this.itemCount) {
            this.layoutDone = true;
            return;
         }

         int type = this.layoutItems[itemIdx][1];
         int itemStart = this.layoutItems[itemIdx][0];
         int itemLen = this.layoutItems[itemIdx][2];
         if (type == 2) {
            int tagKind = this.layoutItems[itemIdx][3];
            int tagVal = this.layoutItems[itemIdx][4];
            if (tagKind == 5) {
               wordWrap = tagVal == 1;
            } else if (tagKind == 4) {
               // <d> adds extraWidth to the line width and raises its height to at least
               // minLineHeight; setText has just set both to zero, and the tag's own number is not
               // used here.
               lineWidth += this.extraWidth;
               lineHeight = this.minLineHeight > lineHeight ? this.minLineHeight : lineHeight;
            } else if (tagKind == 2) {
               // An align tag closes the current segment. Its width is the line width so far minus
               // earlier segments, stored as the next tab stop; for example, 40 pixels of text
               // followed by <ac> stores 40 in slot 4.
               int remaining = lineWidth;

               for(int k = 0; k < this.tabStopCount; ++k) {
                  remaining -= this.layoutLines[this.lineCount][4 + k];
               }

               this.layoutLines[this.lineCount][4 + this.tabStopCount] = remaining;
               ++this.tabStopCount;
            } else if (tagKind == 3) {
               // Switches the measuring font and lets the line grow to the tallest font used on
               // it.
               this.fontIndex = tagVal;
               lineHeight = this.fonts[this.fontIndex].getHeight() > lineHeight ? this.fonts[this.fontIndex].getHeight() : lineHeight;
            }

            lastWasTag = 1;
         } else {
            if (type == 1) {
               itemWidth = this.fonts[this.fontIndex].measureText(this.text, itemStart, this.layoutItems[itemIdx][2]);
            }

            // A break closes the current line at the end of the previous item, so the break
            // characters are never drawn, and the next line starts after them. A break on an empty
            // line instead makes a blank line of base-font height, flagged in slot 3 so drawText
            // skips it.
            if (type == 0) {
               if (lineWidth > 0 || lastWasTag != 0) {
                  if (!this.addLine(0, lineWidth, lineHeight, this.layoutItems[itemIdx - 1][0] + this.layoutItems[itemIdx - 1][2], itemStart + itemLen)) {
                     return;
                  }
               } else {
                  this.layoutLines[this.lineCount][0] = itemStart;
                  if (!this.addLine(1, 0, this.fonts[0].getHeight(), itemStart + itemLen, itemStart + itemLen)) {
                     return;
                  }
               }

               lastWasTag = 0;
               lineWidth = 0;
               lineHeight = this.fonts[this.fontIndex].getHeight();
            } else {
               int p;
               // Words that can never fit, and any overflowing word while wrapping is off, are
               // split character by character. With width 100 there are 98 usable pixels, so a
               // 130-pixel word fills one line up to 98 and carries the rest on.
               if (!wordWrap && lineWidth + itemWidth >= this.textWidth - 2 || itemWidth >= this.textWidth - 2) {
                  // Break the word character by character
                  h = 0;
                  p = itemStart;

                  while(h < itemLen) {
                     int itemW = this.fonts[this.fontIndex].measureText(this.text, itemStart + h, 1);
                     if (lineWidth + itemW > this.textWidth - 2) {
                        if (!this.addLine(0, lineWidth, lineHeight, itemStart + h, itemStart + h)) {
                           return;
                        }

                        p = itemStart + h;
                        lastWasTag = 0;
                        lineWidth = itemW;
                        lineHeight = this.fonts[this.fontIndex].getHeight();
                     } else {
                        lineWidth += itemW;
                     }

                     ++h;
                  }
               } else if (lineWidth + this.fonts[this.fontIndex].measureText(this.text, itemStart, itemLen) < this.textWidth - 2) {
                  lineWidth += itemWidth;
               } else {
                  if (!this.addLine(0, lineWidth, lineHeight, itemStart, itemStart)) {
                     return;
                  }

                  lineWidth = this.fonts[this.fontIndex].measureText(this.text, itemStart, itemLen);
                  lastWasTag = 0;
                  lineHeight = this.fonts[this.fontIndex].getHeight();
               }
            }
         }

         // The last item also closes the final line, following the same rules as a break when it
         // is one.
         if (itemIdx == this.itemCount - 1) {
            if (type != 0) {
               if (!this.addLine(0, lineWidth, lineHeight, itemStart + itemLen, itemStart + itemLen)) {
                  return;
               }
            } else if (lineWidth > 0 || lastWasTag != 0) {
               if (!this.addLine(0, lineWidth, lineHeight, this.layoutItems[itemIdx - 1][0] + this.layoutItems[itemIdx - 1][2], itemStart + itemLen)) {
                  return;
               }
            } else {
               this.layoutLines[this.lineCount][0] = itemStart;
               if (!this.addLine(1, 0, this.fonts[0].getHeight(), itemStart + itemLen, itemStart + itemLen)) {
                  return;
               }
            }
         }

         ++itemIdx;
      }
   }

   /**
    * Opens an item at start; setItemTag and endItem fill its other fields in the same itemCount
    * slot. When the table is full it doubles, for example from 200 to 400 rows, and the existing
    * rows are copied. It always returns true.
    */
   private boolean addLayoutItem(int start, int type) {
      if (this.itemCount == this.itemCapacity) {
         this.itemCapacity *= 2;
         int[][] itmp = new int[this.itemCapacity][5];

         for(int i = 0; i < this.itemCount; ++i) {
            for(int j = 0; j < 5; ++j) {
               itmp[i][j] = this.layoutItems[i][j];
            }
         }

         this.layoutItems = null;
         System.gc();
         this.layoutItems = itmp;
      }

      this.layoutItems[this.itemCount][0] = start;
      this.layoutItems[this.itemCount][1] = type;
      return true;
   }

   /**
    * Writes into the item opened by the latest addLayoutItem, before endItem advances itemCount.
    */
   private void setItemTag(int tag, int value) {
      this.layoutItems[this.itemCount][3] = tag;
      this.layoutItems[this.itemCount][4] = value;
   }

   /**
    * Stores the open item's length and commits the item by advancing itemCount.
    */
   private void endItem(int wordLen) {
      this.layoutItems[this.itemCount++][2] = wordLen;
   }

   /**
    * Finishes the current line. Slot 3 gets the blank flag, and the last segment's width is
    * freeWidth minus the earlier tab stops; then the height and end index are stored. The next row
    * is started at nextStart, growing the table first if it is full so that row always exists, and
    * the tab stop count is reset.
    */
   private boolean addLine(int alignStart, int freeWidth, int lineHeight, int charEnd, int nextStart) {
      this.layoutLines[this.lineCount][3] = alignStart;
      int spaceLeft = freeWidth;

      for(int h = 0; h < this.tabStopCount; ++h) {
         spaceLeft -= this.layoutLines[this.lineCount][4 + h];
      }

      this.layoutLines[this.lineCount][4 + this.tabStopCount] = spaceLeft;
      this.layoutLines[this.lineCount][2] = lineHeight;
      this.layoutLines[this.lineCount][1] = charEnd;
      ++this.lineCount;
      if (this.lineCount == this.lineCapacity) {
         this.lineCapacity *= 2;
         int[][] ltmp = new int[this.lineCapacity][8];

         for(int i = 0; i < this.lineCount; ++i) {
            for(int j = 0; j < 8; ++j) {
               ltmp[i][j] = this.layoutLines[i][j];
            }
         }

         this.layoutLines = null;
         System.gc();
         this.layoutLines = ltmp;
      }

      this.layoutLines[this.lineCount][0] = nextStart;
      this.tabStopCount = 0;
      return true;
   }

   /**
    * After this, drawText draws nothing until setText lays out new text.
    */
   public final void clearText() {
      this.layoutItems = null;
      this.layoutLines = null;
      this.fonts = null;
      this.layoutDone = false;
   }

   /**
    * Draws the visible window of lines, starting at firstLine, in a textWidth by textHeight box at
    * x, y. Style starts as white, font 0 and left alignment; every tag before the first visible
    * line is then replayed, so colours and fonts carry across scrolling. It also sets
    * hasMoreBelow, which scrollDown reads.
    */
   public final void drawText(Graphics g, int x, int y) {
      if (this.layoutDone) {
         this.fontIndex = 0;
         this.textColor = 0xFFFFFF;
         this.fonts[this.fontIndex].color = this.textColor;
         int styleStart = 0;
         this.alignMode = Graphics.LEFT;
         this.searchFrom = 0;
         this.curItem = -1;

         boolean hasNextStyle;
         for(hasNextStyle = this.findNextStyleItem(); hasNextStyle && this.layoutItems[this.curItem][0] < this.layoutLines[this.firstLine][0]; hasNextStyle = this.findNextStyleItem()) {
            this.applyStyleItem();
         }

         if (this.firstLine != 0) {
            this.drawArrow(g, x + this.textWidth / 2, y + 1, 2, this.arrowSize, this.arrowColor);
         }

         int yPos = y + this.arrowSize + 2;
         int xPos = x + 1;
         // Space left for lines after an arrow and a 2-pixel gap at the top and at the bottom; for
         // example, textHeight 200 with arrowSize 6 leaves 184 pixels.
         int heightLeft = this.textHeight - (this.arrowSize << 1) - 4;
         int lineHeight = this.layoutLines[this.firstLine][2];
         int i = 0;

         // Only whole lines are drawn. The loop stops when the next line no longer fits or when
         // the last line has been drawn.
         while(heightLeft >= lineHeight) {
            int lineStart = this.layoutLines[this.firstLine + i][0];
            int toDraw = this.layoutLines[this.firstLine + i][1];
            // Row lineCount exists because addLine always prepares it, so the reads above stay in
            // bounds before this check.
            if (this.firstLine + i == this.lineCount) {
               break;
            }

            if (this.curItem > -1) {
               styleStart = this.layoutItems[this.curItem][0];
            }

            // Each line starts in its first alignment segment, positioned from the width in slot
            // 4. For example, centred with textWidth 176 and a 60-pixel segment gives xPos 58
            // before x is added.
            this.tabStopCount = 0;
            if (this.alignMode == Graphics.HCENTER) {
               xPos = this.textWidth / 2 - this.layoutLines[this.firstLine + i][4 + this.tabStopCount] / 2;
            } else if (this.alignMode == Graphics.RIGHT) {
               xPos = this.textWidth - 1 - this.layoutLines[this.firstLine + i][4 + this.tabStopCount];
            } else if (this.alignMode == Graphics.LEFT) {
               xPos = 1;
            }

            xPos += x;
            // A line containing no tag is drawn in one call. Blank lines flagged in slot 3 draw
            // nothing but still take up their height.
            if (!hasNextStyle || styleStart >= toDraw || styleStart < lineStart) {
               if (this.layoutLines[this.firstLine + i][3] == 0) {
                  this.fonts[this.fontIndex].drawSegment(g, this.text, lineStart, toDraw - lineStart, xPos, yPos, Graphics.TOP | Graphics.LEFT);
               }
            } else {
               // Draw the line in segments, applying style tags between them
               int segStart = lineStart;
               while (segStart < toDraw) {
                  // When the next tag starts at segStart, it is applied and its characters
                  // skipped. An align tag has advanced tabStopCount inside applyStyleItem and
                  // moves xPos to the next segment's position; a <d> tag shifts xPos by
                  // extraWidth.
                  if ((toDraw <= segStart || styleStart >= segStart) && styleStart <= segStart) {
                     this.applyStyleItem();
                     if (this.layoutItems[this.curItem][3] == 4) {
                        xPos += this.extraWidth;
                     } else if (this.layoutItems[this.curItem][3] == 2) {
                        if (this.alignMode == Graphics.HCENTER) {
                           xPos = this.textWidth / 2 - this.layoutLines[this.firstLine + i][4 + this.tabStopCount] / 2;
                        } else if (this.alignMode == Graphics.RIGHT) {
                           xPos = this.textWidth - 1 - this.layoutLines[this.firstLine + i][4 + this.tabStopCount];
                        } else if (this.alignMode == Graphics.LEFT) {
                           xPos = 1;
                        }

                        xPos += x;
                     }

                     segStart = styleStart + this.layoutItems[this.curItem][2];
                     hasNextStyle = this.findNextStyleItem();
                     styleStart = this.layoutItems[this.curItem][0];
                  } else {
                     // Otherwise text runs up to the next tag inside the line or to the line end,
                     // and xPos advances by its measured width.
                     int segEnd = toDraw;
                     if (styleStart < toDraw && styleStart > segStart) {
                        segEnd = styleStart;
                     }

                     this.fonts[this.fontIndex].drawSegment(g, this.text, segStart, segEnd - segStart, xPos, yPos, Graphics.TOP | Graphics.LEFT);
                     xPos += this.fonts[this.fontIndex].measureText(this.text, segStart, segEnd - segStart);
                     segStart = segEnd;
                  }
               }
            }

            heightLeft -= lineHeight;
            yPos += lineHeight;
            if (this.firstLine + i + 1 < this.lineCount) {
               lineHeight = this.layoutLines[this.firstLine + i + 1][2];
            }

            ++i;
         }

         // Lines remain below when the loop stopped for lack of height rather than at the last
         // line.
         if (this.firstLine + i == this.lineCount) {
            this.hasMoreBelow = false;
         } else {
            this.hasMoreBelow = true;
         }

         if (this.hasMoreBelow) {
            // The down arrow's tip sits 2 pixels above the bottom of the box.
            this.drawArrow(g, x + this.textWidth / 2, y + this.textHeight - (this.arrowSize * 2 + 2) + this.arrowSize, 0, this.arrowSize, this.arrowColor);
         }

         this.needsRedraw = false;
      }
   }

   /**
    * Applies the tag at curItem to the drawing state. Colour is stored on the active TextFont, so
    * a font switch copies the current colour onto the new font object.
    */
   private void applyStyleItem() {
      int kind = this.layoutItems[this.curItem][3];
      int val = this.layoutItems[this.curItem][4];
      if (kind == 2) {
         this.alignMode = val;
         ++this.tabStopCount;
      } else if (kind == 1) {
         this.textColor = val;
         this.fonts[this.fontIndex].color = this.textColor;
      } else if (kind == 3) {
         this.fontIndex = val;
         this.fonts[this.fontIndex].color = this.textColor;
      } else if (kind == 4) {
         this.extraValue = val;
      }

   }

   /**
    * Scans forward from searchFrom for the next tag item. When none is left it returns false and
    * leaves curItem unchanged.
    */
   private boolean findNextStyleItem() {
      if (this.curItem >= this.itemCount) {
         return false;
      } else {
         for(int i = this.searchFrom; i < this.itemCount; ++i) {
            if (this.layoutItems[i][1] == 2) {
               this.curItem = i;
               this.searchFrom = this.curItem + 1;
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Draws a filled triangle from size + 1 lines. Direction 0 points down with its tip at y +
    * size, 2 points up with its tip at y, and 1 and 3 point left and right at half the size.
    */
   public final void drawArrow(Graphics g, int x, int y, int dir, int size, int color) {
      g.setColor(color);
      if (dir == 0) {
         y -= size;
      } else if (dir == 1) {
         x -= size;
         size /= 2;
      } else if (dir == 3) {
         x += size;
         size /= 2;
      }

      for(int h = 0; h <= size; ++h) {
         if (dir == 0) {
            g.drawLine(x - size + h, y + size + h, x + size - h, y + size + h);
         } else if (dir == 2) {
            g.drawLine(x - size + h, y + size - h, x + size - h, y + size - h);
         } else if (dir == 1) {
            g.drawLine(x + h, y + size / 2 + h, x + h, y + size / 2 - h);
         } else if (dir == 3) {
            g.drawLine(x - h, y + size / 2 + h, x - h, y + size / 2 - h);
         }
      }

   }

   /**
    * Moves up one line at most every 200 ms while called each frame; a redraw is requested even
    * when already at the top.
    */
   public final void scrollUp() {
      if (this.nextScrollTime <= frameStartTime) {
         if (this.firstLine > 0) {
            --this.firstLine;
         }

         this.needsRedraw = true;
         this.nextScrollTime = frameStartTime + 200L;
      }

   }

   /**
    * Uses hasMoreBelow from the last drawText, so it cannot scroll past the final full window.
    */
   public final void scrollDown() {
      if (this.nextScrollTime <= frameStartTime) {
         if (this.hasMoreBelow) {
            ++this.firstLine;
         }

         this.needsRedraw = true;
         this.nextScrollTime = frameStartTime + 200L;
      }

   }

   private static void resetSoundState() {
      soundState = 0;
      pendingSoundOp = 0;
      soundRequest = -1;
      soundLoop = false;
      playingTrack = -1;
      playingLoop = false;
      soundStarted = false;
   }

   /**
    * Only records the request; processSoundRequest creates the player at the end of the frame. A
    * later request in the same frame replaces an earlier one.
    */
   public static final void requestSound(int index, boolean loop) {
      soundState = 2;
      soundRequest = index;
      soundLoop = loop;
   }

   public static final void requestStopSound() {
      soundState = 6;
      soundRequest = -1;
   }

   public static final void requestMuteChange(boolean mute) {
      pendingSoundOp = mute ? 8 : 9;
   }

   public static final void requestSoundReset() {
      pendingSoundOp = 10;
   }

   /**
    * Called once per frame from run. A one-shot operation in pendingSoundOp is handled first and
    * uses up the frame, leaving soundState for the next frame.
    */
   public static final void processSoundRequest() {
      if (pendingSoundOp == 8) {
         applyMute(true);
         pendingSoundOp = 0;
      } else if (pendingSoundOp == 9) {
         applyMute(false);
         pendingSoundOp = 0;
      } else if (pendingSoundOp == 10) {
         stopSound();
         resetSoundState();
         pendingSoundOp = 0;
      } else {
         switch(soundState) {
         case 2:
            // Asking for the track already playing in a loop is ignored. Any other request while a
            // player exists stops that player and returns without clearing soundState, so the next
            // frame finds no player and starts the new track.
            if (player != null) {
               if (soundStarted && soundRequest == playingTrack && playingLoop) {
                  break;
               }

               stopSound();
               return;
            }

            // There is no break here; after starting, control falls into the shared exit that
            // clears the request.
            startSound(true);
            soundStarted = true;
         case 0:
         case 1:
         default:
            break;
         case 6:
            stopSound();
            soundStarted = false;
         }

         soundState = 0;
         soundRequest = -1;
      }
   }

   /**
    * Must be called before any request is processed, since startSound indexes soundNames and
    * soundTypes by track number. It also sets volume to 75 on VolumeControl's 0 to 100 scale.
    */
   public static final void setSoundTable(String[] names, byte[] types) {
      resetSoundState();
      soundNames = names;
      soundTypes = types;
      volume = 75;
   }

   /**
    * Creates, prefetches and starts a player for playingTrack, taking the track from the pending
    * request when fromRequest is true, or replaying the last one otherwise. While muted or at
    * volume 0 nothing plays, but the track is still recorded for a later unmute. Looping tracks
    * get an unlimited loop count. On failure the player is torn down.
    */
   private static void startSound(boolean fromRequest) {
      InputStream stream = null;
      try {
         if (fromRequest) {
            playingTrack = soundRequest;
            playingLoop = soundLoop;
         }

         if (!muted && volume > 0) {
            stream = instance.getClass().getResourceAsStream("/" + soundNames[playingTrack]);
            player = Manager.createPlayer(stream, mimeTypes[soundTypes[playingTrack]]);
            player.prefetch();
            player.addPlayerListener(instance);
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            if (playingLoop) {
               player.setLoopCount(-1);
            }

            player.start();
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            stream.close();
         }
      } catch (Throwable e) {
         stopSound();
         try {
            stream.close();
         } catch (Throwable closeError) {
         }
      }

   }

   /**
    * With no player this does nothing; errors while stopping or closing are ignored.
    */
   public static final void stopSound() {
      if (player != null) {
         try {
            if (player.getState() != Player.CLOSED) {
               player.stop();
               player.deallocate();
            }

            player.close();
            player = null;
            volumeControl = null;
         } catch (Throwable e) {
         }
      }

   }

   /**
    * Unmuting restarts the last recorded track, if any, through startSound.
    */
   private static void applyMute(boolean mute) {
      muted = mute;
      if (mute) {
         stopSound();
      } else if (playingTrack != -1) {
         startSound(false);
      }

      if (volumeControl != null) {
         volumeControl.setMute(mute);
      }

   }

   public final void playerUpdate(Player source, String event, Object data) {
   }

   /**
    * Moves menuSelection on key-press edges and wraps around: with 5 items, up from 0 goes to 4
    * and down from 4 goes to 0. It sets menuMoved for the next paint.
    */
   public final void navigateMenu(int upKey, int downKey) {
      if (isKeyPressed(upKey)) {
         if (menuSelection > 0) {
            --menuSelection;
         } else {
            menuSelection = menuCount - 1;
         }

         menuMoved = true;
      } else if (isKeyPressed(downKey)) {
         if (menuSelection < menuCount - 1) {
            ++menuSelection;
         } else {
            menuSelection = 0;
         }

         menuMoved = true;
      }

   }

   public static final void saveRecord(byte[] data, int len) {
      try {
         RecordStore store = RecordStore.openRecordStore("r", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, len);
         } else {
            store.getRecord(1, data, 0);
         }

         store.closeRecordStore();
      } catch (Throwable e) {
      }

   }

   public static final void loadRecord(byte[] data, int len) {
      try {
         RecordStore store = RecordStore.openRecordStore("r", true);
         store.setRecord(1, data, 0, len);
         store.closeRecordStore();
      } catch (Throwable e) {
      }

   }

   /**
    * Sets up the shared statics (instance, stacks, soft-key font) before updateViewport, so the
    * game height already excludes the soft-key bar. state starts at -1 and nextState at 0; run
    * later replaces the pending state with the language picker.
    */
   public TextMenuCanvas(TenchuMidlet midlet) {
      super(false);
      this.renderer3D = new Graphics3D();
      this.softKeyLabels = new String[][] {{"Exit ", " Select"}, {"Sortir ", " Choisir"}, {"Esci ", " Seleziona"}, {"Salir ", " Elegir"}, {"Beenden ", " Wählen"}};
      targetFps = 12L;
      instance = this;
      clipStack = new int[16][4];
      stateStack = new int[16];
      nextState = 0;
      state = -1;
      prevState = -1;
      this.running = true;
      this.menuCommands = new Command[2];
      wasRepaintPending = true;
      wasMenuMoved = true;
      fullRepaint = true;
      this.resumeLayoutDefaults();
      initSoftKeyFont();
      setFullScreenMode(true);
      TextMenuCanvas.midlet = midlet;
      resetKeyState();
      smallFont = new TextFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      smallFont.shadowColor = 0x333333;
      smallFont.setShadowOffset(1, 1);
      this.updateViewport();
      stackDepth = 0;
   }

   /**
    * Draws the current state inside the centred view by translating by offsetX and offsetY, then
    * removes all translation for the soft-key bar. The bar is redrawn only when a repaint is
    * pending or the commands changed. The repaint and menu flags are copied into their was- forms
    * first, so paintState can see what changed this frame.
    */
   public final void paint(Graphics g) {
      wasRepaintPending = repaintPending;
      repaintPending = false;
      wasMenuMoved = menuMoved;
      menuMoved = false;
      if (g != null) {
         screenGraphics = g;
         currentGraphics = screenGraphics;
         screenGraphics.translate(offsetX, offsetY);
         this.paintState(screenGraphics, currentGraphics);
         screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
         if (wasRepaintPending || fullRepaint) {
            screenGraphics.setClip(0, 0, getWidth(), getHeight());
            screenGraphics.setColor(0x001122);
            screenGraphics.fillRect(0, gameHeight, getWidth(), getHeight() - gameHeight);
            if (softKeys[0] != null) {
               softKeyFont.drawString(screenGraphics, softKeys[0].getLabel(), 2, gameHeight, Graphics.TOP | Graphics.LEFT);
            }

            if (softKeys[1] != null) {
               int labelWidth = softKeyFont.stringWidth(softKeys[1].getLabel());
               softKeyFont.drawString(screenGraphics, softKeys[1].getLabel(), getWidth() - labelWidth - 2, gameHeight, Graphics.TOP | Graphics.LEFT);
            }

            fullRepaint = false;
         }

         wasRepaintPending = false;
         wasMenuMoved = false;
         // The flash covers the whole screen for one frame and asks for a full state redraw on the
         // next.
         if (this.flashScreen) {
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
            this.flashScreen = false;
            repaintPending = true;
            menuMoved = false;
         }

      }
   }

   /**
    * Secret-code matching runs only before expiry and never stops normal key handling.
    */
   public final void keyPressed(int keyCode) {
      if (!this.expired) {
         this.checkSecretCode(keyCode);
      }

      this.pressKey(keyCode);
   }

   public final void keyReleased(int keyCode) {
      this.releaseKey(keyCode);
   }

   /**
    * Reads 150 newline-terminated lines from entry id of l.wad into strings, building each with
    * the platform default encoding. Each stored string also drops the byte just before the
    * newline, and each line must fit the 2048-byte buffer. Any failure is swallowed, leaving the
    * lines read so far and null for the rest.
    */
   public final void loadStrings(int id) {
      try {
         InputStream in = openResourceEntry("l.wad", id);
         strings = new String[150];
         byte[] buf = new byte[2048];

         for(int n = 0; n < 150; ++n) {
            int pos = 0;

            byte b;
            for(b = (byte)(in.read() & 255); b != 10; b = (byte)(in.read() & 255)) {
               buf[pos++] = b;
            }

            strings[n] = new String(buf, 0, pos - 1);
         }

         in.close();
         System.gc();
      } catch (Throwable e) {
      }

   }

   public final void sizeChanged(int height, int width) {
      if (screenWidth != width || gameHeight != height) {
         this.updateViewport();
      }

   }

   /**
    * Saves a rectangle at the next depth without applying it; once 15 levels are used, further
    * pushes are ignored.
    */
   public static final void pushClip(int x, int y, int w, int h) {
      if (clipDepth < 15) {
         clipStack[++clipDepth][0] = x;
         clipStack[clipDepth][1] = y;
         clipStack[clipDepth][2] = w;
         clipStack[clipDepth][3] = h;
      }

   }

   public static final void clipAndPush(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
      pushClip(x, y, w, h);
   }

   /**
    * Restores and applies the previously saved rectangle; each call must pair with an earlier
    * push.
    */
   public static final void popClip(Graphics g) {
      --clipDepth;
      g.setClip(clipStack[clipDepth][0], clipStack[clipDepth][1], clipStack[clipDepth][2], clipStack[clipDepth][3]);
   }

   /**
    * Makes the full game area, below the soft-key bar, the base clip at depth 0.
    */
   public static final void resetClip(Graphics g) {
      clipDepth = 0;
      clipStack[clipDepth][0] = 0;
      clipStack[clipDepth][1] = 0;
      clipStack[clipDepth][2] = screenWidth;
      clipStack[clipDepth][3] = gameHeight;
      if (g != null) {
         g.setClip(0, 0, screenWidth, gameHeight);
      }

   }

   /**
    * The game area is the screen minus the soft-key bar; the view inside it is capped at 240 by
    * 320 and centred. For example, a 360 by 640 screen with a 20-pixel bar gives gameHeight 620,
    * offsetX 60 and offsetY 150.
    */
   public void updateViewport() {
      screenWidth = getWidth();
      if (softKeyFont != null) {
         gameHeight = getHeight() - softKeyFont.getHeight();
      } else {
         gameHeight = getHeight();
      }

      viewWidth = screenWidth > 240 ? 240 : screenWidth;
      viewHeight = gameHeight > 320 ? 320 : gameHeight;
      offsetX = screenWidth - viewWidth >> 1;
      offsetY = gameHeight - viewHeight >> 1;
      currentGraphics = screenGraphics;
      resetClip(null);
      repaintPending = true;
   }

   /**
    * Sets flags only; after updateState, the run loop sees hidden, stops sound and blocks in
    * waitWhilePaused until showNotify resumes it.
    */
   public final synchronized void hideNotify() {
      hidden = true;
      this.paused = true;
   }

   public final void showNotify() {
      this.resumeFromPause();
      fullRepaint = true;
   }

   /**
    * notifyAll wakes the game thread blocked in waitWhilePaused, and it also ends a
    * sleepToFrameRate wait early, since both wait on this canvas.
    */
   public final synchronized void resumeFromPause() {
      if (this.paused) {
         try {
            notifyAll();
         } catch (Exception e) {
         }

         this.paused = false;
      }

   }

   /**
    * Blocks the game thread on this canvas's monitor until resumeFromPause calls notifyAll.
    */
   public final synchronized void waitWhilePaused() {
      if (this.paused) {
         try {
            wait();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Pads each frame to the target rate but always waits at least 20 ms. At 12 fps the goal is 83
    * ms: a 30 ms frame waits 53 ms, while a 70 ms frame waits 20 ms.
    */
   private synchronized void sleepToFrameRate() {
      currentTime = System.currentTimeMillis();
      long frameTime = currentTime - frameStartTime;
      long wantedTime;
      if (0L != targetFps) {
         wantedTime = 1000L / targetFps;
      } else {
         wantedTime = 100L;
      }

      wantedTime = frameTime + 20L < wantedTime ? wantedTime - frameTime : 20L;
      if (wantedTime > 0L) {
         try {
            wait(wantedTime);
         } catch (Exception e) {
         }
      }

   }

   public final void startThread() {
      Thread thread = new Thread(this);
      thread.start();
   }

   /**
    * The first call converts language masks, queues the language picker and sets the clocks. Each
    * frame then runs input, commands, any state change, update, pause handling, paint, sound and
    * sleep, in that order. Sound runs after paint, so a state's request starts at the end of the
    * frame that made it.
    */
   public final void run() {
      if (!initialized) {
         int lang;
         int i;
         // Convert the language bit masks to indices into the language list
         for(lang = 0; lang < languageKeys.length; ++lang) {
            i = 0;

            // Counts shifts until the mask is empty, giving the bit position; for example, mask 8
            // needs 4 shifts and becomes 3.
            for(int bits = languageKeys[lang]; bits > 0; bits >>= 1) {
               ++i;
            }

            languageKeys[lang] = i - 1;

            for(i = 0; i < this.languageIds.length; ++i) {
               if (languageKeys[lang] == this.languageIds[i]) {
                  languageKeys[lang] = i;
                  break;
               }
            }
         }

         setState(-2);
         // The secret key code only works within a fixed time window
         long now;
         // The secret code stays enabled only within 5184000000 ms after a fixed start instant.
         if ((now = System.currentTimeMillis()) <= 1129215720000L || now - 1129215720000L > 5184000000L) {
            this.expired = true;
         }

         frameStartTime = currentTime = System.currentTimeMillis();
         initialized = true;
      }

      while(this.running) {
         this.updateKeyState();
         this.handleCommand();
         if (nextState != -1) {
            this.exitState();
            prevState = state;
            state = nextState;
            nextState = -1;
            this.enterState();
            repaintPending = true;
            menuMoved = false;
         }

         this.updateState();
         // When the canvas was hidden, the loop blocks here, then clears keys and forces a repaint
         // so nothing stale carries over.
         if (hidden) {
            stopSound();
            this.waitIfPaused();
            this.onScreenReset();
            resetKeyState();
            repaintPending = true;
            hidden = false;
         }

         repaint();
         serviceRepaints();
         processSoundRequest();
         this.sleepToFrameRate();
         stateTimer += 80;
      }

      // The loop ends only when state -9 clears running, and the MIDlet is then told it is
      // destroyed.
      if (!this.running) {
         midlet.notifyDestroyed();
      }

   }

   public final void waitIfPaused() {
      this.waitWhilePaused();
   }

   public static final void clearStateStack() {
      stackDepth = 0;
   }

   /**
    * Pushing at depth 15 is ignored, including the state change.
    */
   public static final void pushState(int stateId) {
      if (stackDepth < 15) {
         ++stackDepth;
         stateStack[stackDepth] = stateId;
         nextState = stateId;
      }

   }

   /**
    * Depth never falls below 1, so popping at the bottom re-enters the bottom state. For example,
    * after states -2, 0 and -3 are pushed, a pop queues 0.
    */
   public static final void popState() {
      if (stackDepth > 1) {
         --stackDepth;
      }

      nextState = stateStack[stackDepth];
   }

   public static final void setState(int stateId) {
      stateTimer = 0;
      pushState(stateId);
   }

   /**
    * With clearStack, the new state becomes the only entry at depth 1.
    */
   public static final void replaceState(int stateId, boolean clearStack) {
      if (clearStack) {
         clearStateStack();
      }

      setState(stateId);
   }

   /**
    * Prepares the state just entered and returns whether this class handled it.
    */
   public boolean enterState() {
      boolean covered = false;
      itemIndex = 0;
      switch(state) {
      case -3:
         textBuffer.setLength(0);
         textBuffer.append("<ac>= ");
         textBuffer.append("Tenchu");
         textBuffer.append(" =\n");
         textBuffer.append("v").append(1).append(".").append(0).append(".").append(9).append("\n\n");
         textBuffer.append("(c) 2005 Example Studio");
         textBuffer.append("\n\n");
         textBuffer.append("= ");
         textBuffer.append(strings[105]);
         textBuffer.append(" =\n");
         this.appendExtraText(textBuffer);
         // Requires titleFont to be set. The text box height leaves room for the title row and a
         // quarter-height gap above it.
         this.setText(textBuffer.toString(), this.titleFont, viewWidth - 2, gameHeight - (this.titleFont.getHeight() + this.titleFont.getHeight() / 4));
         this.setSoftKey(1, strings[101]);
         this.setSoftKey(2, " ");
         covered = true;
         break;
      case -2:
         menuCount = this.languageNames.length;
         menuSelection = 0;
         this.setSoftKey(2, this.softKeyLabels[0][0]);
         this.setSoftKey(1, this.softKeyLabels[0][1]);
         covered = true;
      }

      return covered;
   }

   public void appendExtraText(StringBuffer text) {
   }

   /**
    * Runs the current state's per-frame logic and records frameStartTime for throttling and frame
    * pacing.
    */
   public boolean updateState() {
      boolean covered = false;
      frameStartTime = System.currentTimeMillis();
      switch(state) {
      case -9:
         this.running = false;
         break;
      case -3:
         // The masks combine direction and number-key bits: 4100 is up or key 2, 33024 is down or
         // key 8, and 65568 is fire or key 5.
         if (isKeyHeld(4100)) {
            this.scrollUp();
         } else if (isKeyHeld(33024)) {
            this.scrollDown();
         }

         needsRedraw = needsRedraw || menuMoved;
         if (isKeyReleased(65568)) {
            popState();
         }

         covered = true;
         break;
      case -2:
         // Releasing fire or key 5, or confirming through the soft key, loads that language's
         // strings and moves to state 0. Otherwise moving the selection relabels the soft keys in
         // the highlighted language.
         if (!isKeyReleased(65568) && !languageConfirmed) {
            this.navigateMenu(4100, 33024);
            if (languageIndex != menuSelection) {
               languageIndex = menuSelection;
               this.setSoftKey(2, this.softKeyLabels[languageKeys[languageIndex]][0]);
               this.setSoftKey(1, this.softKeyLabels[languageKeys[languageIndex]][1]);
            }
         } else {
            this.loadStrings(languageKeys[languageIndex]);
            setState(0);
            this.setSoftKeys(" ", " ");
         }

         covered = true;
      }

      return covered;
   }

   public boolean exitState() {
      boolean covered = false;
      switch(state) {
      case -3:
         this.clearText();
         this.setSoftKeys(" ", " ");
         covered = true;
         break;
      case -2:
         // Frees the picker font once a language is chosen.
         smallFont = null;
         System.gc();
         this.setSoftKeys(" ", " ");
         covered = true;
      }

      return covered;
   }

   /**
    * Draws the current state in view coordinates; subtracting offsets reaches screen positions
    * outside the centred view.
    */
   public boolean paintState(Graphics g, Graphics g3d) {
      boolean covered = false;
      switch(state) {
      case -3:
         // Puts the title a quarter of its height below the screen top, undoing the vertical
         // translation.
         int topY = (this.titleFont.getHeight() >> 2) - offsetY;
         if (wasRepaintPending) {
            textBuffer.setLength(0);
            textBuffer.append("= ").append(strings[106].toUpperCase()).append(" =");
            g.setColor(0);
            g.fillRect(0, topY, viewWidth, this.titleFont.getHeight());
            this.titleFont.drawString(g, textBuffer.toString(), viewWidth / 2, topY, Graphics.HCENTER | Graphics.TOP);
         }

         if (wasRepaintPending || needsRedraw) {
            g.setColor(0);
            g.fillRect(1, topY + this.titleFont.getHeight(), this.textWidth, this.textHeight);
            this.drawText(g, 1, topY + this.titleFont.getHeight());
         }

         covered = true;
         break;
      case -2:
         g.setColor(0);
         g.fillRect(-offsetX, -offsetY, screenWidth, gameHeight);
         int itemHeight = smallFont.getHeight() + 1;
         // Centres the list vertically. For example, gameHeight 200 with 5 items of height 21
         // gives (200 - 105) >> 1 = 47, before offsetY is removed.
         int menuTop = (gameHeight - this.languageNames.length * itemHeight >> 1) - offsetY;

         for(int i = 0; i < languageKeys.length; ++i) {
            smallFont.color = languageIndex == i ? 0xFFFFFF : 0x777777;
            String text = this.languageNames[languageKeys[i]];
            if (languageIndex == i) {
               text = "* " + text + " *";
            }

            smallFont.drawString(g, text, screenWidth / 2 - offsetX, menuTop + itemHeight * i, Graphics.HCENTER | Graphics.TOP);
         }

         covered = true;
      }

      return covered;
   }

   /**
    * Consumes pendingCommand for the current state. With no command it returns true; a command not
    * handled for the current state stays in pendingCommand.
    */
   public boolean handleCommand() {
      boolean handled = false;
      Command c = pendingCommand;
      if (c != null) {
         switch(state) {
         case -3:
            if (c.getLabel() == strings[101]) {
               popState();
            }

            handled = true;
            break;
         case -2:
            if (c.getLabel() == this.softKeyLabels[languageKeys[languageIndex]][1]) {
               languageConfirmed = true;
            } else if (c.getLabel() == this.softKeyLabels[languageKeys[languageIndex]][0]) {
               setState(-9);
            }

            handled = true;
         }

         if (handled) {
            pendingCommand = null;
            pendingScreen = null;
         }
      } else {
         handled = true;
      }

      return handled;
   }

   public final void setSoftKeys(String left, String right) {
      this.setSoftKey(1, left);
      this.setSoftKey(2, right);
   }

   /**
    * Slot 1 creates an OK command that addCommand places in softKeys[0] (left), and slot 2 creates
    * a CANCEL command placed in softKeys[1] (right). The command is rebuilt only when its label
    * changes.
    */
   public final void setSoftKey(int index, String label) {
      --index;
      if (this.menuCommands[index] == null || !this.menuCommands[index].getLabel().equals(label)) {
         if (this.menuCommands[index] != null) {
            this.removeCommand(this.menuCommands[index]);
         }

         this.menuCommands[index] = new Command(label, index == 0 ? Command.OK : Command.CANCEL, 1);
         this.addCommand(this.menuCommands[index]);
      }
   }

   public static final void initSoftKeyFont() {
      softKeyFont = new TextFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      softKeyFont.color = 0xFFFFFF;
   }

   /**
    * Commands are not handed to the platform but assigned to the drawn left or right slot by type;
    * the bar is marked for repaint even for null.
    */
   public final void addCommand(Command cmd) {
      if (cmd != null) {
         switch(cmd.getCommandType()) {
         case Command.SCREEN:
         case Command.OK:
         case Command.ITEM:
            softKeys[0] = cmd;
            break;
         case Command.BACK:
         case Command.CANCEL:
         case Command.HELP:
         case Command.STOP:
         case Command.EXIT:
            softKeys[1] = cmd;
         }
      }

      fullRepaint = true;
   }

   /**
    * Only a command currently in a slot is cleared.
    */
   public final void removeCommand(Command cmd) {
      if (cmd == softKeys[0]) {
         softKeys[0] = null;
      } else if (cmd == softKeys[1]) {
         softKeys[1] = null;
      }

      fullRepaint = true;
   }

   /**
    * Queues the left slot's command for handleCommand on the next frame; an empty slot queues
    * null.
    */
   public static final void triggerLeftKey() {
      pendingCommand = softKeys[0];
      pendingScreen = null;
   }

   public static final void triggerRightKey() {
      pendingCommand = softKeys[1];
      pendingScreen = null;
   }

   public void onScreenReset() {
   }

   /**
    * Reads until len bytes arrive or read returns -1; errors are swallowed.
    */
   public static final void readFully(InputStream in, byte[] buf, int len) {
      try {
         int total = 0;

         int count;
         do {
            count = in.read(buf, total, len - total);
            total += count;
         } while(count != -1 && total < len);
      } catch (Throwable e) {
      }

   }

   /**
    * Opens an archive laid out as a 4-byte big-endian entry count, then that many pairs of 4-byte
    * offset and 4-byte size, then data. It returns the stream positioned at entry index, or null
    * on error. For example, with count 3 and index 1 it reads two pairs, then skips 8 table bytes
    * plus the offset, so offsets count from the end of the table.
    */
   public static final InputStream openResourceEntry(String name, int index) {
      try {
         InputStream stream = instance.getClass().getResourceAsStream("/" + name);
         int count = (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
         dataOffset = -1;

         // Read the offset of the wanted entry from the table of (offset, size) pairs
         for(int i = 0; i <= index; ++i) {
            dataOffset = (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
            stream.read();
            stream.read();
            stream.read();
            stream.read();
         }

         for(int remaining = dataOffset + (count - index - 1) * 2 * 4; remaining > 0; remaining -= stream.skip(remaining)) {
         }

         return stream;
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * Advances through secretCode on each matching key; any mismatch restarts from the first code.
    * A full match toggles secretUnlocked and flashes the screen.
    */
   private void checkSecretCode(int keyCode) {
      if (!this.expired) {
         if (secretCode[this.secretIndex] == keyCode) {
            if (this.secretIndex == secretCode.length - 1) {
               secretUnlocked = !secretUnlocked;
               this.flashScreen = true;
               this.secretIndex = 0;
            } else {
               ++this.secretIndex;
            }
         } else {
            this.secretIndex = 0;
         }

      }
   }
}
