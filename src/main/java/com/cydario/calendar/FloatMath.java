package com.cydario.calendar;

/**
 * Float versions of the java.lang.Math functions that the views use, in radians.
 */
public final class FloatMath {

    /**
     * Holds static helpers only; it is never instantiated.
     */
    private FloatMath() {
    }

    public static float cos(float angle) {
        return (float) Math.cos(angle);
    }

    public static float sin(float angle) {
        return (float) Math.sin(angle);
    }

    /**
     * Math.hypot avoids the overflow that squaring large components would cause before the result
     * is narrowed to float.
     */
    public static float hypot(float x, float y) {
        return (float) Math.hypot(x, y);
    }
}
