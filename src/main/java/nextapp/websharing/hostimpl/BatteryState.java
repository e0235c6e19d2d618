/*
 * Holds battery level, scale and plugged flag in static fields shared across the process.
 */
package nextapp.websharing.hostimpl;

public class BatteryState {
    public static int level;
    public static int scale;
    public static boolean plugged;
}
