/*
 * Shows a tree view as a focusable Android view whose drawing and font handling are delegated to a
 * WidgetBase built from the container and the long handle. onDraw and SetFont only forward to the
 * helper, and Destroy tears down the helper before removing the view from its parent.
 */
package com.torleno.torleno;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

public class WidgetTreeView extends View {

	WidgetBase				m_Widget;
	/*===============================================================================*/
	public WidgetTreeView(WidgetContainer AWidgCont, long APData)
	{
		super(AWidgCont.GetContext());
		m_Widget = new WidgetBase(this, APData, AWidgCont);
		m_Widget.m_Paint = new TextPaint();
		// Touch-mode focus is enabled as well, so tapping the tree moves focus to it.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/*===============================================================================*/
	public void Destroy()
	{
		m_Widget.Destroy();
		// The parent is cast and used without a null check, so the tree view must still be
		// attached when Destroy runs.
		ViewGroup parent = (ViewGroup)getParent();
		parent.removeView(this);
	}

	/*===============================================================================*/
	public WidgetBase GetWidgetBase()
	{
		return m_Widget;
	}

	/*===============================================================================*/
	@Override
	protected void onDraw(Canvas canvas)
	{
		m_Widget.OnDraw(canvas);
	}

	/*===============================================================================*/
	public void SetFont(String AFontName, int AFontSize, boolean ABold)
	{
		m_Widget.SetFont(AFontName, AFontSize, ABold);
	}

}
