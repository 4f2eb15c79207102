/*
 * Draws through a label's WidgetBase into a 200 by 100 white bitmap and checks WidgetDrawing's
 * measuring, text, shapes, bitmaps, spannables and layouts by where the non-white pixels land.
 * setUp points the base's canvas at the bitmap. Ink scans the bitmap and then wipes it, so each
 * check sees only what was drawn since the last scan. Text measures come back packed, with the
 * width in the low 32 bits and the height in the high 32 bits.
 */
package com.torleno.torleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: WidgetDrawing and its helpers, drawing through a label's WidgetBase as the native core does in DoDraw. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest
{
    /**
     * Its canvas is replaced in setUp, so every WidgetDrawing call here paints into m_Bmp.
     */
    WidgetBase m_Base;
    Bitmap m_Bmp;

    @Before
    public void setUp()
    {
        m_Base = ((WidgetLabel)NativeLog.window(NativeLog.start().get()).getChildAt(0)).GetWidgetBase();
        m_Bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        m_Bmp.eraseColor(Color.WHITE);
        m_Base.m_Canvas = new Canvas(m_Bmp);
    }

    /** The leftmost, rightmost and topmost columns and rows that are not white. */
    int[] Ink()
    {
        // 999 and -1 mark no ink: on a blank bitmap the left and top stay 999 and the right stays
        // -1.
        int[] r = { 999, -1, 999 };
        for (int y = 0; y < m_Bmp.getHeight(); y++)
            for (int x = 0; x < m_Bmp.getWidth(); x++)
                if (m_Bmp.getPixel(x, y) != Color.WHITE)
                {
                    r[0] = Math.min(r[0], x);
                    r[1] = Math.max(r[1], x);
                    r[2] = Math.min(r[2], y);
                }
        // Wiping after the scan means the next Draw starts on white.
        m_Bmp.eraseColor(Color.WHITE);
        return r;
    }

    int Draw(String s, int cx, int cy, int align, boolean bSingle, boolean bCenter, boolean bScroll)
    {
        // The box sits at 0,0, with colour 0xffffffff, no font name, size 0 and no max width. The
        // result is the drawn width, which the tests expect to be negative when a single line does
        // not fit.
        return WidgetDrawing.DrawTextWithFont(m_Base, s, 0, 0, cx, cy, 0, 0xffffffff, null, 0, align, bSingle, false, bCenter, 0, bScroll);
    }

    @Test
    public void textIsMeasuredAndDrawnAlignedInItsBox()
    {
        // A \r\n adds a line, so text ending in one measures two line heights, and empty text
        // still counts one line. A text's width is that of its widest line, so ab\nabcd measures
        // as abcd.
        int lh = WidgetDrawing.MeasureTextHeight(m_Base);
        assertEquals(2 * lh, (int)(WidgetDrawing.MeasureText(m_Base, "a\r\n") >> 32));
        assertEquals(lh, (int)(WidgetDrawing.MeasureText(m_Base, "") >> 32));
        assertEquals((int)WidgetDrawing.MeasureText(m_Base, "abcd"), (int)WidgetDrawing.MeasureText(m_Base, "ab\nabcd"));
        // The high half of MeasureTextDetails is expected to exceed its low half.
        assertTrue(WidgetDrawing.MeasureTextDetails(m_Base) >> 32 > (int)WidgetDrawing.MeasureTextDetails(m_Base));

        // Alignment -1 puts the ink at the left edge, 1 at the right, ending by 200 - w, and 0
        // centres it. For example, with w = 40 the centred ink starts near 80.
        int w = Draw("Wide", 200, 40, -1, true, false, false);
        assertTrue(w > 10 && Ink()[0] <= 2);
        Draw("Wide", 200, 40, 1, true, false, false);
        assertTrue(Ink()[0] >= 200 - w - 1);
        Draw("Wide", 200, 40, 0, true, false, false);
        assertEquals((200 - w) / 2, Ink()[0], 2);
        Draw("A\nB", 200, 100, -1, false, false, false);
        int nTop = Ink()[2];
        // bCenter moves multi-line text down by half the spare height. With lh = 20, two lines
        // leave 60 of the 100 pixels spare, so the top ink drops by 30.
        Draw("A\nB", 200, 100, -1, false, true, false);
        assertEquals(nTop + (100 - 2 * lh) / 2, Ink()[2]);
        // with a max width every line is clipped to its own box: the wider second line is not cut to the first's
        w = WidgetDrawing.DrawTextWithFont(m_Base, "ab\nabcdef", 0, 0, 200, 100, 0, 0xffffffff, null, 0, 1, false, false, false, 200, false);
        assertEquals(200 - w, Ink()[0], 2);
    }

    @Test
    public void longLinesAreEllipsizedOrScrolledOnlyWhenSingleLine()
    {
        String s = "a long line of text that does not fit";
        // A single line too wide for 60 pixels returns a negative width and keeps its ink inside
        // the box, with or without bScroll. As multi-line text it returns more than 60.
        assertTrue(Draw(s, 60, 40, -1, true, false, false) < 0);
        assertTrue(Ink()[1] < 60);
        assertTrue(Draw(s, 60, 40, -1, true, false, true) < 0);
        assertTrue(Ink()[1] < 60);
        assertTrue(Draw(s, 60, 40, -1, false, false, false) > 60);

        EllipsisCorrectingStringWindow sw = new EllipsisCorrectingStringWindow();
        // The window covers indices 1 to 6 of the string, five chars ending in the ellipsis.
        // correct drops the spaces before the ellipsis, leaving three chars, and charAt and
        // subSequence then read from the shortened window. Text without an ellipsis stays as it
        // is.
        sw.set("xab  \u2026y", 1, 6);
        sw.correct();
        assertEquals("ab\u2026", sw.toString());
        assertEquals(3, sw.length());
        assertEquals('\u2026', sw.charAt(2));
        assertEquals("ab", sw.subSequence(0, 2).toString());
        assertEquals("ab\u2026", sw.subSequence(0, 3).toString());
        sw.set("ab c");
        sw.correct();
        assertEquals("ab c", sw.toString());
    }

    @Test
    public void fontSizesFollowTheBoxOrScaledPoints()
    {
        // Size -1 takes the box height, 30, and -3 gives a larger size. A positive size is in
        // points, scaled by scaledDensity.
        WidgetDrawing.DrawTextWithFont(m_Base, "1", 0, 0, 100, 30, 0, 0xffffffff, "serif", -1, -1, true, false, false, 0, false);
        assertEquals(30, m_Base.GetPaint().getTextSize(), 0.01);
        WidgetDrawing.DrawTextWithFont(m_Base, "1", 0, 0, 100, 30, 0, 0xffffffff, "serif", -3, -1, true, false, false, 0, false);
        assertTrue(m_Base.GetPaint().getTextSize() > 30);
        WidgetDrawing.DrawTextWithFont(m_Base, "1", 0, 0, 100, 30, 0, 0xffffffff, "serif", 12, -1, true, false, false, 0, false);
        assertEquals(12 * m_Base.GetOuter().getResources().getDisplayMetrics().scaledDensity, m_Base.GetPaint().getTextSize(), 0.01);
    }

    @Test
    public void shapesAndColours()
    {
        // A colour whose alpha byte is 0 fills opaque, here pure green. 0x80 red over white keeps
        // red at 0xff and leaves green near 0x7f, half of white's.
        WidgetDrawing.FillColorRect(m_Base, 10, 10, 20, 20, 0x00ff00);
        assertEquals(Color.GREEN, m_Bmp.getPixel(15, 15));
        WidgetDrawing.FillColorRect(m_Base, 40, 10, 20, 20, 0x80ff0000);
        assertEquals(0xff, Color.red(m_Bmp.getPixel(45, 15)));
        assertEquals(0x7f, Color.green(m_Bmp.getPixel(45, 15)), 2);
        // The frame lies on the rect's edge: column 71, just inside, is blue, and column 69,
        // outside, stays white. The framed circle likewise leaves its centre white.
        WidgetDrawing.FrameColorRect(m_Base, 70, 10, 20, 20, 0x0000ff);
        assertTrue(Color.blue(m_Bmp.getPixel(71, 15)) == 0xff && Color.red(m_Bmp.getPixel(71, 15)) < 0xc0);
        assertEquals(Color.WHITE, m_Bmp.getPixel(69, 15));
        WidgetDrawing.FillColorCircle(m_Base, 100, 10, 20, 20, 0xff0000);
        assertEquals(Color.RED, m_Bmp.getPixel(110, 20));
        WidgetDrawing.FrameColorCircle(m_Base, 130, 10, 20, 20, 3, 0xff0000);
        assertEquals(Color.WHITE, m_Bmp.getPixel(140, 20));
        // Both lines are 3 pixels wide, so the middle rows 50 and 70 turn black. DrawPath draws
        // through 0,70 and 199,70.
        WidgetDrawing.DrawLine(m_Base, 0, 50, 199, 50, 3, 0x000000);
        assertEquals(Color.BLACK, m_Bmp.getPixel(100, 50));
        WidgetDrawing.DrawPath(m_Base, new int[] { 0, 70, 199, 70, 5 }, 3, 0x000000);
        assertEquals(Color.BLACK, m_Bmp.getPixel(100, 70));
        // the point takes its colour's own alpha: 0 draws nothing
        WidgetDrawing.DrawColorPointA(m_Base, 5, 90, 0x0000ff00);
        assertEquals(Color.WHITE, m_Bmp.getPixel(5, 90));
        WidgetDrawing.DrawColorPointA(m_Base, 5, 90, 0xff00ff00);
        assertTrue(Color.green(m_Bmp.getPixel(5, 90)) == 0xff && Color.red(m_Bmp.getPixel(5, 90)) < 0xff);
        // FlipRGB swaps the lowest byte with the third byte and keeps the other two.
        assertEquals(0x11443322, WidgetDrawing.FlipRGB(0x11223344));
    }

    @Test
    public void bitmapsAreBuiltResizedAndDrawnDisabled()
    {
        // The built bitmap has density 0. Resized to 10 by 12, it keeps its colour up to the far
        // corner.
        Bitmap bmp = WidgetDrawing.BuildBitmap(new int[] { Color.RED, Color.RED, Color.RED, Color.RED }, 2, 2);
        assertEquals(0, bmp.getDensity());
        Bitmap big = WidgetDrawing.ResizeBitmap(bmp, 10, 12);
        assertEquals(12, big.getHeight());
        assertEquals(Color.RED, big.getPixel(9, 11));
        WidgetDrawing.DrawBitmap(m_Base, big, 0, 0);
        assertEquals(Color.RED, m_Bmp.getPixel(5, 5));
        // Drawing disabled turns red grey: red drops, and green equals blue.
        WidgetDrawing.DrawDisabledBitmap(m_Base, big, 20, 0);
        int p = m_Bmp.getPixel(25, 5);
        assertTrue(Color.red(p) < 200 && Color.green(p) > 100 && Color.green(p) == Color.blue(p));
    }

    @Test
    public void spannablesAndLayouts()
    {
        // The array yields three spans in all. 0x0000ff comes back as foreground 0xffff0000, red
        // and blue swapped as in FlipRGB, with full alpha. A bold style is set, while no underline
        // is.
        Spannable sp = WidgetDrawing.BuildSpannable("hello", new int[] { 2, 0x0000ff, 0, 2, 3, 0xffffffff, 1, 3, 4, 1, 0, 5, 5, 0, 0, 5, 9, 1, 0, 1 });
        assertEquals(0xffff0000, sp.getSpans(0, 5, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(0, sp.getSpans(0, 5, BackgroundColorSpan.class)[0].getBackgroundColor());
        assertEquals(Typeface.BOLD, sp.getSpans(0, 5, StyleSpan.class)[0].getStyle());
        assertEquals(0, sp.getSpans(0, 5, UnderlineSpan.class).length);
        assertEquals(4, sp.getSpans(0, 5, Object.class).length + 1);

        // Selecting from 4 to 1 gives the span from 1 to 4. Colour 0x0000ff shows as a foreground,
        // and 0xffffffff adds no background. A start of 9 with -1 selects nothing.
        Spannable sel = WidgetDrawing.SelectInSpannable(new SpannableString("hello"), 4, 1, 0x0000ff, 0xffffffff);
        ForegroundColorSpan fg = sel.getSpans(0, 5, ForegroundColorSpan.class)[0];
        assertEquals(1, sel.getSpanStart(fg));
        assertEquals(4, sel.getSpanEnd(fg));
        assertEquals(0, sel.getSpans(0, 5, BackgroundColorSpan.class).length);
        assertEquals(0, WidgetDrawing.SelectInSpannable(new SpannableString("hello"), 9, -1, 0, 0).getSpans(0, 5, Object.class).length);

        // Width -1 lays the text on one line. Width 40 wraps it, unless the single-line flag holds
        // it to one line.
        Layout l = WidgetDrawing.BuildLayout(m_Base, new SpannableString("one two three four"), -1, false, false, -1);
        assertEquals(1, l.getLineCount());
        assertEquals(0, WidgetDrawing.GetLayoutOffset(l, 0, 0));
        assertEquals(0, WidgetDrawing.GetLayoutCharTop(l, 0));
        assertTrue(WidgetDrawing.GetLayoutCharBottom(l, 0) > 0 && WidgetDrawing.GetLayoutCharHoriz(l, 2) > 0);
        assertEquals(2, WidgetDrawing.GetLayoutCharRight(l, 1));
        assertTrue(WidgetDrawing.BuildLayout(m_Base, new SpannableString("one two three four"), 40, false, false, 0).getLineCount() > 1);
        assertEquals(1, WidgetDrawing.BuildLayout(m_Base, new SpannableString("one two three four"), 40, true, false, 1).getLineCount());
        // Drawn in the box from x 10, 30 pixels wide, the layout leaves ink only between 10 and
        // 40.
        WidgetDrawing.DrawLayout(m_Base, l, 10, 10, 30, 40, true, -5, 0, 0xffffffff);
        int[] ink = Ink();
        assertTrue(ink[0] >= 10 && ink[1] < 40);
    }

    @Test
    public void fontCacheAndSelectionBackground()
    {
        // A repeated name returns the same Typeface. Nine insertions in all bring the next insert
        // index back to 1, and the ninth lands on slot 0, which evicts serif.
        ShallowFontCache fc = new ShallowFontCache();
        Typeface tf = fc.getTypeface("serif", true);
        assertSame(tf, fc.getTypeface("serif", true));
        assertEquals(1, fc.m_nNextIns);
        for (int i = 0; i < 8; i++)
            fc.getTypeface("font" + i, false);
        assertEquals(1, fc.m_nNextIns);
        assertNotEquals("serif", fc.m_vFonts[0].m_strN);

        Paint p = new Paint();
        p.setColor(Color.BLACK);
        // The span paints from the width of a to the width of abc, covering characters 1 to 3 of
        // abcd, and restores the paint's black colour. A range past the end of the text paints
        // nothing.
        new SelectionBackgroundSpan(1, 3, Color.RED).drawBackground(m_Base.m_Canvas, p, 0, 200, 0, 15, 20, "abcd", 0, 4, 0);
        int[] ink = Ink();
        assertEquals(Math.round(p.measureText("a")), ink[0], 1);
        assertEquals(Math.round(p.measureText("abc")), ink[1], 1);
        assertEquals(Color.BLACK, p.getColor());
        new SelectionBackgroundSpan(5, 7, Color.RED).drawBackground(m_Base.m_Canvas, p, 0, 200, 0, 15, 20, "abcd", 0, 4, 0);
        assertEquals(-1, Ink()[1]);
    }
}
