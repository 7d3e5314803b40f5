// Stand-in for Emojicon of rockerhieu's emojicon library: one emoji, by its code point.
package com.rockerhieu.emojicon.emoji;

public class Emojicon {

    private final int mCodePoint;

    public Emojicon(int codePoint) {
        mCodePoint = codePoint;
    }

    public int getCodePoint() {
        return mCodePoint;
    }

    public String getEmoji() {
        return new String(Character.toChars(mCodePoint));
    }
}
