/*
 * Chooses Korean particles from the Unicode layout of precomposed syllables, where a syllable's
 * final consonant is its offset from 0xAC00 modulo 28.
 */
package com.obmevik.util;

public class Hangul {
    private static final char FIRST_SYLLABLE = 0xAC00;
    private static final char LAST_SYLLABLE = 0xD7A3;
    private static final int FINAL_COUNT = 28;
    private static final int FINAL_RIEUL = 8;

    /**
     * The particle that follows a word ending in lastChar: withoutFinal after a syllable with no
     * final consonant or a final ㄹ, withFinal otherwise (e.g. "로" / "으로").
     */
    public static String getSuffix(char lastChar, String withoutFinal, String withFinal) {
        if (lastChar >= FIRST_SYLLABLE && lastChar <= LAST_SYLLABLE) {
            // For example, 가 (offset 0) gives 0 and 갈 (offset 8) gives 8, both withoutFinal, while
            // 각 (offset 1) gives 1, so withFinal.
            int finalConsonant = (lastChar - FIRST_SYLLABLE) % FINAL_COUNT;
            if (finalConsonant == 0 || finalConsonant == FINAL_RIEUL) {
                return withoutFinal;
            }
        }
        // Characters outside the syllable block, such as digits or Latin letters, also get
        // withFinal.
        return withFinal;
    }
}
