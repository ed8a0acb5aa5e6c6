/*
 * Keeps up to four IconSet objects, each created on its first request, and draws a backdrop.
 * getInstance gives indexes 0, 1 and 2 their own slot and sends every other index to the fourth.
 * drawBackdrop clips to the 128 by 128 area and fills it with a single colour through
 * MenuList.fillBackground.
 */
import javax.microedition.lcdui.Graphics;

public final class IconSet {
   private static IconSet instance0;
   private static IconSet instance1;
   private static IconSet instance2;
   private static IconSet instance3;

   public static IconSet getInstance(int index) {
      switch(index) {
      case 0:
         if (instance0 == null) {
            instance0 = new IconSet();
         }

         return instance0;
      case 1:
         if (instance1 == null) {
            instance1 = new IconSet();
         }

         return instance1;
      case 2:
         if (instance2 == null) {
            instance2 = new IconSet();
         }

         return instance2;
      default:
         if (instance3 == null) {
            instance3 = new IconSet();
         }

         return instance3;
      }
   }

   private IconSet() {
   }

   public static void drawBackdrop(Graphics g) {
      g.setClip(0, 0, 128, 128);
      MenuList.fillBackground(g, 0, 0, 128, 128, 16777082);
   }
}
