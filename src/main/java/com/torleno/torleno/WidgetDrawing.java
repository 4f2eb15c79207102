/*
 * Static helpers that measure and draw text, shapes and bitmaps on a WidgetBase's canvas, and that
 * build spannable text and StaticLayouts for hit-testing. The drawing and measuring methods take
 * the widget's shared TextPaint and set its color, style, stroke and font again before use, so
 * paint state is never relied on between calls. The measuring methods return two ints packed in
 * one long, with a height or baseline in the upper 32 bits and a width or glyph height in the
 * lower 32 bits. The static font cache, string window and temporary Rect are shared by every call,
 * so concurrent calls would overwrite one another's values.
 */
package com.torleno.torleno;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

public class WidgetDrawing
{
    /**
     * Supplies typefaces by font name for DrawTextWithFont; the same cache is used whichever
     * widget is drawing.
     */
    static ShallowFontCache m_FontCache = new ShallowFontCache();
    /**
     * Reused for each line that DrawTextWithFont draws, so drawing a line does not build a new
     * String.
     */
    static EllipsisCorrectingStringWindow m_sw = new EllipsisCorrectingStringWindow();
    /**
     * Scratch bounds for glyph measurements in DrawTextWithFont; its content is valid only until
     * the next call.
     */
    static Rect m_rcTemp = new Rect();

    /**
     * Each colour channel keeps half of itself and adds 0.2 of each other channel, and alpha is
     * scaled to 0.6, so bitmaps drawn with it look greyed and faded.
     */
    static ColorMatrixColorFilter m_DisabledColorFilter = new ColorMatrixColorFilter( new float[] {
                      0.5f, 0.2f, 0.2f, 0.0f, 0.0f,
                      0.2f, 0.5f, 0.2f, 0.0f, 0.0f,
                      0.2f, 0.2f, 0.5f, 0.0f, 0.0f,
                      0.0f, 0.0f, 0.0f, 0.6f, 0.0f } );

    /**
     * Splits the text at \r\n, \n or \r; the -1 limit keeps trailing empty lines, so "a\n" counts
     * as two lines. The height is the number of lines times the rounded-up line height, the width
     * is the widest line, and the result packs height << 32 | width.
     */
    public static long MeasureText( WidgetBase w, String txt )
    {
        TextPaint paint = w.GetPaint();
        paint.setStyle( Paint.Style.FILL );
        paint.setTypeface( Typeface.create( w.GetFontName(), w.GetFontBold() ? Typeface.BOLD : Typeface.NORMAL ) );
        paint.setTextSize( ((float)w.GetFontSize()) * w.GetOuter().getResources().getDisplayMetrics().scaledDensity ); 
        Paint.FontMetrics fme = paint.getFontMetrics();
        // Adding 0.99 before truncating rounds a fractional line height up, for example 18.2
        // becomes 19.
        int lh = (int)(fme.bottom - fme.top + 0.99);
        
        String[] mls = txt.split( "\\r?\\n|\\r", -1 );
        int totalHeight = 0, maxWidth = 0;
        for( String ml: mls )
        {
            totalHeight += lh;
            maxWidth = Math.max( maxWidth, (int)( paint.measureText( ml ) + 0.9 ) );
        }

        return ((long)Math.max( totalHeight, lh ) << 32) | (long)maxWidth;
    }

    /**
     * Returns the height of a single line, using the same font setup and rounding as MeasureText.
     */
    public static int MeasureTextHeight( WidgetBase w )
    {
        TextPaint paint = w.GetPaint();
        paint.setStyle( Paint.Style.FILL );
        paint.setTypeface( Typeface.create( w.GetFontName(), w.GetFontBold() ? Typeface.BOLD : Typeface.NORMAL ) );
        paint.setTextSize( ((float)w.GetFontSize()) * w.GetOuter().getResources().getDisplayMetrics().scaledDensity ); 
        Paint.FontMetrics fme = paint.getFontMetrics();
        int lh = (int)(fme.bottom - fme.top + 0.99);
        return lh;
    }
    
