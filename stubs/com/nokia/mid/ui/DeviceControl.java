// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry
// serves: the emulated phone has no backlight to switch, so setting the lights does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
   public static void setLights(int num, int level) {
   }
}
