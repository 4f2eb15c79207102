/*
 * Root view of MainActivity that shows only its last child. Measuring hides each earlier child and
 * sizes this layout to the last one, or to 1x1 when empty. Layout then stretches that child over
 * the full bounds. The constructor also creates the WidgetContainer, giving it this layout and the
 * activity; MainActivity reaches it through GetContainer().
 */
package com.torleno.torleno;

import android.view.View;
import android.view.ViewGroup;

public class MainLayout extends ViewGroup {

    MainActivity m_objMainActivity;
    WidgetContainer m_Cont;

    public MainLayout(MainActivity oActivity) {
        super(oActivity);
        m_objMainActivity = oActivity;

        m_Cont = new WidgetContainer(this,m_objMainActivity);
        // A null transition makes adding and removing children take effect without animation.
        setLayoutTransition(null);
    }

    WidgetContainer GetContainer() {
        return m_Cont;
    }

    @Override
    public void addView(View oView) {
        super.addView(oView);
    }

    @Override
    public void removeView(View oView) {
        super.removeView(oView);
    }

    @Override
    protected void onMeasure(int nWidthMeasureSpec, int nHeightMeasureSpec) {
        // make sure only the top child is visible
        int i=0;
        // The loop stops one before the last child, leaving i on the top child.
        for(;i+1<getChildCount();i++)
            getChildAt(i).setVisibility(GONE);
        if (i < getChildCount()) {
            getChildAt(i).setVisibility(VISIBLE);
            getChildAt(i).measure(nWidthMeasureSpec, nHeightMeasureSpec);
            // This layout takes exactly the top child's measured size.
            setMeasuredDimension(getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight());
        } else {
            // With no children the layout still reports a 1x1 size.
            setMeasuredDimension(1,1);
        }
    }

    @Override
    protected void onLayout(boolean bChanged, int nLeft, int nTop, int nRight, int nBottom) {
        if (getChildCount()==0)
            return;
        // Only the top child is laid out. It fills this layout, in its own coordinates, since the
        // others are GONE.
        getChildAt(getChildCount()-1).layout(0,0,nRight-nLeft,nBottom-nTop);
    }
}
