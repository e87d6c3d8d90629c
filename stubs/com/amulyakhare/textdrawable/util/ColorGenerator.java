// Stand-in for ColorGenerator of the TextDrawable library (not served here): picks one colour of a
// fixed palette for a key, so the same key always gets the same colour.
package com.amulyakhare.textdrawable.util;

import java.util.Arrays;
import java.util.List;

public class ColorGenerator {

    public static final Companion Companion = new Companion();

    private static final ColorGenerator DEFAULT = new ColorGenerator(Arrays.asList(
            0xfff16364, 0xfff58559, 0xfff9a43e, 0xffe4c62e, 0xff67bf74,
            0xff59a2be, 0xff2093cd, 0xffad62a7, 0xff805781));

    private final List<Integer> colors;

    private ColorGenerator(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors.get(Math.abs(key.hashCode() % colors.size()));
    }

    public static final class Companion {
        private Companion() {
        }

        public ColorGenerator getDEFAULT() {
            return DEFAULT;
        }
    }
}