    /**
     * getTextBounds with a count of 10 measures only the digits. The lower half of the result is
     * their ink height, and the upper half is their bottom plus the font's rounded-up ascent,
     * taken from the top of the line.
     */
    public static long MeasureTextDetails( WidgetBase w )
    {
        TextPaint paint = w.GetPaint();
        paint.setStyle( Paint.Style.FILL );
        paint.setTypeface( Typeface.create( w.GetFontName(), w.GetFontBold() ? Typeface.BOLD : Typeface.NORMAL ) );
        paint.setTextSize( ((float)w.GetFontSize()) * w.GetOuter().getResources().getDisplayMetrics().scaledDensity ); 

        Rect rect = new Rect();
        paint.getTextBounds("0123456789AZ", 0, 10, rect);

        Paint.FontMetrics fme = paint.getFontMetrics();
        int bl = (rect.bottom + (int)(Math.abs(fme.top) + 0.99));

        return ((long)bl << 32) | (long)(rect.bottom-rect.top);
    }

    /**
     * Draws text one line at a time in the box x,y,cx,cy. Colors get an opaque alpha, and a
     * background of 0xffffffff means no background. Returns the widest full line width in pixels,
     * negated when any line was ellipsized or scrolled, so the caller can tell the text did not
     * fit. align < 0 keeps lines at the left, 0 centers them and > 0 right-aligns them.
     */
    public static int DrawTextWithFont( WidgetBase w, String txt, int x, int y, int cx, int cy, int clrText, int clrBk, String sFont, int fontSize, int align, boolean bSingleLine, boolean bVertical, boolean bCenterVert, int maxWidth, boolean bScrollEllipsis )
    {
        TextPaint paint = w.GetPaint();
        paint.setColor( 0xff000000 | clrText );
        paint.bgColor = ( clrBk == 0xffffffff ) ? 0 : ( 0xff000000 | clrBk );
        paint.setStyle( Paint.Style.FILL );

        float baseline = 0.0f;
        float cy_text = 0.0f;
        boolean skip_baseline_measure = false;
        if ( sFont != null )
        {
            paint.setTypeface( m_FontCache.getTypeface( sFont, false ) );
            // A negative fontSize means the size comes from the box height cy instead of from
            // points.
            if ( fontSize < 0 )
            {
                skip_baseline_measure = true;
                if ( fontSize >= -2 )
                {
                    // Sets the font size to cy and centers the full font height in cy. For
                    // example, with cy=20, top=-19 and bottom=5 the height is 24 and the baseline
                    // is 19-(24-20)/2 = 17.
                    cy_text = (float)cy;
                    paint.setTextSize( cy_text ); 
                    Paint.FontMetrics fme = paint.getFontMetrics();
                    baseline = (float)( -fme.top - (fme.bottom - fme.top - cy_text)/2.0 );
                }
                else
                {       
                    // For values below -2, the size is chosen so that the digits, not the whole
                    // font, fill cy.
                    paint.setTextSize( (float)cy ); 
                    paint.getTextBounds("0123456789AZ", 0, 10, m_rcTemp);
                    int ctb = (m_rcTemp.bottom - m_rcTemp.top);
                    if ( ctb < cy && ctb > 0 )
                    {
                        // This is integer arithmetic. For example, cy=20 and digit height ctb=14
                        // give 400/14 = 28, and the bounds are measured again at that size.
                        float new_cy_text = cy * cy / ctb;
                        paint.setTextSize( new_cy_text ); 
                        paint.getTextBounds("0123456789AZ", 0, 10, m_rcTemp);
                    }
                    // Placing the baseline at minus the digits' top makes their top touch y.
                    baseline = -m_rcTemp.top;
                }
            }
            else
                paint.setTextSize( ((float)fontSize) * w.GetOuter().getResources().getDisplayMetrics().scaledDensity ); 
        }
        else
        {
            paint.setTypeface( m_FontCache.getTypeface( w.GetFontName(), w.GetFontBold() ) );
            paint.setTextSize( ((float)w.GetFontSize()) * w.GetOuter().getResources().getDisplayMetrics().scaledDensity ); 
        }

        Paint.FontMetrics fme = paint.getFontMetrics();
        int lh = (int)(fme.bottom - fme.top + 0.99);
        
        float y_text = 0.0f;
        // Height-fitted sizes use the baseline computed above, and all other sizes put the font's
        // top at y.
        if( skip_baseline_measure ) {
            y_text = baseline;
        }
        else
        {
            y_text = -fme.top;
        }
        
        Canvas canvas = w.GetCanvas();
        boolean bRestore = false, bScrolled = false;
        int totalHeight = 0, maxTextWidth = 0;
        // When centering vertically, pass 0 only counts lines and pass 1 draws them. Otherwise
        // only pass 1 runs.
        for( int pass = ( bCenterVert ) ? 0 : 1; pass < 2; pass++ )
        {
            if ( pass == 1 )
            {
                // Turns the line count from pass 0 into pixels, then moves y down by half of the
                // unused height.
                totalHeight = (totalHeight * lh);
                if ( bCenterVert && totalHeight < cy )
                    y += ( cy - totalHeight )/2;
            }
            // Lines end at \n, \r or \r\n. A terminator at the very end adds no empty line, so
            // "a\n" draws one line here, unlike in MeasureText.
            int i = 0, fsiz = txt.length();
            while( i < fsiz )
            {
                int st = i;
                int en = fsiz;
                // get next line segment
                for( ; i < fsiz; i++ )
                {
                    char currentChar = txt.charAt(i);
                    if (currentChar == '\n') 
                    {
                        en = i;
                        i++;
                        break;
                    }
                    if (currentChar == '\r') 
                    {
                        en = i;
                        i++;
                        if( i < fsiz && txt.charAt(i) == '\n' )
                            i++;
                        break;
                    }
                }

                if ( pass == 0 )
                    totalHeight++;
                else
                {
                    m_sw.set( txt, st, en );
                    CharSequence cs = m_sw;
                    // Rounds the width up so a fractional glyph run is never cut short.
                    int txt_width = (int)(paint.measureText(cs, 0, cs.length()) + 0.99);
                    
                    maxTextWidth = Math.max( maxTextWidth, txt_width );
                    
                    int new_x = x;
                    int new_cx = cx;
                    // Moves the start right by the free space, or by half of it when centering,
                    // and narrows the box by the same amount. For example, cx=100, width 60 and
                    // align 0 give new_x=x+20 and new_cx=80.
                    if( cx > txt_width && align >= 0 )
                    {
                        int diff = cx - txt_width;
                        if( align == 0 )
                            diff /= 2;
                        new_x += diff;
                        new_cx -= diff;
                    }
                    
                    int ex = new_cx;
                    // A nonzero maxWidth replaces the box width as the limit for truncating.
                    if( maxWidth != 0 ) 
                        ex = maxWidth;
                                 
                    int soft = 0;
                    int xShift = 0;
                    // Only single-line or vertical text that overflows is scrolled or ellipsized;
                    // multi-line text that overflows is only clipped further down.
                    if( (ex < txt_width) && (bSingleLine || bVertical) )
                    {
                        if( bScrollEllipsis )
                        {
                            bScrolled = true;
                            // The native call returns two offsets: the lower half moves the first
                            // drawing of the line, and a nonzero upper half draws a second copy at
                            // that offset.
                            long result = CalcASEScroll( ex, cy, txt_width );
                            soft = (int)result;
                            xShift = (int)((result >> 32) & 0xffffffffL);
                        }
                        else
                        {
                            // Vertical text loses its middle and other text loses its end.
                            cs = TextUtils.ellipsize(
                                cs, 
                                paint, 
                                ex, 
                                bVertical ? 
                                TextUtils.TruncateAt.MIDDLE :
                                TextUtils.TruncateAt.END );
                            
                            // Correct broken "... ..." by android
                            if( cs != m_sw &&
                                !bVertical && 
                                cs.length() > 2 &&
                                cs.charAt( cs.length() - 2 ) == ' ' &&
                                cs.charAt( cs.length() - 1 ) == '\u2026' )
                            {
                                m_sw.set((String)cs);
                                m_sw.correct();
                                cs = m_sw;
                            }
                            bScrolled = true;
                        }
                    }
                     
                    
                    // Draws without clipping only when a whole line fits in cy, no maxWidth
                    // changed the limit, nothing was scrolled, and the text either fits or was
                    // already ellipsized. Every other case is drawn clipped to the box.
                    if( cy >= lh && new_cx == ex && ( !bScrollEllipsis || !bScrolled ) && ( ex >= txt_width || bSingleLine || bVertical ) )
                    {
                        if( bRestore )
                        {
                            canvas.restore();
                            bRestore = false;
                        }
                        
                        canvas.drawText( cs, 0, cs.length(), new_x, (float)y + y_text, paint ); 
                    }
                    else
                    {
                        // The canvas is saved for each clipped line, so an earlier line's clip is
                        // dropped first. It is restored before the next unclipped line or after the loop.
                        if( bRestore )
                            canvas.restore();
                        bRestore = true;
                        canvas.save(); 
                        canvas.clipRect( (float)new_x, (float)y, (float)(new_x + new_cx), (float)(y + cy) );
                        canvas.drawText( cs, 0, cs.length(), (float)new_x + soft, (float)y + y_text, paint );
                        if( xShift != 0 )
                            canvas.drawText( cs, 0, cs.length(), (float)new_x + xShift, (float)y + y_text, paint );
                    }
                    
                    // Each line moves down by one line height, even past cy; the clip keeps lines
                    // that overflow inside the box.
                    y += lh;
                }
            }
        }
        
        if( bRestore )
            canvas.restore();
        
        // maxTextWidth holds the full widths measured before ellipsizing, so a truncated 140-pixel
        // line returns -140.
        if ( bScrolled )
            return 0 - maxTextWidth;

        return maxTextWidth;
    }

