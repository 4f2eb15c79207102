/*
 * Links widget containers into a tree. The top-level container holds the activity and layout,
 * while each nested container keeps its owner and walks up to the root to find the context,
 * activity and layout. Each container adds children to its own m_Outer group.
 */
package com.torleno.torleno;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class WidgetContainer
{
    long m_pIWidget = 0;
    MainActivity m_objActivity; // only used for top level
    MainLayout m_objLayout; // only used for top level
    WidgetContainer m_objOwner;
    ViewGroup m_Outer; // view that children are added to

    public WidgetContainer(MainLayout objLayout, MainActivity objAct)
    {
        m_objActivity = objAct;
        m_objLayout = objLayout;
        m_Outer = objLayout;
    }

    public WidgetContainer(ViewGroup inner, long pIWidget, WidgetContainer cont)
    {
        m_objOwner = cont;
        m_Outer = inner;
        m_pIWidget = pIWidget;
    }

    public Context GetContext()
    {
        // Recurses through owners until it reaches the container with no owner, which is the
        // top-level one.
        return m_objOwner == null ? m_objActivity : m_objOwner.GetContext();
    }
    public MainActivity GetMainActivity()
    {
        return m_objOwner == null ? m_objActivity : m_objOwner.GetMainActivity();
    }
    public MainLayout GetMainLayout()
    {
        return m_objOwner == null ? m_objLayout : m_objOwner.GetMainLayout();
    }

    public void AddChild(WidgetBase widget, View child)
    {
        // The widget argument is not used; only the view is added to the outer group.
        m_Outer.addView(child);
    }
}
