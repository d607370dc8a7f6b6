/*
 * Capitalizes the first character of every whitespace-separated word and lowercases the rest,
 * keeping the whitespace as it is; null returns null.
 */
package com.miviren.live.football.utils;

public class TitleCaseHelper {
    public static String toTitleCase(String s) {
        if (s == null) {
            return null;
        }

        // Starting in whitespace mode capitalizes the first character; for example "hELLO  wORLD"
        // becomes "Hello  World", with the double space kept.
        boolean wasSpace = true;
        StringBuilder titleCaseBuffer = new StringBuilder(s);
        final int len = titleCaseBuffer.length();

        for (int i = 0; i < len; i++) {
            char c = titleCaseBuffer.charAt(i);
            if (wasSpace) {
                if (!Character.isWhitespace(c)) {
                    // Convert to title case and switch out of whitespace mode.
                    titleCaseBuffer.setCharAt(i, Character.toTitleCase(c));
                    wasSpace = false;
                }
            } else {
                if (Character.isWhitespace(c)) {
                    wasSpace = true;
                } else {
                    titleCaseBuffer.setCharAt(i, Character.toLowerCase(c));
                }
            }
        }

        return titleCaseBuffer.toString();
    }
}