    /**
     * Colors from 0 to 0xffffff get an opaque alpha. Any other value, including one that already
     * has alpha bits, is used as given, so the caller can pass a translucent color.
     */
    public static void FillColorRect( WidgetBase w, int x, int y, int cx, int cy, int clr )
    {
        TextPaint paint = w.GetPaint();
        paint.setColor( clr < 0x1000000 && clr >= 0 ? (0xff000000 | clr) : clr );
        paint.setStyle( Paint.Style.FILL );
        paint.setStrokeWidth( 0.0F );
        Canvas canvas = w.GetCanvas();
        canvas.drawRect( x, y, cx+x, cy+y, paint );
    }

    /**
     * Always opaque, with the stroke width in pixels.
     */
    public static void DrawLine( WidgetBase w, int x1, int y1, int x2, int y2, double width, int clr )
    {
        TextPaint paint = w.GetPaint();
        paint.setColor( 0xff000000 | clr );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( (float)width );
        Canvas canvas = w.GetCanvas();
        canvas.drawLine( x1, y1, x2, y2, paint );
    }
    
    /**
     * points is a flat x,y array visited pair by pair in order, and a trailing odd value is
     * skipped. The polyline is stroked and not closed.
     */
    public static void DrawPath( WidgetBase w, int[] points, double width, int clr )
    {
        TextPaint paint = w.GetPaint();
        paint.setColor( 0xff000000 | clr );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( (float)width );
        Canvas canvas = w.GetCanvas();
        Path path = new Path();
        for( int i = 0; i < points.length - 1; i += 2 )
        {
            if ( path.isEmpty() ) path.moveTo( (float)points[i], (float)points[i+1] );
            else path.lineTo( (float)points[i], (float)points[i+1] );
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Unlike the other helpers, the color keeps the caller's alpha.
     */
    public static void DrawColorPointA( WidgetBase w, int x, int y, int clr )
    {
        TextPaint paint = w.GetPaint();
        paint.setColor( clr );
        paint.setStyle( Paint.Style.FILL );
        paint.setStrokeWidth( 1.0F );
        Canvas canvas = w.GetCanvas();
        canvas.drawPoint( x, y, paint );
    }

    /**
     * The outline is inset by one pixel on each side, from x+1 to x+cx-1, and drawn as a hairline
     * because the stroke width is 0.
     */
    public static void FrameColorRect( WidgetBase w, int x, int y, int cx, int cy, int clr )
    {
        TextPaint paint = w.GetPaint();
        paint.setColor( 0xff000000 | clr );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( 0.0F );
        Canvas canvas = w.GetCanvas();
        canvas.drawRect( x+1, y+1, x+cx-1, y+cy-1, paint );
    }

    /**
     * The radius comes only from cx, while cy only moves the center. A stroke width of 1 becomes a
     * hairline (0).
     */
    public static void FrameColorCircle( WidgetBase w, int x, int y, int cx, int cy, int stw, int clr )
    {
        TextPaint paint = w.GetPaint();
        paint.setColor( 0xff000000 | clr );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( stw == 1 ? 0.0F : (float)stw );
        Canvas canvas = w.GetCanvas();
        // The center is computed in floats, so an odd cx such as 7 gives a center at x+3.5.
        canvas.drawCircle( x+cx/2.0f, y+cy/2.0f, cx/2.0f, paint );
    }

    public static void FillColorCircle( WidgetBase w, int x, int y, int cx, int cy, int clr )
    {
        TextPaint paint = w.GetPaint();
        paint.setColor( 0xff000000 | clr );
        paint.setStyle( Paint.Style.FILL );
        paint.setStrokeWidth( 0.0F );
        Canvas canvas = w.GetCanvas();
        canvas.drawCircle( x+cx/2.0f, y+cy/2.0f, cx/2.0f, paint );
    }

    /**
     * Swaps the red and blue bytes and keeps green and alpha; for example 0x00112233 becomes
     * 0x00332211. The span builders below use it to turn caller colors into Android's byte order.
     */
    public static int FlipRGB( int clr )
    {
        return ((clr & 0xff) << 16) | (clr & 0xff00) | ((clr & 0xff0000) >> 16 ) | (clr & 0xff000000);
    }

    /**
     * bits holds cx*cy ARGB pixels, row by row.
     */
    public static Bitmap BuildBitmap( int[] bits, int cx, int cy )
    {
        Bitmap result = Bitmap.createBitmap( bits, cx, cy, Bitmap.Config.ARGB_8888 );
        // DENSITY_NONE stops the bitmap from being rescaled when drawn.
        result.setDensity(Bitmap.DENSITY_NONE);
        return result;
    }
    
    /**
     * Passing false turns off filtering, so pixels are repeated or dropped rather than blended.
     */
    public static Bitmap ResizeBitmap( Bitmap bmp, int cx, int cy )
    {
        Bitmap result = Bitmap.createScaledBitmap( bmp, cx, cy, false );
        result.setDensity(Bitmap.DENSITY_NONE);
        return result;
    }

    public static void DrawBitmap( WidgetBase w, Bitmap bitmap, int x, int y )
    {
        Paint paint = new Paint();
        paint.setAntiAlias( true );
        paint.setFilterBitmap( true );
        paint.setDither( true );
        Canvas canvas = w.GetCanvas();
        canvas.drawBitmap( bitmap, x, y, paint );
    }

    /**
     * Same as DrawBitmap, but greyed through m_DisabledColorFilter.
     */
    public static void DrawDisabledBitmap( WidgetBase w, Bitmap bitmap, int x, int y )
    {
        Paint paint = new Paint();
        paint.setAntiAlias( true );
        paint.setFilterBitmap( true );
        paint.setDither( true );
        paint.setColorFilter( m_DisabledColorFilter );
        Canvas canvas = w.GetCanvas();
        canvas.drawBitmap( bitmap, x, y, paint );
    }

    /**
     * info is read in groups of four ints: type, value, start and end. Type 2 sets the text color,
     * type 3 the background (0xffffffff means transparent), type 4 bold and type 5 underline,
     * where bold and underline need a nonzero value. Other types are skipped. Colors are flipped
     * to Android's byte order. The array length must be a multiple of four, or reading past the
     * end throws.
     */
    public static Spannable BuildSpannable( CharSequence cs, int[] info )
    {
        Spannable resultSpa = new SpannableString( cs );

        for( int base = 0; base < info.length; )
        {
            int infoType = info[base]; base++;
            int infoValue = info[base]; base++;
            int infoSt = info[base]; base++;
            int infoEn = info[base]; base++;
            if( infoType == 2 )
                resultSpa.setSpan( new ForegroundColorSpan( 0xff000000 | FlipRGB(infoValue) ) , infoSt, infoEn, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            if( infoType == 3 )
                resultSpa.setSpan( new BackgroundColorSpan( ( infoValue == 0xffffffff ) ? 0 : (0xff000000 | FlipRGB(infoValue)) ) , infoSt, infoEn, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            if( infoType == 4 && infoValue != 0 )
                resultSpa.setSpan( new StyleSpan( Typeface.BOLD ) , infoSt, infoEn, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            if( infoType == 5 && infoValue != 0 )
                resultSpa.setSpan( new UnderlineSpan() , infoSt, infoEn, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        return resultSpa;
    }

    /**
     * Copies the text and colors the range st..en. An end that is negative or past the length
     * becomes the length, reversed ends are swapped, an empty range adds nothing, and 0xffffffff
     * skips that color. For example, st=-1 and en=3 with length 10 become 3..10.
     */
    public static Spannable SelectInSpannable( SpannableString ss, int st, int en, int clr, int bgclr )
    {
        Spannable resultSpa = new SpannableString( ss );

        int l = resultSpa.length();
        if( st > l || st < 0 )
            st = l;
        if( en > l || en < 0 )
            en = l;
        
        if ( st != en )
        {
            if( st > en )
            {
                int x = st;
                st = en;
                en = x;
            }
            
            if( clr != 0xffffffff )
                resultSpa.setSpan( new ForegroundColorSpan( 0xff000000 | FlipRGB(clr) ) , st, en, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            if( bgclr != 0xffffffff )
                resultSpa.setSpan( new BackgroundColorSpan( 0xff000000 | FlipRGB(bgclr) ) , st, en, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        
        return resultSpa;
    }

    public static StaticLayout BuildLayout( WidgetBase w, Spannable stext, int width, boolean bSingleLine, boolean bVertical, int align )
    {
        TextPaint paint = w.GetPaint();

        paint.setStyle( Paint.Style.FILL );
        paint.setTypeface( Typeface.create( w.GetFontName(), w.GetFontBold() ? Typeface.BOLD : Typeface.NORMAL ) );
        paint.setTextSize( ((float)w.GetFontSize()) * w.GetOuter().getResources().getDisplayMetrics().scaledDensity ); 
        
        StaticLayout.Builder builder = 
            StaticLayout.Builder.obtain
            ( stext, 0, stext.length(), paint, ( width < 0 ) ? 100000 : width );

        if( bSingleLine || bVertical )
        {
            builder.setEllipsize( 
                                 bVertical ? 
                                 TextUtils.TruncateAt.MIDDLE :
                                 TextUtils.TruncateAt.END );
            builder.setMaxLines( 1 );
        }
        
        if( align >= 0 )
            builder.setAlignment( 
                                 ( align >= 1 ) ? Layout.Alignment.ALIGN_OPPOSITE :
                                                  Layout.Alignment.ALIGN_CENTER );
        
        if( width < 0 )
        {
            builder.setMaxLines( 1 );
            builder.setTextDirection( TextDirectionHeuristics.LTR );
        }
            
        return builder.build();
    }

    /**
     * Translates by x+ho so ho scrolls the text horizontally. The clip is shifted back by -ho so
     * it stays at x..x+cx on the canvas; for example, ho=-30 gives a clip of 30..cx+30 in the
     * translated space. restore removes both the translation and the clip.
     */
    public static void DrawLayout( WidgetBase w, Layout lhOrig, int x, int y, int cx, int cy, boolean bClip, int ho, int clrText, int clrBk )
    {
        TextPaint paint = w.GetPaint();
        
        paint.setColor( 0xff000000 | clrText );
        paint.bgColor = ( clrBk == 0xffffffff ) ? 0 : ( 0xff000000 | clrBk );
        paint.setStyle( Paint.Style.FILL );

        paint.setTypeface( Typeface.create( w.GetFontName(), w.GetFontBold() ? Typeface.BOLD : Typeface.NORMAL ) );
        paint.setTextSize( ((float)w.GetFontSize()) * w.GetOuter().getResources().getDisplayMetrics().scaledDensity ); 

        Canvas canvas = w.GetCanvas();

        canvas.save();
        canvas.translate( x+ho, y );
        if( bClip )
            canvas.clipRect( new Rect( 0-ho, 0, cx-ho, cy ) );
        lhOrig.draw( canvas );
        canvas.restore();
        
    }

    /**
     * Coordinates are relative to the layout's top-left. y picks the line, then x picks the
     * character offset within that line.
     */
    public static int GetLayoutOffset( Layout l, int x, int y )
    {
        return l.getOffsetForHorizontal( l.getLineForVertical( y ), (float)x );
    }

    /**
     * Returns the top of the line that contains the offset, not the top of the glyph.
     */
    public static int GetLayoutCharTop( Layout l, int offset )
    {
        return l.getLineTop( l.getLineForOffset( offset ) );
    }

    public static int GetLayoutCharBottom( Layout l, int offset )
    {
        return l.getLineBottom( l.getLineForOffset( offset ) );
    }

    /**
     * Returns the caret x position before the character, truncated to int.
     */
    public static int GetLayoutCharHoriz( Layout l, int offset )
    {
        return (int)l.getPrimaryHorizontal( offset );
    }
    
    /**
     * Returns the offset a cursor reaches when it moves one step left or right, as the layout
     * decides for its text direction.
     */
    public static int GetLayoutCharLeft( Layout l, int offset )
    {
        return l.getOffsetToLeftOf( offset );
    }

    public static int GetLayoutCharRight( Layout l, int offset )
    {
        return l.getOffsetToRightOf( offset );
    }

    /**
     * Packs two offsets in one long, the lower 32 bits for the main drawing and the upper 32 bits
     * for an extra copy; DrawTextWithFont unpacks them.
     */
    public native static long CalcASEScroll( int ex, int cy_text, int text_len );
}
