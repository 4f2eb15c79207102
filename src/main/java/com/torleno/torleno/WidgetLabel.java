/*
 * Shows a label as a plain Android view whose drawing and font are delegated to a WidgetBase built
 * from the container and the long handle. onDraw and SetFont only forward to that helper, and
 * Destroy tears down the helper before removing the view from its parent. Unlike the focusable
 * widgets, this view never calls setFocusable, so it keeps the View default.
 */
package com.torleno.torleno;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

public class WidgetLabel extends View {
	WidgetBase				m_Widget;
	/*===============================================================================*/
	public WidgetLabel(WidgetContainer AWidgCont, long APData)
	{
		super(AWidgCont.GetContext());
		m_Widget = new WidgetBase(this, APData, AWidgCont);
		m_Widget.m_Paint = new TextPaint();
	}

	/*===============================================================================*/
	public void Destroy()
	{
		m_Widget.Destroy();
		// The view must still be attached here, since getParent is cast and used without a null
		// check.
		ViewGroup parent = (ViewGroup)getParent();
		parent.removeView(this);
	}

	public WidgetBase GetWidgetBase()
	{
		return m_Widget;
	}
	/*===============================================================================*/
	public void SetFont(String AFontName, int AFontSize, boolean ABold)
	{
		m_Widget.SetFont(AFontName, AFontSize, ABold);
	}

	/*===============================================================================*/
	@Override
	protected void onDraw(Canvas canvas)
	{
		m_Widget.OnDraw(canvas);
	}

}
