// Stand-in for EmojiconHandler of rockerhieu's emojicon library, with getIcon, which the app's copy added: the
// drawable of an emoji, named emoji_<code point in hex> as in the library (0 when the app has no such drawable).
package com.rockerhieu.emojicon;

import android.content.Context;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconHandler {

    public static int getIcon(Context context, Emojicon emojicon) {
        return context.getResources().getIdentifier("emoji_" + Integer.toHexString(emojicon.getCodePoint()),
                "drawable", context.getPackageName());
    }
}
