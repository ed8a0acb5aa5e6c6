/*
 * Supplies the per-state behaviour that a menu-driven screen flow calls back into: timed screens,
 * painting, music on state entry, key handling, commands, menu building and layout, staged asset
 * loading and the loading bar. Most methods switch on a state number and act only on the states
 * they list. enterState sets timeLeft for states 17 and 18, updateScreen counts it down and
 * returns -2 once it runs out, and a skip key zeroes it. A digit sequence typed in states 7, 65556
 * or 65617 calls Renderer.deleteSave and raises a popup, which paintMenu draws and updateScreen
 * later drops.
 */
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar implements MoveListener {
   /**
    * Owner whose setPhase and data array are used by updateScreen and onCommand.
    */
   private DCStrikeStandalone game;
   private Image background;
   /**
    * Countdown in ms for states 17 and 18: enterState sets it to 3000 or 5000, updateScreen
    * reduces it, and a skip key zeroes it.
    */
   private int timeLeft = 3000;
   /**
    * Wrapped text made in step 1 of state 7 and drawn by paintScreen in state 18; releaseAssets(7)
    * nulls it.
    */
   private String[] lines;
   private MenuList enteredMenu;
   /**
    * Results pushed here are returned by updateScreen before any other processing, most recently
    * pushed first.
    */
   private Stack pendingResults = new Stack();
   private boolean repaintPending;
   /**
    * Track started by the last enterState, or -1 when none is playing or a restart is wanted.
    */
   private int lastTrack = -1;
   private Object[] itemFonts;
   private Object[][] fontTable;
   /**
    * Alternates in states 26, 65609 and 65612: one updateScreen call resets the ui and moves the
    * game to phase 2, and the next returns pendingResult and rearms the flag.
    */
   private boolean firstPress = true;
   private Renderer ui;
   /**
    * Result given on the second pass through those states; resetPendingButton sets it to -2.
    */
   private int pendingResult;
   /**
    * This is evaluated once at class load. When it is false, the key sequence and the reset popup
    * do nothing.
    */
   private static boolean resetCodeEnabled = GameCanvas.getResetCodeSetting() != null;
   /**
    * The digits of 77273 as characters, matched one key at a time by onKeyEvent.
    */
   private static final char[] resetCode = (new Integer(77273)).toString().toCharArray();
   /**
    * Index of the next expected digit in resetCode.
    */
   private int sequenceIndex;
   private MenuList resetPopup;
   /**
    * Milliseconds left before updateScreen removes the reset popup; showResetPopup sets it to
    * 5000.
    */
   private int popupTime;

   /**
    * fontTable entry 2 is the font set used for the wrapped text of states 7 and 18.
    */
   public ProgressBar(DCStrikeStandalone game, Object[][] fontTable) {
      this.game = game;
      this.fontTable = fontTable;

      // If font loading throws, itemFonts stays null, and menus in states 2 and 3 get null
      // fonts.
      try {
         Object[] fonts = new Object[3];
         // Builds three-slot font data from the small plain monospace system font.
         MenuList.initFontData(fonts, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
         this.itemFonts = fonts;
      } catch (IOException e) {
      }

      this.lastTrack = -1;
   }

   public void resetPendingButton() {
      this.pendingResult = -2;
   }

   public Object[][] getFontTable() {
      return this.fontTable;
   }

   public void setUi(Renderer ui) {
      this.ui = ui;
   }

   public void reset() {
      this.repaintPending = true;
      this.lastTrack = -1;
   }

   /**
    * Called with the current state and the elapsed ms. Returns -1 to stay, -2 when a timed screen
    * expires, or a pushed or pending result.
    */
   public int updateScreen(int state, int elapsed) {
      if (!this.pendingResults.isEmpty()) {
         // Returning here skips the rest, so no timer advances in that call.
         return (Integer)this.pendingResults.pop();
      } else {
         if (this.repaintPending) {
            this.repaintPending = false;
         }

         switch(state) {
         case 17:
         case 18:
            // Example: from 3000 at 40 ms per call, 75 calls reach exactly 0, which is not below
            // zero, and the 76th reaches -40 and returns -2.
            this.timeLeft -= elapsed;
            if (this.timeLeft < 0) {
               return -2;
            }
            break;
         case 26:
         case 65609:
         case 65612:
            // The first pass starts phase 2 and stays (-1); the second returns pendingResult.
            if (this.firstPress) {
               this.ui.reset();
               this.firstPress = false;
               this.game.setPhase(2);
            } else {
               this.firstPress = true;
               return this.pendingResult;
            }
            break;
         default:
            break;
         }

         // The reset popup is dropped once 5000 ms of elapsed time have been counted down.
         if (resetCodeEnabled && this.popupTime > 0) {
            this.popupTime -= elapsed;
            if (this.popupTime <= 0 && resetCodeEnabled && this.resetPopup != null) {
               this.resetPopup.clearAllItems();
               this.resetPopup = null;
            }
         }

         // No result pushed, no timer expired and no second pass.
         return -1;
      }
   }

   /**
    * The listed states fill white and centre background at (64, 64); state 18 draws the wrapped
    * lines; every other state draws nothing.
    */
   public void paintScreen(int state, Graphics g) {
      switch(state) {
      case 17:
      case 22:
      case 23:
      case 24:
      case 27:
      case 28:
      case 65627:
      case 65628:
         g.setColor(16777215);
         g.fillRect(0, 0, 128, 128);
         g.drawImage(this.background, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
         return;
      case 18: {
         MenuList.fillBackground(g, 0, 0, 128, 128, 16777215);
         int lineHeight = MenuList.measureFontHeight(this.fontTable[2]);
         // Text lines centered vertically, one pixel apart.
         for (int line = 0; line < this.lines.length; ++line) {
            // Example: 3 lines with lineHeight 10 start at (128 - 30) >> 1 = 49, then 60 and 71.
            MenuList.drawText(this.fontTable[2], g, this.lines[line], 64, (128 - this.lines.length * lineHeight >> 1) + line * (lineHeight + 1), Graphics.HCENTER | Graphics.TOP);
         }
         return;
      }
      default:
      }
   }

   /**
    * Sets the timer for the timed states, then picks music: states 0 and 6 to 15 share track 65553
    * and every other state stops the music.
    */
   public void enterState(int from, int state, MenuList menu) {
      switch(state) {
      case 17:
         this.timeLeft = 3000;
         break;
      case 18:
         this.timeLeft = 5000;
         break;
      default:
         break;
      }

      int track;
      switch(state) {
      case 0:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
         track = 65553;
         break;
      default:
         track = -1;
         break;
      }

      // Playing only on a change keeps the music running across those states. A lastTrack of -1,
      // set by reset or setPaused, forces a restart.
      if (track == -1) {
         GameCanvas.stopMusic();
      } else if (track != this.lastTrack) {
         GameCanvas.playSound(track, 0);
      }

      // Stored even when it is -1, so that entering a music state afterwards starts the track
      // again.
      this.lastTrack = track;
      // onCommand reads this menu's selectedOption for the music toggle commands.
      this.enteredMenu = menu;
   }

   /**
    * State 65603 ignores all keys. A skip is action 0 with mapped key 5, or action 3 on an item
    * of kind 0.
    */
   public void onKeyEvent(int state, int key, int action) {
      if (state != 65603) {
         int mapped = GameCanvas.mapKey(key);
         // Canvas.KEY_NUM5 is the key code of the '5' key.
         boolean skip = action == 0 && mapped == Canvas.KEY_NUM5 || action == 3 && GameCanvas.getCommandKind(key) == 0;
         switch(state) {
         case 2:
            return;
         case 3:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 27:
         case 28:
         case 65618:
         case 65620:
         case 65622:
         case 65627:
         case 65628:
            // A skip zeroes timeLeft, so in states 17 and 18 the next updateScreen with any
            // elapsed time returns -2. Without a skip the case falls through to the break.
            if (skip) {
               this.timeLeft = 0;
               return;
            }
         case 4:
         case 5:
         case 6:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 26:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         case 65537:
         case 65538:
         case 65581:
         case 65582:
         case 65583:
         case 65584:
         default:
            break;
         case 7:
         case 65556:
         case 65617:
            // Typing the digits of resetCode in order opens the reset popup.
            if (resetCodeEnabled && action == 0) {
               // key - KEY_NUM0 turns a character code into its digit. A wrong key restarts the sequence
               // from its first digit, and so does completing it.
               if (Character.digit(resetCode[this.sequenceIndex], 10) == key - Canvas.KEY_NUM0) {
                  ++this.sequenceIndex;
                  // Returns while digits remain, so sequenceIndex keeps its progress.
                  if (this.sequenceIndex < resetCode.length) {
                     return;
                  }

                  // Example: keys 7, 7, 2, 7, 3 move sequenceIndex from 1 up to 5, equal to
                  // resetCode.length, so the save is deleted and the popup shown.
                  Renderer.deleteSave();
                  this.showResetPopup();
               }

               this.sequenceIndex = 0;
            }
         }

      }
   }

   /**
    * Returns true only for state 31.
    */
   public boolean takesFirstBranch(int state) {
      switch(state) {
      case 29:
         return false;
      case 30:
         return false;
      case 31:
         return true;
      case 32:
         return false;
      case 33:
         return false;
      case 34:
         return false;
      default:
         return false;
      }
   }

   public void paintMenu(int state, Graphics g, MenuList menu) {
      // Only states 2 and 3 clear the screen before the menu draws. The reset popup is drawn over
      // the menu.
      if (state == 3 || state == 2) {
         g.setColor(16777215);
         g.fillRect(0, 0, 128, 128);
      }

      menu.paint(g);
      if (resetCodeEnabled && (state == 65556 || state == 7) && this.resetPopup != null) {
         this.resetPopup.paint(g);
      }

   }

   /**
    * Navigation commands go to the ui, three commands toggle music, 10, 15 and 19 stop the game,
    * 16 resets game data, and 17 and 18 set music and drop the item fonts.
    */
   public void onCommand(int state, int command) {
      int index;
      switch(command) {
      case -343:
      case -342:
      case -274:
      case -273:
      case -261:
      case -260:
      case -259:
      case -258:
      case -257:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 13:
      case 14:
         this.ui.setCommand(command);
         break;
      case -341:
      case -272:
      case 12:
         // Picks the option slot of the entered menu: 12 reads slot 0, while -272 and -341 read
         // slot 1. A value of 0 turns music off and any other value turns it on.
         index = -1;
         if (command == 12) {
            index = 0;
         } else if (command == -272) {
            index = 1;
         } else if (command == -341) {
            index = 1;
         }

         setMusicEnabled(this.enteredMenu.selectedOption[index] != 0);
         GameCanvas.playSound(65554, 1);
         break;
      case 10:
      case 15:
      case 19:
         // With stopped set, GameController.run no longer queues itself, and with destroyed false
         // it stops sound, reports state 3 and calls notifyDestroyed.
         GameController.instance.stopped = true;
         break;
      case 16:
         Renderer.loadPalettes();
         Object[] data = this.game.data;

         // The release runs as the loop's update step. Example: with a count of 3, frames 2, 1 and
         // 0 are released.
         for(index = ((int[])data[10])[2]; --index >= 0; GameCanvas.releaseFrame(data, index)) {
         }

         // Slot 0 is saved into slot 1 only when slot 1 is -1, and slot 0 is then cleared to -1.
         if (((int[])data[10])[1] == -1) {
            ((int[])data[10])[1] = ((int[])data[10])[0];
         }

         ((int[])data[10])[0] = -1;
         data[11] = null;
         ((boolean[])data[0])[2] = false;
         break;
      case 17:
         setMusicEnabled(true);
         // Dropping itemFonts makes later phase 1 setups in states 2 and 3 pass null fonts.
         this.itemFonts = null;
         break;
      case 18:
         setMusicEnabled(false);
         this.itemFonts = null;
      }

   }

   /**
    * In state 7, items 0, 3, 6 and 12 get no label; other state 7 items fall through to textId, as
    * every other state does.
    */
   public String labelFor(int state, int textId, int item) {
      switch(state) {
      case 7:
         if (item == 0) {
            return null;
         }

         if (item == 12 || item == 6 || item == 3) {
            return null;
         }
      default:
         return GameCanvas.loadString(textId);
      }
   }

   /**
    * Phase 0 does nothing. Phase 1 sets the item fonts in states 2 and 3. Phase 2 sets the first
    * option of state 1 to 1 when the sound volume is nonzero, else 0.
    */
   public void applyState(int state, MenuList menu, int phase) {
      if (phase != 0) {
         if (phase == 1) {
            switch(state) {
            case 2:
            case 3:
               menu.setFonts(null, this.itemFonts, this.itemFonts);
            }
         } else if (phase == 2) {
            int selected = 0;
            if (GameCanvas.getSoundVolume() != 0) {
               selected = 1;
            }

            switch(state) {
            case 1:
               menu.selectedOption[0] = selected;
            }
         }

      }
   }

   /**
    * Only item 1 of state 0 qualifies.
    */
   public boolean takesSwitchTarget(int state, int item) {
      if (state == 0) {
         return item == 1;
      } else {
         return false;
      }
   }

   public void addItem(int state, MenuList menu, int item, int type, String text, int button) {
      // Items for which isShown returns false are never added.
      if (isShown(state, item)) {
         this.ui.addPanelItem(state, menu, item, type, text, button);
      }

   }

   public void addOptionItem(int state, MenuList menu, int item, String text, String[] options, int button) {
      // Filtered by isShown, as addItem is.
      if (isShown(state, item)) {
         menu.setOptionItem(item, text, options, button);
      }

   }

   public void setSlot(MenuList menu, int command, int slot) {
      // slot must be a valid index into softKeyIds.
      menu.softKeyIds[slot] = command;
   }

   private void showResetPopup() {
      if (resetCodeEnabled) {
         // Example: a line height of 16 gives height 80 and top (128 - 80) >> 1 = 24, a 96-wide
         // box from x 16 centred on the screen.
         int height = 96 - GameCanvas.getLineHeight();
         int top = 128 - height >> 1;
         this.popupTime = 5000;
         this.resetPopup = new MenuList();
         this.resetPopup.setup(1, 2, 0);
         this.resetPopup.setTitle(GameCanvas.loadString(222), null, 1);
         this.resetPopup.setItem(0, 1, GameCanvas.loadString(797), -1);
         this.resetPopup.setItem(1, 1, GameCanvas.loadString(89), -1);
         this.resetPopup.softKeyIds[0] = 1;
         this.resetPopup.setStyle(4);
         this.resetPopup.setOrigin(16, top, 96, height);
      }
   }

   public void setMenuStyle(MenuList menu, int style) {
      Renderer.setStyle(menu, style);
   }

   /**
    * False only in states 3 and 4.
    */
   public boolean canGoBack(int state) {
      return state != 3 && state != 4;
   }

   /**
    * States 2, 3 and 4 set the menu up themselves; all others clear its icon set and pass setup to
    * the ui.
    */
   public void prepareMenu(int state, MenuList menu, int mode, int size, int align) {
      switch(state) {
      case 2:
      case 3:
      case 4:
         menu.setup(mode, size, align);
         break;
      default:
         menu.iconSet = null;
         this.ui.setupPanelMenu(state, menu, mode, size, align);
      }

   }

   public void applyTitle(int state, MenuList menu, String text, Image image, int align) {
      // State 8 always shows text 237, in place of the caller's text.
      if (state == 8) {
         text = GameCanvas.loadString(237);
      }

      Renderer.setTitle(menu, text, image, align);
   }

   /**
    * Number of loadAssets steps: 4 for state 2, 20 for state 7, none otherwise.
    */
   public int loadStepCount(int state) {
      switch(state) {
      case 2:
         return 4;
      case 7:
         return 20;
      default:
         return 0;
      }
   }

   /**
    * Every step of state 2 does nothing. State 7 loads background at step 0 and wraps text 796 to
    * 126 pixels at step 1, and its later steps do nothing.
    */
   public void loadAssets(int state, int step) {
      switch(state) {
      case 2:
         if (step == 0) {
            break;
         }

         if (step == 1) {
            break;
         }

         if (step == 2) {
            break;
         }

         if (step == 3) {
            return;
         }
         break;
      case 7:
         if (step == 0) {
            this.background = Renderer.loadImage(131075, 0, 65536);
         } else if (step == 1) {
            this.lines = MenuList.wrapTextWithFonts(GameCanvas.loadString(796), this.fontTable[2], 126);
         }
      }

   }

   /**
    * Only state 7 holds assets to drop.
    */
   public void releaseAssets(int state) {
      switch(state) {
      case 7:
         this.background = null;
         this.lines = null;
      case 2:
      default:
      }
   }

   /**
    * Three finishing steps for the listed states, none for any other.
    */
   public int finishStepCount(int state) {
      switch(state) {
      case 19:
      case 20:
      case 21:
      case 24:
      case 27:
      case 28:
      case 65618:
      case 65622:
      case 65627:
      case 65628:
         return 3;
      case 22:
      case 23:
      case 25:
      case 26:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      default:
         return 0;
      }
   }

   public int finishPercent(int state) {
      // The finishing steps fill 75 percent of the bar in every state except those listed, which
      // get 0.
      return state != 3 && state != 22 && state != 28 && state != 65628 && state != 27 && state != 65627 && state != 25 && state != 2 && state != 17 && state != 18 && state != 65601 && state != 65622 ? 75 : 0;
   }

   /**
    * Pausing stops sound and clears lastTrack so that the next enterState replays music.
    * Resuming resets frame timing so the idle gap is not counted as one frame.
    */
   public void setPaused(boolean paused) {
      if (paused) {
         GameCanvas.stopMusic();
         GameCanvas.silence();
         this.lastTrack = -1;
      } else {
         GameController.instance.resetTiming();
      }

   }

   /**
    * Nothing is done after loading in any state.
    */
   public void finishLoading(int state) {
   }

   private static void setMusicEnabled(boolean on) {
      // 3 when on, 0 when off; both GameCanvas calls get the same level.
      int level = on ? 3 : 0;
      GameCanvas.stopSoundIfZero(level);
      GameCanvas.setSoundEnabled(level);
   }

   /**
    * State 1 hides items 1 to 3, state 5 hides item 1, and state 7 hides items 0, 6, 8, 9 and 12.
    * Anything else is shown.
    */
   private static boolean isShown(int state, int item) {
      switch(state) {
      case 1:
         if (item == 0) {
            return true;
         } else if (item == 1) {
            return false;
         } else if (item == 2) {
            return false;
         } else if (item == 3) {
            return false;
         }
         break;
      case 5:
         if (item == 1) {
            return false;
         }
         break;
      case 7:
         if (item == 9) {
            return false;
         }

         if (item == 8) {
            return false;
         }

         if (item == 6) {
            return false;
         }

         if (item == 0) {
            return false;
         }

         if (item == 12) {
            return false;
         }
      }

      return true;
   }

   // Places the menu on screen depending on its kind and the current state.
   public void layoutMenu(int state, MenuList menu) {
      // Screen height minus one line, such as 112 with a 16-pixel line.
      int available = 128 - GameCanvas.getLineHeight();
      int width = 128;
      int height = available;
      int x = 0;
      int y = 0;
      int kind = menu.style;
      // Styles 14 and 20 get a strip at (1, 1) measured against a third or a half of available,
      // such as 36 or 56 when available is 112.
      if (kind != 14 && kind != 20) {
         fullScreen: {
            // Style 22, styles 11 and 19 in layout mode 1 or 3, and states 65590 and 65567 drop to
            // the box at (1, 1) below, 126 wide and available - 1 high.
            if (kind != 22) {
               if (kind == 11 || kind == 19) {
                  if (menu.layoutMode == 1 || menu.layoutMode == 3) {
                     break fullScreen;
                  }
               }

               if (state != 65590 && state != 65567) {
                  // Styles 4, 5, 9, 16 and 21 are centred vertically at their measured height;
                  // other styles keep the whole 128 by available area from (0, 0).
                  if (kind == 4 || kind == 5 || kind == 16 || kind == 9 || kind == 21) {
                     height = menu.measureHeight(126, available);
                     if (state == 65541 || state == 65595 || state == 65606) {
                        // Example: a measured 60 grows to (240) / 3 = 80, capped at available.
                        height = Math.min((height << 2) / 3, available);
                     }

                     width = 126;
                     x = 1;
                     // Example: (112 - 80) >> 1 = 16.
                     y = available - height >> 1;
                  }

                  menu.setOrigin(x, y, width, height);
                  return;
               }
            }
         }

         x = 1;
         y = 1;
         width = 126;
         height = available - 1;
      } else {
         x = 1;
         y = 1;
         width = 126;
         if (kind == 14) {
            height = menu.measureHeight(126, available * 33 / 100);
         } else {
            height = menu.measureHeight(126, available * 50 / 100);
         }
      }

      menu.setOrigin(x, y, width, height);
   }

   /**
    * States 2, 3, 17, 18 and 65586 are left out of the history; all others are kept.
    */
   public boolean isKeptInHistory(int state) {
      switch(state) {
      case 2:
      case 3:
      case 17:
      case 18:
      case 65586:
         return false;
      default:
         return true;
      }
   }

   /**
    * A move from or to state 2 shows the splash. Other moves draw the bar, in mode 1 when moving
    * into a different state 4, and drawProgressBar treats mode 1 as it does mode 0.
    */
   public void paintLoading(Graphics g, int percent, int from, int to) {
      if (from != 2 && to != 2) {
         int mode = 0;
         if (from != to && to == 4) {
            mode = 1;
         }

         drawProgressBar(g, 0, 0, percent, mode);
         return;
      }

      DCStrikeStandalone.drawSplash(g, 0, 0, percent);
   }

   public static void drawProgress(Graphics g, int percent) {
      drawProgressBar(g, 0, 0, percent, 0);
   }

   // Draws a framed bar filled to the given percentage; mode 2 draws it around the origin without a backdrop.
   private static void drawProgressBar(Graphics g, int x, int y, int percent, int mode) {
      // Always 7, which makes top (128 - 7) >> 1 = 60.
      int barHeight = Math.max(6, 7);
      int left = 8;
      int top = 128 - barHeight >> 1;
      // Example: 50 percent fills 54 pixels. A full 108 sits inside the 110-wide white area with
      // one pixel spare on each side.
      int fill = percent * 108 / 100;
      if (mode == 2) {
         left = -56;
         top = 0 - (barHeight >> 1);
      } else {
         IconSet.getInstance(0);
         IconSet.drawBackdrop(g);
      }

      g.setColor(7540514);
      g.fillRect(left, top, 112, barHeight);
      g.setColor(16777215);
      g.fillRect(left + 1, top + 1, 110, barHeight - 3);
      g.setColor(16529236);
      g.fillRect(left + 2, top + 2, fill, barHeight - 5);
   }
}
