/*
 * Declares the per-screen callbacks of the flow engine: step counts and steps for the two loading
 * phases, menu building from a flow record, painting, input, and the choices that resolve switch
 * and branch screens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The callbacks through which the flow engine (DCStrikeStandalone) loads, builds, paints and runs
 * each screen. state is the screen's id as its listener knows it.
 */
public interface MoveListener {
   /**
    * Returns a button to press, or -1 for none.
    */
   int updateScreen(int state, int elapsed);

   void paintScreen(int state, Graphics g);

   void paintMenu(int state, Graphics g, MenuList menu);

   void paintLoading(Graphics g, int percent, int from, int to);

   void enterState(int from, int state, MenuList menu);

   void onKeyEvent(int state, int key, int action);

   void onCommand(int state, int button);

   boolean takesFirstBranch(int state);

   /**
    * Asked for i = 0 upward: the first true picks that switch target, and no true picks target 0.
    */
   boolean takesSwitchTarget(int state, int i);

   boolean canGoBack(int state);

   boolean isKeptInHistory(int state);

   /**
    * With loadStepCount and finishStepCount both 0, the screen is built without any loading step.
    */
   int loadStepCount(int state);

   void loadAssets(int state, int step);

   int finishStepCount(int state);

   void finishLoading(int state);

   int finishPercent(int state);

   void releaseAssets(int state);

   void prepareMenu(int state, MenuList menu, int mode, int size, int align);

   void applyTitle(int state, MenuList menu, String text, Image image, int align);

   void setMenuStyle(MenuList menu, int style);

   void setSlot(MenuList menu, int command, int slot);

   void addItem(int state, MenuList menu, int index, int type, String text, int button);

   void addOptionItem(int state, MenuList menu, int index, String text, String[] options, int button);

   String labelFor(int state, int textId, int index);

   /**
    * Build passes phase 0 before the items, 1 after them and 2 after layout. setPhase passes any
    * phase it is given.
    */
   void applyState(int state, MenuList menu, int phase);

   void layoutMenu(int state, MenuList menu);

   void setPaused(boolean paused);

   void reset();

   void resetPendingButton();
}
