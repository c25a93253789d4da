/*
 * Draws a light-grey bar with a slanted right edge behind its text. The bar width is shared across
 * all instances through a static maximum, so headers line up at the widest text seen so far.
 */
package com.mimerel.lockscreen.news;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

public class NewsHeaderTextView extends TextView
{

    /**
     * Shared by every instance and only ever grows; it is never reset.
     */
    public static int maxLength;

    public NewsHeaderTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    public NewsHeaderTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public NewsHeaderTextView(Context context)
    {
        super(context);
        initialize();
    }

    private void initialize()
    {

    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        // Measured text width plus 10 pixels. For example, text measuring 120 px gives 130, and
        // maxLength becomes max(130, previous).
        int initialLength = (int) getPaint().measureText(text, 0, text.length()) + 10;
        maxLength = Math.max(initialLength, maxLength);
        super.setText(text, type);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Paint fill = new Paint();
        fill.setColor(Color.LTGRAY);
        fill.setAntiAlias(true);

        int w = maxLength;
        int h = this.getHeight();

        // Background bar ending in a small slanted edge
        Path path = new Path();
        // The triangle (w,h), (w+10,h), (w,0) extends the bar 10 px at the bottom. For example,
        // with w = 130 the bottom edge reaches 140.
        path.moveTo(w, h);
        path.lineTo(w + 10, h);
        path.lineTo(w, 0);
        path.close();

        canvas.drawRect(0, 0, w, h, fill);
        canvas.drawPath(path, fill);
        // The text is drawn last, so it sits on top of the bar.
        super.onDraw(canvas);
    }

}
