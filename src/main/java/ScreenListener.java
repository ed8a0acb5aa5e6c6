/**
 * Told by GameCanvas.processButton when a button is pressed on a flow screen.
 */
public interface ScreenListener {
   /**
    * screen is the flow screen index, not the listener's id.
    */
   void onAction(int screen, int button);
}
