/*
 * Bit-mask helpers for ARGB colours packed as 0xAARRGGBB ints. They read and replace single
 * channels, invert RGB, average two colours per channel, and judge brightness from a weighted gray
 * value. Every method is a pure function of its int arguments.
 */
package com.cydario.calendar;

public class ColorTools {

    public final static int WhiteNoAlpha = 0x00FFFFFF;
    public final static int WhiteFullAlpha = 0xFFFFFFFF;
    public final static int BlackNoAlpha = 0x00000000;
    public final static int BlackFullAlpha = 0xFF000000;

    /**
     * Alpha occupies bits 24–31, red 16–23, green 8–15 and blue 0–7; each Complement mask clears
     * one channel and keeps the rest.
     */
    private final static int ComponentRGB = 0x00FFFFFF;
    private final static int ComponentAlpha = 0xFF000000;
    private final static int ComponentRGBComplement = 0xFF000000;
    private final static int ComponentAlphaComplement = 0x00FFFFFF;
    private final static int ComponentRed = 0x00FF0000;
    private final static int ComponentGreen = 0x0000FF00;
    private final static int ComponentBlue = 0x000000FF;
    private final static int ComponentRedComplement = 0xFF00FFFF;
    private final static int ComponentGreenComplement = 0xFFFF00FF;
    private final static int ComponentBlueComplement = 0xFFFFFF00;
    private final static int ComponentAlphaHalf = 0x80000000;

    /**
     * Integer weighted luma 0.299R + 0.587G + 0.114B, range 0..255, ignoring alpha. Example:
     * 0xFFFF0000 gives 255*299/1000 = 76.
     */
    public static int getGray(int color) {
        return ((getRed(color) * 299) + (getGreen(color) * 587) + (getBlue(color) * 114)) / 1000;
    }

    /**
     * Keeps color's alpha and takes the inverted RGB of bias; the one-argument form inverts
     * color's own RGB.
     */
    public static int setComplementaryRGB(int color, int bias) {
        return (color & ~ComponentRGB) | getComplementaryRGB(bias);
    }

    public static int setComplementaryRGB(int color) {
        return (color & ~ComponentRGB) | getComplementaryRGB(color);
    }

    /**
     * Each channel is averaged in its shifted position, and the mask drops the bit that halving
     * pushes into the channel below. Example: red 0xFF and 0x01 give (0xFF0000 + 0x010000) / 2 =
     * 0x800000, so red 0x80. Alpha is then forced to 0xFF.
     */
    public static int blendRGBFullAlpha(int color1, int color2) {
        int red1 = color1 & ComponentRed;
        int red2 = color2 & ComponentRed;
        int red12 = ((red1 + red2) / 2) & ComponentRed;
        int green1 = color1 & ComponentGreen;
        int green2 = color2 & ComponentGreen;
        int green12 = ((green1 + green2) / 2) & ComponentGreen;
        int blue1 = color1 & ComponentBlue;
        int blue2 = color2 & ComponentBlue;
        int blue12 = ((blue1 + blue2) / 2) & ComponentBlue;
        return (red12 | green12 | blue12) | ComponentAlpha;
    }

    /**
     * Same channel average as blendRGBFullAlpha, but with alpha 0x80.
     */
    public static int blendRGBHalfAlpha(int color1, int color2) {
        int red1 = color1 & ComponentRed;
        int red2 = color2 & ComponentRed;
        int red12 = ((red1 + red2) / 2) & ComponentRed;
        int green1 = color1 & ComponentGreen;
        int green2 = color2 & ComponentGreen;
        int green12 = ((green1 + green2) / 2) & ComponentGreen;
        int blue1 = color1 & ComponentBlue;
        int blue2 = color2 & ComponentBlue;
        int blue12 = ((blue1 + blue2) / 2) & ComponentBlue;
        return (red12 | green12 | blue12) | ComponentAlphaHalf;
    }

    /**
     * Same average, but alpha is left at 0, so the result is fully transparent.
     */
    public static int blendRGBNoAlpha(int color1, int color2) {
        int red1 = color1 & ComponentRed;
        int red2 = color2 & ComponentRed;
        int red12 = ((red1 + red2) / 2) & ComponentRed;
        int green1 = color1 & ComponentGreen;
        int green2 = color2 & ComponentGreen;
        int green12 = ((green1 + green2) / 2) & ComponentGreen;
        int blue1 = color1 & ComponentBlue;
        int blue2 = color2 & ComponentBlue;
        int blue12 = ((blue1 + blue2) / 2) & ComponentBlue;
        return (red12 | green12 | blue12);
    }

    /**
     * Gray below 128 of 0..255 counts as dark; isColorVeryDark uses 51.
     */
    public static boolean isColorDark(int color) {
        return (getGray(color) < 128);
    }

    public static boolean isColorVeryDark(int color) {
        return (getGray(color) < 51);
    }

    public static int getAlpha(int color) {
        // The unsigned shift makes alpha 0xFF come out as 255, not a negative value.
        return (color & ComponentAlpha) >>> 24;
    }

    public static int getBlue(int color) {
        return (color & ComponentBlue);
    }

    /**
     * Each channel becomes 255 minus itself, and alpha is 0 in the result. Example: 0xFF336699
     * gives 0x00CC9966.
     */
    public static int getComplementaryRGB(int color) {
        int red = 255 - ((color & ComponentRed) >> 16);
        int green = 255 - ((color & ComponentGreen) >> 8);
        int blue = 255 - (color & ComponentBlue);
        red = red << 16;
        green = green << 8;
        return (red | green | blue);
    }

    public static int getGreen(int color) {
        return (color & ComponentGreen) >> 8;
    }

    public static int getRed(int color) {
        return (color & ComponentRed) >> 16;
    }

    public static int getRGB(int color) {
        return (color & ComponentRGB);
    }

    /**
     * alpha is shifted into the top byte and masked, so only its low 8 bits count; the RGB bits of
     * color are kept.
     */
    public static int setAlpha(int color, int alpha) {
        alpha = alpha << 24;
        return (color & ComponentAlphaComplement) | (alpha & ComponentAlpha);
    }

    /**
     * blue is used unshifted, while setGreen and setRed shift their value into place; all three
     * mask off any excess bits.
     */
    public static int setBlue(int color, int blue) {
        return (color & ~ComponentBlue) | (blue & ComponentBlue);
    }

    public static int setNoAlpha(int color) {
        return (color & ComponentRGB);
    }

    public static int setHalfAlpha(int color) {
        return (color & ComponentRGB) | ComponentAlphaHalf;
    }

    public static int setFullAlpha(int color) {
        return (color & ComponentRGB) | ComponentAlpha;
    }

    public static int setGreen(int color, int green) {
        return (color & ~ComponentGreen) | ((green << 8) & ComponentGreen);
    }

    public static int setRGB(int color, int rgb) {
        return (color & ~ComponentRGB) | (rgb & ComponentRGB);
    }

    public static int setRed(int color, int red) {
        return (color & ~ComponentRed) | ((red << 16) & ComponentRed);
    }

    /**
     * Fully opaque hue stops: red, magenta, blue, cyan, green, yellow and back to red. The first
     * and last entries are the same, so a gradient through them wraps around.
     */
    public final static int[] SweepHueFullAlpha = {
            0xFFFF0000,
            0xFFFF00FF,
            0xFF0000FF,
            0xFF00FFFF,
            0xFF00FF00,
            0xFFFFFF00,
            0xFFFF0000,
    };

}
