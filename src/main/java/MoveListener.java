import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The callbacks through which the flow engine (DCStrikeStandalone) loads, builds, paints and runs
 * each screen. state is the screen's id as its listener knows it.
 */
public interface MoveListener {
   int handleKey(int state, int elapsed);

   void paintScreen(int state, Graphics g);

   void paintWith(int state, Graphics g, MenuList menu);

   void paintLoading(Graphics g, int percent, int from, int to);

   void enterState(int from, int state, MenuList menu);

   void onKeyEvent(int state, int key, int action);

   void onCommand(int state, int button);

   boolean supportsAction(int state);

   boolean isTrueFor(int state, int i);

   boolean acceptsKey(int state);

   boolean isInteractive(int state);

   int keyWeight(int state);

   void loadAssets(int state, int step);

   int actionWeight(int state);

   void onIdle(int state);

   int timeoutFor(int state);

   void releaseAssets(int state);

   void sendEvent(int state, MenuList menu, int mode, int size, int align);

   void applyTitle(int state, MenuList menu, String text, Image image, int align);

   void addGameObject(MenuList menu, int style);

   void setSlot(MenuList menu, int command, int slot);

   void addSound(int state, MenuList menu, int index, int type, String text, int button);

   void addLabel(int state, MenuList menu, int index, String text, String[] options, int button);

   String labelFor(int state, int textId, int index);

   void applyState(int state, MenuList menu, int phase);

   void layoutMenu(int state, MenuList menu);

   void setActive(boolean active);

   void reset();

   void markDone();
}
