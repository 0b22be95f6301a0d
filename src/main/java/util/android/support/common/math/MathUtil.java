/*
 * Clamps int or long values into [min, max]; for example, clamp(0, 150, 100) gives 100 and
 * clamp(0, -5, 100) gives 0.
 */
package util.android.support.common.math;

/**
 * Clamps a value into [min, max].
 */
public class MathUtil {

    private MathUtil() {
    }

    public static int clamp(int min, int value, int max) {
        // If min exceeds max, the result is min.
        return Math.max(min, Math.min(value, max));
    }

    public static long clamp(long min, long value, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
