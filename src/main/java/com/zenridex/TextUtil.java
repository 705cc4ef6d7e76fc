/*
 * Holds a static helper that builds text whose first character is drawn as an image; the private
 * constructor means no instances are made.
 */
package com.zenridex;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

public class TextUtil {
    private TextUtil() {
    }

    /** A single character that shows the given drawable, for text that goes on after it. */
    public static SpannableStringBuilder getDrawableAsSpannable(Context context, int resId) {
        SpannableStringBuilder builder = new SpannableStringBuilder(" ");
        // The span covers only index 0 to 1, the lone space, and SPAN_EXCLUSIVE_EXCLUSIVE keeps
        // text inserted at either edge outside it, so text appended later is not drawn as part of
        // the image.
        builder.setSpan(new ImageSpan(context, resId), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
