// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
// It plays nothing audible: it only tells its listener when it starts (event 0) and stops (1).
package com.nokia.mid.sound;

public class Sound {
   private SoundListener listener;

   public Sound(byte[] data, int type) {
   }

   public void setSoundListener(SoundListener listener) {
      this.listener = listener;
   }

   public void setGain(int gain) {
   }

   /**
    * Sends no stop event when playback would end, unlike Nokia's Sound.
    */
   public void play(int loops) {
      notifyState(0);
   }

   public void resume() {
      notifyState(0);
   }

   public void stop() {
      notifyState(1);
   }

   private void notifyState(int event) {
      if (listener != null) {
         listener.soundStateChanged(this, event);
      }
   }
}
