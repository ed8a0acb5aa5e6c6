/*
 * Drives the menu flow. On each update the code does one of three things: it advances a screen's
 * loading, it resolves a pending screen change, or it feeds the current menu's events and the
 * screen's own update into GameCanvas.processButton. A change resolves switch and branch screens
 * down to a frame screen, trims the back history and releases the screens it no longer keeps. It
 * then loads the target in two counted phases before build turns the target's flow record into a
 * MenuList. All of this state lives in the shared data array that GameCanvas.initFlow fills, so
 * onStateChange(2) must run first: it creates the listeners and calls initFlow.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MIDlet. It runs the menu flow that GameCanvas.initFlow reads from resource 0: screen
 * changes through switch and branch screens and the back history, the two loading phases of a
 * screen, and the building, keys and painting of each screen through its MoveListener.
 */
public final class DCStrikeStandalone extends GameController implements ScreenListener {
   /** The flow state, laid out by GameCanvas.initFlow. */
   Object[] data = new Object[17];
   /** Listener 0 is the panel, listener 1 the ui. */
   private MoveListener[] listeners;
   /** Id of the screen that was current before this one, -1 at the start. */
   private int previousId = -1;

   /** The image that the menus draw as their scroll arrows: its upper half up, its lower down. */
   private static final int ARROW_IMAGE = 131072;

