import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the frame loop on the display event thread by re-queuing itself with callSerially every
 * frame.
 */
public abstract class GameController extends MIDlet implements Runnable {
   private long lastTime;
   private int frameIndex;
   private int[] frameTimes;
   private int accumulator;
   private boolean started;
   private boolean initialized;
   protected boolean stopped;
   private boolean destroyed;
   private boolean paused;
   private boolean resumePending;
   private boolean queued;
   static GameController instance;

   protected GameController() {
      instance = this;
      GameCanvas.setController(this);
   }

   public void run() {
      this.queued = false;
      try {
         if (!this.initialized) {
            // frameTimes must exist before resetTiming runs, because resetTiming fills it.
            this.frameTimes = new int[8];
            this.resetTiming();
            GameCanvas.loadAll();
            this.onStateChange(2);
            this.initialized = true;
         }

         // Resuming is completed here, on the loop, after startApp sets resumePending.
         if (this.resumePending) {
            this.onStateChange(1);
            GameCanvas.clearKeys(1);
            this.paused = false;
            this.resumePending = false;
            GameCanvas.refresh();
         }

         if (!this.paused && !this.stopped) {
            long now = System.currentTimeMillis();
            int elapsed = (int)(now - this.lastTime);
            this.lastTime = now;
            // Running sum of the last 8 frame times, each capped at 500 ms.
            this.accumulator -= Math.min(this.frameTimes[this.frameIndex], 500);
            this.accumulator += Math.min(elapsed, 500);
            this.frameTimes[this.frameIndex] = elapsed;
            // The mask wraps the index over 0 to 7 and needs an array length of 8. Example after a
            // reset: one 900 ms frame counts as 500, so the sum goes from 320 to 780 and update
            // gets 97.
            this.frameIndex = this.frameIndex + 1 & 7;
            this.update(this.accumulator >> 3);
            GameCanvas.clearKeys(2);
            GameCanvas.refresh();
            GameCanvas.enableLights();
         }

         // A phone's display paces the frames. On a PC host a frame takes well under a
         // millisecond, and the 8-frame average above would truncate to 0, so the world never
         // stepped: each frame gives the display at least 20 ms.
         Thread.sleep(20);
      } catch (Exception ignored) {
      } finally {
         // The loop stops re-queuing while paused or stopped. startApp queues it again.
         if (!this.stopped && !this.paused) {
            this.queued = true;
            Display.getDisplay(this).callSerially(this);
         }

      }

      // Skipped after an unconditional destroyApp, which has already reported state 3.
      if (this.stopped && !this.destroyed) {
         GameCanvas.silence();
         GameCanvas.stopMusic();
         this.onStateChange(3);
         this.notifyDestroyed();
      }

   }

   protected void destroyApp(boolean unconditional) {
      GameCanvas.silence();
      GameCanvas.stopMusic();
      this.destroyed = unconditional;
      this.stopped = true;
      if (unconditional) {
         this.onStateChange(3);
      }

   }

   protected void pauseApp() {
      if (!this.paused) {
         GameCanvas.stopMusic();
         GameCanvas.silence();
         this.onStateChange(0);
         GameCanvas.clearKeys(0);
         this.paused = true;
      }

   }

   protected void startApp() {
      // Only the first call starts the loop. Later calls act only when resuming from a pause, and
      // queue the loop again only when it has stopped: a run still queued picks the resume up.
      if (this.started && this.paused) {
         this.lastTime = System.currentTimeMillis();
         this.resumePending = true;
         if (!this.queued) {
            this.queued = true;
            Display.getDisplay(this).callSerially(this);
         }
      } else if (!this.started) {
         GameCanvas.show(true);
         Display.getDisplay(this).callSerially(this);
         this.started = this.queued = true;
      }

   }

   public abstract void render(Graphics g);

   public abstract void update(int frameTime);

   public abstract void onKey(int key, int action);

   public abstract void onStateChange(int state);

   protected final void resetTiming() {
      this.lastTime = System.currentTimeMillis();
      this.frameIndex = 0;

      for(int i = 0; i < 8; ++i) {
         this.frameTimes[i] = 40;
      }

      // Eight frames of 40 ms each, so the first average is 40.
      this.accumulator = 320;
   }
}
