/*
 * Paints a colored rectangle behind the part of each laid-out line that falls inside the character
 * range from start up to end.
 */
package com.torleno.torleno;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

class SelectionBackgroundSpan implements LineBackgroundSpan {

    private final int start;
    private final int end;
    private final int color;

    public SelectionBackgroundSpan(int start, int end, int color)
    {
        this.start = start;
        this.end = end;
        this.color = color;
    }

    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence text, int curstart, int curend, int lnum)
    {
        // Line and selection share no characters, so nothing is drawn.
        if (start >= curend || end <= curstart) // is outside of our area
            return;

        int oldcolor = p.getColor();
        p.setColor(color);

        // Example: for a line covering characters 10 to 30 and a selection from 15 to 40, l is
        // left plus the width of characters 10 to 15, and r is right because the selection runs
        // past the line's end.
        float l = start > curstart ? p.measureText(text, curstart, start) + left : left;
        float r = end > curend ? right : p.measureText(text, curstart, end) + left;

        c.drawRect(l, top, r, bottom, p);

        // Restoring the color matters because the same Paint is then used to draw the text.
        p.setColor(oldcolor);
    }
}