   /**
    * State 0 pauses the current screen's listener, and state 1 resumes it and resets it. Both are
    * skipped while no flow exists yet. State 2 builds everything the flow needs.
    */
   public void onStateChange(int state) {
      switch(state) {
      case 0:
         if (this.current() != -1) {
            this.listenerOf(this.current()).setPaused(true);
         }
         break;
      case 1:
         if (this.current() != -1) {
            MoveListener listener = this.listenerOf(this.current());
            listener.setPaused(false);
            listener.reset();
         }
         break;
      case 2:
         // Three font data sets are built and all of them are handed to the panel, but the
         // default, selected and title menu fonts all use the third.
         Object[][] fonts = new Object[3][3];
         try {
            MenuList.initFontData(fonts[0], Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 1118481, -1);
            MenuList.initFontData(fonts[1], Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 16777215, 1118481);
            MenuList.initFontData(fonts[2], Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
         } catch (IOException e) {
         }

         MenuList.defaultFontData = fonts[2];
         MenuList.selectedFontData = fonts[2];
         MenuList.titleFontData = fonts[2];
         MenuList.arrowImage = GameCanvas.loadImage(ARROW_IMAGE);
         // Soft key commands: id, text, kind (0 and 1 prefer the left key, 2 the right).
         GameCanvas.registerCommand(0, 3, null, 0);
         GameCanvas.registerCommand(1, 4, null, 0);
         GameCanvas.registerCommand(3, 5, null, 1);
         GameCanvas.registerCommand(5, 6, null, 2);
         GameCanvas.registerCommand(9, 7, null, 2);
         GameCanvas.registerCommand(13, 6, null, 2);
         Renderer ui = new Renderer(this);
         // ProgressBar is created only now: its static init reads the properties.
         ProgressBar panel = new ProgressBar(this, fonts);
         panel.setUi(ui);
         ui.setPanel(panel);
         Renderer.loadPalettes();
         // The order here must match the top bit that listenerOf reads from each screen byte: 0
         // picks the panel, 1 the ui.
         this.listeners = new MoveListener[]{panel, ui};
         // Until initFlow sets data[10], current() returns -1, so pause and resume do nothing
         // before this call.
         GameCanvas.initFlow(this.data, 0, this);
         break;
      default:
         break;
      }
   }

   /** Goes to the flow screen given. */
   void changeState(int screen) {
      // Only records the target in state[1]. update performs the change on a later call, once no
      // loading is running.
      this.ints()[1] = screen;
   }

   /** Passes a phase to the current screen's applyState. */
   void setPhase(int phase) {
      int screen = this.current();
      // Passes data[11], the menu that build last made current, not one read from the per-screen
      // cache.
      this.listenerOf(screen).applyState(this.idOf(screen), (MenuList)this.data[11], phase);
   }

   /** The start-up picture: the game's name above the progress bar. */
   static void drawSplash(Graphics g, int x, int y, int percent) {
      // The bar is drawn first so the title lands on top. The title is string 2, centred on x + 64
      // with its bottom at y + 56.
      ProgressBar.drawProgress(g, percent);
      MenuList.drawText(MenuList.titleFontData, g, GameCanvas.loadString(2), x + 64, y + 56, Graphics.HCENTER | Graphics.BOTTOM);
   }

   public void onAction(int screen, int button) {
      // Routes a flow button to the listener that owns the screen, using the screen's own id
      // rather than its flow index.
      this.listenerOf(screen).onCommand(this.idOf(screen), button);
   }

   public void update(int elapsed) {
      boolean[] flags = (boolean[])this.data[0];
      int[] state = this.ints();
      // Loading comes first: no screen change and no input handling happens until both load phases
      // have finished.
      if (flags[2]) {
         this.loadStep();
      } else if (state[1] != -1) {
         // A pending change is handled alone in this call. The new screen's updateScreen first
         // runs on the next update.
         this.transition(state[1]);
      } else {
         int screen = this.current();
         MoveListener listener = this.listenerOf(screen);
         int id = this.idOf(screen);
         // Menu events: kind 1 carries a button to press, and kind 0 with the menu's second soft
         // key id means back. Any other event presses button -2.
         if (this.hasItems(screen)) {
            MenuList menu = (MenuList)this.data[11];
            int[] event = menu.update(elapsed);
            if (event != null) {
               if (event[0] == 1) {
                  GameCanvas.processButton(this.data, event[1]);
               } else if (event[0] == 0 && event[1] == menu.softKeyIds[1]) {
                  this.back(listener, id);
               } else {
                  GameCanvas.processButton(this.data, -2);
               }
            }
         }

         // Every frame screen also gets its own update, whether it has a menu or not. A returned
         // -1 means no button.
         int button = listener.updateScreen(id, elapsed);
         if (button != -1) {
            GameCanvas.processButton(this.data, button);
         }
      }
   }

   public void render(Graphics g) {
      int screen = this.current();
      if (screen != -1) {
         MoveListener listener = this.listenerOf(screen);
         int id = this.idOf(screen);
         // While loading, paintLoading gets the progress and the ids of both the screen left and
         // the screen being loaded.
         if (((boolean[])this.data[0])[2]) {
            listener.paintLoading(g, GameCanvas.computeProgress(this.data), this.previousId, id);
         } else if (this.hasItems(screen)) {
            // The whole frame: a cleared screen, the menus of the screens beneath in the back
            // history, oldest first, then the current menu.
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 128);
            // A screen below is only repainted if its menu is cached in data[15] and its record
            // has items.
            for (int depth = 0; depth < this.ints()[6]; ++depth) {
               int below = ((short[])this.data[5])[depth];
               MenuList menu = ((MenuList[])this.data[15])[below];
               if (menu != null && this.hasItems(below)) {
                  this.listenerOf(below).paintMenu(this.idOf(below), g, menu);
               }
            }

            listener.paintMenu(id, g, (MenuList)this.data[11]);
         } else {
            // Screens without menu items paint the whole frame themselves.
            listener.paintScreen(id, g);
         }
      }
   }

   public void onKey(int key, int action) {
      int screen = this.current();
      // Keys are dropped while loading or while a change is pending, so no key reaches a screen
      // whose menu is not built yet.
      if (screen != -1 && !((boolean[])this.data[0])[2] && this.ints()[1] == -1) {
         // Only actions 0, 2 and 3 reach the menu: 3 arrives as 3, while 0 and 2 both arrive as 0.
         // The listener then sees every action.
         if (this.hasItems(screen) && (action == 0 || action == 2 || action == 3)) {
            ((MenuList)this.data[11]).keyPressed(key, action == 3 ? 3 : 0);
         }

         this.listenerOf(screen).onKeyEvent(this.idOf(screen), key, action);
      }
   }

   private void back(MoveListener listener, int id) {
      // Back needs at least one history entry and the screen's consent. -3 is the button that
      // processButton receives for it.
      if (this.ints()[6] > 0 && listener.canGoBack(id)) {
         GameCanvas.processButton(this.data, -3);
      }
   }

