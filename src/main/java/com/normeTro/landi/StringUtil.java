package com.normeTro.landi;

/**
 * Character classes and padding for LandiPrinter's receipt columns: Chinese characters and Chinese
 * punctuation print twice as wide as ASCII.
 */
public class StringUtil {

    /** A CJK ideograph (the unified blocks, their extensions and the compatibility block). */
    public static boolean isChinese(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
    }

    /** Full-width punctuation: CJK symbols (、。《》), full-width forms (，：；！？￥) and general punctuation (“”…—). */
    public static boolean isChinesePunctuation(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || (c >= '\uFF01' && c <= '\uFF60') || (c >= '\uFFE0' && c <= '\uFFE6')
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
                || block == Character.UnicodeBlock.VERTICAL_FORMS;
    }

    /**
     * {@code src} with {@code count} copies of {@code c} added after it ({@code atEnd}) or before it;
     * a count of zero or less adds nothing.
     */
    public static String append(boolean atEnd, String src, char c, int count) {
        StringBuilder padding = new StringBuilder();
        for (int i = 0; i < count; i++) {
            padding.append(c);
        }
        return atEnd ? src + padding : padding + src;
    }
}
