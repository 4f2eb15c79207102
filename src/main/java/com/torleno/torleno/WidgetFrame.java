/*
 * ViewGroup that draws its own content through a WidgetBase and holds child widgets through a
 * WidgetContainer with the same handle. dispatchDraw draws the widget first, so children appear on
 * top. onLayout does nothing, so this view never positions its children; setLayoutTransition(null)
 * turns off animation when children are added or removed.
 */
package com.torleno.torleno;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.ViewGroup;

public class WidgetFrame extends ViewGroup
{
    WidgetBase m_Widget;
    WidgetContainer m_Cont;
    
    public WidgetFrame( WidgetContainer parent, long handle )
    {
        super( parent.GetContext() );
        setLayoutTransition( null );
        m_Widget = new WidgetBase( this, handle, parent );

        // Gives this frame its own paint for the drawing helpers.
        m_Widget.m_Paint = new TextPaint();
        
        m_Cont = new WidgetContainer( this, handle, parent );
    }
    
    public void Destroy()
    {
        m_Widget.Destroy();

        ViewGroup vg = (ViewGroup)this.getParent();
        vg.removeView( this );
    }

    WidgetContainer GetContainer()
    {
        return m_Cont;
    }
    
    public WidgetBase GetWidgetBase()
    {
        return m_Widget;
    }

    
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }

    @Override protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override protected void dispatchDraw( Canvas canvas )
    {
        m_Widget.OnDraw( canvas );
        super.dispatchDraw( canvas );
    }
}
