// Stand-in for ankri's AutoScaleTextView: a TextView that shrinks its text size until the text fits on its width.
package de.ankri.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoScaleTextView extends TextView {

    private float mMaxSize;

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int room = getWidth() - getPaddingLeft() - getPaddingRight();
        if (room <= 0 || mMaxSize == 0) return;
        float size = mMaxSize;
        Paint paint = new Paint(getPaint());
        paint.setTextSize(size);
        while (size > 6 && paint.measureText(getText().toString()) > room) paint.setTextSize(--size);
        if (size != getTextSize()) setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
