/*
 * Keeps this text view in the light Helvetica Neue face: every setTypeface call is replaced by the
 * font FontCache returns for the bundled light asset.
 */
package com.cyvotro.skyrail.custom_text_view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomTextViewHelveticaNeueLight extends AppCompatTextView {


    public CustomTextViewHelveticaNeueLight(Context context) {
        super(context);

    }

    public CustomTextViewHelveticaNeueLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomTextViewHelveticaNeueLight(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void setTypeface(Typeface typeface) {
        // The typeface argument is ignored, null included.
        super.setTypeface(FontCache.getFont(getContext(), "fonts/HelveticaNeue-Light.otf"));

    }
}
