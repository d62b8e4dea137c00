/*
 * Spaces out text character by character; a one-character string comes back unchanged.
 */
package com.obmevik.util;

public class StringEx {

    /**
     * The characters of the text with a space between each two, e.g. "서울12가" gives "서 울 1 2 가".
     */
    public static String addSpace(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // The separator goes before every character but the first, so neither end gets a
            // space.
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(text.charAt(i));
        }
        return builder.toString();
    }
}
