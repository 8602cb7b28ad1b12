/*
 * True for any non-null string with at least one character, so " " counts as not empty.
 */
package live.thearchy.stone.stoneComEx.util;

public class StringUtil {
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
