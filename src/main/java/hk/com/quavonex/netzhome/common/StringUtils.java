package hk.com.quavonex.netzhome.common;

/**
 * Small text helpers.
 */
public class StringUtils {

    /**
     * True for null or "". Whitespace counts as text.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
