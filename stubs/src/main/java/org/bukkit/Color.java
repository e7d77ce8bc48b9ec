// Stand-in for Paper's Color: an ARGB value, printed as #RRGGBB (#AARRGGBB when translucent).
package org.bukkit;

public final class Color {
    private final int argb;

    private Color(int argb) { this.argb = argb; }

    public static Color fromRGB(int red, int green, int blue) { return fromARGB(255, red, green, blue); }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha << 24 | red << 16 | green << 8 | blue);
    }

    @Override
    public String toString() {
        return (argb >>> 24) == 255 ? String.format("#%06X", argb & 0xFFFFFF) : String.format("#%08X", argb);
    }
}
