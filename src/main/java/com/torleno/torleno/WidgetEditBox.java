/*
 * Single-line text field placed inside a HorizontalScrollView. The scroll view, not the field, is
 * the child of the parent layout, so the outer_ methods send layout, measuring, visibility,
 * invalidation and parent queries to it. A WidgetBase ties the field to the native handle. The
 * selection helpers treat a negative index as the end of the text and pack start and end into one
 * long.
 */
package com.torleno.torleno;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

public class WidgetEditBox extends EditText
{
    /**
     * Acts on m_sv because the scroll view, not this field, sits in the parent layout.
     */
    public void outer_layout(int l, int t, int r, int b)
    {
        m_sv.layout(l, t, r, b);
    }

    public void outer_measure(int w, int h)
    {
        m_sv.measure(w, h);
    }

    public int outer_getMeasuredWidth()
    {
        return m_sv.getMeasuredWidth();
    }

    public int outer_getMeasuredHeight()
    {
        return m_sv.getMeasuredHeight();
    }

    public void outer_setVisibility(int v)
    {
        m_sv.setVisibility(v);
    }

    public int outer_getVisibility()
    {
        return m_sv.getVisibility();
    }

    public void outer_invalidate()
    {
        m_sv.invalidate();
    }

    public ViewParent outer_getParent()
    {
        return m_sv.getParent();
    }

    WidgetBase m_Widget;
    HorizontalScrollView m_sv;

    /**
     * The field is put into the scroll view before WidgetBase receives both, and the keyboard is
     * set to hide when focus leaves.
     */
    public WidgetEditBox( WidgetContainer parent, long handle )
    {
        super( parent.GetContext() );

        setSingleLine(true);
        setHorizontallyScrolling(true);
        setInputType(InputType.TYPE_CLASS_TEXT);
        
        m_sv = new HorizontalScrollView( parent.GetContext() );
        m_sv.setFillViewport( true );
        m_sv.addView(this);
        
        m_Widget = new WidgetBase( this, handle, parent, m_sv );

        m_Widget.m_bHideKBOnLostFocus = true;
    }

    /**
     * Removes this field from the scroll view, then removes the scroll view from its own parent.
     * Both parents must exist, or the casts and calls fail.
     */
    public void Destroy()
    {
        m_Widget.Destroy();

        ViewGroup vgp = (ViewGroup)this.getParent();
        ViewGroup vgf = (ViewGroup)vgp.getParent();
        vgp.removeView(this);
        vgf.removeView(vgp);
    }

    public void SetFont( String sFont, int iSiz, boolean bold )
    {
        m_Widget.SetFont( sFont,  iSiz, bold );
        this.setTypeface( Typeface.create( sFont, bold ? Typeface.BOLD : Typeface.NORMAL ) );
        // EditText.setTextSize(float) uses scaled pixels, which matches the scaledDensity scaling
        // used when drawing.
        this.setTextSize( (float)iSiz ); 
    }

    public void SetMaxChars( int maxChars )
    {
        // 0 clears all filters, so the length is not limited.
        if ( maxChars == 0 ) this.setFilters( new InputFilter[0] );
        else this.setFilters( new InputFilter[] { new InputFilter.LengthFilter( maxChars ) } );
    }
    
    public void SetSelection( int s, int e )
    {
        this.setSelection( s < 0 ? this.length() : s, e < 0 ? this.length() : e );
    }
    
    CharSequence getTextInner()
    {
        return this.getText().toString();
    }
    
    /**
     * Packs the start into the lower 32 bits and the end into the upper 32 bits.
     */
    public long GetSelection()
    {
        int start = this.getSelectionStart();
        int end = this.getSelectionEnd();

        return start | ( (long)end << 32 );
    }
    
    public void ReplaceSelection( CharSequence rs )
    {
        int start = this.getSelectionStart();
        int end = this.getSelectionEnd();
        
        if ( start < 0 || end < 0 ) return;
        
        if( start > end )
        {
            int tm = start;
            start = end;
            end = tm;
        }
        
        Editable et = this.getText();
        if( start > et.length() || end > et.length() ) 
            return;
        
        // A length filter may insert only part of rs, so the caret follows the text's growth.
        int nKept = et.length() - ( end - start );
        // For example, with length 10, selection 2..5 and a fully inserted "abcd", nKept is 7, the
        // new length is 11 and the caret lands at 2+11-7 = 6.
        et.replace( start, end, rs );
        this.setSelection( start + et.length() - nKept );
    }
    
    /**
     * Selects the file name without its extension, looking for a dot among the last nine
     * characters. "report.pdf" selects "report". A dot at the very end, at index 0 as in
     * ".bashrc", or no dot in range selects all the text.
     */
    public void SelectFile()
    {
        Editable et = this.getText();
        int sl = et.length();
        int enInit = 0;
        int maxLookup = 8;
        for( int i = sl; i-- != 0 && enInit <= maxLookup; )
        {
            char ch = et.charAt(i);
            if( ch == '.' )
            {
                if( enInit == 0 || i == 0 )
                    break;
                this.SetSelection( 0, i );
                return;
            }
            enInit++;
        }
        this.SetSelection(0,-1);
    }
    
    public void SetEditable( int flag )
    {
        this.setEnabled( flag != 0 );
    }

    /**
     * The password variation masks the typed characters.
     */
    public void SetPWMode()
    {
        this.setInputType(InputType.TYPE_CLASS_TEXT
                             | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
    
    public WidgetBase GetWidgetBase()
    {
        return m_Widget;
    }
}
