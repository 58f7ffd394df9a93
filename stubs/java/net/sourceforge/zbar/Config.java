package net.sourceforge.zbar;

/**
 * Stand-in for the setting names of ZBar's Android library (net.sourceforge.zbar), which no
 * package registry serves; the values are ZBar's.
 */
public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
