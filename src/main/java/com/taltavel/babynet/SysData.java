/*
 * Process-wide mutable settings shared through static fields.
 */
package com.taltavel.babynet;

public class SysData {
    public static boolean changed = false;
    public static int tocoResetValue = 1;
    public static int fhrVolume = 255;
    public static boolean ischeckedUpdata = false;
}
