/*
 * Turns a span's tag value into display text: an empty string for null, otherwise the value's
 * text, optionally cut to a maximum number of characters.
 */
package kd.bos.entity.trace.tagval;

/**
 * 标签值转换
 */
public class TagValue {

    public static String convToString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    public static String convToString(Object value, int maxLength) {
        String text = convToString(value);
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

}
