/*
 * View group for a widget that holds children. It owns a WidgetBase for itself and a
 * WidgetContainer whose outer view is this box, so children added through GetContainer land inside
 * it.
 */
package com.torleno.torleno;

import android.view.ViewGroup;

public class WidgetBox extends ViewGroup
{
    WidgetBase m_Widget;
    WidgetContainer m_Cont;
    public WidgetBox(WidgetContainer cont, long pIWidget)
    {
        super(cont.GetContext());
        // With no layout transition, adding and removing children is not animated.
        setLayoutTransition(null);
        m_Widget = new WidgetBase(this, pIWidget, cont);
        m_Cont = new WidgetContainer(this, pIWidget, cont);
    }

    public void Destroy()
    {
        m_Widget.Destroy();

        ((ViewGroup)getParent()).removeView(this);
    }

    WidgetContainer GetContainer()
    {
        return m_Cont;
    }

    public WidgetBase GetWidgetBase()
    {
        return m_Widget;
    }

    protected void onMeasure(int nMWidthSpec, int nMHeightSpec)
    {
        super.onMeasure(nMWidthSpec, nMHeightSpec);
    }

    /**
     * Left empty, so this class never positions its children.
     */
    protected void onLayout(boolean bChanged, int l, int t, int r, int b)
    {
    }
}