   private void transition(int target) {
      int[] state = this.ints();
      // Cleared before the callbacks below run, so a change requested during them is kept for the
      // next update.
      state[1] = -1;
      // Switch screens take the first target that their listener agrees to, branch screens one of
      // their two.
      while (!GameCanvas.isFrameScreen(this.data, target)) {
         MoveListener listener = this.listenerOf(target);
         int id = this.idOf(target);
         // Indices below state[5] are switch screens, read from data[13] offset by state[3]. The
         // rest are branch screens, read from data[14].
         if (target < state[5]) {
            short[] targets = ((short[][])this.data[13])[target - state[3]];
            int next = targets[0];
            // If the listener agrees to none, the first target is used. Example: targets {4, 6, 9}
            // with consent only for i = 2 gives 9.
            for (int i = 0; i < targets.length; ++i) {
               if (listener.takesSwitchTarget(id, i)) {
                  next = targets[i];
                  break;
               }
            }

            target = next;
         } else {
            short[] targets = ((short[][])this.data[14])[target - state[5]];
            target = listener.takesFirstBranch(id) ? targets[0] : targets[1];
         }
      }

      // If the target is already in the history it becomes the top again, and entries above it are
      // released, except the screen being left. Example: history [2, 5, 7], left 9, target 5
      // releases 7 and cuts the depth to 1.
      short[] history = (short[])this.data[5];
      int left = state[0];
      for (int depth = 0; depth < state[6]; ++depth) {
         if (history[depth] == target) {
            for (int above = depth + 1; above < state[6]; ++above) {
               if (history[above] != left) {
                  this.release(history[above]);
               }
            }

            state[6] = depth;
            break;
         }
      }

      // The screen left is released unless it is now the top history entry. Continuing the
      // example, history [2] has 2 on top, so 9 is released.
      if (left != -1) {
         this.previousId = this.idOf(left);
         if (state[6] == 0 || history[state[6] - 1] != left) {
            this.release(left);
         }
      }

      state[0] = target;
      MoveListener listener = this.listenerOf(target);
      int id = this.idOf(target);
      ((boolean[])this.data[0])[1] = listener.isKeptInHistory(id);
      // A cached menu skips both loading phases, and the screen is rebuilt at once.
      if (((MenuList[])this.data[15])[target] != null) {
         this.build(target);
      } else {
         // Starts the asset phase at step 0 of loadStepCount. state[11] keeps the listener's
         // finishPercent.
         boolean[] flags = (boolean[])this.data[0];
         flags[2] = true;
         flags[3] = false;
         state[7] = listener.loadStepCount(id);
         state[8] = 0;
         state[11] = listener.finishPercent(id);
         // Handles counts of 0 at once: with no asset steps and no finishing steps, the screen is
         // built within this call.
         this.skipFinishedPhases();
      }
   }

   /** One loading step a frame: phase 1 loads the assets, phase 2 the pending work. */
   private void loadStep() {
      int[] state = this.ints();
      int screen = state[0];
      // flags[3] set means the finishing phase, whose calls take no step index.
      if (((boolean[])this.data[0])[3]) {
         this.listenerOf(screen).finishLoading(this.idOf(screen));
      } else {
         this.listenerOf(screen).loadAssets(this.idOf(screen), state[8]);
      }

      // Counted before the check, so the last step also ends its phase in the same call. Example:
      // 3 asset steps run over three updates, and the third also moves on to the finishing phase.
      ++state[8];
      this.skipFinishedPhases();
   }

   private void skipFinishedPhases() {
      boolean[] flags = (boolean[])this.data[0];
      int[] state = this.ints();
      // A loop, so a finishing phase with 0 steps ends at once and the screen is built in the same
      // call.
      while (flags[2] && state[8] >= state[7]) {
         if (!flags[3]) {
            flags[3] = true;
            state[7] = this.listenerOf(state[0]).finishStepCount(this.idOf(state[0]));
            state[8] = 0;
         } else {
            flags[2] = false;
            this.build(state[0]);
         }
      }
   }

   private void release(int screen) {
      // The listener's assets go first, then the frame's flow data.
      this.listenerOf(screen).releaseAssets(this.idOf(screen));
      GameCanvas.releaseFrame(this.data, screen);
   }

