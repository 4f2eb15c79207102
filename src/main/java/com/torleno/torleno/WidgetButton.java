/*
 * Focusable custom view that hands drawing and font handling to its WidgetBase. The WidgetBase is
 * given a new TextPaint when the view is built.
 */
package com.torleno.torleno;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

public class WidgetButton extends View
{
    WidgetBase m_Widget;
    public WidgetButton(WidgetContainer cont, long pIWidget)
    {
        super(cont.GetContext());
        m_Widget = new WidgetBase(this, pIWidget, cont);
        m_Widget.m_Paint = new TextPaint();
        // Focus is also allowed in touch mode, so a tap can give the button focus.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void Destroy()
    {
        // After the WidgetBase is torn down, the view removes itself from its parent, which must
        // be a ViewGroup.
        m_Widget.Destroy();
        ((ViewGroup)getParent()).removeView(this);
    }

    protected void onDraw(Canvas canvas)
    {
        // drawing is handled by the shared widget base
        m_Widget.OnDraw(canvas);
    }

    public void SetFont(String strName, int nSize, boolean bBold)
    {
        m_Widget.SetFont(strName, nSize, bBold);
    }

    public WidgetBase GetWidgetBase()
    {
        return m_Widget;
    }
}
