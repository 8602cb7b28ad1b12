/*
 * Converts values to text without failing on null, and formats byte counts by dividing by 1024 up
 * to TB.
 */
package live.thearchy.stone.commmon.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ValueUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * "" for null, else the value's text.
     */
    public static String isStringNull(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * The fallback when the value is null or empty, else the value's text.
     */
    public static String isStringNull(Object value, String fallback) {
        String text = isStringNull(value);
        return text.isEmpty() ? fallback : text;
    }

    /**
     * A readable size: 1024 gives 1KB, 1536 gives 1.5KB, 10485760 gives 10MB.
     */
    public static String convertToFileSize(long bytes) {
        int unit = 0;
        BigDecimal size = BigDecimal.valueOf(bytes);
        BigDecimal step = BigDecimal.valueOf(1024);
        // The loop stops at TB, so 1024 TB prints as 1024TB. Values below 1024, including 0 and
        // negatives, skip the loop: 1023 gives 1023B. Every division rounds to two places.
        while (size.compareTo(step) >= 0 && unit < UNITS.length - 1) {
            size = size.divide(step, 2, RoundingMode.HALF_UP);
            unit++;
        }
        // stripTrailingZeros turns 10.00 into 1E+1. toPlainString is what keeps 10MB from printing
        // in exponent form.
        return size.stripTrailingZeros().toPlainString() + UNITS[unit];
    }
}
