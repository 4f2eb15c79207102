/*
 * Shows an image as an Android view whose painting and font handling are handed to a WidgetBase
 * built from the given container and the long handle APData. The view paints nothing itself:
 * onDraw passes the canvas on, SetFont passes the font on, and Destroy tears down the helper
 * before detaching the view from its parent. It reports that it is not a text editor, so the
 * framework offers no soft keyboard for it.
 */
package com.torleno.torleno;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

public class WidgetImage extends View {
	WidgetBase				m_Widget;
	/*===============================================================================*/
	public WidgetImage(WidgetContainer AWidgCont, long APData)
	{
		super(AWidgCont.GetContext());
		m_Widget = new WidgetBase(this, APData, AWidgCont);
		// Each view gets its own TextPaint instead of sharing one, and it can only be set after
		// the helper exists.
		m_Widget.m_Paint = new TextPaint();
	}

	/*===============================================================================*/
	public void Destroy()
	{
		m_Widget.Destroy();
		// Destroy expects the view to still be attached, because the parent is cast and used
		// without a null check.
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
	public boolean onCheckIsTextEditor()
	{
		return false;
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
