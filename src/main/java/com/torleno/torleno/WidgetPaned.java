/*
 * Provides a ViewGroup for a paned layout, whose own drawing goes through a WidgetBase while a
 * second WidgetContainer built on this view serves its children. onLayout does nothing and
 * onMeasure keeps the ViewGroup default, so children are not placed by this class. dispatchDraw
 * draws the helper first and the children over it, and Destroy tears down the helper before
 * detaching the view.
 */
package com.torleno.torleno;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.ViewGroup;

public class WidgetPaned extends ViewGroup {
	WidgetBase				m_Widget;
	WidgetContainer			m_Cont;

	/*===============================================================================*/
	public WidgetPaned(WidgetContainer AWidgCont, long APData)
	{
		super(AWidgCont.GetContext());

		// Turning off layout transitions keeps child changes immediate and unanimated.
		this.setLayoutTransition(null);

		m_Widget = new WidgetBase(this, APData, AWidgCont);
		m_Widget.m_Paint = new TextPaint();
		// The container is built on this view with the same handle, so children added through
		// GetContainer land inside this group.
		m_Cont = new WidgetContainer(this, APData, AWidgCont);
	}

	/*===============================================================================*/
	public void Destroy()
	{
		m_Widget.Destroy();
		ViewGroup parent = (ViewGroup)getParent();
		parent.removeView(this);
	}

	/*===============================================================================*/
	WidgetContainer GetContainer()
	{
		return m_Cont;
	}

	/*===============================================================================*/
	public WidgetBase GetWidgetBase()
	{
		return m_Widget;
	}

	/*===============================================================================*/
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}

	/*===============================================================================*/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/*===============================================================================*/
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Helper drawing comes first so the child views are painted on top of it.
		m_Widget.OnDraw(canvas);
		super.dispatchDraw(canvas);
	}

}