   /** Builds the menu of a frame screen from its record and makes it current. */
   private void build(int screen) {
      // The reads below must follow the record layout that Packer.record writes, starting at the
      // screen's offset from data[2].
      byte[] flow = (byte[])this.data[7];
      int pos = ((short[])this.data[2])[screen];
      MoveListener listener = this.listenerOf(screen);
      int id = this.idOf(screen);
      MenuList menu = new MenuList();
      int mode = flow[pos++] & 255;
      int size = flow[pos++] & 255;
      int align = flow[pos++] & 255;
      listener.prepareMenu(id, menu, mode, size, align);
      // Read as a signed short, so 0xFFFF is -1, which means no title.
      int title = readShort(flow, pos);
      pos += 2;
      if (title != -1) {
         listener.applyTitle(id, menu, listener.labelFor(id, title, -1), null, align);
      }

      listener.setMenuStyle(menu, flow[pos++] & 255);
      // There are exactly two soft key slots, and 255 in a slot becomes -1, no command.
      for (int slot = 0; slot < 2; ++slot) {
         int command = flow[pos++] & 255;
         listener.setSlot(menu, command == 255 ? -1 : command, slot);
      }

      short[] buttons = new short[flow[pos++] & 255];
      for (int i = 0; i < buttons.length; ++i) {
         buttons[i] = (short)readShort(flow, pos);
         pos += 2;
      }

      ((short[][])this.data[12])[screen] = buttons;
      // The buttons are kept per screen in data[12] and as the current set in data[3].
      this.data[3] = buttons;
      // The frame's picture data starts with a count byte, and parseFrameData returns the position
      // just past that data.
      pos = GameCanvas.parseFrameData(flow, pos + 1, flow[pos] & 255, new Image[1][], new Object[1][]);
      // The applyState phases bracket the building: 0 before the items, 1 after them, 2 after
      // layout.
      listener.applyState(id, menu, 0);
      int items = flow[pos++] & 255;
      for (int item = 0; item < items; ++item) {
         int index = flow[pos++] & 255;
         int type = flow[pos++] & 255;
         // Each item is an index, a type, a text id, a button, then a count of two-byte text ids.
         // Only type 5 uses those ids, as option labels.
         String text = listener.labelFor(id, readShort(flow, pos), index);
         int button = readShort(flow, pos + 2);
         pos += 4;
         int count = flow[pos++] & 255;
         if (type == 5) {
            String[] options = new String[count];
            for (int i = 0; i < count; ++i) {
               options[i] = listener.labelFor(id, readShort(flow, pos), index);
               pos += 2;
            }

            listener.addOptionItem(id, menu, index, text, options, button);
         } else {
            // count << 1 skips the unused two-byte ids of a non-option item.
            pos += count << 1;
            listener.addItem(id, menu, index, type, text, button);
         }
      }

      listener.applyState(id, menu, 1);
      listener.layoutMenu(id, menu);
      listener.applyState(id, menu, 2);
      // Focus is restored from data[9] only when the record's size byte is not 0.
      if (size > 0) {
         menu.moveFocus(((byte[])this.data[9])[screen]);
      }

      menu.reset();
      // The frame's flow data is released right after the menu is built, as release also does.
      GameCanvas.releaseFrame(this.data, screen);
      ((MenuList[])this.data[15])[screen] = menu;
      this.data[11] = menu;
      // enterState runs last, so the listener sees a menu that is complete and already current.
      listener.resetPendingButton();
      listener.enterState(this.previousId, id, menu);
   }

   private static int readShort(byte[] flow, int pos) {
      // Big-endian, and the cast to short sign-extends: bytes 0xFF 0xFE give -2.
      return (short)((flow[pos] & 255) << 8 | flow[pos + 1] & 255);
   }

   /** A frame screen's menu has items: its record's size is not 0. */
   private boolean hasItems(int screen) {
      // The size byte is the record's second byte, after mode.
      return ((byte[])this.data[7])[((short[])this.data[2])[screen] + 1] != 0;
   }

   private int[] ints() {
      return (int[])this.data[10];
   }

   private int current() {
      // No screen is current before initFlow has set data[10].
      return this.data[10] == null ? -1 : this.ints()[0];
   }

   private MoveListener listenerOf(int screen) {
      // The top bit of the screen byte picks the listener and the low seven bits are its id: 0x85
      // means the ui with id 5.
      return this.listeners[(((byte[])this.data[8])[screen] & 255) >> 7];
   }

   private int idOf(int screen) {
      return ((byte[])this.data[8])[screen] & 127;
   }
}
