/*
 * Keeps a fixed palette of nine colour resources and turns it into colour values.
 * getColorSuggestion resolves the palette through getColorList and then counts how many entries of
 * the given list equal each palette colour.
 */
package com.cydario.calendar;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The palette that layers take their colours from.
 */
public final class Colors {

    private final static int[] colorIds = new int[] {
        R.color.yellow_500,
        R.color.teal_500,
        R.color.indigo_500,
        R.color.orange_500,
        R.color.lime_500,
        R.color.blue_500,
        R.color.pink_500,
        R.color.purple_500,
        R.color.green_500 };

    private Colors() {
    }

    /**
     * Builds a new list on each call, resolving the ids in array order through Calendar.getColor.
     */
    public static List<Integer> getColorList(Context context) {
        List<Integer> colorList = new ArrayList<Integer>();
        for (int colorId : colorIds) {
            colorList.add(Calendar.getColor(context, colorId));
        }
        return colorList;
    }

    /**
     * The first palette colour that no layer uses; when all are taken, the one fewest layers use.
     */
    public static int getColorSuggestion(Context context, List<Integer> layerConflicts) {
        List<Integer> colorList = getColorList(context);
        int suggestion = colorList.get(0);
        int fewestUses = Integer.MAX_VALUE;
        for (int color : colorList) {
            int uses = 0;
            for (int conflict : layerConflicts) {
                if (conflict == color) uses++;
            }
            // Strict less-than keeps the earlier colour on a tie, and nothing can beat zero uses,
            // so the first unused colour wins. With [yellow, yellow, teal] given, indigo is
            // returned; an empty list returns the first colour.
            if (uses < fewestUses) {
                fewestUses = uses;
                suggestion = color;
            }
        }
        return suggestion;
    }
}
